/*
 * Exercises a single SMS conversation opened from the SMS tab, reusing smsTab, resume and
 * withMessagesFrom from SMSListActivityTest. Incoming messages come from
 * EngineNetwork.incomingMessage. Steps.idle moves time and pending work along, so sends complete
 * and notifications post. The package-visible static helpers open the newest thread and read its
 * ListMessageAdapter: rows as text, the last item, and the last row view. That lets each test
 * check what the list shows against the counts in InstanceEx.Messaging and the notifications
 * posted under NOTIFICATION_SMS_ID.
 */
package cz.dorvezo.module.sms.ui;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.module.sms.data.MessageItem;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.EngineNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cz.dorvezo.module.sms.ui.SMSListActivityTest.resume;
import static cz.dorvezo.module.sms.ui.SMSListActivityTest.smsTab;
import static cz.dorvezo.module.sms.ui.SMSListActivityTest.withMessagesFrom;
import static cz.dorvezo.softphone.ui.Steps.account;
import static cz.dorvezo.softphone.ui.Steps.choose;
import static cz.dorvezo.softphone.ui.Steps.confirm;
import static cz.dorvezo.softphone.ui.Steps.contextItem;
import static cz.dorvezo.softphone.ui.Steps.idle;
import static cz.dorvezo.softphone.ui.Steps.next;
import static cz.dorvezo.softphone.ui.Steps.saveAccount;
import static cz.dorvezo.softphone.ui.Steps.started;
import static cz.dorvezo.softphone.ui.Steps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A conversation: reading, sending, drafts, deleting, its contact, notifications, copy and paste. */
@RunWith(RobolectricTestRunner.class)
public class ListMessageActivityTest {

	/** Opens the newest conversation from the SMS tab. */
	static ListMessageActivity thread(MainTabActivity main) {
		// Clicks child 0 of the conversations list, the newest thread, and returns the activity
		// that click started.
		ListView conversations = smsTab(main).getListView();
		conversations.performItemClick(conversations.getChildAt(0), 0, 0);
		return next(ListMessageActivity.class);
	}

	static ListView messages(ListMessageActivity thread) {
		return (ListView) thread.findViewById(R.id.list_message);
	}

	/** The rows as shown: "[earlier]" for the load-earlier button, "[time]" for a time entry, else the text. */
	static List<String> rows(ListMessageActivity thread) {
		// A null adapter item is the load-earlier button. A text starting with "datedatedate&" is
		// a time entry. Everything else is the message text.
		ListMessageAdapter adapter = (ListMessageAdapter) messages(thread).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			MessageItem item = adapter.getItem(i);
			rows.add(item == null ? "[earlier]" : item.getMessage().getText().startsWith("datedatedate&") ? "[time]" : item.getMessage().getText());
		}
		return rows;
	}

	static MessageItem last(ListMessageActivity thread) {
		ListMessageAdapter adapter = (ListMessageAdapter) messages(thread).getAdapter();
		// The adapter's last item is the newest message in the thread.
		return adapter.getItem(adapter.getCount() - 1);
	}

	static View lastRow(ListMessageActivity thread) {
		ListView list = messages(thread);
		// This is the last child view, which shows the newest message only while the list is
		// scrolled to its end.
		return list.getChildAt(list.getChildCount() - 1);
	}

	static void send(ListMessageActivity thread, String text) {
		((EditText) thread.findViewById(R.id.sms_text_field)).setText(text);
		thread.findViewById(R.id.send_sms).performClick();
		// Idling after the click lets the send be handled before the caller checks the list.
		idle(0);
	}

	@Test
	public void openingAThreadMarksItReadAndLoadsEarlierMessagesOnRequest() {
		MainTabActivity main = Steps.agreed();
		String account = saveAccount(account("ann", "sip.example.org"));
		for (int i = 1; i <= 27; i++) {
			// 27 messages, each followed by idle(60000).
			EngineNetwork.incomingMessage(account, "777111222", "message " + i);
			idle(60000);
		}
		resume(main);
		ListMessageActivity thread = thread(main);
		assertEquals(0, InstanceEx.Messaging.getTotalUnreadCount());
		List<String> rows = rows(thread);
		assertEquals(27, rows.size());
		// The first load shows the newest 25 messages plus a time entry and the load-earlier row:
		// 25 + 2 = 27 rows.
		assertEquals(Arrays.asList("[earlier]", "[time]", "message 3"), rows.subList(0, 3));
		assertEquals("message 27", rows.get(26));

		ListView list = messages(thread);
		// Selecting row 0 and idling lays out the load-earlier row as child 0, so its button can
		// be clicked.
		list.setSelection(0);
		idle(0);
		list.getChildAt(0).findViewById(R.id.load_earlier).performClick();
		rows = rows(thread);
		assertEquals(29, rows.size());
		// The two earlier messages arrive with their own time entry and the button goes away: 27 -
		// 1 + 3 = 29 rows.
		assertEquals(Arrays.asList("[time]", "message 1", "message 2", "[time]", "message 3"), rows.subList(0, 5));
	}

	@Test
	public void aTypedMessageIsSentAndShowsWhileItIsOnItsWay() {
		ListMessageActivity thread = thread(withMessagesFrom("777111222"));
		// Whitespace-only text is not sent, and the empty_message toast is shown.
		send(thread, "  ");
		assertEquals(thread.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());

		send(thread, "See you at six");
		// A sent message clears the field and is added at once with status Sending, its progress
		// bar showing.
		assertEquals("", ((EditText) thread.findViewById(R.id.sms_text_field)).getText().toString());
		assertEquals("See you at six", last(thread).getMessage().getText());
		assertEquals(SMS.Status.Sending, last(thread).getMessage().getStatus());
		assertEquals(View.VISIBLE, lastRow(thread).findViewById(R.id.mine_message).getVisibility());
		assertEquals(View.VISIBLE, lastRow(thread).findViewById(R.id.progress_bar_send).getVisibility());

		// After idle(1000) the send has completed, and the bar is hidden.
		idle(1000);
		assertEquals(SMS.Status.SendSuccessful, last(thread).getMessage().getStatus());
		assertEquals(View.GONE, lastRow(thread).findViewById(R.id.progress_bar_send).getVisibility());
	}

	@Test
	public void withTwoAccountsReadyTheUserPicksTheSenderForThisMessageOnly() {
		MainTabActivity main = withMessagesFrom("777111222");
		String ann = InstanceEx.Registration.getDefaultAccountId();
		saveAccount(account("bob", "sip.example.org"));
		ListMessageActivity thread = thread(main);
		send(thread, "From my other account");
		// With two accounts ready, the send asks for the sender, and choose picks bob's. The
		// default account is still ann afterwards.
		choose("bob@sip.example.org");
		assertEquals("bob@sip.example.org", last(thread).getNumber());
		assertEquals(ann, InstanceEx.Registration.getDefaultAccountId());
	}

	@Test
	public void anUnsentTextStaysAsTheThreadsDraft() {
		MainTabActivity main = withMessagesFrom("777111222");
		ListMessageActivity thread = thread(main);
		((EditText) thread.findViewById(R.id.sms_text_field)).setText("Half written");
		// The draft is saved in onPause. Reopening the thread fills the field from it.
		new Instrumentation().callActivityOnPause(thread);
		thread.finish();
		thread = thread(main);
		assertEquals("Half written", ((EditText) thread.findViewById(R.id.sms_text_field)).getText().toString());
	}

	@Test
	public void aMessageIsDeletedFromItsMenuAfterConfirming() {
		ListMessageActivity thread = thread(withMessagesFrom("777111222"));
		send(thread, "Second");
		// After the send the rows are [time], the received message and "Second". Child 1 is the
		// received one, so deleting it leaves one stored message.
		contextItem(messages(thread).getChildAt(1), thread.getString(R.string.delete));
		confirm();
		assertEquals(Arrays.asList("[time]", "Second"), rows(thread));
		assertEquals(1, InstanceEx.Messaging.getTotalCount());
	}

	@Test
	public void theButtonsOfAOnePersonThreadCallAndCreateTheContact() {
		ListMessageActivity thread = thread(withMessagesFrom("777111222"));
		Button contact = (Button) thread.findViewById(R.id.add_contact);
		// The button offers to create a contact, because the number is not one yet.
		assertEquals(thread.getString(R.string.menu_create_contact), contact.getText().toString());
		contact.performClick();
		Intent create = started();
		assertEquals(Intent.ACTION_INSERT, create.getAction());
		assertEquals("777111222", create.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		tap(thread.findViewById(R.id.call_contact));
		Intent call = started();
		// Calls go to Settings.callActivity with a tel: URI built from the thread's number.
		assertEquals(Settings.callActivity.getName(), call.getComponent().getClassName());
		assertEquals("tel:777111222", call.getDataString());
	}

	@Test
	public void theCallButtonDialsAnInternationalNumberWithItsPlus() {
		ListMessageActivity thread = thread(withMessagesFrom("+420777111222"));
		tap(thread.findViewById(R.id.call_contact));
		// The plus sign is kept in the dialled number.
		assertEquals("+420777111222", started().getData().getSchemeSpecificPart());
	}

	@Test
	public void aTextWithAngleBracketsIsShownAsSent() {
		ListMessageActivity thread = thread(withMessagesFrom("777111222"));
		send(thread, "1 < 2 & <b>x</b> <3");
		// The text is shown literally, not read as HTML.
		assertEquals("1 < 2 & <b>x</b> <3", ((TextView) lastRow(thread).findViewById(R.id.mine_message)).getText().toString());
	}

	@Test
	public void anIncomingMessageIsNotifiedUnlessItsThreadIsOpen() {
		Steps.agreed();
		String account = saveAccount(account("ann", "sip.example.org"));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		EngineNetwork.incomingMessage(account, "777111222", "Are you there?");
		idle(0);
		Notification notification = shadowOf(notifications).getNotification(SoftphoneApplication.NOTIFICATION_SMS_ID);
		// One message from one sender is notified as "number: text".
		assertEquals("777111222: Are you there?", shadowOf(notification).getContentText().toString());

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// Opening the thread from the notification's own intent removes the notification.
		ListMessageActivity thread = Robolectric.buildActivity(ListMessageActivity.class, tap).setup().get();
		idle(0);
		assertNull(shadowOf(notifications).getNotification(SoftphoneApplication.NOTIFICATION_SMS_ID));
		// While the thread is open, a new message goes straight into it: no notification, and no
		// unread count.
		EngineNetwork.incomingMessage(account, "777111222", "Hello?");
		idle(0);
		assertNull(shadowOf(notifications).getNotification(SoftphoneApplication.NOTIFICATION_SMS_ID));
		assertEquals("Hello?", last(thread).getMessage().getText());
		assertEquals(0, InstanceEx.Messaging.getTotalUnreadCount());
	}

	@Test
	public void unreadMessagesFromSeveralPeopleNotifyTowardsTheSmsTab() {
		MainTabActivity main = Steps.agreed();
		String account = saveAccount(account("ann", "sip.example.org"));
		EngineNetwork.incomingMessage(account, "777111222", "One");
		EngineNetwork.incomingMessage(account, "555000111", "Two");
		idle(0);
		Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(SoftphoneApplication.NOTIFICATION_SMS_ID);
		// Messages from two senders are summed as "2 new messages", and tapping the notification
		// opens MainTabActivity.
		assertEquals("2 new messages", shadowOf(notification).getContentText().toString());
		assertEquals(MainTabActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The tab changes only when the main screen resumes, moving from the dialer to the SMS
		// tab.
		assertEquals(MainTabActivity.TAB_INDEX_DIALER, main.getTabHost().getCurrentTab());
		resume(main);
		assertEquals(MainTabActivity.TAB_INDEX_SMS, main.getTabHost().getCurrentTab());
	}

	@Test
	public void copiedMessageTextIsPastedIntoTheFieldWithinItsLimit() {
		ListMessageActivity thread = thread(withMessagesFrom("777111222"));
		// Child 1 is the received message, "Hello from 777111222" as withMessagesFrom sent it.
		contextItem(messages(thread).getChildAt(1), thread.getString(R.string.copy));
		EditText field = (EditText) thread.findViewById(R.id.sms_text_field);
		contextItem(field, thread.getString(R.string.paste));
		assertEquals("Hello from 777111222", field.getText().toString());

		// After 150 x's the field holds at most 159 characters, so only 9 pasted characters fit:
		// "Hello fro".
		field.setText(new String(new char[150]).replace('\0', 'x'));
		contextItem(field, thread.getString(R.string.paste));
		assertEquals(159, field.length());
		assertTrue(field.getText().toString().endsWith("xHello fro"));
	}
}
