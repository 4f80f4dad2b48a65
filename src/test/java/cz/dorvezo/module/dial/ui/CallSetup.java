package cz.dorvezo.module.dial.ui;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.EngineNetwork;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The call tests' steps: alice's account, the dial pad, calls and the call screen that opens over the tabs. */
public final class CallSetup {
	private CallSetup() {
	}

	/** The account dialer() saved. */
	static String accountId;
	private static boolean mainPaused;

	/** alice's account as the account form fills it (FleaAccountFormActivity derives the host). */
	static XMLTree alice() {
		return Steps.account("alice", "sipali.provider.example:5070", "title", "alice");
	}

	/** Starts the app behind the EULA with alice's account registered (saved as the first start's form saves) and opens the Dialer tab. */
	static DialerActivity dialer() {
		Steps.agreed();
		accountId = Steps.saveAccount(alice());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return dialerTab();
	}

	/** Dials a number from the Dialer tab; returns the call screen that opens. */
	static CallActivity call(DialerActivity dialer, String number) {
		type(dialer, number);
		Steps.tap(dialer.findViewById(R.id.dial_button_call));
		return callScreen();
	}

	/** Starts the app, dials a number and returns the call screen once the remote side answered. */
	public static CallActivity established(String number) {
		CallActivity screen = call(dialer(), number);
		Steps.idle(3000);
		return screen;
	}

	/** The call shown on the call screen. */
	static String selectedCall() {
		return CallActivity.sSelectedItem.call().callId;
	}

	/** Waits (in real time) for the call screen's 1 s timer to refresh it. */
	static void tick() throws InterruptedException {
		Thread.sleep(1100);
		Steps.idle(0);
	}

	/** The Dialer tab of the running app, which is in front. */
	static DialerActivity dialerTab() {
		mainPaused = false;
		return Steps.tab(Steps.main(), MainTabActivity.TAB_INDEX_DIALER);
	}

	/** Types a number on the dial pad, key by key. */
	static void type(DialerActivity dialer, String number) {
		for (char c : number.toCharArray()) {
			int id = c == '*' ? R.id.dial_button_asta : c == '#' ? R.id.dial_button_hash
					: dialer.getResources().getIdentifier("dial_button_" + c, "id", dialer.getPackageName());
			press(dialer.findViewById(id));
		}
	}

	/** Someone calls the account dialer() made; returns the call screen the app opens for it. */
	static CallActivity incoming(String number) {
		dialer();
		EngineNetwork.incomingCall(accountId, number);
		Steps.idle(0);
		return callScreen();
	}

	/** The call screen the app started last, created as Android would over the paused tabs. */
	static CallActivity callScreen() {
		if (!mainPaused) {
			instrumentation().callActivityOnPause(Steps.main());
			mainPaused = true;
		}
		return Steps.next(CallActivity.class);
	}

	/** Android's side of activity lifecycles. */
	private static Instrumentation instrumentation() {
		return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}

	/** The tabs come to the front again (the call screen closed or handed over to them). */
	public static void backToTabs() {
		instrumentation().callActivityOnResume(Steps.main());
		mainPaused = false;
		Steps.idle(0);
	}

	/** A finger pressing and releasing a button. */
	static void press(View button) {
		Steps.touch(button, MotionEvent.ACTION_DOWN);
		Steps.touch(button, MotionEvent.ACTION_UP);
		Steps.idle(0);
	}

	/** The main window gets the focus back (a screen over it closed): the tab's activity resumes. */
	static void refocus() {
		Steps.main().getWindow().getDecorView().dispatchWindowFocusChanged(true);
		Steps.idle(0);
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
