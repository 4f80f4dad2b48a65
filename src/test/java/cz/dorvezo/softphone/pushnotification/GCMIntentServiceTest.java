/*
 * Plays the push channel around GCMIntentService. push sends a RECEIVE broadcast to this package.
 * runPushService then runs, one after another, every queued start request meant for that service,
 * and idles the main looper. A push only reaches the service once runPushService drains the
 * started-service queue, and registration at start-up also shows up as such a request. The
 * returned intent is the last one handled, or null when none was queued.
 */
package cz.dorvezo.softphone.pushnotification;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: registering with the cloud push service at start, and receiving pushes. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the push service for each request the push receiver handed it, as Android does; the last request. */
	private Intent runPushService() {
		Intent last = null;
		// getNextStartedService removes each request as it is read, so the loop drains the queue,
		// and requests for other services are dropped.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
			if (started.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				// Building the service and calling handleIntent runs its work inline on the test
				// thread.
				Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
				last = started;
			}
		shadowOf(getMainLooper()).idle();
		return last;
	}

	/** A push from the cloud push service to this app. */
	private void push(String key, String value) {
		// The category and the package limit the broadcast to this app's receiver.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName()).putExtra(key, value));
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void startRegistersForPushAndHandsTheTokenToTheEngine() {
		Steps.agreed();

		// The token is read from the handled request, and the app and the engine must both hold
		// that same value.
		String token = runPushService().getStringExtra("registration_id");

		assertNotNull(token);
		assertEquals(token, SoftphoneApplication.sAppContext.pushToken.get());
		assertEquals(token, Engine.pushRegistrationId());
	}

	@Test
	public void alertPushIsShownTranslatedAsANotification() {
		Steps.agreed();
		runPushService();

		push("alert", "voicemail");
		runPushService();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Voicemail", shadowOf(manager).getNotification(0).tickerText.toString());
	}

	@Test
	public void enginePushStartsTheEngineWithoutAScreen() {
		// There is no first-run step here, so the app is not running until the push arrives.
		assertFalse(SoftphoneApplication.running());

		push("callId", "c-5521");
		runPushService();

		assertTrue(SoftphoneApplication.running());
		// The push's call id reaching the log shows that the engine handled the push.
		assertTrue(Instance.Log.getLog().contains("c-5521"));
	}
}
