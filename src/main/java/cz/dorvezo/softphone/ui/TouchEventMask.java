package cz.dorvezo.softphone.ui;

import java.util.EnumSet;

/**
 * The set of touch events a RichOnTouchListener reacts to.
 */
public class TouchEventMask
{
    private final EnumSet<TouchEventType> mEvents;

    private TouchEventMask(EnumSet<TouchEventType> events)
    {
        mEvents = events;
    }

    public static TouchEventMask allEvents()
    {
        return new TouchEventMask(EnumSet.allOf(TouchEventType.class));
    }

    /**
     * Everything but the double tap, so a tap fires at once instead of waiting for a second one.
     */
    public static TouchEventMask tapAndLongPress()
    {
        return new TouchEventMask(EnumSet.of(TouchEventType.EVENT_TAP, TouchEventType.EVENT_LONGPRESS));
    }

    public boolean hasEvent(TouchEventType event)
    {
        return mEvents.contains(event);
    }
}
