package cz.dorvezo.ali;

import android.os.SystemClock;

public class MessageRunnable implements Runnable {
    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // A spent deadline is cleared before the native call so that a doLater made during wakeUp
        // schedules a new deadline instead of competing with the spent one.
        synchronized (MessageRunnable.class) {
            if (time <= SystemClock.uptimeMillis()) {
                time = -1;
            }
        }
        wakeUp();
    }

    /**
     * Native wake-up entry point.
     */
    private native void wakeUp();

    private static Runnable wakeUpRunnable = new MessageRunnable();

    private static long time = -1;
    private static boolean running = true;

    public synchronized static void doLater(long timeout, boolean timeoutExists) {
        long now = SystemClock.uptimeMillis();
        if (!timeoutExists) {
            // Recording now makes later timed requests replace this one only if they are due no
            // later.
            time = now;
            if (running) {
                AndroidUtil.handler.removeCallbacks(wakeUpRunnable);
                AndroidUtil.handler.post(wakeUpRunnable);
            }
        } else {
            now += timeout;
            // only reschedule if the new time is earlier than the pending one
            if (time < 0 || now <= time) {
                time = now;
                if (running) {
                    AndroidUtil.handler.removeCallbacks(wakeUpRunnable);
                    AndroidUtil.handler.postAtTime(wakeUpRunnable, time);
                }
            }
        }
    }

    public synchronized static void pause() {
        if (running) {
            AndroidUtil.log("MessageRunnable", "Pausing...");
            running = false;
            AndroidUtil.handler.removeCallbacks(wakeUpRunnable);
        }
    }

    public synchronized static void resume() {
        if (!running) {
            AndroidUtil.log("MessageRunnable", "Resuming...");
            running = true;
            // If nothing is pending, time is -1, which is already past, so resuming always fires a
            // wake-up at once.
            AndroidUtil.handler.postAtTime(wakeUpRunnable, time);
        }
    }
}
