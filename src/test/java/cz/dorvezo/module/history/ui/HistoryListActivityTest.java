/*
 * Robolectric tests of HistoryListActivity inside the History tab. Records are written into the
 * engine history with record, which uses newRecord to date each one from the Robolectric clock,
 * and openTab clicks the tab and waits one second for the list to load. The tests check grouping,
 * contact names, date labels and the missed-call badge. They also cover calling back from a row's
 * icon, and removing one call of a group in its detail and handing the result back to the list.
 * The last test runs the two clear-history menu actions. AsyncTasks run inline for the same reason
 * as in setUp of the detail tests.
 */
package cz.dorvezo.module.history.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.EngineHistory;
import cz.dorvezo.standin.EngineNetwork;
import cz.dorvezo.standin.host.ContactsProviderStandIn;
import cz.dorvezo.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryListActivityTest {
	private MainTabActivity mMain;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mMain = Steps.agreed();
	}

	/** A record of the phone's today (day 0) or an earlier day, at the hour given. */
	static CallHistory.Record newRecord(String number, int daysAgo, int hour, CallHistory.Result result) {
		Calendar c = Calendar.getInstance();
		// The calendar starts from ShadowSystem.currentTimeMillis, the Robolectric clock, and only
		// the day and the hour are changed. Minutes and seconds keep the current values, so two
		// records set to one hour on the same day share a time.
		c.setTimeInMillis(ShadowSystem.currentTimeMillis());
		c.add(Calendar.DAY_OF_YEAR, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		CallHistory.Record r = new CallHistory.Record();
		r.date = c.getTimeInMillis();
		r.number = r.title = number;
		r.result = result;
		// Only an answered result becomes an outgoing call; missed and every other result become
		// incoming.
		r.direction = result == CallHistory.Result.answered ? CallHistory.Direction.outgoing : CallHistory.Direction.incoming;
		return r;
	}

	/** Stores a new record in the engine's history. */
	static CallHistory.Record record(String number, int daysAgo, int hour, CallHistory.Result result) {
		CallHistory.Record r = newRecord(number, daysAgo, hour, result);
		EngineHistory.add(r, "acc1");
		return r;
	}

	private HistoryListActivity openTab() {
		mMain.getTabView(MainTabActivity.TAB_INDEX_HISTORY).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		return (HistoryListActivity) mMain.getLocalActivityManager().getCurrentActivity();
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void browsingGroupsOneNumbersCallsOfADayAndNamesContacts() {
		// The 555 calls of today fold into one row counted "(2)", and 777 shows the contact name
		// with the date "Yesterday". Opening the tab resets missedCount to "0" and hides the tab's
		// badge. Clicking the group expands it, so the two rows become four.
		ContactsProviderStandIn.add("Alice", Phone.TYPE_MOBILE, "777");
		record("555", 0, 10, CallHistory.Result.missed);
		record("555", 0, 9, CallHistory.Result.missed);
		record("777", 1, 12, CallHistory.Result.answered);

		ListView list = openTab().getListView();

		assertEquals(2, list.getCount());
		assertEquals("555", text(list, 0, R.id.name));
		assertEquals("(2)", text(list, 0, R.id.count));
		assertEquals("Alice", text(list, 1, R.id.name));
		assertEquals("Yesterday", text(list, 1, R.id.date));
		assertEquals("0", Instance.Settings.getOptionValue("missedCount"));
		assertEquals(View.INVISIBLE, mMain.getTabView(MainTabActivity.TAB_INDEX_HISTORY).findViewById(R.id.count).getVisibility());

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(4, list.getCount());
	}

	@Test
	public void tappingTheCallIconOfARowCallsItsNumberBack() {
		// A saved account and a Wi-Fi network are needed before the call icon can start a call. A
		// down and an up 50 ms later make the tap, and CallActivity starts with tel:777.
		Util.saveAccount(XMLTree.parse("<account><title>Office</title><username>100</username><host>sip.example.com</host></account>"));
		EngineNetwork.change(Network.Wifi);
		record("777", 0, 8, CallHistory.Result.missed);
		View call = openTab().getListView().getChildAt(0).findViewById(R.id.call);

		long t = SystemClock.uptimeMillis();
		call.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		call.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("tel:777", started.getDataString());
	}

	@Test
	public void removingOneOfTwoGroupedCallsInItsDetailLeavesTheOtherAsAPlainRow() {
		record("555", 0, 10, CallHistory.Result.missed);
		CallHistory.Record removed = record("555", 0, 9, CallHistory.Result.missed);
		record("777", 1, 12, CallHistory.Result.answered);
		HistoryListActivity history = openTab();
		ListView list = history.getListView();
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

		// After the expansion, row 0 is the group, rows 1 and 2 are the 10:00 and 9:00 calls, and
		// row 3 is 777. Row 2 is therefore the 9:00 call being removed.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		ShadowActivity shadowHistory = Shadow.extract(history);
		Intent detailIntent = shadowHistory.getNextStartedActivityForResult().intent;
		HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, detailIntent).setup().get();
		shadowOf(detail).clickMenuItem(R.id.menu_remove_history);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(detail.isFinishing());
		// The finished detail's result is delivered back by hand. The list then reloads to two
		// rows, and the remaining 555 call is a plain row with its count GONE.
		shadowHistory.receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertNull(CallHistory.getRecord(removed.id));
		assertEquals(2, list.getCount());
		assertEquals("555", text(list, 0, R.id.name));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.count).getVisibility());
	}

	@Test
	public void clearingMissedCallsThenAllEmptiesTheHistory() {
		record("555", 0, 10, CallHistory.Result.missed);
		record("777", 0, 9, CallHistory.Result.answered);
		HistoryListActivity history = openTab();
		ShadowActivity shadowHistory = Shadow.extract(history);

		// Clearing missed calls leaves only the answered 777 record, which is one row. Clearing
		// everything empties the history and shows the list's empty view.
		shadowHistory.clickMenuItem(R.id.menu_clear_history_missed);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, CallHistory.getAllRecords().length);
		assertEquals(1, history.getListView().getCount());

		shadowHistory.clickMenuItem(R.id.menu_clear_history);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, CallHistory.getAllRecords().length);
		assertEquals(View.VISIBLE, history.findViewById(android.R.id.empty).getVisibility());
	}
}
