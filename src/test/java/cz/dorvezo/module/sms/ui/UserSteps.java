package cz.dorvezo.module.sms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The steps the contacts and messaging tests share: an account, menus and dialogs as a user taps them, started screens. */
public final class UserSteps {
	private UserSteps() {
	}

	/** Saves an account as the account form does and lets it register; the account defaults allow messaging. */
	public static String account(String username) {
		XMLTree account = SoftphoneApplication.sAppContext.newAccountDefault();
		account.addOrReplaceChild("username", username);
		account.addOrReplaceChild("host", "sip.example.org");
		String id = Util.saveAccount(SoftphoneApplication.sAppContext.transformAccountAfterEdit(account));
		idle(1000);
		return id;
	}

	public static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger taps a view (and waits as long as a tap waits to be sure it is no double tap). */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		idle(300);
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

	/** The titles of the menu (or list dialog) shown last. */
	public static List<String> shownMenu() {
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
			throw new AssertionError("no item " + title + " in " + shownMenu());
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
		throw new AssertionError("no menu item " + title);
	}

	/** Taps the positive button of the dialog shown last. */
	public static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/** The intent the app started last. */
	public static Intent startedIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The screen the app started last, created as Android would. */
	public static <T extends Activity> T started(Class<T> cls) {
		Intent intent = startedIntent();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("not started: " + cls.getSimpleName() + ", but " + intent);
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(0);
		return activity;
	}
}
