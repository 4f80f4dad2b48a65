package cz.dorvezo.softphone.ui;

/**
 * The touch events RichOnTouchListener tells apart.
 */
public enum TouchEventType
{
    EVENT_TAP,
    EVENT_DOUBLETAP,
    EVENT_LONGPRESS
}
