/*
 * Robolectric tests of the Dialer tab, each driving it through the CallSetup and Steps helpers. A
 * test opens the dialer, types digits and presses buttons, then advances the main looper with idle
 * so posted work runs. It then checks the number field, the intent the tap started, the dialog
 * shown, or the call state kept by Softphone.Calls. Tests that change the account or dial options
 * first call Steps.agreed and saveAccount and only then open the dialer with CallSetup.dialerTab,
 * so the tab is built with those settings. Steps.closeAll runs after every test, pass or fail.
 */
package cz.dorvezo.module.dial.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.components.TextWithSwKeyboardLayout;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.EngineNetwork;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import cz.dorvezo.standin.host.ContactsProviderStandIn;

import static cz.dorvezo.module.dial.ui.CallSetup.text;
import static cz.dorvezo.module.dial.ui.CallSetup.type;
import static cz.dorvezo.softphone.ui.Steps.idle;
import static cz.dorvezo.softphone.ui.Steps.started;
import static cz.dorvezo.softphone.ui.Steps.tap;
import static cz.dorvezo.softphone.ui.Steps.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Dialer tab: entering a number and the ways a number is dialed from it. */
@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {
	@After
	public void closeScreens() {
		Steps.closeAll();
	}

	/** A device with a phone radio. */
	private static void phoneRadio() {
		Context app = RuntimeEnvironment.getApplication();
		// Turns on the telephony feature and a GSM phone type through Robolectric's package
		// manager and telephony shadows. Only the tests that call this see a device that can place
		// GSM calls.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	@Test
	public void keysEnterAndEditTheNumber() throws InterruptedException {
		DialerActivity dialer = CallSetup.dialer();
		View zero = dialer.findViewById(R.id.dial_button_0);
		// Holding 0 for 1000 ms before the release is a long press, and the assert shows it enters
		// "+" rather than a digit, so typing "4207" afterwards gives "+4207".
		touch(zero, MotionEvent.ACTION_DOWN);
		idle(1000);
		touch(zero, MotionEvent.ACTION_UP);
		type(dialer, "4207");
		assertEquals("+4207", dialer.mTextDial.getText());

		View delete = dialer.findViewById(R.id.dial_button_delete);
		touch(delete, MotionEvent.ACTION_DOWN);
		// Keeps the delete key down and polls every 10 ms, up to 100 times (about one second),
		// until the five-character field gets shorter. Releasing as soon as the first character
		// goes lets the assert expect exactly one removed: "+4207" becomes "+420".
		for (int i = 0; i < 100 && dialer.mTextDial.getText().length() == 5; i++) {
			Thread.sleep(10);
			idle(0);
		}
		touch(delete, MotionEvent.ACTION_UP);
		assertEquals("+420", dialer.mTextDial.getText());

		// Switching to History and back must return the same dialer instance with its text
		// unchanged.
		Steps.main().getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_HISTORY);
		assertEquals(dialer, CallSetup.dialerTab());
		assertEquals("+420", dialer.mTextDial.getText());

		// The cross clears the whole field, not just one character as the delete key does.
		dialer.findViewById(R.id.dial_cross).performClick();
		assertEquals("", dialer.mTextDial.getText());
	}

	@Test
	public void tapOnCallPlacesTheCall() {
		DialerActivity dialer = CallSetup.dialer();
		type(dialer, "123456");
		tap(dialer.findViewById(R.id.dial_button_call));

		CallActivity screen = CallSetup.callScreen();
		// The call id is read while the call screen is up and is used after idle(3000) to check
		// that the call has reached Established.
		String callId = CallActivity.sSelectedItem.call().callId;
		assertEquals("123456", text(screen.findViewById(R.id.call_item_name)));
		assertEquals("alice", text(screen.findViewById(R.id.call_item_account)));
		idle(3000);
		assertEquals(CallState.Established, Softphone.Calls.getCallState(callId));
	}

	@Test
	public void callOnEmptyFieldRecallsLastNumber() {
		DialerActivity dialer = CallSetup.dialer();
		type(dialer, "5551234");
		tap(dialer.findViewById(R.id.dial_button_call));
		CallSetup.callScreen().findViewById(R.id.hangup).performClick();
		idle(0);
		// After the hang-up and the return to the tabs the field is empty, which sets up the
		// empty-field case checked next.
		CallSetup.backToTabs();
		assertEquals("", dialer.mTextDial.getText());

		// Tapping call with an empty field puts the last dialed number, 5551234, back into the
		// field.
		tap(dialer.findViewById(R.id.dial_button_call));
		assertEquals("5551234", dialer.mTextDial.getText());
	}

	@Test
	public void doubleTapOffersTheWaysToDial() {
		DialerActivity dialer = CallSetup.dialer();
		type(dialer, "600700");
		View call = dialer.findViewById(R.id.dial_button_call);
		// Two down/up pairs with no idle between them count as a double tap, and idle(0) lets the
		// chooser dialog appear. Item 0 of the chooser is the plain call.
		touch(call, MotionEvent.ACTION_DOWN);
		touch(call, MotionEvent.ACTION_UP);
		touch(call, MotionEvent.ACTION_DOWN);
		touch(call, MotionEvent.ACTION_UP);
		idle(0);

		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dialer.getString(R.string.please_choose_an_action), shadowOf(chooser).getTitle().toString());
		assertEquals(dialer.getString(R.string.call), shadowOf(chooser).getItems()[0].toString());
		shadowOf(chooser).clickOnItem(0);
		idle(0);
		CallSetup.callScreen();
		assertEquals("600700", CallActivity.sSelectedItem.call().entry.getNumber());
	}

	@Test
	public void gsmButtonHandsTheNumberToThePhoneApp() {
		DialerActivity dialer = CallSetup.dialer();
		type(dialer, "602123456");
		View gsm = dialer.findViewById(R.id.dial_button_gsm);
		// The GSM button is visible even without phoneRadio, and a tap starts ACTION_CALL with a
		// tel: URI aimed at the OutgoingCallBroadcaster class.
		assertEquals(View.VISIBLE, gsm.getVisibility());
		tap(gsm);

		Intent intent = started();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals("tel:602123456", intent.getDataString());
		assertEquals("com.android.phone.OutgoingCallBroadcaster", intent.getComponent().getClassName());
	}

	@Test
	public void gsmOptionsWithOnlyAGsmCallPossibleDialsAtOnce() {
		phoneRadio();
		DialerActivity dialer = CallSetup.dialer();
		// The option is set after the dialer exists, yet the tap on the GSM button still starts
		// ACTION_CALL straight away and shows no chooser.
		Instance2.Settings.setOptionValue("gsmDialActionOnTap", "gsmOptions");
		type(dialer, "602123456");
		tap(dialer.findViewById(R.id.dial_button_gsm));
		Intent intent = started();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals("tel:602123456", intent.getDataString());
	}

	@Test
	public void callThroughShowsProgressThenDialsTheAccessNumber() {
		phoneRadio();
		Steps.agreed();
		XMLTree account = CallSetup.alice();
		// The call-through access number goes on the account and callThrough becomes the tap
		// action. A tap then shows a progress dialog, which is gone after one second, and the dial
		// goes to the access number, not to the typed 123.
		account.addOrReplaceChild("callThroughNumber", "+420800100200");
		Steps.saveAccount(account);
		Instance2.Settings.setOptionValue("dialActionOnTap", "callThrough");
		DialerActivity dialer = CallSetup.dialerTab();
		type(dialer, "123");
		tap(dialer.findViewById(R.id.dial_button_call));

		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(dialer.getString(R.string.call_through), text(progress.findViewById(R.id.callthrough_dlg_title)));
		idle(1000);
		assertFalse(progress.isShowing());
		Intent intent = started();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals("tel:+420800100200", intent.getDataString());
	}

	@Test
	public void gvAccountCallsAndTellsTheUser() {
		Steps.agreed();
		XMLTree account = CallSetup.alice();
		// With the account type set to gv, a tap opens DialogActivity with the DIALOG_GOOGLE_VOICE
		// extra and still leaves one call that has not ended.
		account.setAttribute("type", "gv");
		Steps.saveAccount(account);
		DialerActivity dialer = CallSetup.dialerTab();
		type(dialer, "800");
		tap(dialer.findViewById(R.id.dial_button_call));

		Intent intent = started();
		assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(DialogActivity.DIALOG_GOOGLE_VOICE, intent.getIntExtra("dialog", 0));
		assertEquals(1, Softphone.Calls.getNonTerminalCallCount());
	}

	@Test
	public void voicemailButtonCallsTheBox() {
		Steps.agreed();
		XMLTree account = CallSetup.alice();
		account.addOrReplaceChild("voiceMailNumber", "*98");
		String id = Steps.saveAccount(account);
		DialerActivity dialer = CallSetup.dialerTab();
		// vmcheck is switched on after the dialer exists, so refocus makes it take effect. The
		// voicemail button stays GONE until the network reports messages for this account id.
		Instance2.Settings.setOptionValue("vmcheck", "on");
		CallSetup.refocus();
		View voicemail = dialer.findViewById(R.id.dial_button_vm);
		assertEquals(View.GONE, voicemail.getVisibility());

		EngineNetwork.voicemail(id, 2, 5);
		idle(0);
		assertEquals(View.VISIBLE, voicemail.getVisibility());
		// The badge shows the first count passed to EngineNetwork.voicemail, here 2.
		assertEquals("2", text(dialer.findViewById(R.id.new_voice_messages)));
		voicemail.performClick();
		CallSetup.callScreen();
		assertEquals("*98", CallActivity.sSelectedItem.call().entry.getNumber());
	}

	@Test
	public void addButtonOffersANewContactWithTheNumber() {
		DialerActivity dialer = CallSetup.dialer();
		type(dialer, "777888999");
		// The add button starts ACTION_INSERT on Contact.CONTENT_URI and carries the typed number
		// in the "phone" extra.
		dialer.findViewById(R.id.dial_button_add).performClick();

		Intent intent = started();
		assertEquals(Intent.ACTION_INSERT, intent.getAction());
		assertEquals(Contact.CONTENT_URI, intent.getData());
		assertEquals("777888999", intent.getStringExtra("phone"));
	}

	@Test
	public void countryOfTheNumberIsShown() {
		DialerActivity dialer = CallSetup.dialer();
		View country = dialer.findViewById(R.id.dial_country_layout);
		// The country label stays INVISIBLE while the field is empty. After a long press on 0 and
		// the digits 420603111222 it shows the three-letter code CZE.
		assertEquals(View.INVISIBLE, country.getVisibility());
		dialer.findViewById(R.id.dial_button_0).performLongClick();
		type(dialer, "420603111222");
		assertEquals(View.VISIBLE, country.getVisibility());
		assertEquals("CZE", text(dialer.findViewById(R.id.dial_country)));

		// Pressing on the country label shows a dialog with the country's full display name, and
		// lifting the finger dismisses it, so the last-shown dialog lookup returns null.
		touch(country, MotionEvent.ACTION_DOWN);
		ShadowActivity shadow = Shadow.extract(dialer);
		Dialog info = shadow.getDialogById(shadow.getLastShownDialogId());
		assertEquals(new Locale("", "CZ").getDisplayCountry(), text(info.findViewById(R.id.country_name)));
		touch(country, MotionEvent.ACTION_UP);
		assertNull(shadow.getDialogById(shadow.getLastShownDialogId()));
	}

	@Test
	public void serviceCodesSwitchSipLoggingAndSetOptions() {
		DialerActivity dialer = CallSetup.dialer();
		// Logging is read first because the service code toggles it, so the test holds whichever
		// state it starts in. The full code clears the field, flips both logging flags and shows
		// the message for the new state.
		boolean before = Settings.loggingEnabled;
		type(dialer, "*#5644464#");

		assertEquals("", dialer.mTextDial.getText());
		assertEquals(!before, Settings.loggingEnabled);
		assertEquals(!before, SoftphoneApplication.sAppContext.sipTrafficLogging.get().booleanValue());
		assertEquals(dialer.getString(before ? R.string.logging_disabled : R.string.logging_enabled),
				Steps.message(ShadowAlertDialog.getLatestAlertDialog()));

		// The software keyboard can put letters in the field, and typing "#" after "prefKey:wo=on"
		// sets option wo to "on" and shows the override message.
		dialer.mTextDial.setText("prefKey:wo=on"); // typed on the software keyboard
		type(dialer, "#");
		assertEquals("on", Instance2.Settings.getOptionValue("wo"));
		assertEquals(dialer.getString(R.string.prefkey_overridden), Steps.message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void topBarShowsAccountStateAndBalance() {
		DialerActivity dialer = CallSetup.dialer();
		// The account line reads the account title, " - ", then the registration-state text from
		// the libsoftphone resources.
		String registered = dialer.getString(cz.dorvezo.libsoftphone.R.string.registration_state_registered);
		assertEquals("alice - " + registered, text(dialer.findViewById(R.id.account)));

		// After a balance arrives for the account, the balance label shows the text string passed
		// with it, "4.50 EUR".
		EngineNetwork.balance(CallSetup.accountId, 4.5f, "4.50 EUR");
		idle(0);
		assertEquals("4.50 EUR", text(dialer.findViewById(R.id.balance)));
	}

	@Test
	public void webCallbackAsksTheProviderToCallBack() {
		Steps.agreed();
		XMLTree account = CallSetup.alice();
		// With webCallback as the tap action, a tap writes one history record for 123 with result
		// initiated and starts no SIP call.
		account.addOrReplaceChild("webCallbackUrl", "https://provider.example/callback");
		Steps.saveAccount(account);
		Instance2.Settings.setOptionValue("dialActionOnTap", "webCallback");
		DialerActivity dialer = CallSetup.dialerTab();
		type(dialer, "123");
		tap(dialer.findViewById(R.id.dial_button_call));

		CallHistory.Record[] records = CallHistory.getAllRecords();
		assertEquals(1, records.length);
		assertEquals("123", records[0].number);
		assertEquals(CallHistory.Result.initiated, records[0].result);
		assertEquals(0, Softphone.Calls.getNonTerminalCallCount());
	}

	@Test
	public void callWithoutAccountAsksForOne() {
		// Steps.agreed saves no account here, so a tap shows DIALOG_CALL_NO_ACCOUNT on the dialer
		// and no call is created.
		Steps.agreed();
		DialerActivity dialer = CallSetup.dialerTab();
		type(dialer, "123");
		tap(dialer.findViewById(R.id.dial_button_call));

		ShadowActivity shadow = Shadow.extract(dialer);
		assertEquals(Integer.valueOf(MainTabActivity.DIALOG_CALL_NO_ACCOUNT), shadow.getLastShownDialogId());
		assertEquals(0, Softphone.Calls.getNonTerminalCallCount());
	}

	@Test
	public void aContactsNumberShowsItWithTheName() {
		ContactsProviderStandIn.add("Alice Adams", Phone.TYPE_MOBILE, "777123");
		DialerActivity dialer = CallSetup.dialer();
		// The field is built apart from the dialer and gets its text before the first measure. At
		// 400×90, child 2 (the contact name) gets 30 px and child 0 gets 60 px, which together
		// fill the 90 px height.
		TextWithSwKeyboardLayout field = new TextWithSwKeyboardLayout(dialer);
		field.setText("777123"); // before its first layout, as the dialer restores a saved number in onCreate
		field.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY));
		field.layout(0, 0, 400, 90);
		TextView name = (TextView) field.getChildAt(2);
		assertEquals("Alice Adams", name.getText().toString());
		assertEquals(30, name.getHeight());
		assertEquals(60, field.getChildAt(0).getHeight());
	}
}
