/*
 * Robolectric tests of what a missed call produces: a notification whose tap opens the call's
 * detail, and, when writeToNativeHistory is on, a row in the system call log. missedCallFrom555
 * saves an account, brings up Wi-Fi, feeds in a call from 555 and hangs it up, idling one second
 * after each step so the work each one posts runs before the next. setUp takes the main tab
 * activity from Steps.agreed and keeps the application for the notification, activity and
 * content-resolver shadows.
 */
package cz.dorvezo.module.history.ui;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.EngineNetwork;
import cz.dorvezo.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {
	private MainTabActivity mMain;
	private Application mApp;

	@Before
	public void setUp() {
		mMain = Steps.agreed();
		mApp = RuntimeEnvironment.getApplication();
	}

	/** Someone calls 555's number on a registered account and hangs up before it is answered. */
	private void missedCallFrom555() {
		String account = Util.saveAccount(XMLTree.parse("<account><title>Office</title><username>100</username><host>sip.example.com</host></account>"));
		EngineNetwork.change(Network.Wifi);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		String call = EngineNetwork.incomingCall(account, "555");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		EngineNetwork.hangUp(call);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void openingTheMissedCallNotificationShowsTheCallsDetail() {
		missedCallFrom555();
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's PendingIntent gives back the intent it holds. Started activities are
		// cleared first so that the next one found is the one this intent triggers.
		Intent tapped = shadowOf(shadowOf(nm).getNotification(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID).contentIntent).getSavedIntent();
		shadowOf(mApp).clearNextStartedActivities();

		// The notification's intent reaches the main activity through onNewIntent, which starts
		// HistoryDetailActivity. That activity is then built from the started intent.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(mMain, tapped);
		HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class,
				shadowOf(mApp).getNextStartedActivity()).setup().get();

		assertEquals("Incoming call", ((TextView) detail.findViewById(R.id.type)).getText().toString());
		assertEquals("Missed", ((TextView) detail.findViewById(R.id.duration)).getText().toString());
		// Opening the detail from the notification resets missedCount to "0" and cancels the
		// missed-call notification.
		assertEquals("0", Instance.Settings.getOptionValue("missedCount"));
		assertNull(shadowOf(nm).getNotification(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID));
	}

	@Test
	public void withWriteToNativeHistoryAMissedCallGoesIntoTheSystemCallLog() {
		// The option is set before the call arrives. The first insert on the content resolver then
		// goes to CallLog.Calls with number 555 and MISSED_TYPE.
		Instance.Settings.setOptionValue("writeToNativeHistory", "on");
		missedCallFrom555();

		ShadowContentResolver resolver = shadowOf(mApp.getContentResolver());
		ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
		assertEquals(CallLog.Calls.CONTENT_URI, insert.getUri());
		assertEquals("555", insert.getContentValues().getAsString(CallLog.Calls.NUMBER));
		assertEquals(CallLog.Calls.MISSED_TYPE, (int) insert.getContentValues().getAsInteger(CallLog.Calls.TYPE));
	}
}
