/*
 * Checks how RichOnTouchListener reports taps under two event masks by feeding it down and up
 * events directly and recording which callbacks fire, as words, in one shared string. With a mask
 * that leaves out double taps, each tap is reported at once. With all events, a lone tap is held
 * until the double-tap timeout passes on the main looper, and a second tap before then becomes a
 * single double tap.
 */
package cz.dorvezo.softphone.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The event mask decides whether a tap fires at once or waits to see if a double tap follows.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchEventMaskTest {

    /**
     * Each callback appends one word and a space, so the assertions read the order of events;
     * JUnit makes a new test instance for each test, so it starts empty every time.
     */
    private final StringBuilder mEvents = new StringBuilder();

    private RichOnTouchListener listener(TouchEventMask mask) {
        return new RichOnTouchListener(mask) {
            protected void onTap(View target) { mEvents.append("tap "); }
            protected void onDoubleTap(View target) { mEvents.append("double "); }
            protected void onLongPress(View target) { mEvents.append("long "); }
        };
    }

    private static void touch(RichOnTouchListener listener, View view, int action) {
        long now = SystemClock.uptimeMillis();
        // The event goes straight to onTouch rather than through the view's dispatch, so only the
        // listener's own decision is exercised.
        listener.onTouch(view, MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    private static void tap(RichOnTouchListener listener, View view) {
        touch(listener, view, MotionEvent.ACTION_DOWN);
        touch(listener, view, MotionEvent.ACTION_UP);
    }

    @Test
    public void withoutDoubleTapATapFiresAtOnce() {
        View view = new View(RuntimeEnvironment.getApplication());
        RichOnTouchListener listener = listener(TouchEventMask.tapAndLongPress());
        tap(listener, view);
        tap(listener, view);
        // The looper is never idled here, so both words come from the taps themselves, not from a
        // delayed callback.
        assertEquals("tap tap ", mEvents.toString());
    }

    @Test
    public void withAllEventsTwoTapsMakeADoubleTapAndOneTapWaits() {
        View view = new View(RuntimeEnvironment.getApplication());
        RichOnTouchListener listener = listener(TouchEventMask.allEvents());
        tap(listener, view);
        // Nothing fires yet, because the listener is waiting to see whether a second tap follows.
        assertEquals("", mEvents.toString());
        tap(listener, view);
        // The second tap arrives before any time passes and yields one double tap and no tap for
        // the first one.
        assertEquals("double ", mEvents.toString());

        tap(listener, view);
        // Advancing the main looper by exactly DOUBLE_TAP_TIMEOUT runs the pending check, which
        // reports the lone third tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(RichOnTouchListener.DOUBLE_TAP_TIMEOUT));
        assertEquals("double tap ", mEvents.toString());
    }
}
