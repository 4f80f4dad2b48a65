package cz.dorvezo.softphone.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that ignores every touch, set where a view must not dial.
 */
public class EmptyOnTouchListener implements View.OnTouchListener
{
    public boolean onTouch(View v, MotionEvent event)
    {
        return false;
    }
}
