/*
 * Goes through the main tab screen from launch: the EULA gate, the account form it leads to, the
 * five tabs and back handling, the ongoing notification, exit and hide, and foreground reporting.
 * Most tests begin with Steps.agreed and then move the main looper's clock so that posted and
 * delayed work runs. createAccount fills in the account form the EULA started and hands its result
 * back to the main screen. chooseFromMenu, pressBack and tapNotification act for the user's menu
 * choice, back key and notification tap.
 */
package cz.dorvezo.softphone.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.components.EulaWebActivity;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.history.ui.HistoryListActivity;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.standin.Engine;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the first-run gates and the main tabs' jobs, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startShowsFiveTabsWithTheDialerSelected() {
		MainTabActivity main = Steps.agreed();
		String[] captions = { "Quick dial", "History", "Dialer", "Contacts", "SMS" };
		assertEquals(captions.length, main.getTabWidget().getChildCount());
		for (int i = 0; i < captions.length; i++)
			assertEquals(captions[i], ((TextView) main.getTabView(i).findViewById(R.id.text)).getText().toString());
		// The dialer tab is selected at start, and its embedded activity is of the configured
		// dialer class.
		assertEquals(MainTabActivity.TAB_INDEX_DIALER, main.getTabHost().getCurrentTab());
		assertTrue(Settings.dialerActivity.isInstance(main.getLocalActivityManager().getCurrentActivity()));
		// Whether the SMS tab shows depends on SMSUtil.isEnabled, so the check follows it instead
		// of a fixed value.
		assertEquals(SMSUtil.isEnabled() ? View.VISIBLE : View.GONE, main.getTabView(MainTabActivity.TAB_INDEX_SMS).getVisibility());
		// Starting the main screen also starts the service.
		assertEquals(SoftphoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void eulaShowsOnFirstStartAndAgainAfterCancel() {
		MainTabActivity main = Steps.launch();
		ShadowActivity shadowMain = Shadow.extract(main);
		// On first launch the EULA page is started for a result, with the URL from the eulaUrl
		// option as its data.
		ShadowActivity.IntentForResult eula = shadowMain.getNextStartedActivityForResult();
		assertEquals(EulaWebActivity.class.getName(), eula.intent.getComponent().getClassName());
		assertEquals(Instance2.Settings.getOptionValue("eulaUrl"), eula.intent.getDataString());
		EulaWebActivity page = Robolectric.buildActivity(EulaWebActivity.class, eula.intent).setup().get();
		page.findViewById(R.id.eula_cancel).performClick();
		// The cancel result is handed back to the main screen, which starts the EULA page again.
		shadowMain.receiveResult(eula.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals(EulaWebActivity.class.getName(), shadowMain.getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void agreeingGoesOnToTheAccountFormAndTheEulaIsNotShownAgain() {
		MainTabActivity main = Steps.agreed();
		Intent form = ((ShadowActivity) Shadow.extract(main)).getNextStartedActivityForResult().intent;
		assertEquals(Settings.formActivity.getName(), form.getComponent().getClassName());
		// After agreeing, the main screen asks for the new-account form, marked by the newaccount
		// tag.
		assertEquals("newaccount", form.getStringExtra("INTENT_EXTRA_PLIST_TAG"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // neither the demo nor the buy dialog
		// Once the user has agreed, a second launch starts nothing for a result.
		MainTabActivity again = Steps.launch();
		assertNull(((ShadowActivity) Shadow.extract(again)).getNextStartedActivityForResult());
	}

	@Test
	public void tabsSwitchAndBackReturnsToTheDialer() {
		MainTabActivity main = Steps.agreed();
		createAccount(main);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		new Instrumentation().callActivityOnPause(main); // the user leaves and comes back: the SMS tab now shows
		new Instrumentation().callActivityOnResume(main);
		main.getTabView(MainTabActivity.TAB_INDEX_QUICK_DIAL).performClick();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof QuickDialActivity);
		// Back on a tab other than the dialer returns to the dialer tab instead of leaving.
		pressBack(main);
		assertEquals(MainTabActivity.TAB_INDEX_DIALER, main.getTabHost().getCurrentTab());
		main.getTabView(MainTabActivity.TAB_INDEX_HISTORY).performClick();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof HistoryListActivity);
		pressBack(main);
		main.getTabView(MainTabActivity.TAB_INDEX_SMS).performClick();
		assertEquals(MainTabActivity.TAB_INDEX_SMS, main.getTabHost().getCurrentTab());
		pressBack(main);
		assertEquals(MainTabActivity.TAB_INDEX_DIALER, main.getTabHost().getCurrentTab());
		// a second enabled account: re-tapping the selected tab switches accounts only where the edition allows
		Steps.saveAccount(Steps.account("bob", "sip.example.org"));
		// The latest dialog is kept so the test can show that tapping the already selected dialer
		// tab opens no new one.
		Dialog shown = ShadowDialog.getLatestDialog();
		main.getTabView(MainTabActivity.TAB_INDEX_DIALER).performClick();
		// The same dialog object means the tap opened nothing in this edition.
		assertSame(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void theNotificationOpensTheAppAndStopsAPendingExit() {
		MainTabActivity main = Steps.agreed();
		DialerActivity dialer = (DialerActivity) main.getLocalActivityManager().getCurrentActivity();
		// Exit asks for confirmation first, and the positive button confirms it.
		chooseFromMenu(dialer, R.id.menu_dialer_exit);
		shadowOf(getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).runOneTask(); // the exit is confirmed; its unregistration poll is pending
		assertTrue(main.isFinishing());
		Intent opened = tapNotification();
		assertEquals(MainTabActivity.class.getName(), opened.getComponent().getClassName());
		// The notification's intent opens the main screen without the account dialog.
		assertFalse(opened.getBooleanExtra(MainTabActivity.INTENT_EXTRA_SHOW_ACCOUNT_DIALOG, true));
		MainTabActivity reopened = Robolectric.buildActivity(MainTabActivity.class, opened).setup().get();
		// Ten seconds pass with the reopened screen, yet no service is stopped and the screen
		// stays open, so reopening it ended the pending exit.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(shadowOf(app).getNextStoppedService());
		assertFalse(reopened.isFinishing());
		assertEquals(MainTabActivity.TAB_INDEX_DIALER, reopened.getTabHost().getCurrentTab());
	}

	@Test
	public void registrationShowsInTheOngoingNotification() {
		Steps.agreed();
		Util.saveAccount(Steps.account("alice", "sip.example.org"));
		shadowOf(getMainLooper()).idle();
		// Right after saving, the icon shows the changing state. After one second the registered
		// icon shows, and the text starts with the username and ends with the Registered label.
		assertEquals(R.drawable.ico_changing_inout, ongoing().getSmallIcon().getResId());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		Notification registered = ongoing();
		assertEquals(R.drawable.ico_inout, registered.getSmallIcon().getResId());
		String text = shadowOf(registered).getContentText().toString();
		assertTrue(text, text.startsWith("alice") && text.endsWith(Softphone.getRegistrationStateLabel(RegistrationState.Registered).toString()));
	}

	@Test
	public void exitUnregistersAllThenStopsTheService() {
		MainTabActivity main = Steps.agreed();
		String id = createAccount(main);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		DialerActivity dialer = (DialerActivity) main.getLocalActivityManager().getCurrentActivity();
		chooseFromMenu(dialer, R.id.menu_dialer_exit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One second after confirming, the account is unregistered, the screen is finishing and
		// the service has been stopped once. No second stop follows in the next five seconds.
		assertEquals(RegistrationState.NotRegistered, Engine.registrationState(id));
		assertTrue(main.isFinishing());
		assertEquals(SoftphoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void hideOnlyFinishesTheTabHost() {
		MainTabActivity main = Steps.agreed();
		String id = createAccount(main);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Hide finishes the main screen but leaves the account registered and the service running,
		// even after ten seconds.
		chooseFromMenu((DialerActivity) main.getLocalActivityManager().getCurrentActivity(), R.id.menu_dialer_hide);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(main.isFinishing());
		assertEquals(RegistrationState.Registered, Engine.registrationState(id));
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void foregroundAndBackgroundAreReportedToTheEngine() {
		MainTabActivity main = Steps.agreed();
		// Four seconds let the foreground report reach the engine, and after a pause the same wait
		// turns it to background. The return after a resume is seen within 100 ms.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(Engine.active());
		assertFalse(Engine.background());
		new Instrumentation().callActivityOnPause(main);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(Engine.active());
		assertTrue(Engine.background());
		new Instrumentation().callActivityOnResume(main);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(Engine.active());
		assertFalse(Engine.background());
	}

	/** Fills in the account form the EULA led to, as the user would; returns the new account's id. */
	private static String createAccount(MainTabActivity main) {
		// Robolectric's queue of results returns each started activity once, so this helper must
		// read it before anything else does, and only once per main screen.
		ShadowActivity.IntentForResult next = ((ShadowActivity) Shadow.extract(main)).getNextStartedActivityForResult();
		ActivityController<? extends Activity> shown = Robolectric.buildActivity(Settings.formActivity.asSubclass(Activity.class), next.intent).setup();
		Activity form = shown.get();
		((TextView) Steps.field(form, "username")).setText("alice");
		((TextView) Steps.field(form, "password")).setText("secret");
		Steps.tap(form, "OK");
		// The form is paused, stopped and destroyed before its result goes back, as with a
		// finished screen.
		shown.pause().stop().destroy();
		((ShadowActivity) Shadow.extract(main)).receiveResult(next.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		shadowOf(getMainLooper()).idle();
		// The new account is taken to be the default one.
		return InstanceEx.Registration.getDefaultAccountId();
	}

	private static void chooseFromMenu(Activity screen, int item) {
		// onPrepareOptionsMenu fills the menu so findItem can find the item, and the selection is
		// then called directly.
		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(item));
	}

	/** Back, as the tab's focused content hands it to the tab's activity. */
	private static void pressBack(MainTabActivity main) {
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		// A full press is sent as a down event followed by an up event.
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private Notification ongoing() {
		// Returns the notification with id 0 and fails the test if there is none.
		Notification n = shadowOf(SoftphoneApplication.sInstance.mNotificationManager).getNotification(0); // SoftphoneApplication.NOTIFICATION_ID
		assertNotNull(n);
		return n;
	}

	private Intent tapNotification() {
		try {
			// Sending the content intent starts its activity, and a cancelled intent fails the
			// test.
			ongoing().contentIntent.send();
		} catch (android.app.PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		// The started activity is read from the application's queue of started activities.
		return shadowOf(app).getNextStartedActivity();
	}
}
