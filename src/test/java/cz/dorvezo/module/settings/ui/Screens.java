package cz.dorvezo.module.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.AppStart;
import cz.dorvezo.softphone.ui.MainTabActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.IdentityHashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Follows the app from its start through the settings screens, as a user taps through them. */
public final class Screens {
	private static MainTabActivity main;
	/** The screens followed so far and their life cycles. */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();

	private Screens() {
	}

	/** The settings screen, opened from the dialer's menu after the app's start behind the EULA. */
	public static SettingsFormActivity settings() {
		return settings(AppStart.agreed());
	}

	/** The settings screen, opened from the dialer's menu of the running app. */
	public static SettingsFormActivity settings(MainTabActivity tabs) {
		controllers.clear();
		main = tabs;
		main.getTabHost().setCurrentTab(2);
		Activity dialer = main.getLocalActivityManager().getCurrentActivity();
		// the tab's activity has the tab host as its parent (ShadowActivity keeps getParent() apart)
		((ShadowActivity) Shadow.extract(dialer)).setParent(main);
		shadowOf(dialer).clickMenuItem(R.id.menu_settings);
		return (SettingsFormActivity) next();
	}

	/** The app's main screen that settings() started from. */
	public static MainTabActivity main() {
		return main;
	}

	/** Long-presses the row showing this view and picks the item at that place of its menu. */
	public static void longPress(View view, int item) {
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		shadowOf(getMainLooper()).idle();
	}

	/** Taps the row (or button) showing this text and returns the screen it opens. */
	public static Activity open(Activity from, String text) {
		tap(from, text);
		return next();
	}

	/** Taps the row (or button) showing this text. */
	public static void tap(Activity from, String text) {
		View view = find(from.getWindow().getDecorView(), text);
		if (view == null)
			throw new AssertionError("No \"" + text + "\" on " + from.getClass().getSimpleName());
		while (!view.hasOnClickListeners() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** The shown view with this text, or null. */
	public static TextView find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Whether the view is shown: it and all its parents are visible. */
	public static boolean shown(View view) {
		for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null)
			if (view.getVisibility() != View.VISIBLE)
				return false;
		return true;
	}

	/** The screen the app started last, created and resumed. */
	public static Activity next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("No screen was started");
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			controllers.put(controller.get(), controller);
			shadowOf(getMainLooper()).idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Ends a finished screen and hands its result back to the screen that started it for a result,
	 * which comes to the front again.
	 */
	public static void back(Activity caller, Activity finished) {
		close(finished);
		ActivityController<? extends Activity> front = controllers.get(caller);
		if (front != null)
			front.pause().stop();
		ShadowActivity shadow = Shadow.extract(caller);
		shadow.receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		if (front != null)
			front.restart().resume();
		shadowOf(getMainLooper()).idle();
	}

	/** Ends a finished screen (or one left with Back). */
	public static void close(Activity finished) {
		ActivityController<? extends Activity> done = controllers.remove(finished);
		if (done != null)
			done.pause().stop().destroy();
		shadowOf(getMainLooper()).idle();
	}
}
