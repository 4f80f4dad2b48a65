/*
 * Drives the new-message screen end to end with Robolectric. The helpers open the app with one
 * account, select the SMS tab, open the compose screen from its menu and type into fields, and the
 * tests then assert on what the screen shows or starts. Shared steps come from Steps,
 * SMSListActivityTest and ListMessageActivityTest, so each test builds its state through the same
 * screens a user would. The draft test depends on call order: the saved draft only shows when the
 * same main activity opens a second compose screen.
 */
package cz.dorvezo.module.sms.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.data.call.Action;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.host.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cz.dorvezo.module.sms.ui.ListMessageActivityTest.last;
import static cz.dorvezo.module.sms.ui.SMSListActivityTest.resume;
import static cz.dorvezo.module.sms.ui.SMSListActivityTest.smsTab;
import static cz.dorvezo.module.sms.ui.SMSListActivityTest.withMessagesFrom;
import static cz.dorvezo.softphone.ui.Steps.account;
import static cz.dorvezo.softphone.ui.Steps.choose;
import static cz.dorvezo.softphone.ui.Steps.idle;
import static cz.dorvezo.softphone.ui.Steps.menuItem;
import static cz.dorvezo.softphone.ui.Steps.next;
import static cz.dorvezo.softphone.ui.Steps.saveAccount;
import static cz.dorvezo.softphone.ui.Steps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing a new message to one or more people, and its draft. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageActivityTest {

	/** The app with an account ready for messaging; the SMS tab's menu opens a new message. */
	static NewMessageActivity newMessage(MainTabActivity main) {
		// Selecting the SMS tab first makes its activity the one whose options menu holds the
		// new-message item.
		SMSListActivity sms = smsTab(main);
		menuItem(sms, sms.getString(R.string.menu_new_message));
		// The menu item is expected to start NewMessageActivity, and next hands that screen back
		// for the test to drive.
		return next(NewMessageActivity.class);
	}

	/**
	 * Runs the agreed first run, saves one account, then pauses and resumes the main activity. The
	 * resume is what makes the main screen notice the new account, as
	 * theSmsTabShowsOnceAnAccountIsReadyForMessaging checks.
	 */
	static MainTabActivity appWithAccount() {
		MainTabActivity main = Steps.agreed();
		saveAccount(account("ann", "sip.example.org"));
		resume(main);
		return main;
	}

	/** The recipient bubbles, after the "To:" label and the address field. */
	static List<String> bubbles(NewMessageActivity message) {
		// The container's first two children are the label and the input, so the loop starts at
		// index 2 and reads each later child as one recipient's text.
		ViewGroup bar = (ViewGroup) message.findViewById(R.id.addressBar_container);
		List<String> bubbles = new ArrayList<String>();
		for (int i = 2; i < bar.getChildCount(); i++)
			bubbles.add(((TextView) bar.getChildAt(i)).getText().toString());
		return bubbles;
	}

	/**
	 * Setting the text and then running idle(0) lets work posted to the main looper run before the
	 * test goes on, such as the bubble made after a comma.
	 */
	static void type(NewMessageActivity message, int field, String text) {
		((EditText) message.findViewById(field)).setText(text);
		idle(0);
	}

	@Test
	public void aMessageToSeveralPeopleIsSentInTheirNewThread() {
		// Only the first number belongs to a contact, so the thread title shows her name for it
		// and the bare number for the other.
		ContactsProviderStandIn.add("Ann Adams", Phone.TYPE_MOBILE, "777111222");
		NewMessageActivity message = newMessage(appWithAccount());
		// The trailing comma and space close the first address. The second address stays typed in
		// the field, and sending still takes it as a recipient, as the thread title shows.
		type(message, R.id.address_input, "777111222, ");
		type(message, R.id.address_input, "555000111");
		type(message, R.id.sms_text_field, "Meeting at six");
		message.findViewById(R.id.send_sms).performClick();
		// Sending closes the compose screen and opens the thread instead.
		assertTrue(message.isFinishing());

		ListMessageActivity thread = next(ListMessageActivity.class);
		// Recipients are joined with a comma and a space, in the order they were entered.
		assertEquals("Ann Adams, 555000111", ((TextView) thread.findViewById(R.id.message_contact_name)).getText().toString());
		assertEquals("To: Ann Adams, 555000111", ((TextView) thread.findViewById(R.id.list_recipients_text)).getText().toString());
		assertEquals("Meeting at six", last(thread).getMessage().getText());

		// Opening the details shows one button per recipient. The child at index 2 is the unknown
		// number's button, and tapping it offers a new contact with that number prefilled.
		thread.findViewById(R.id.details).performClick();
		ViewGroup people = (ViewGroup) thread.findViewById(R.id.list_recipient_buttons);
		people.getChildAt(2).performClick();
		Intent create = started();
		assertEquals(Intent.ACTION_INSERT, create.getAction());
		assertEquals("555000111", create.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void aContactPickedInTheAddressBookBecomesARecipient() {
		// A contact with two numbers: picking her leads to a choice between them, which choose
		// answers with the work number.
		long ann = ContactsProviderStandIn.add("Ann Adams", Phone.TYPE_MOBILE, "777111222");
		ContactsProviderStandIn.addPhone(ann, Phone.TYPE_WORK, "222333444");
		NewMessageActivity message = newMessage(appWithAccount());
		message.findViewById(R.id.add_contact).performClick();
		Intent pick = started();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// The picker's answer is fed back as a contact URI built from the id that add returned.
		shadowOf(message).receiveResult(pick, NewMessageActivity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann)));
		idle(0);
		choose("222333444");
		// The bubble shows the contact's name, while the chosen number is what gets sent.
		assertEquals(Arrays.asList("Ann Adams"), bubbles(message));
		type(message, R.id.sms_text_field, "Hi");
		message.findViewById(R.id.send_sms).performClick();
		// The recipient extra is the number followed by an ampersand, the same form the thread
		// list uses for a single number.
		assertEquals("222333444&", started().getStringExtra("recipient"));
	}

	@Test
	public void sendingNeedsARecipientAndAText() {
		NewMessageActivity message = newMessage(appWithAccount());
		// With nothing entered the recipient check fails first. Once a recipient is there, the
		// empty text is reported instead, so the recipient is checked before the text.
		message.findViewById(R.id.send_sms).performClick();
		assertEquals(message.getString(R.string.no_recipient), ShadowToast.getTextOfLatestToast());
		type(message, R.id.address_input, "555000111, ");
		message.findViewById(R.id.send_sms).performClick();
		assertEquals(message.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingOffersToSaveTheDraftWhichComesBackNextTime() {
		MainTabActivity main = appWithAccount();
		NewMessageActivity message = newMessage(main);
		type(message, R.id.address_input, "555000111, ");
		type(message, R.id.sms_text_field, "Later");
		// Back does not leave at once. It shows a choice, and picking the save-draft entry
		// finishes the screen.
		message.onBackPressed();
		idle(0);
		choose(message.getString(R.string.menu_save_draft));
		assertTrue(message.isFinishing());

		// A second compose screen opened from the same main activity gets the draft back: the
		// address as a bubble and the text in its field.
		message = newMessage(main);
		assertEquals(Arrays.asList("555000111"), bubbles(message));
		assertEquals("Later", ((EditText) message.findViewById(R.id.sms_text_field)).getText().toString());
	}

	@Test
	public void textingANumberOpensItsThreadOrANewMessage() {
		// Starts the app with one thread from 777111222, so texting that number has a thread to
		// open while 555000111 has none.
		withMessagesFrom("777111222");
		String account = InstanceEx.Registration.getDefaultAccountId();
		SoftphoneApplication app = SoftphoneApplication.sInstance;
		// Dialing with the Text action places no call. For a number with a thread it opens that
		// thread; otherwise it opens a new message with the number already a recipient.
		app.dial(app, QuickdialCallEntry.createFromNumber("777111222"), Action.Text, account);
		assertEquals("777111222&", next(ListMessageActivity.class).getIntent().getStringExtra("recipient"));

		app.dial(app, QuickdialCallEntry.createFromNumber("555000111"), Action.Text, account);
		assertEquals(Arrays.asList("555000111"), bubbles(next(NewMessageActivity.class)));
	}
}
