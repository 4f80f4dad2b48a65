/*
 * Opens the about screen from the settings page and checks its two text lines, the credits dialog
 * and the hidden page under the logo.
 */
package cz.dorvezo.module.settings.ui;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The about screen: the version, the credits and the page behind five taps on the logo. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void aboutShowsVersionCreditsAndThePageBehindTheLogo() {
		AboutActivity about = (AboutActivity) Steps.open(Steps.settings(), "About");
		String line1 = ((TextView) about.findViewById(R.id.about_line1)).getText().toString();
		// The first line must be a version string followed by a numeric build number in brackets.
		assertTrue(line1, line1.matches("Version .+ \\(build \\d+\\)"));
		String line2 = ((TextView) about.findViewById(R.id.about_line2)).getText().toString();
		assertTrue(line2, line2.startsWith("Android 15, engine "));

		// Menu item 0 opens the credits dialog, whose web view loads the legal page from the app's
		// assets.
		shadowOf(about).clickMenuItem(0);
		AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
		WebView legal = credits.findViewById(R.id.legal_information);
		assertEquals("file:///android_asset/defaults/legal.html", shadowOf(legal).getLastLoadedUrl());

		WebView egg = about.findViewById(R.id.about_egg);
		// Four taps on the logo leave the hidden page gone; the fifth reveals it.
		for (int i = 0; i < 4; i++)
			about.findViewById(R.id.about_logo).performClick();
		assertEquals(View.GONE, egg.getVisibility());
		about.findViewById(R.id.about_logo).performClick();
		// 100 ms of main-looper time lets the delayed show and page load run before the checks.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, egg.getVisibility());
		// The revealed view loads its page from the app's raw resources.
		assertEquals("file:///android_res/raw/egg.html", shadowOf(egg).getLastLoadedUrl());
	}
}
