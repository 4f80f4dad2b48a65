package cz.dorvezo.components;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cz.dorvezo.module.settings.ui.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A web page opened inside the app, from a settings row that asks for the embedded browser. */
@RunWith(RobolectricTestRunner.class)
public class EmbededBrowserActivityTest {
	private static WebView webView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void pageOpensInTheAppWithScriptsOn() {
		Activity browser = Screens.open(Screens.settings(), "Legal information");

		WebView page = webView(browser.getWindow().getDecorView());
		assertEquals(EmbededBrowserActivity.class, browser.getClass());
		assertEquals("file:///android_asset/defaults/legal.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
	}
}
