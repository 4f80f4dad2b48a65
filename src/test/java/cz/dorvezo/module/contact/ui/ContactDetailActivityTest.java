/*
 * Runs ContactDetailActivity as the app opens it, from a tap in the Contacts tab, over a contact
 * seeded in the system contacts provider. It checks the number rows, the context and options menu
 * actions, the default number, rates and NFC beaming. Helpers from ContactListActivityTest and
 * Steps do the tapping, pick up the next started activity and read a text view by id from a list
 * row. The rate test swaps the static Settings.accountManagement for one that answers
 * asynchronously, and restores it in finally so later tests see the usual edition.
 */
package cz.dorvezo.module.contact.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;

import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.AccountManagement;
import cz.dorvezo.softphone.settings.BusinessAccountManagement;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.standin.host.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static cz.dorvezo.module.contact.ui.ContactListActivityTest.contactsTab;
import static cz.dorvezo.module.contact.ui.ContactListActivityTest.tap;
import static cz.dorvezo.module.contact.ui.ContactListActivityTest.text;
import static cz.dorvezo.softphone.ui.Steps.account;
import static cz.dorvezo.softphone.ui.Steps.confirm;
import static cz.dorvezo.softphone.ui.Steps.contextItem;
import static cz.dorvezo.softphone.ui.Steps.contextMenu;
import static cz.dorvezo.softphone.ui.Steps.menuItem;
import static cz.dorvezo.softphone.ui.Steps.next;
import static cz.dorvezo.softphone.ui.Steps.saveAccount;
import static cz.dorvezo.softphone.ui.Steps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A contact's numbers, calling one, the default number, edit, delete, rates and beaming. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {

	/** The contact Ann with a work and a mobile number, in the Contacts tab. */
	private static ListView annInContacts() {
		// The work number is added first and the mobile number second, so row 0 is work and row 1
		// is mobile.
		long ann = ContactsProviderStandIn.add("Ann Adams", Phone.TYPE_WORK, "222333444");
		ContactsProviderStandIn.addPhone(ann, Phone.TYPE_MOBILE, "777111222");
		return contactsTab().getListView();
	}

	/** Opens the first contact of the list. */
	private static ContactDetailActivity open(ListView contacts) {
		tap(contacts, 0);
		// Settings.contactDetailActivity names the detail class this build uses; next() takes the
		// activity the tap started.
		return next(Settings.contactDetailActivity.asSubclass(ContactDetailActivity.class));
	}

	private static ContactDetailActivity ann() {
		return open(annInContacts());
	}

	/**
	 * Reads the text of the view with the given id in one row of the detail list; the tests expect
	 * null for a rate that is not shown.
	 */
	private static String row(ContactDetailActivity detail, int position, int id) {
		return text(detail.getListView(), position, id);
	}

	@Test
	public void aNumberOfTheContactIsCalledFromItsMenu() {
		ContactDetailActivity detail = ann();
		saveAccount(account("alice", "sip.example.org"));
		assertEquals("Ann Adams", ((android.widget.TextView) detail.findViewById(R.id.name)).getText().toString());
		assertEquals("Call Work", row(detail, 0, R.id.action));
		assertEquals("222333444", row(detail, 0, R.id.number));
		assertEquals("Call Mobile", row(detail, 1, R.id.action));
		assertNull("this edition quotes no rates", row(detail, 1, R.id.rate));

		// Calling from row 1's context menu starts Settings.callActivity with a tel: URI of the
		// number as stored. The CallEntry extra carries the contact's name and the number's type
		// label.
		contextItem(detail.getListView().getChildAt(1), detail.getString(R.string.menu_call_contact));
		Intent call = started();
		assertEquals(Settings.callActivity.getName(), call.getComponent().getClassName());
		assertEquals("tel:777111222", call.getDataString());
		CallEntry entry = (CallEntry) call.getSerializableExtra(CallActivity.INTENT_EXTRA_CALL_ENTRY);
		assertEquals("Ann Adams", entry.getName());
		assertEquals("Mobile", entry.getLabel());
	}

	@Test
	public void numbersThatCompareEqualShowOnceWithTheBetterType() {
		// Both numbers compare equal once spacing and country code are set aside; the single row
		// kept is labelled Mobile, not Other.
		long bob = ContactsProviderStandIn.add("Bob Brown", Phone.TYPE_OTHER, "+420 777 111 222");
		ContactsProviderStandIn.addPhone(bob, Phone.TYPE_MOBILE, "777111222");
		ContactDetailActivity detail = open(contactsTab().getListView());
		assertEquals(1, detail.getListView().getCount());
		assertEquals("Call Mobile", row(detail, 0, R.id.action));
	}

	@Test
	public void makingANumberTheDefaultStarsItAndDropsTheMenuItem() {
		ContactDetailActivity detail = ann();
		// The star view on row 1 is hidden before the change and shown after it. Making row 1 the
		// default hides the star on row 0 and drops the make-default item from row 1's context
		// menu.
		assertEquals(View.GONE, detail.getListView().getChildAt(1).findViewById(R.id.primary).getVisibility());
		String makeDefault = detail.getString(R.string.menu_make_default_number);

		contextItem(detail.getListView().getChildAt(1), makeDefault);
		ListView rows = detail.getListView();
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.primary).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.primary).getVisibility());
		assertFalse(contextMenu(rows.getChildAt(1)).contains(makeDefault));
	}

	@Test
	public void editGoesToTheSystemContactsEditor() {
		ContactDetailActivity detail = ann();
		Intent contact = detail.getIntent();
		// Edit starts ACTION_EDIT on the same data URI the detail was opened with.
		menuItem(detail, detail.getString(R.string.menu_edit_contact));
		Intent edit = started();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(contact.getData(), edit.getData());
	}

	@Test
	public void aConfirmedDeleteRemovesTheContact() {
		ContactDetailActivity detail = ann();
		// Delete asks first; after the confirmation the detail finishes and the Contacts tab has
		// no rows left.
		menuItem(detail, detail.getString(R.string.menu_delete_contact));
		confirm();
		assertTrue(detail.isFinishing());
		assertEquals(0, contactsTab().getListView().getCount());
	}

	@Test
	public void ratesTheProviderQuotesShowAtTheirNumbers() {
		ListView contacts = annInContacts();
		AccountManagement edition = Settings.accountManagement;
		// The override posts its answer to the main looper, so the rate arrives after the rows are
		// built. Only numbers starting with 7 get a rate, so mobile row 1 shows it and work row 0
		// shows none.
		Settings.accountManagement = new BusinessAccountManagement() {
			@Override
			public boolean getNumberRate(final String number, final RateCallback callback) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onRate(number, number.startsWith("7") ? "0.05/min" : null));
				return true;
			}
		};
		try {
			ContactDetailActivity detail = open(contacts);
			assertEquals("0.05/min", row(detail, 1, R.id.rate));
			assertNull(row(detail, 0, R.id.rate));
		} finally {
			// The field is static and shared by later tests, so it is put back even when an
			// assertion fails.
			Settings.accountManagement = edition;
		}
	}

	@Test
	public void whileOpenTheContactIsBeamedAsAVCard() {
		// Both the NFC hardware flag and the NFC system feature are set before the detail opens.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ContactDetailActivity detail = ann();
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		// The push callback builds the message on demand. Its first record is text/vcard: a
		// version 2.1 vCard with the name and one TEL line per number with its type, in row order.
		NdefMessage message = shadowOf(nfc).getNdefPushMessageCallback().createNdefMessage(null);
		assertEquals("text/vcard", message.getRecords()[0].toMimeType());
		assertEquals(Arrays.asList("BEGIN:VCARD", "VERSION:2.1", "N:;Ann Adams", "TEL;WORK:222333444", "TEL;MOBILE:777111222", "END:VCARD"),
				Arrays.asList(new String(message.getRecords()[0].getPayload(), StandardCharsets.UTF_8).split("\n")));
		// The registered push callback is the detail activity itself.
		assertEquals(detail, shadowOf(nfc).getNdefPushMessageCallback());
	}

	@Test
	public void aContactDeletedElsewhereClosesItsDetail() {
		ContactDetailActivity detail = ann();
		// The contact is deleted through the data URI of the detail's intent, outside the
		// activity; idling then lets the activity see the change and finish.
		RuntimeEnvironment.getApplication().getContentResolver().delete(detail.getIntent().getData(), null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(detail.isFinishing());
	}
}
