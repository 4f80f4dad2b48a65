package cz.dorvezo.softphone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.components.EulaWebActivity;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.module.settings.ui.components.FormElementGuiBase;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.standin.host.ContactsProviderStandIn;
import cz.dorvezo.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The steps the tests share, as a user takes them: the app's start, taps, screens, accounts, menus and dialogs. */
public final class Steps {
	private static MainTabActivity main;
	/** The screens followed since the app's start and their life cycles. */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();

	private Steps() {
	}

	/** The launcher activity, started from the manifest's launcher intent. */
	public static MainTabActivity launch() {
		ContactsProviderStandIn.register();
		controllers.clear();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		main = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
		idle(0);
		return main;
	}

	/** Launches the app and agrees to the EULA it shows, as a user would. */
	public static MainTabActivity agreed() {
		launch();
		ShadowActivity shadowMain = Shadow.extract(main);
		ShadowActivity.IntentForResult eula = shadowMain.getNextStartedActivityForResult();
		ActivityController<EulaWebActivity> shown = Robolectric.buildActivity(EulaWebActivity.class, eula.intent).setup();
		EulaWebActivity page = shown.get();
		page.findViewById(R.id.eula_ok).performClick();
		shown.pause().stop().destroy(); // the finished page goes, as on a device
		shadowMain.receiveResult(eula.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		idle(0);
		return main;
	}

	/** The app's tab host that launch() started. */
	public static MainTabActivity main() {
		return main;
	}

	/** Lets this much of the app's time pass, running what is due. */
	public static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger touching (or leaving) a view. */
	public static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger taps a view (and waits as long as a tap waits to be sure it is no double tap). */
	public static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
		idle(300);
	}

	/** Taps the row (or button) showing this text. */
	public static void tap(Activity from, String text) {
		View view = find(from.getWindow().getDecorView(), text);
		if (view == null)
			throw new AssertionError("No \"" + text + "\" on " + from.getClass().getSimpleName());
		while (!view.hasOnClickListeners() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		idle(0);
	}

	/** Taps the row (or button) showing this text and returns the screen it opens. */
	public static Activity open(Activity from, String text) {
		tap(from, text);
		return next(Activity.class);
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

	/** The plist form's field (text field, spinner, toggle, list) for this key. */
	public static <V extends View> V field(Activity form, String key) {
		V found = field(form.getWindow().getDecorView(), key);
		if (found == null)
			throw new AssertionError("No field " + key + " on " + form.getClass().getSimpleName());
		return found;
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> V field(View view, String key) {
		if (view instanceof FormElementGuiBase && key.equals(((FormElementGuiBase) view).getXmlTag()))
			return (V) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			V found = field(((ViewGroup) view).getChildAt(i), key);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The intent the app asked Android to start last (or null). */
	public static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The screen of this class the app started last (any screen for Activity), created, resumed and followed. */
	public static <T extends Activity> T next(Class<T> cls) {
		Intent intent = started();
		if (intent == null || cls != Activity.class && !cls.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("Not started: " + cls.getSimpleName() + ", but " + intent);
		ActivityController<? extends Activity> controller = create(intent);
		controllers.put(controller.get(), controller);
		return cls.cast(controller.get());
	}

	/** The screen this one started last for a result, created and resumed. */
	public static Activity nextForResult(Activity from) {
		ShadowActivity.IntentForResult next = ((ShadowActivity) Shadow.extract(from)).getNextStartedActivityForResult();
		if (next == null)
			throw new AssertionError("No screen was started for a result");
		return create(next.intent).get();
	}

	private static ActivityController<? extends Activity> create(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			idle(0);
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Ends a finished screen and hands its result back to the screen that started it, which comes to the front again. */
	public static void back(Activity caller, Activity finished) {
		close(finished);
		ActivityController<? extends Activity> front = controllers.get(caller);
		if (front != null)
			front.pause().stop();
		ShadowActivity shadow = Shadow.extract(caller);
		shadow.receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		if (front != null)
			front.restart().resume();
		idle(0);
	}

	/** Ends a finished screen (or one left with Back). */
	public static void close(Activity finished) {
		ActivityController<? extends Activity> done = controllers.remove(finished);
		if (done != null)
			done.pause().stop().destroy();
		idle(0);
	}

	/** Ends the screens a test left open (a call screen's timer thread outlives the test). */
	public static void closeAll() {
		for (ActivityController<? extends Activity> controller : controllers.values())
			controller.pause().stop().destroy();
		controllers.clear();
	}

	/** An account as the account form fills it: its defaults, then these fields and the other fields given as name, value pairs. */
	public static XMLTree account(String username, String host, String... fields) {
		XMLTree account = SoftphoneApplication.sAppContext.newAccountDefault();
		account.addOrReplaceChild("username", username);
		account.addOrReplaceChild("password", "pw-" + username);
		account.addOrReplaceChild("host", host);
		for (int i = 0; i < fields.length; i += 2)
			account.addOrReplaceChild(fields[i], fields[i + 1]);
		return account;
	}

	/** Saves the account as the account form does and lets it register; returns its id. */
	public static String saveAccount(XMLTree account) {
		String id = Util.saveAccount(SoftphoneApplication.sAppContext.transformAccountAfterEdit(account));
		idle(1000);
		return id;
	}

	/** Switches the tab host to this tab; returns the tab's activity. */
	@SuppressWarnings("unchecked")
	public static <A extends Activity> A tab(MainTabActivity tabs, int index) {
		tabs.getTabHost().setCurrentTab(index);
		idle(0);
		return (A) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** The settings screen, opened from the dialer's menu after the app's start behind the EULA. */
	public static SettingsFormActivity settings() {
		return settings(agreed());
	}

	/** The settings screen, opened from the dialer's menu of the running app. */
	public static SettingsFormActivity settings(MainTabActivity tabs) {
		Activity dialer = tab(tabs, MainTabActivity.TAB_INDEX_DIALER);
		// the tab's activity has the tab host as its parent (ShadowActivity keeps getParent() apart)
		((ShadowActivity) Shadow.extract(dialer)).setParent(tabs);
		shadowOf(dialer).clickMenuItem(R.id.menu_settings);
		return next(SettingsFormActivity.class);
	}

	/** Long-presses a view: the titles of the context menu it opens (the menu stays open). */
	public static List<String> contextMenu(View view) {
		if (view.getParent() instanceof ListView)
			((ListView) view.getParent()).showContextMenuForChild(view);
		else
			view.showContextMenu();
		idle(0);
		return shownMenu();
	}

	private static List<String> shownMenu() {
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++)
			titles.add(items.getItem(i).toString());
		return titles;
	}

	/** Taps the item with that title of the menu (or list dialog) shown last. */
	public static void choose(String title) {
		int index = shownMenu().lastIndexOf(title);
		if (index < 0)
			throw new AssertionError("No item " + title + " in " + shownMenu());
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		idle(0);
	}

	/** Long-presses a view and taps the item of its context menu with that title. */
	public static void contextItem(View view, String title) {
		contextMenu(view);
		choose(title);
	}

	/** Opens the options menu and taps the item with that title. */
	public static void menuItem(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				activity.onOptionsItemSelected(item);
				idle(0);
				return;
			}
		}
		throw new AssertionError("No menu item " + title);
	}

	/** Taps the positive button of the dialog shown last. */
	public static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/** The text of a dialog made by Util.createAlertDialog (a text view in the dialog's own layout). */
	public static String message(AlertDialog dialog) {
		return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
	}
}
