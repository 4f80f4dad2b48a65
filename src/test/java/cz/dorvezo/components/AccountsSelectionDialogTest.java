package cz.dorvezo.components;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cz.dorvezo.module.settings.account.ui.Forms;
import cz.dorvezo.module.settings.ui.Screens;
import cz.dorvezo.softphone.ui.AppStart;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.standin.Engine;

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

/**
 * The account switch (H10) that editions with more than one account open from the dialer (its
 * top bar, its menu, or a tap on the selected tab); this edition allows no switching.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsSelectionDialogTest {
	@Test
	public void tappedAccountBecomesTheDefault() {
		MainTabActivity main = AppStart.agreed();
		Forms.saveAccount("alice", "sip.example.net");
		Forms.saveAccount("bob", "sip.example.org");
		Engine.setVoicemail("acc2", 2, 5);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity dialer = main.getLocalActivityManager().getCurrentActivity();

		new AccountsSelectionDialog(dialer, "Select account");
		Dialog dialog = ShadowDialog.getLatestDialog();
		View list = dialog.getWindow().getDecorView();
		assertNotNull(Screens.find(list, "alice@sip.example.net"));
		assertNotNull(Screens.find(list, "VoiceMail: 2/5"));
		assertNotNull(Screens.find(list, "registered"));
		View bob = Screens.find(list, "bob@sip.example.org");
		while (!bob.hasOnClickListeners())
			bob = (View) bob.getParent();
		bob.performClick();

		assertEquals("acc2", Engine.defaultAccountId());
		assertFalse(dialog.isShowing());
	}
}
