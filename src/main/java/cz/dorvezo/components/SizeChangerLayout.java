/*
 * Passes each size change of the layout, after the superclass handles it, to the single listener
 * set through setOnSizeChangedListener.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout telling a listener when its size changes.
 */
public class SizeChangerLayout extends LinearLayout {
	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	/**
	 * Holds at most one listener; a later set replaces it and null stops the callbacks.
	 */
	private OnSizeChangedListener mListener;

	public SizeChangerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			mListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
