/*
 * Opens the legal information row from settings, which starts the in-app browser activity, and
 * checks that the web view in that activity's window has JavaScript on; a helper searches the view
 * tree for that web view.
 */
package cz.dorvezo.components;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cz.dorvezo.softphone.ui.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** A web page opened inside the app, from a settings row that asks for the embedded browser. */
@RunWith(RobolectricTestRunner.class)
public class EmbededBrowserActivityTest {
	private static WebView webView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		// Depth-first search: the view itself if it is a WebView, else each child of a ViewGroup
		// in order, first match winning; null means the subtree holds none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void pageRunsWithScriptsOn() {
		Activity browser = Steps.open(Steps.settings(), "Legal information");

		assertTrue(webView(browser.getWindow().getDecorView()).getSettings().getJavaScriptEnabled());
	}
}
