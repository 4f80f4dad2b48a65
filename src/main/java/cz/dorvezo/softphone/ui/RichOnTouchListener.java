package cz.dorvezo.softphone.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rich implementation of an {@link View.OnTouchListener OnTouchListener}.
 *    <p/>
 * <ul>
 * <li> a single tap, can confused with two taps.
 * <li> a double tap.
 * <li> a hold (on touch down, waits and than on touch up).
 * </ul>
 *    <p/>
 * The current implementation support only one long press at a time.
 * You can use the {@link #updateEvents(TouchEventMask) updateEvents} method to start over.
 */
public abstract class RichOnTouchListener implements View.OnTouchListener
{
    /**
     * The time length of a long press, in milliseconds.
     */
    public static final int LONG_PRESS_TIMEOUT = 500;
    /**
     * The time in milliseconds  between two taps that makes them to a double tap.
     */
    public static final int DOUBLE_TAP_TIMEOUT = 250;
    /*
     * The events of interest.
     */
    private TouchEventMask mEvents;
    /*
     * Hold timer handler.
     */
    private LongPressHandler mLongPressHandler;
    /*
     * Double tap timer handler.
     */
    private DoubleTapHandler mDoubleTapHandler;
    /*
     * The number of events so far.
     *    <p/>
     * By default, the value is 0. On
     * a touch down event, it is incremented by one.
     * So the zero value represents the state without any actions.
     */
    private long mTouchCount = 0;

    // --------------------------------------------------------------------------------//
    //									 Constructor
    // --------------------------------------------------------------------------------//

    /**
     * Create a new instance.
     *
     * @param events The events of interest:
     *               - a single tap, can confused with two taps.
     *               - a double tap.
     *               - a hold (on touch down, wait and than on touch up).
     */
    public RichOnTouchListener(TouchEventMask events)
    {
        // This must not be null, because onTouch calls hasEvent on it without a check.
        mEvents = events;
        // Both handlers use the no-argument Handler constructor, which binds them to this thread's
        // Looper. Construct on a Looper thread, normally the UI thread, so callbacks run there
        // alongside onTouch.
        mLongPressHandler = new LongPressHandler();
        mDoubleTapHandler = new DoubleTapHandler();
    }

    /**
     * Update the events of interest and reset this listener.
     * <p/>
     * Note that you should call this method with caution
     * since there may be pending events or events taking place.
     */
    public void updateEvents(TouchEventMask events)
    {
        // reset() discards any tap or long press still waiting, so the old mask cannot fire.
        mEvents = events;
        reset();
    }

    /**
     * Reset the touch event count.
     */
    private void reset()
    {
        // no actions so far
        mTouchCount = 0;
        // cancel any pending events
        mLongPressHandler.cancel();
        mDoubleTapHandler.cancel();
    }

    // --------------------------------------------------------------------------------//
    //                             OnTouchListener Interface
    // --------------------------------------------------------------------------------//

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // pass the event to our detectors
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            // ACTION_MASK strips the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
            // from extra fingers match no case and are ignored.
            case MotionEvent.ACTION_DOWN:
                // start a new touch event
                mTouchCount++;
                // Each down restarts the long-press timer, including the second down of a double
                // tap.
                if (mEvents.hasEvent(TouchEventType.EVENT_LONGPRESS))
                    mLongPressHandler.start(v);
                break;

            // Cancelling first keeps a release shorter than 500 ms from reporting a long press.
            case MotionEvent.ACTION_UP:
                // finish current touch event
                mLongPressHandler.cancel();
                // A count of 1 means this down started from idle. A second down while the
                // double-tap timer is pending raises it to 2.
                if (mTouchCount == 1)
                {
                    // possible single tap, started from an idle state
                    if (mEvents.hasEvent(TouchEventType.EVENT_DOUBLETAP))
                    {
                        // wait for possible double tap
                        mDoubleTapHandler.start(v);
                    }
                    else
                    {
                        // tap the view
                        if (mEvents.hasEvent(TouchEventType.EVENT_TAP))
                            onTap(v);
                        // ready for a new touch
                        reset();
                    }
                }
                else if (mTouchCount == 2
                        && mEvents.hasEvent(TouchEventType.EVENT_DOUBLETAP))
                {
                    // second tap of a double tap
                    onDoubleTap(v);
                    // ready for a new touch
                    reset();
                }
                else
                {
                    // undefined event count
                    reset();
                }
                break;

            // Any pending tap or long press is dropped and the count returns to 0, so the next
            // down starts from idle.
            case MotionEvent.ACTION_CANCEL:
                mLongPressHandler.cancel();
                mDoubleTapHandler.cancel();
                reset();
                break;
        }
        // return consumed
        return true;
    }

    /**
     * Called when double tap event is detected,
     * the user makes two quick consecutive taps.
     *
     * @param target The triggered view.
     */
    protected abstract void onDoubleTap(View target);

    /**
     * Called when long press event is detected,
     * the user makes and continuously presses a contact
     * with the surface without much movement.
     *
     * @param target The triggered view.
     */
    protected abstract void onLongPress(View target);

    /**
     * Called when tap event is detected,
     * the user makes and releases a contact with the surface without much movement.
     *
     * @param target The triggered view.
     */
    protected abstract void onTap(View target);

    // --------------------------------------------------------------------------------//
    //								  Private Classes
    // --------------------------------------------------------------------------------//

    /*
     * The long press handler triggers after the LONG_PRESS_TIMEOUT interval
     * unless the contact is released or cancelled before.
     */
    @SuppressLint("HandlerLeak")
    private class LongPressHandler extends Handler implements Runnable
    {
        /*
         * The triggered view.
         */
        private View mView;

        /**
         * Reset this handler and start if a new interval.
         *
         * @param v The triggered view.
         */
        public void start(View v)
        {
            // reset current waiting and restart
            cancel();
            mView = v;
            postDelayed(this, LONG_PRESS_TIMEOUT);
        }

        /*
         * Trigger this call when the interval is reached.
         */
        @Override
        public void run()
        {
            // The view is read before reset(), which clears it through cancel(). Because reset()
            // also zeroes the count, the later ACTION_UP takes the final branch, so a long press
            // is never followed by a tap.
            RichOnTouchListener.this.onLongPress(mView);
            // ready for a new touch
            RichOnTouchListener.this.reset();
        }

        /**
         * Reset the waiting state.
         */
        public void cancel()
        {
            // This only removes a pending run; it has no effect on a run already executing.
            removeCallbacks(this);
            mView = null;
        }
    }

    /*
     * Waits DOUBLE_TAP_TIMEOUT for a second tap; if none comes in time,
     * the first tap is reported as a single tap.
     */
    @SuppressLint("HandlerLeak")
    private class DoubleTapHandler extends Handler implements Runnable
    {
        /**
         * The triggered view.
         */
        private View mView;

        /**
         * Reset this handler and start if a new interval.
         *
         * @param v The triggered view.
         */
        public void start(View v)
        {
            // reset current waiting and restart
            cancel();
            mView = v;
            // This timer is not cancelled by the next touch down, so both the second down and up
            // must land within 250 ms of the first up. First up at 0 ms and second up at 200 ms
            // gives a double tap; a second up at 300 ms comes after the tap fired at 250 ms, finds
            // a count of 0 and is dropped.
            postDelayed(this, DOUBLE_TAP_TIMEOUT);
        }

        /*
         * Trigger this call when the interval is reached.
         */
        @Override
        public void run()
        {
            // tap the view
            if (mEvents.hasEvent(TouchEventType.EVENT_TAP))
                RichOnTouchListener.this.onTap(mView);
            // ready for a new touch
            RichOnTouchListener.this.reset();
        }

        /**
         * Reset the waiting state.
         */
        public void cancel()
        {
            removeCallbacks(this);
        }
    }
}
