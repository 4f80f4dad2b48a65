/*
 * Covers the conversation list on the SMS tab and supplies helpers that NewMessageActivityTest
 * reuses. withMessagesFrom builds state through the engine: each number sends one message and the
 * clock then moves a minute, so later numbers are newer. The main activity is resumed afterwards
 * so the tab shows. smsTab selects the tab and returns its embedded activity, and text reads one
 * field of a row. The tests then check order, the unread mark, opening, deleting and the context
 * menu.
 */
package cz.dorvezo.module.sms.ui;

import android.app.Instrumentation;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.module.contact.ui.ContactDetailActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.EngineNetwork;
import cz.dorvezo.standin.host.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static cz.dorvezo.softphone.ui.Steps.account;
import static cz.dorvezo.softphone.ui.Steps.confirm;
import static cz.dorvezo.softphone.ui.Steps.contextItem;
import static cz.dorvezo.softphone.ui.Steps.contextMenu;
import static cz.dorvezo.softphone.ui.Steps.idle;
import static cz.dorvezo.softphone.ui.Steps.menuItem;
import static cz.dorvezo.softphone.ui.Steps.next;
import static cz.dorvezo.softphone.ui.Steps.saveAccount;
import static cz.dorvezo.softphone.ui.Steps.started;
import static org.junit.Assert.assertEquals;

/** The SMS tab and its list of conversations. */
@RunWith(RobolectricTestRunner.class)
public class SMSListActivityTest {

	/** The app comes back to the front, e.g. from the account form. */
	static void resume(MainTabActivity main) {
		// A pause, then a resume, then idle(0) to run what onResume posted. The resume is what
		// makes the main screen look at accounts again, so the SMS tab appears after one is saved.
		Instrumentation instrumentation = new Instrumentation();
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		idle(0);
	}

	/** Starts the app with an account ready for messaging that received messages from these numbers, one a minute. */
	static MainTabActivity withMessagesFrom(String... numbers) {
		MainTabActivity main = Steps.agreed();
		String account = saveAccount(account("ann", "sip.example.org"));
		for (String number : numbers) {
			// The message body is "Hello from " plus the number, which the list tests match
			// against.
			EngineNetwork.incomingMessage(account, number, "Hello from " + number);
			// Moving the clock by 60000 ms after each message gives every conversation its own
			// time. With numbers A then B, the list shows B first.
			idle(60000);
		}
		resume(main);
		return main;
	}

	static SMSListActivity smsTab(MainTabActivity main) {
		// Clicking the tab view switches the tab host, and the idle lets the switch finish before
		// the current local activity is read.
		main.getTabView(MainTabActivity.TAB_INDEX_SMS).performClick();
		idle(0);
		// The cast holds only while the SMS tab is the current one.
		return (SMSListActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void theSmsTabShowsOnceAnAccountIsReadyForMessaging() {
		MainTabActivity main = Steps.agreed();
		View tab = main.getTabView(MainTabActivity.TAB_INDEX_SMS);
		// Without an account the tab is gone, not merely invisible.
		assertEquals(View.GONE, tab.getVisibility());
		saveAccount(account("ann", "sip.example.org"));
		resume(main);
		assertEquals(View.VISIBLE, tab.getVisibility());
	}

	@Test
	public void conversationsListNewestFirstWithTheirUnreadMarkAndOpenOnATap() {
		ContactsProviderStandIn.add("Bob Brown", Phone.TYPE_MOBILE, "777111222");
		MainTabActivity main = withMessagesFrom("777111222", "555000111");
		// The tab's count shows 2, one unread message for each of the two numbers.
		assertEquals("2", text(main.getTabView(MainTabActivity.TAB_INDEX_SMS), R.id.count));
		ListView list = smsTab(main).getListView();

		assertEquals(2, list.getCount());
		View newest = list.getChildAt(0), older = list.getChildAt(1);
		// The number with no contact shows as itself, while 777111222 shows as Bob Brown from the
		// contacts.
		assertEquals("555000111", text(newest, R.id.name));
		assertEquals("Hello from 555000111", text(newest, R.id.text_message));
		// The status view marks the newest conversation as unread.
		assertEquals(View.VISIBLE, newest.findViewById(R.id.status).getVisibility());
		assertEquals("Bob Brown", text(older, R.id.name));

		// Tapping a row opens its thread, with the recipient extra as the number followed by an
		// ampersand.
		list.performItemClick(older, 1, 1);
		Intent thread = started();
		assertEquals(ListMessageActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals("777111222&", thread.getStringExtra("recipient"));
	}

	@Test
	public void aConversationOrAllOfThemAreDeletedAfterConfirming() {
		SMSListActivity sms = smsTab(withMessagesFrom("777111222", "555000111", "222333444"));
		ListView list = sms.getListView();
		// Of three conversations, newest first, row 1 is 555000111. After the confirmed delete,
		// row 1 holds the oldest one, from 777111222.
		contextItem(list.getChildAt(1), sms.getString(R.string.delete));
		confirm();
		assertEquals(2, list.getCount());
		assertEquals("Hello from 777111222", text(list.getChildAt(1), R.id.text_message));

		// Deleting all also asks first. Afterwards the list is empty and the empty view shows.
		menuItem(sms, sms.getString(R.string.delete_all));
		confirm();
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, sms.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void theMenuOfAConversationViewsOrCreatesItsContact() {
		ContactsProviderStandIn.add("Ann Adams", Phone.TYPE_MOBILE, "777111222");
		ContactsProviderStandIn.add("Bob Brown", Phone.TYPE_MOBILE, "222333444");
		SMSListActivity sms = smsTab(withMessagesFrom("777111222", "555000111"));
		ListView list = sms.getListView();
		// For a number with no contact the menu offers to create one, and the call item carries
		// the number in its title.
		assertEquals(Arrays.asList(sms.getString(R.string.menu_view_thread), "Call 555000111", sms.getString(R.string.menu_create_contact),
				sms.getString(R.string.delete)), contextMenu(list.getChildAt(0)));
		contextItem(list.getChildAt(0), sms.getString(R.string.menu_create_contact));
		Intent create = started();
		assertEquals(Intent.ACTION_INSERT, create.getAction());
		assertEquals("555000111", create.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// Row 1 is 777111222, which has a contact, so its menu offers to view that contact
		// instead. The detail screen shows the contact's name.
		contextItem(list.getChildAt(1), sms.getString(R.string.menu_view_contact));
		ContactDetailActivity ann = next(Settings.contactDetailActivity.asSubclass(ContactDetailActivity.class));
		assertEquals("Ann Adams", ((TextView) ann.findViewById(R.id.name)).getText().toString());
	}
}
