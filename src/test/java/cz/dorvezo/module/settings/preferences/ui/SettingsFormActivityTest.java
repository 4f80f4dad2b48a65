/*
 * Checks the settings page: which rows it lists, which screen or intent each row starts, and the
 * extras those intents carry. started taps a row and takes the next intent from the application's
 * record of started activities. Each call therefore consumes one entry, and calls must follow the
 * taps in order. The account row is read from the settings activity's own record instead, because
 * that row starts its screen for a result. Nothing is created from the intents; only their targets
 * and data are compared.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.module.settings.account.ui.FleaAccountFormActivity;
import cz.dorvezo.module.settings.ui.AboutActivity;
import cz.dorvezo.module.settings.ui.AddOnsActivity;
import cz.dorvezo.module.settings.ui.CouponActivity;
import cz.dorvezo.module.settings.ui.UsageActivity;
import cz.dorvezo.softphone.ui.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings page, the screens its rows open and its links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFormActivityTest {
	/** Taps the row and returns what it started (without creating it). */
	private static Intent started(SettingsFormActivity settings, String row) {
		Steps.tap(settings, row);
		// Started intents stay queued until read, so an intent left over from an earlier tap would
		// be returned here instead.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing started by " + row, intent);
		return intent;
	}

	private static ImageView firstImage(View view) {
		// Searches depth-first, checking a view before its children; returns the first ImageView
		// found, or null when the tree has none.
		if (view instanceof ImageView)
			return (ImageView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ImageView image = firstImage(((ViewGroup) view).getChildAt(i));
			if (image != null)
				return image;
		}
		return null;
	}

	private static String target(Intent intent) {
		// Compares by the component's class name, so the intent must name its target activity.
		return intent.getComponent().getClassName();
	}

	@Test
	public void settingsOpenFromTheDialerMenu() {
		SettingsFormActivity settings = Steps.settings();
		assertTrue(SettingsFormActivity.isCreated());
		// Each row title must appear on the page; the same titles are the taps used in the other
		// tests.
		for (String row : new String[] { "SIP accounts", "Controls", "Sound", "Ringtones", "Call forwarding", "Advanced", "Usage", "About" })
			assertNotNull(row, Steps.find(settings.getWindow().getDecorView(), row));
		// the page's header image (plist HeaderInfo: logo.png at a height of 80)
		assertEquals(80, firstImage(settings.getWindow().getDecorView()).getDrawable().getIntrinsicHeight());

		settings.onBackPressed();
		// Back finishes the settings page rather than leaving it in place.
		assertTrue(settings.isFinishing());
	}

	@Test
	public void rowsOpenTheirScreens() {
		SettingsFormActivity settings = Steps.settings();
		assertEquals(AboutActivity.class.getName(), target(started(settings, "About")));
		assertEquals(AddOnsActivity.class.getName(), target(started(settings, "Add-ons")));
		assertEquals(AppearanceActivity.class.getName(), target(started(settings, "Appearance")));
		Intent coupons = started(settings, "Coupons");
		assertEquals(CouponActivity.class.getName(), target(coupons));
		// Coupons passes its title as an extra, and Usage names the plist asset its screen is
		// built from.
		assertEquals("Coupons", coupons.getStringExtra("INTENT_EXTRA_TITLE"));
		Intent usage = started(settings, "Usage");
		assertEquals(UsageActivity.class.getName(), target(usage));
		assertEquals("usage.plist", usage.getStringExtra("INTENT_EXTRA_PLIST_ASSETS"));
		Intent rules = started(settings, "Number rewriting");
		assertEquals(RewritingActivity.class.getName(), target(rules));
		// Both rewriting rows open the same activity, and only this flag tells number rewriting
		// from address book matching. Each default is the opposite of the expected value, so a
		// missing extra fails the test.
		assertTrue(rules.getBooleanExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", false));
		Intent matching = started(settings, "Address book matching");
		assertEquals(RewritingActivity.class.getName(), target(matching));
		assertFalse(matching.getBooleanExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", true));

		// one account at most: the account row opens the account form, not the account list
		Steps.tap(settings, "SIP accounts");
		// This row starts its screen for a result, so the intent is taken from the settings
		// activity's shadow, not the application's queue.
		ShadowActivity.IntentForResult form = ((ShadowActivity) Shadow.extract(settings)).getNextStartedActivityForResult();
		assertEquals(FleaAccountFormActivity.class.getName(), target(form.intent));
		// The account form is opened with the newaccount plist tag.
		assertEquals("newaccount", form.intent.getStringExtra("INTENT_EXTRA_PLIST_TAG"));
	}

	@Test
	public void linksOpenInTheBrowsers() {
		SettingsFormActivity settings = Steps.settings();
		Intent help = started(settings, "Help");
		// Help and Legal information open inside the embedded browser, with the page as the
		// intent's data.
		assertEquals(EmbededBrowserActivity.class.getName(), target(help));
		assertEquals("https://help.provider.example/", help.getDataString());
		Intent support = started(settings, "Write to support");
		// Support goes outside the app as a plain view intent with a mail link as its data, left
		// for the system to resolve.
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		assertEquals("mailto:support@provider.example", support.getDataString());
		Intent legal = started(settings, "Legal information");
		assertEquals(EmbededBrowserActivity.class.getName(), target(legal));
		// The legal page is loaded from the app's assets.
		assertEquals("file:///android_asset/defaults/legal.html", legal.getDataString());
	}
}
