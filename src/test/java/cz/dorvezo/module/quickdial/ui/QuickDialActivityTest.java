/*
 * Tests the Quick dial tab: its table of slot buttons, calling by tapping a slot, swapping two
 * slots by dragging in edit mode, switching to the list view, and clearing a slot before the first
 * resume. Entries are written through QuickDialUtil before the tab opens, and results are read
 * back both from the views and from storage. The static helpers store, openTab, tile, name and tap
 * are also called from QuickDialEditActivityTest, so both test classes share their behaviour.
 */
package cz.dorvezo.module.quickdial.ui;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.EngineNetwork;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickDialActivityTest {
	private Application mApp;
	private MainTabActivity mMain;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mMain = Steps.agreed();
	}

	/** Stores entries (name, number, …) in the slots 0, 1, … as the edit screen does. */
	public static void store(String... namesAndNumbers) {
		// Names and numbers alternate, and pair k goes into slot k: ("Alice", "777", "Bob", "888")
		// fills slots 0 and 1. An odd count throws ArrayIndexOutOfBoundsException on the last
		// name, and no arguments saves an empty list.
		List<QuickDialItem> items = new ArrayList<QuickDialItem>();
		for (int i = 0; i < namesAndNumbers.length; i += 2) {
			QuickDialItem item = new QuickDialItem(i / 2);
			item.setName(namesAndNumbers[i]);
			item.setNumber(namesAndNumbers[i + 1]);
			items.add(item);
		}
		QuickDialUtil.save(RuntimeEnvironment.getApplication(), items);
	}

	static QuickDialActivity openTab(MainTabActivity main) {
		// The tab is opened by clicking its tab view; idling one second lets the switch finish
		// before the current activity is read.
		main.getTabView(MainTabActivity.TAB_INDEX_QUICK_DIAL).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The cast fails if the click did not make Quick dial the current activity.
		return (QuickDialActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** The table's button of a slot. */
	static View tile(QuickDialActivity quickDial, int slot) {
		// The slot number is looked up as a view id inside the table's first child.
		return ((ViewGroup) quickDial.findViewById(R.id.quick_dial)).getChildAt(0).findViewById(slot);
	}

	static String name(View item) {
		return ((TextView) item.findViewById(R.id.name)).getText().toString();
	}

	/** A finger goes down and up on the view at once. */
	static void tap(View view) {
		// Down and up share one timestamp, sit at the view's local point (0, 0) and go straight to
		// the view. The one-second idle then runs whatever the tap posted, such as starting an
		// activity.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A finger event at a view's centre, on the screen. */
	private void touch(int action, View at) {
		// Unlike tap, the event enters at the window's decor view in screen coordinates, so it is
		// routed through the whole hierarchy. For example, a view at (100, 200) of size 80 × 60 is
		// touched at (140, 230).
		int[] xy = new int[2];
		at.getLocationOnScreen(xy);
		long t = SystemClock.uptimeMillis();
		mMain.getWindow().getDecorView().dispatchTouchEvent(
				MotionEvent.obtain(t, t, action, xy[0] + at.getWidth() / 2, xy[1] + at.getHeight() / 2, 0));
	}

	@Test
	public void tappingAnEntryCallsItsNumber() {
		// A saved account and a Wi-Fi network are in place before the tap, which is expected to
		// call the slot's number.
		Util.saveAccount(XMLTree.parse("<account><title>Office</title><username>100</username><host>sip.example.com</host></account>"));
		EngineNetwork.change(Network.Wifi);
		store("Alice", "777");
		QuickDialActivity quickDial = openTab(mMain);
		assertEquals("Alice", name(tile(quickDial, 0)));

		tap(tile(quickDial, 0));

		// The tap must start CallActivity with the slot's number as a tel: URI.
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("tel:777", started.getDataString());
	}

	@Test
	public void draggingAnEntryOntoAnotherInEditModeSwapsThem() throws InterruptedException {
		store("Alice", "777", "Bob", "888");
		QuickDialActivity quickDial = openTab(mMain);
		// The edit menu item puts the table into edit mode, where a held touch picks an entry up.
		ShadowActivity shadowQuickDial = Shadow.extract(quickDial);
		shadowQuickDial.clickMenuItem(R.id.menu_edit);

		// The finger goes down on slot 0, moves over slot 0 and then over slot 1, and lifts on
		// slot 1.
		touch(MotionEvent.ACTION_DOWN, tile(quickDial, 0));
		Thread.sleep(200); // held longer than a tap: the entry is picked up
		touch(MotionEvent.ACTION_MOVE, tile(quickDial, 0));
		touch(MotionEvent.ACTION_MOVE, tile(quickDial, 1));
		touch(MotionEvent.ACTION_UP, tile(quickDial, 1));
		shadowOf(getMainLooper()).idle();

		assertEquals("Bob", name(tile(quickDial, 0)));
		assertEquals("Alice", name(tile(quickDial, 1)));
		// Slot 0 holding 888 in storage shows that the swap is saved, not only drawn.
		assertEquals("888", QuickDialUtil.getValueWithId(QuickDialUtil.load(mApp), 0).getNumber());
	}

	@Test
	public void theChosenListViewIsShownAndRemembered() {
		store("Alice", "777");
		QuickDialActivity quickDial = openTab(mMain);
		ShadowActivity shadowQuickDial = Shadow.extract(quickDial);

		shadowQuickDial.clickMenuItem(1); // "List view", built in code
		shadowOf(getMainLooper()).idle();

		// Choosing the list view hides the drag layer, shows the list and stores "list" under
		// lastUsedQDMode.
		assertEquals(View.GONE, quickDial.findViewById(R.id.quick_drag_layer).getVisibility());
		assertEquals(View.VISIBLE, quickDial.findViewById(R.id.quick_dial_list).getVisibility());
		assertEquals("list", Instance.Settings.getOptionValue("lastUsedQDMode"));
		ListView list = quickDial.getListView();
		// The list's first row shows the same stored entry.
		assertEquals("Alice", name(list.getChildAt(0)));
	}

	@Test
	public void aSlotClearedBeforeTheFirstResumeStaysEmpty() {
		store("Alice", "777");
		// Built on its own, outside the main tab, and stopped after start so the slot can be
		// cleared before onResume runs.
		ActivityController<QuickDialActivity> c =
				Robolectric.buildActivity(QuickDialActivity.class).create().start();
		c.get().clearEntry(0);
		// After resume, neither storage nor the button brings the cleared entry back.
		c.resume();
		assertEquals(0, QuickDialUtil.load(mApp).size());
		assertEquals(mApp.getString(R.string.empty), name(tile(c.get(), 0)));
	}
}
