/*
 * Drives the recording player screen under Robolectric. Each test stores a recorded call, opens
 * its detail screen and builds a RecordingActivity from the intent the detail screen produces. It
 * then checks the player's views, the engine's playback flag, the intents the player starts and
 * the files it writes. Time is moved by idling the main looper and also by real sleeps, because
 * the position shown follows the screen's timer.
 */
package cz.dorvezo.module.history.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.EngineAudio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {
	private MainTabActivity mMain;

	@Before
	public void setUp() {
		// Background tasks run inline on the thread that posts them, so their results are in place
		// as soon as the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mMain = Steps.agreed();
	}

	/** Opens the first call's detail and taps "Play recording". */
	private RecordingActivity openRecording() {
		HistoryDetailActivity detail = HistoryDetailActivityTest.openDetail(mMain);
		// The intent the detail screen starts for the tap at position 2 is reused to build the
		// player, so the player gets the same extras it gets in the app.
		Intent intent = HistoryDetailActivityTest.tap(detail, 2);
		// setup() takes the activity through create, start and resume, so a failure to read the
		// file already shows after this line.
		return Robolectric.buildActivity(RecordingActivity.class, intent).setup().get();
	}

	/**
	 * Throws ClassCastException if the id does not belong to a TextView.
	 */
	private static String text(RecordingActivity recording, int id) {
		return ((TextView) recording.findViewById(id)).getText().toString();
	}

	@Test
	public void playingRunsToTheEndOfTheRecording() throws InterruptedException {
		HistoryDetailActivityTest.recordedCall();
		RecordingActivity recording = openRecording();
		assertEquals("00:03", text(recording, R.id.recording_duration));

		// Pressing Play starts file playback in the engine and turns the same button into Stop.
		recording.findViewById(R.id.recording_play).performClick();
		assertTrue(JNI.isPlaybackFile());
		assertEquals("Stop", text(recording, R.id.recording_play));

		// Halfway point: 1.5 s into the 3 s recording is expected to give seek progress 50 and
		// position 00:01, so the position is truncated to whole seconds. The looper is advanced
		// first, then real time passes for the timer, then the looper runs what the timer posted.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		Thread.sleep(1100); // the screen's timer ticks once a second
		shadowOf(getMainLooper()).idle();
		assertEquals(50, ((SeekBar) recording.findViewById(R.id.recording_seeker)).getProgress());
		assertEquals("00:01", text(recording, R.id.recording_position));

		// Another 2 s brings the total to 3.5 s, past the end, so playback stops and the button
		// reads Play again.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(1100);
		shadowOf(getMainLooper()).idle();
		assertFalse(JNI.isPlaybackFile());
		assertEquals("Play", text(recording, R.id.recording_play));
	}

	@Test
	public void aRecordingThatCannotBeReadClosesTheScreen() {
		CallHistory.Record r = HistoryDetailActivityTest.recordedCall();
		// Removing the file makes reading it fail while the activity is being set up.
		new File(r.recording).delete();
		RecordingActivity recording = openRecording();

		// The screen finishes itself during setup and names the unreadable path in a toast.
		assertTrue(recording.isFinishing());
		assertEquals("Cannot read " + r.recording, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theRecordingIsMailedOrCopiedToStorage() {
		CallHistory.Record r = HistoryDetailActivityTest.recordedCall();
		RecordingActivity recording = openRecording();

		recording.findViewById(R.id.recording_mail).performClick();
		// The started activity carries the send intent in EXTRA_INTENT, so the mail intent is read
		// from there.
		Intent mail = shadowOf(recording).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Uri.parse("file://" + r.recording), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// Copy asks for confirmation in a dialog; its positive button starts the copy, and idling
		// the looper lets the copy finish.
		recording.findViewById(R.id.recording_copy).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		File copy = new File(Environment.getExternalStorageDirectory(), "recording.wav");
		// Equal lengths show that the whole file was copied; the latest dialog then reports
		// success.
		assertEquals(new File(r.recording).length(), copy.length());
		assertEquals(recording.getString(R.string.file_copy_ok), Steps.message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void aFiveMinuteRecordingShowsItsLength() {
		CallHistory.Record r = HistoryDetailActivityTest.recordedCall();
		// Overwrites the recording with 300 * 8000 units of silence, which must show as 05:00,
		// that is 300 seconds written as minutes and seconds.
		EngineAudio.writeSilence(new File(r.recording), 300 * 8000);
		RecordingActivity recording = openRecording();
		assertEquals("05:00", text(recording, R.id.recording_duration));
	}
}
