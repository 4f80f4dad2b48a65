package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView telling the vertical size and position of its content.
 */
public class ScrollableWebView extends WebView {

	public ScrollableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getVScrollSize() {
		return computeVerticalScrollRange();
	}

	public int getVScrollOffset() {
		return computeVerticalScrollOffset();
	}
}
