/*
 * Runs the account selection dialog on the dialer activity that the main tab activity hosts. With
 * two saved accounts, it checks that the rows show each account, a voicemail count and a
 * registration state. It then checks that clicking a row makes that account the default and closes
 * the dialog. With no enabled account, it checks that the dialog still opens.
 */
package cz.dorvezo.components;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.Engine;
import cz.dorvezo.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/**
 * The account switch that editions with more than one account open from the dialer (its
 * top bar, its menu, or a tap on the selected tab); this edition allows no switching.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsSelectionDialogTest {
	@Test
	public void tappedAccountBecomesTheDefault() {
		MainTabActivity main = Steps.agreed();
		Steps.saveAccount(Steps.account("alice", "sip.example.net"));
		Steps.saveAccount(Steps.account("bob", "sip.example.org"));
		// The second saved account's id is acc2, which is the id the click later has to make the
		// default. Its voicemail counts are set before the dialog is built so they show in the
		// list. Idling the main looper for a second runs work posted to it before the dialog reads
		// the accounts.
		Engine.setVoicemail("acc2", 2, 5);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity dialer = main.getLocalActivityManager().getCurrentActivity();

		new AccountsSelectionDialog(dialer, "Select account");
		Dialog dialog = ShadowDialog.getLatestDialog();
		View list = dialog.getWindow().getDecorView();
		assertNotNull(Steps.find(list, "alice@sip.example.net"));
		assertNotNull(Steps.find(list, "VoiceMail: 2/5"));
		assertNotNull(Steps.find(list, "registered"));
		View bob = Steps.find(list, "bob@sip.example.org");
		// The view found by its text sits inside the row, so the loop climbs parents until it
		// finds the view the dialog put a click listener on. The click then goes through the same
		// listener a tap would.
		while (!bob.hasOnClickListeners())
			bob = (View) bob.getParent();
		bob.performClick();

		assertEquals("acc2", Engine.defaultAccountId());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noEnabledAccountStillShowsTheDialog() {
		MainTabActivity main = Steps.agreed();
		Activity dialer = main.getLocalActivityManager().getCurrentActivity();
		// A freshly agreed app has no enabled accounts, so here the dialog is built from an empty
		// list.
		assertEquals(0, Util.getEnabledAccounts().size());

		new AccountsSelectionDialog(dialer, "Select account");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
