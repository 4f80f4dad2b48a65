/*
 * Robolectric tests of HistoryDetailActivity, reached the way a user reaches it: records are
 * stored through EngineHistory, the History tab is opened, its first row is clicked, and the
 * detail activity is built from the intent that the list started for a result. Each test then
 * checks the type and duration labels and the action rows, taps rows to capture the intents they
 * start, or runs menu actions confirmed in an alert dialog. setUp runs AsyncTasks inline and takes
 * the main tab activity from Steps.agreed. The static helpers recordedCall, openDetail and tap are
 * package-visible.
 */
package cz.dorvezo.module.history.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.module.quickdial.ui.QuickDialActivityTest;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.EngineAudio;
import cz.dorvezo.standin.EngineHistory;
import cz.dorvezo.standin.host.ContactsProviderStandIn;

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

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryDetailActivityTest {
	private MainTabActivity mMain;

	@Before
	public void setUp() {
		// AsyncTasks run on the calling thread, so any loading they do finishes during the looper
		// idles that follow.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mMain = Steps.agreed();
	}

	/** Stores an outgoing call of 65 s to 777, recorded into three seconds of WAV. */
	static CallHistory.Record recordedCall() {
		File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recordings/1.wav");
		EngineAudio.writeSilence(wav, 3 * 8000);
		// newRecord makes an answered record outgoing, and the 65 s duration is set separately
		// from the file, so the duration label shows "01:05".
		CallHistory.Record r = HistoryListActivityTest.newRecord("777", 0, 8, CallHistory.Result.answered);
		r.duration = 65;
		r.recording = wav.getPath();
		EngineHistory.add(r, "acc1");
		return r;
	}

	/** Opens the History tab and taps its first row. */
	static HistoryDetailActivity openDetail(MainTabActivity main) {
		main.getTabView(MainTabActivity.TAB_INDEX_HISTORY).performClick();
		// One second of idle lets the list load before its first child is clicked.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity history = main.getLocalActivityManager().getCurrentActivity();
		ListView list = ((HistoryListActivity) history).getListView();
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		ShadowActivity shadowHistory = Shadow.extract(history);
		// Robolectric records the started-for-result intent but does not launch it, so the detail
		// activity is built and set up from that intent by hand.
		HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class,
				shadowHistory.getNextStartedActivityForResult().intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return detail;
	}

	private static String action(HistoryDetailActivity detail, int row) {
		return ((TextView) detail.getListView().getChildAt(row).findViewById(R.id.action)).getText().toString();
	}

	/** Taps an action row; returns the intent it started. */
	static Intent tap(HistoryDetailActivity detail, int row) {
		ListView list = detail.getListView();
		// getNextStartedActivity takes the intent off the queue, so each tap returns only the
		// intent it started itself.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		return shadowOf(detail).getNextStartedActivity();
	}

	@Test
	public void aContactsCallOffersCallingViewingTheContactAndPlayingTheRecording() {
		long contact = ContactsProviderStandIn.add("Alice", Phone.TYPE_MOBILE, "777");
		CallHistory.Record r = recordedCall();

		HistoryDetailActivity detail = openDetail(mMain);

		assertEquals("Outgoing call", ((TextView) detail.findViewById(R.id.type)).getText().toString());
		assertEquals("01:05", ((TextView) detail.findViewById(R.id.duration)).getText().toString());
		// With the number in contacts, row 0 calls "Alice", row 1 opens the contact's detail at
		// its id, and row 2 plays the WAV path stored on the record.
		assertEquals("Call Alice", action(detail, 0));
		Intent view = tap(detail, 1);
		assertEquals(Settings.contactDetailActivity.getName(), view.getComponent().getClassName());
		assertEquals(contact, ContentUris.parseId(view.getData()));
		Intent play = tap(detail, 2);
		assertEquals(RecordingActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(r.recording, play.getStringExtra(RecordingActivity.EXTRA_WAV_FILE));
	}

	@Test
	public void aStrangersNumberIsSavedAsANewContactThroughTheContactsApp() {
		HistoryListActivityTest.record("999", 0, 8, CallHistory.Result.missed);
		HistoryDetailActivity detail = openDetail(mMain);
		assertEquals("Call again", action(detail, 0));

		// Row 1 of an unknown number inserts a contact. Bob is added before the RESULT_OK is
		// delivered, so the rows refresh to "Call Bob" and "View contact".
		Intent insert = tap(detail, 1);
		assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
		assertEquals("999", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		ContactsProviderStandIn.add("Bob", Phone.TYPE_MOBILE, "999");
		shadowOf(detail).receiveResult(insert, Activity.RESULT_OK, null);
		shadowOf(getMainLooper()).idle();

		assertEquals("Call Bob", action(detail, 0));
		assertEquals("View contact", action(detail, 1));
	}

	@Test
	public void deletingTheRecordingRemovesItsFileAndItsPlayAction() {
		CallHistory.Record r = recordedCall();
		File wav = new File(r.recording);
		HistoryDetailActivity detail = openDetail(mMain);

		shadowOf(detail).clickMenuItem(R.id.menu_delete_recording);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		// Deleting removes the file, clears the record's recording path, and drops the play row,
		// leaving two rows.
		assertFalse(wav.exists());
		assertNull(CallHistory.getRecord(r.id).recording);
		assertEquals(2, detail.getListView().getCount());
	}

	@Test
	public void withoutNativeContactsAQuickDialNumbersRecordingIsDeleted() {
		QuickDialActivityTest.store("Alice", "777");
		recordedCall();
		// Alice is stored only in quick dial. With removeNativeContacts set, the detail has two
		// rows, and deleting the recording leaves one. The finally block puts the static flag back
		// even when an assertion fails.
		Settings.removeNativeContacts = true;
		try {
			HistoryDetailActivity detail = openDetail(mMain);
			assertEquals(2, detail.getListView().getCount());
			shadowOf(detail).clickMenuItem(R.id.menu_delete_recording);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
			assertEquals(1, detail.getListView().getCount());
		} finally {
			Settings.removeNativeContacts = false;
		}
	}
}
