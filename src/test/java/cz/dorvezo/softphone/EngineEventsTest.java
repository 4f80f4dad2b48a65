/*
 * Drives the app through device broadcasts and engine events, and checks the visible results: the
 * screen-on flag, the voicemail notification and a toast for a bad account. Time moves with
 * passes, which idles the main looper for whole seconds so that delayed work, such as the
 * foreground watch, runs. Each test starts from the agreed first run, and the network is set to
 * Wi-Fi before an account is saved.
 */
package cz.dorvezo.softphone;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.EngineNetwork;
import cz.dorvezo.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app does on the device's and the engine's events: screen on and off, voicemail, registration errors. */
@RunWith(RobolectricTestRunner.class)
public class EngineEventsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * idleFor runs every task due within the given seconds on the main looper, so passes(0) runs
	 * only what is already due.
	 */
	private static void passes(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void screenOnAndOffAreTracked() {
		Steps.agreed();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The broadcast's receiver runs on the main looper, so the looper must idle before the
		// flag changes.
		passes(0);
		assertFalse(SoftphoneApplication.sInstance.isScreenOn());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		passes(0);
		assertTrue(SoftphoneApplication.sInstance.isScreenOn());
	}

	@Test
	public void newVoicemailIsNotifiedWhileTheAppIsInTheBackground() {
		MainTabActivity main = Steps.agreed();
		EngineNetwork.change(Network.Wifi);
		String id = Util.saveAccount(XMLTree.parse("<account><title>Work</title><username>u</username><host>h</host>"
				+ "<pushVoicemail>1</pushVoicemail></account>"));
		passes(5); // the app's watch on its screens tells the engine it is in the foreground

		// While the app is in the foreground, a new voicemail brings no notification.
		EngineNetwork.voicemail(id, 1, 0);
		passes(1);
		assertNull(notification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID));

		// the user leaves the app
		new Instrumentation().callActivityOnPause(main);
		// Stopping as well as pausing, then waiting five seconds, lets the app's watch report the
		// background before the next voicemail arrives.
		new Instrumentation().callActivityOnStop(main);
		passes(5);
		// With the app in the background, the same kind of event now posts the voicemail
		// notification.
		EngineNetwork.voicemail(id, 2, 0);
		passes(1);

		Notification voicemail = notification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID);
		assertEquals("Voicemail", voicemail.tickerText.toString());
		// Tapping the notification opens the main screen with the account-dialog extra set.
		Intent open = shadowOf(voicemail.contentIntent).getSavedIntent();
		assertEquals(MainTabActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("INTENT_EXTRA_SHOW_ACCOUNT_DIALOG", false));
		SoftphoneApplication.sInstance.updateAccountNotification(); // the ongoing account notification is refreshed
		// After the refresh, the voicemail notification still opens the account dialog.
		assertTrue(shadowOf(notification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID).contentIntent).getSavedIntent().getBooleanExtra("INTENT_EXTRA_SHOW_ACCOUNT_DIALOG", false));
	}

	@Test
	public void registrationErrorIsShown() {
		Steps.agreed();
		EngineNetwork.change(Network.Wifi);

		// The account has a username but no host. One second later the registration error shows as
		// a toast that names the account id.
		String id = Util.saveAccount(XMLTree.parse("<account><title>Work</title><username>u</username></account>"));
		passes(1);

		assertEquals("Account " + id + " has no username or host", ShadowToast.getTextOfLatestToast());
	}
}
