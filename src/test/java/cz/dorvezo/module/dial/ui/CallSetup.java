package cz.dorvezo.module.dial.ui;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.AppStart;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.standin.EngineNetwork;
import cz.dorvezo.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The steps the call tests share: an account, the dialer tab, taps and the call screen that opens. */
public final class CallSetup {
	private CallSetup() {
	}

	/** A new account as the account form fills it (FleaAccountFormActivity derives the host). */
	static XMLTree newAccount(String username) {
		XMLTree account = SoftphoneApplication.sAppContext.newAccountDefault();
		account.addOrReplaceChild("title", username);
		account.addOrReplaceChild("username", username);
		account.addOrReplaceChild("password", "secret");
		account.addOrReplaceChild("host", "sip" + username.substring(0, 3) + ".provider.example:5070");
		return account;
	}

	/** Saves the account as the form does and waits until it has registered; returns its id. */
	static String save(XMLTree account) {
		String id = Util.saveAccount(SoftphoneApplication.sAppContext.transformAccountAfterEdit(account));
		idle(1000);
		return id;
	}

	/** The running tab host and the account dialer() made. */
	public static MainTabActivity main;
	static String accountId;
	private static boolean mainPaused;
	/** The call screens opened, closed after each test (a call screen's timer thread outlives the test). */
	private static final List<ActivityController<CallActivity>> screens = new ArrayList<>();

	/**
	 * Starts the app behind the EULA with a registered account and opens the Dialer tab. The
	 * account form the app opens at its first start is left aside: the account is saved as it saves.
	 */
	static DialerActivity dialer() {
		main = AppStart.agreed();
		accountId = save(newAccount("alice"));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return dialerTab(main);
	}

	/** Dials a number from the Dialer tab; returns the call screen that opens. */
	static CallActivity call(DialerActivity dialer, String number) {
		type(dialer, number);
		tap(dialer.findViewById(R.id.dial_button_call));
		return callScreen();
	}

	/** Starts the app, dials a number and returns the call screen once the remote side answered. */
	public static CallActivity established(String number) {
		CallActivity screen = call(dialer(), number);
		idle(3000);
		return screen;
	}

	/** The call shown on the call screen. */
	static String selectedCall() {
		return CallActivity.sSelectedItem.call().callId;
	}

	/** Waits (in real time) for the call screen's 1 s timer to refresh it. */
	static void tick() throws InterruptedException {
		Thread.sleep(1100);
		idle(0);
	}

	static DialerActivity dialerTab(MainTabActivity tabs) {
		main = tabs;
		mainPaused = false;
		main.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
		idle(0);
		return (DialerActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Types a number on the dial pad, key by key. */
	static void type(DialerActivity dialer, String number) {
		for (char c : number.toCharArray()) {
			int id = c == '*' ? R.id.dial_button_asta : c == '#' ? R.id.dial_button_hash
					: dialer.getResources().getIdentifier("dial_button_" + c, "id", dialer.getPackageName());
			press(dialer.findViewById(id));
		}
	}

	/** A finger touching (or leaving) a view. */
	static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A tap: down, up, and the time a tap waits to be sure it is no double tap. */
	static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
		idle(300);
	}

	/** Someone calls the account dialer() made; returns the call screen the app opens for it. */
	static CallActivity incoming(String number) {
		dialer();
		EngineNetwork.incomingCall(accountId, number);
		idle(0);
		return callScreen();
	}

	/** The call screen the app started last, created as Android would over the paused tabs. */
	static CallActivity callScreen() {
		Intent intent = started();
		if (intent == null || !CallActivity.class.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("no call screen started: " + intent);
		if (main != null && !mainPaused) {
			instrumentation().callActivityOnPause(main);
			mainPaused = true;
		}
		ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
		screens.add(controller);
		idle(0);
		return controller.get();
	}

	/** Android's side of activity lifecycles. */
	private static Instrumentation instrumentation() {
		return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}

	/** The tabs come to the front again (the call screen closed or handed over to them). */
	public static void backToTabs() {
		instrumentation().callActivityOnResume(main);
		mainPaused = false;
		idle(0);
	}

	/** A finger pressing and releasing a button. */
	static void press(View button) {
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		idle(0);
	}

	/** Stops the call screens a test left open, as leaving them would. */
	public static void closeScreens() {
		for (ActivityController<CallActivity> controller : screens)
			controller.pause().stop().destroy();
		screens.clear();
	}

	/** The main window gets the focus back (a screen over it closed): the tab's activity resumes. */
	static void refocus() {
		main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		idle(0);
	}

	/** The activity the app asked Android to start last (or null). */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The text of a dialog made by Util.createAlertDialog (a text view in the dialog's own layout). */
	static String message(AlertDialog dialog) {
		return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
	}

	public static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
