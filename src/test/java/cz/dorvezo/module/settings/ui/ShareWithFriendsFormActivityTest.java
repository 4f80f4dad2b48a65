/*
 * Opens the sharing screen from settings and taps each of its rows. Each test checks either the
 * intent returned by Steps.started or the toast shown. The two wall-post tests differ only in
 * whether a token is stored in the shared preferences "FACEBOOK_KEY". With no token the tap goes
 * to a sign-in that fails. With a token it goes straight to a post that fails.
 */
package cz.dorvezo.module.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.softphone.ui.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing: a review in the app store, an e-mail to a friend, a post on a social network wall. */
@RunWith(RobolectricTestRunner.class)
public class ShareWithFriendsFormActivityTest {
	/**
	 * Each call opens a new settings page and a new sharing screen.
	 */
	private static Activity share() {
		return Steps.open(Steps.settings(), "Share with friends");
	}

	@Test
	public void reviewOpensTheAppsStorePageOrSaysTheStoreIsMissing() {
		Activity share = share();

		Steps.tap(share, "Write a review");
		Intent review = Steps.started();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		// The store link is built from the package name, so it follows whatever application id the
		// build has.
		assertEquals("market://details?id=" + share.getPackageName(), review.getDataString());

		// a device without an app store
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Steps.tap(share, "Write a review");
		assertEquals("The app store cannot be opened.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mailIsWrittenWithTheAppsNameAndTheInvitation() {
		Activity share = share();

		Steps.tap(share, "Tell a friend by e-mail");

		Intent chooser = Steps.started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail is not started directly: it is carried inside the chooser as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals(share.getString(cz.dorvezo.softphone.R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I make my calls with this app. Try it too!", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void wallPostNeedsASignInWhichCannotReachTheNetwork() {
		Activity share = share();

		Steps.tap(share, "Share on Facebook");

		assertEquals("Sign-in failed.", ShadowToast.getTextOfLatestToast());
		// A failed sign-in finishes the sharing screen.
		assertTrue(share.isFinishing());
	}

	@Test
	public void wallPostWithAKeptSessionGoesStraightToThePost() {
		// commit() writes synchronously, so the token is stored before the screen opens and reads
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences("FACEBOOK_KEY", Context.MODE_PRIVATE).edit()
				.putString("FACEBOOK_TOKEN", "token").putLong("FACEBOOK_EXPIRES", 0).commit();
		Activity share = share();

		Steps.tap(share, "Share on Facebook");

		assertEquals("The post failed.", ShadowToast.getTextOfLatestToast());
		// Unlike a failed sign-in, a failed post leaves the screen open.
		assertFalse(share.isFinishing());
	}
}
