/*
 * Drives the call screen through whole user flows: EngineNetwork plays the remote network, and
 * CallSetup builds the app state, dials and opens the screen. The tests then read what the engine
 * reports through Softphone.Calls and Instance. Steps.idle(ms) moves the app's clock, so a wait
 * such as idle(3000) lets the remote side answer, and call and record durations follow that clock.
 * The call being shown is read from the static CallActivity.sSelectedItem through selectedCall().
 * The tabs must be paused by callScreen() before a call screen is taken, and resumed by
 * backToTabs() when they come to the front again. Every screen is closed after each test.
 */
package cz.dorvezo.module.dial.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;

import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.EngineNetwork;
import cz.dorvezo.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;

import static cz.dorvezo.module.dial.ui.CallSetup.press;
import static cz.dorvezo.module.dial.ui.CallSetup.selectedCall;
import static cz.dorvezo.module.dial.ui.CallSetup.text;
import static cz.dorvezo.softphone.ui.Steps.idle;
import static cz.dorvezo.softphone.ui.Steps.started;
import static cz.dorvezo.softphone.ui.Steps.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call screen: an incoming call and the controls of a call in progress. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
	@After
	public void closeScreens() {
		// Runs after every test, so screens one test left open don't reach the next.
		Steps.closeAll();
	}

	/** From a call, goes to the tabs and dials a second number; returns the new call screen once answered. */
	private static CallActivity secondCall(CallActivity first, String number) {
		// The main button finishes this screen and starts the tabs. started() takes that Intent so
		// it is not read as the second call's screen.
		first.findViewById(R.id.main).performClick();
		started();
		// Resumes the tabs and clears CallSetup's paused flag, so callScreen() pauses them again
		// when the new screen opens.
		CallSetup.backToTabs();
		CallActivity screen = CallSetup.call(CallSetup.dialerTab(), number);
		// Three seconds give the remote side time to answer. While the second call is placed, the
		// first call is put on hold, as joinMakesAConferenceAndSplitUndoesIt checks.
		idle(3000);
		return screen;
	}

	/** Taps a row of the call list. */
	private static void tapRow(CallActivity screen, int position) {
		ListView list = screen.getListView();
		View row = list.getChildAt(position);
		// The id is 0 because the call list's click handling is driven by the position.
		list.performItemClick(row, position, 0);
		idle(0);
	}

	@Test
	public void incomingCallOpensTheRingingCallScreen() {
		// While the call rings, answer, reject and ignore are shown and hangup is gone. Answering
		// swaps these, as the next test shows.
		CallActivity screen = CallSetup.incoming("777111222");

		assertEquals(CallState.IncomingRinging, Softphone.Calls.getCallState(selectedCall()));
		assertEquals("777111222", text(screen.findViewById(R.id.call_item_name)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.answer).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.reject).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ignore).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.hangup).getVisibility());
	}

	@Test
	public void incomingCallIsRejectedWhileIncomingCallsAreOff() {
		CallSetup.dialer();
		// With incoming calls switched off, the app rejects the call without opening a screen.
		// started() is therefore null, and the record's result is rejected.
		Instance2.Settings.setOptionValue("icm", "off");
		String callId = EngineNetwork.incomingCall(CallSetup.accountId, "777111222");
		idle(0);

		assertNull(started());
		assertEquals(CallHistory.Result.rejected, Softphone.Calls.getCallRecord(callId).result);
	}

	@Test
	public void answerConnectsTheIncomingCall() {
		CallActivity screen = CallSetup.incoming("777111222");
		screen.findViewById(R.id.answer).performClick();
		idle(0);

		assertEquals(CallState.Established, Softphone.Calls.getCallState(selectedCall()));
		assertEquals(View.GONE, screen.findViewById(R.id.answer).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.hangup).getVisibility());
	}

	@Test
	public void aCallDialedWhileTheScreenIsOpenGoesOutOnTheAccountItNames() {
		CallSetup.dialer();
		String bob = Steps.saveAccount(Steps.account("bob", "sip.example.org"));
		// The call comes in on bob's account, not on alice's account that dialer() saved.
		EngineNetwork.incomingCall(bob, "777111222");
		idle(0);
		CallActivity screen = CallSetup.callScreen();
		screen.findViewById(R.id.answer).performClick();
		CallSetup.backToTabs();

		DialerActivity dialer = CallSetup.dialerTab();
		CallSetup.type(dialer, "600100200");
		Steps.tap(dialer.findViewById(R.id.dial_button_call));
		// The tabs' Intent is delivered to the screen that is already open as a new Intent. The
		// number dialed there becomes the selected call, and it goes out on alice's account, not
		// on bob's.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(screen, started());
		idle(0);
		assertEquals("600100200", CallActivity.sSelectedItem.call().entry.getNumber());
		assertEquals(CallSetup.accountId, CallActivity.sSelectedItem.call().accountId);
	}

	@Test
	public void ignoredCallCanStillBeRejected() {
		CallActivity screen = CallSetup.incoming("777111222");
		String callId = selectedCall();
		// Ignoring only hides the ignore button; the call stays in IncomingIgnored, so reject
		// still ends it and closes the screen.
		screen.findViewById(R.id.ignore).performClick();
		idle(0);
		assertEquals(CallState.IncomingIgnored, Softphone.Calls.getCallState(callId));
		assertEquals(View.GONE, screen.findViewById(R.id.ignore).getVisibility());

		screen.findViewById(R.id.reject).performClick();
		idle(0);
		assertEquals(CallHistory.Result.rejected, Softphone.Calls.getCallRecord(callId).result);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void hangupEndsTheCallAndClosesTheScreen() {
		CallActivity screen = CallSetup.established("600100200");
		String callId = selectedCall();
		// Five seconds of the app's clock pass in the established call, so the record's duration
		// is 5.
		idle(5000);
		screen.findViewById(R.id.hangup).performClick();
		idle(0);

		assertEquals(0, Softphone.Calls.getNonTerminalCallCount());
		CallHistory.Record record = Softphone.Calls.getCallRecord(callId);
		assertEquals(CallHistory.Result.answered, record.result);
		assertEquals(5, record.duration);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void busyCallCanBeRetried() {
		CallActivity screen = CallSetup.call(CallSetup.dialer(), "600100200");
		String first = selectedCall();
		idle(1000);
		// The remote side hangs up after one second, before answering, so the call ends as Busy
		// and the close and retry buttons show.
		EngineNetwork.hangUp(first);
		idle(0);
		assertEquals(CallState.Busy, Softphone.Calls.getCallState(first));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.close).getVisibility());

		// Retry places a new call with a new id to the same number. Three seconds later it is
		// established like the first dial.
		screen.findViewById(R.id.retry).performClick();
		idle(3000);
		assertNotEquals(first, selectedCall());
		assertEquals("600100200", CallActivity.sSelectedItem.call().entry.getNumber());
		assertEquals(CallState.Established, Softphone.Calls.getCallState(selectedCall()));
	}

	@Test
	public void aRetryThatCannotBePlacedClosesTheScreen() {
		CallActivity screen = CallSetup.call(CallSetup.dialer(), "600100200");
		EngineNetwork.hangUp(selectedCall());
		idle(0);
		// With the account gone, the retry has nothing to go out on. The screen closes and no call
		// is left running.
		Util.deleteAccount(CallSetup.accountId);

		screen.findViewById(R.id.retry).performClick();
		idle(0);
		assertEquals(0, Softphone.Calls.getNonTerminalCallCount());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void muteSilencesTheMicrophoneUntilTheCallsEnd() {
		CallActivity screen = CallSetup.established("600100200");
		// Mute reacts to touch events, so press() sends a down and an up touch instead of a click.
		// It is switched off again when the call ends.
		press(screen.findViewById(R.id.mute));
		assertTrue(Instance.Audio.isMute());

		EngineNetwork.hangUp(selectedCall());
		idle(0);
		assertEquals(false, Instance.Audio.isMute());
	}

	@Test
	public void speakerSwitchesBetweenTheTwoRoutes() {
		CallActivity screen = CallSetup.established("600100200");
		View speaker = screen.findViewById(R.id.speaker);
		// Each click toggles the route: Receiver to Speaker, then back to Receiver.
		speaker.performClick();
		idle(0);
		assertEquals(AudioRoute.Speaker, Instance.Audio.getAudioRoute());
		speaker.performClick();
		idle(0);
		assertEquals(AudioRoute.Receiver, Instance.Audio.getAudioRoute());
	}

	@Test
	public void keypadSendsDtmfDigits() {
		CallActivity screen = CallSetup.established("600100200");
		screen.findViewById(R.id.keypad).performClick();
		idle(0);
		// The keypad button moves the pager to its first page, where the digit keys are.
		assertEquals(0, screen.mPager.getCurrentItem());

		View five = screen.findViewById(R.id.keypad_5);
		// The digit goes to the call while the key is held; the 100 ms between down and up copy a
		// short press. The sent digits then show in the call row until the x button clears both
		// the engine's digits and the row.
		touch(five, MotionEvent.ACTION_DOWN);
		idle(100);
		touch(five, MotionEvent.ACTION_UP);
		idle(0);
		assertEquals("5", Softphone.Calls.getDTMFDigits(selectedCall()));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.call_item_dtmf_layout).getVisibility());
		assertEquals("5", text(screen.findViewById(R.id.call_item_dtmf_text)));

		screen.findViewById(R.id.call_item_dtmf_xbutton).performClick();
		idle(0);
		assertEquals("", Softphone.Calls.getDTMFDigits(selectedCall()));
		assertEquals(View.GONE, screen.findViewById(R.id.call_item_dtmf_layout).getVisibility());
	}

	@Test
	public void holdPutsTheCallOnHoldAndBack() {
		CallActivity screen = CallSetup.established("600100200");
		View hold = screen.findViewById(R.id.hold);
		// The 100 ms wait lets the row's state text change to the on-hold label before it is read.
		// Releasing the hold needs no wait for the engine's state.
		press(hold);
		idle(100);
		assertEquals(HoldState.Held, Softphone.Calls.getHoldStates(selectedCall()).local);
		assertEquals(screen.getString(R.string.on_hold), text(screen.findViewById(R.id.call_item_state)));

		press(hold);
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(selectedCall()).local);
	}

	@Test
	public void recordStartsAndPausesTheRecording() {
		CallActivity screen = CallSetup.established("600100200");
		View record = screen.findViewById(R.id.record);
		press(record);
		assertEquals(RecordState.Recording, Softphone.Calls.getRecordState(selectedCall()));
		// The recording runs four seconds of the app's clock, so pausing it leaves a recorded
		// duration of 4.
		idle(4000);
		press(record);
		assertEquals(RecordState.Paused, Softphone.Calls.getRecordState(selectedCall()));
		assertEquals(4, Softphone.Calls.getRecordedDuration(selectedCall()));
	}

	@Test
	public void mainButtonLeavesTheCallForTheTabs() {
		CallActivity screen = CallSetup.established("600100200");
		// Leaving for the tabs finishes only the screen. The call itself stays established.
		screen.findViewById(R.id.main).performClick();

		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertEquals(CallState.Established, Softphone.Calls.getCallState(selectedCall()));
	}

	@Test
	public void backToCallBarReopensTheCall() {
		CallActivity screen = CallSetup.established("600100200");
		String callId = selectedCall();
		screen.findViewById(R.id.main).performClick();
		started();
		CallSetup.backToTabs();

		// While a call runs behind the tabs, a bar on the main window offers the way back, and
		// clicking it opens a call screen for the same call.
		TextView bar = (TextView) Steps.main().findViewById(R.id.back_to_call);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(screen.getString(R.string.back_to_call), bar.getText().toString());
		bar.performClick();
		CallActivity again = CallSetup.callScreen();
		assertEquals(callId, selectedCall());
		assertEquals("600100200", text(again.findViewById(R.id.call_item_name)));
	}

	@Test
	public void forwardHandsTheIncomingCallToTheNextNumberDialed() {
		DialerActivity dialer = CallSetup.dialer();
		// Ad hoc forwarding is switched on before the call arrives. The forward button then sends
		// the user to the tabs, and the bar offers to cancel the forward.
		Instance2.Settings.setOptionValue("adhocForwarding", "on");
		String callId = EngineNetwork.incomingCall(CallSetup.accountId, "777111222");
		idle(0);
		CallActivity screen = CallSetup.callScreen();
		screen.findViewById(R.id.forward).performClick();
		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());
		CallSetup.backToTabs();
		assertEquals(screen.getString(R.string.cancel_forward), text(Steps.main().findViewById(R.id.back_to_call)));

		// The dialer from before the call is still the tab's activity. The next number dialed
		// there takes the ringing call, so its record reads forwarded and no call is left.
		CallSetup.type(dialer, "333");
		Steps.tap(dialer.findViewById(R.id.dial_button_call));
		assertEquals(CallHistory.Result.forwarded, Softphone.Calls.getCallRecord(callId).result);
		assertEquals(0, Softphone.Calls.getNonTerminalCallCount());
	}

	@Test
	public void transferHandsTheCallToTheNextNumberDialed() {
		CallActivity screen = CallSetup.established("600100200");
		String callId = selectedCall();
		// Transfer sends the user to the tabs. Dialing 333 there hands the call on, which ends it
		// here as answered and hides the back-to-call bar.
		screen.findViewById(R.id.transfer).performClick();
		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());
		CallSetup.backToTabs();

		DialerActivity dialer = CallSetup.dialerTab();
		CallSetup.type(dialer, "333");
		Steps.tap(dialer.findViewById(R.id.dial_button_call));
		assertEquals(CallHistory.Result.answered, Softphone.Calls.getCallRecord(callId).result);
		assertEquals(0, Softphone.Calls.getNonTerminalCallCount());
		assertEquals(View.GONE, Steps.main().findViewById(R.id.back_to_call).getVisibility());
	}

	@Test
	public void backToCallBarCancelsATransfer() {
		CallActivity screen = CallSetup.established("600100200");
		String callId = selectedCall();
		screen.findViewById(R.id.transfer).performClick();
		started();
		CallSetup.backToTabs();
		TextView bar = (TextView) Steps.main().findViewById(R.id.back_to_call);
		assertEquals(screen.getString(R.string.cancel_transfer), bar.getText().toString());

		// While a transfer waits for a number, the bar cancels it. The call is still established
		// and is no longer transferring.
		bar.performClick();
		CallSetup.callScreen();
		assertEquals(false, Softphone.Calls.isTransferring(callId));
		assertEquals(CallState.Established, Softphone.Calls.getCallState(callId));
	}

	@Test
	public void attendedTransferConnectsThePickedCall() {
		CallActivity first = CallSetup.established("600100200");
		String firstId = selectedCall();
		CallActivity screen = secondCall(first, "600300400");
		String secondId = selectedCall();

		// With two calls, attended transfer relabels the conference button. The row tapped next is
		// the call that gets connected, and both calls then end as answered.
		screen.findViewById(R.id.attended_transfer).performClick();
		idle(0);
		assertEquals(screen.getString(R.string.attended), text(screen.findViewById(R.id.conference)));
		tapRow(screen, 0);
		assertEquals(CallHistory.Result.answered, Softphone.Calls.getCallRecord(firstId).result);
		assertEquals(CallHistory.Result.answered, Softphone.Calls.getCallRecord(secondId).result);
		assertEquals(0, Softphone.Calls.getNonTerminalCallCount());
	}

	@Test
	public void joinMakesAConferenceAndSplitUndoesIt() {
		CallActivity first = CallSetup.established("600100200");
		String firstId = selectedCall();
		CallActivity screen = secondCall(first, "600300400");
		String secondId = selectedCall();
		assertEquals(HoldState.Held, Softphone.Calls.getHoldStates(firstId).local);

		// Join makes one group of both calls and takes both off hold, so the selected item becomes
		// the group. Split gives two groups again with both calls held; idle(100) lets the split
		// finish first.
		screen.findViewById(R.id.join).performClick();
		idle(0);
		assertEquals(1, Softphone.Calls.getGroupCount());
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(firstId).local);
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(secondId).local);
		assertTrue(CallActivity.sSelectedItem.isGroup());

		screen.findViewById(R.id.split).performClick();
		idle(100);
		assertEquals(2, Softphone.Calls.getGroupCount());
		assertEquals(HoldState.Held, Softphone.Calls.getHoldStates(firstId).local);
		assertEquals(HoldState.Held, Softphone.Calls.getHoldStates(secondId).local);
	}

	@Test
	public void switchMakesTheOtherCallActive() {
		CallActivity first = CallSetup.established("600100200");
		String firstId = selectedCall();
		CallActivity screen = secondCall(first, "600300400");
		String secondId = selectedCall();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.switchbutton).getVisibility());

		// Switch selects the held call and takes it off hold, holds the other one, and shows the
		// first number in the row.
		screen.findViewById(R.id.switchbutton).performClick();
		idle(0);
		assertEquals(firstId, selectedCall());
		assertEquals(HoldState.None, Softphone.Calls.getHoldStates(firstId).local);
		assertEquals(HoldState.Held, Softphone.Calls.getHoldStates(secondId).local);
		assertEquals("600100200", text(screen.findViewById(R.id.call_item_name)));
	}

	@Test
	public void switchFromAConferenceMakesTheOtherCallActive() {
		CallActivity first = CallSetup.established("600100200");
		CallActivity screen = secondCall(first, "600300400");
		// The first two calls are joined before a third is placed. After the two row taps below,
		// the conference is the selected item, as the assert checks.
		screen.findViewById(R.id.join).performClick();
		idle(0);
		screen = secondCall(screen, "600500600");
		String thirdId = selectedCall();
		tapRow(screen, 0);
		tapRow(screen, 1);
		assertTrue(CallActivity.sSelectedItem.isGroup());

		// Switching from the conference selects the third call and makes its group the active one.
		screen.findViewById(R.id.switchbutton).performClick();
		idle(0);
		assertEquals(thirdId, selectedCall());
		assertEquals(Softphone.Calls.getGroupIdForCall(thirdId), Softphone.Calls.getActiveGroup());
	}

	@Test
	public void volumeKeysAndBoostsAdjustTheSound() {
		CallActivity screen = CallSetup.established("600100200");
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		// The voice call stream starts at 3, so one volume-up key raises it to 4, showing that the
		// screen maps the key to that stream.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

		SeekBar microphone = (SeekBar) screen.findViewById(R.id.input_boost_seek_bar);
		// The microphone boost bar starts at 7, and moving it to 10 stores "3" as the
		// volumeBoostMicrophone option.
		assertEquals(7, microphone.getProgress());
		microphone.setProgress(10);
		assertEquals("3", Instance.Settings.getOptionValue("volumeBoostMicrophone"));
	}

	@Test
	public void callRowShowsQualityAndRate() throws InterruptedException {
		CallActivity screen = CallSetup.established("600100200");
		// A rate of 0.06 EUR reported by the network shows as "0.06 EUR/min" in the call row.
		EngineNetwork.rate(selectedCall(), 0.06f, "EUR");
		idle(0);
		assertEquals("0.06 EUR/min", text(screen.findViewById(R.id.call_item_balance)));

		// tick() sleeps 1.1 s of real time so the screen's 1 s timer refreshes the row. The
		// duration still reads 00:00 because it follows the app's clock; 20 s of that clock then
		// make it 00:20.
		CallSetup.tick();
		assertEquals("00:00", text(screen.findViewById(R.id.call_item_duration)));
		assertEquals(screen.getString(R.string.jitter) + ": 0 ms", text(screen.findViewById(R.id.jitter)));
		assertEquals(screen.getString(R.string.packet_loss) + ": 0%", text(screen.findViewById(R.id.packet_loss)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.call_item_signal).getVisibility());
		assertTrue(text(screen.findViewById(R.id.call_item_codec)).endsWith(Softphone.Calls.getCodecString(selectedCall())));
		idle(20000);
		CallSetup.tick();
		assertEquals("00:20", text(screen.findViewById(R.id.call_item_duration)));
	}

	@Test
	public void secureRowShowsTheEncryption() throws InterruptedException {
		Steps.agreed();
		XMLTree account = CallSetup.alice();
		// Outgoing SDES is set on alice's account before the call. Once answered, the row names
		// SDES, and tapping its header opens the secure info dialog, whose message ends with the
		// crypto suite.
		account.addOrReplaceChild("sdesOutgoing", "1");
		Steps.saveAccount(account);
		CallActivity screen = CallSetup.call(CallSetup.dialerTab(), "600100200");
		idle(3000);
		CallSetup.tick();
		assertEquals(screen.getString(R.string.sdes), text(screen.findViewById(R.id.call_item_secure_text)));

		screen.findViewById(R.id.call_item_layout_text_header_secure).performClick();
		ShadowActivity shadow = Shadow.extract(screen);
		AlertDialog details = (AlertDialog) shadow.getDialogById(CallActivity.DIALOG_SECURE_INFO);
		assertTrue(Steps.message(details).endsWith("AES-CM-128 HMAC-SHA1-80"));
	}

	@Test
	public void proximityLocksTheScreenDuringTheCall() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// The proximity sensor's maximum range is 5. A reading of 0 counts as near and shows the
		// lock layout, while a reading of 5 counts as far and hides it; this needs lockCallScreen
		// on.
		shadowOf(proximity).setMaximumRange(5f);
		shadowOf(sensors).addSensor(proximity);
		DialerActivity dialer = CallSetup.dialer();
		Instance2.Settings.setOptionValue("lockCallScreen", "on");
		CallActivity screen = CallSetup.call(dialer, "600100200");
		idle(3000);
		View lock = screen.findViewById(R.id.call_locked_layout);

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).build());
		assertEquals(View.VISIBLE, lock.getVisibility());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5f}).build());
		assertEquals(View.GONE, lock.getVisibility());
	}

	@Test
	public void transferOfferedByTheOtherPartyIsFollowed() {
		CallActivity screen = CallSetup.established("600100200");
		String callId = selectedCall();
		// The remote side offers a transfer to 900. Within three seconds the app follows it with a
		// new call that becomes the selected one, is established and shows on the same screen.
		EngineNetwork.offerTransfer(callId, "900");
		idle(3000);

		assertNotEquals(callId, selectedCall());
		assertEquals("900", CallActivity.sSelectedItem.call().entry.getNumber());
		assertEquals(CallState.Established, Softphone.Calls.getCallState(selectedCall()));
		assertEquals("900", text(screen.findViewById(R.id.call_item_name)));
	}

	@Test
	public void historyRowOfTodaysCallShowsItsTime() {
		CallActivity screen = CallSetup.established("600100200");
		screen.findViewById(R.id.hangup).performClick();
		idle(0);
		CallSetup.backToTabs();
		ListActivity history = Steps.tab(Steps.main(), MainTabActivity.TAB_INDEX_HISTORY);

		// A call from today shows only a time of day, such as 9:05 or 21:05, with any trailing
		// suffix allowed by \D*.
		String label = text(history.getListView().getChildAt(0).findViewById(R.id.date));
		assertTrue(label, label.matches("\\d+:\\d\\d\\D*"));
	}

	@Test
	public void secondCallBeyondTheLimitIsRefused() {
		CallActivity screen = CallSetup.established("600100200");
		// The limit is lowered to one while a call is running. Dialing a second number then opens
		// the max-count dialog on the dialer instead of a call screen, and the one call stays
		// alone.
		Instance2.Settings.setOptionValue("maxNumberOfConcurrentCalls", "1");
		screen.findViewById(R.id.main).performClick();
		started();
		CallSetup.backToTabs();
		DialerActivity dialer = CallSetup.dialerTab();
		CallSetup.type(dialer, "600300400");
		Steps.tap(dialer.findViewById(R.id.dial_button_call));

		assertNull(started());
		assertNotNull(shadowOf(dialer).getDialogById(MainTabActivity.DIALOG_CALL_MAX_COUNT));
		assertEquals(1, Softphone.Calls.getNonTerminalCallCount());
	}
}
