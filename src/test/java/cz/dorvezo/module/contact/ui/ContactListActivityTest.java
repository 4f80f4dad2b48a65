/*
 * Checks that contacts added through ContactsProviderStandIn show in the Contacts tab sorted by
 * name, with a letter header only on the first row of each initial. It also checks that a row's
 * call button dials and a row tap opens the contact. The second test checks that a search started
 * from a pick-mode list hands the chosen contact back to the picker. The helpers read a row's
 * views and click a row by position, and each step is followed by idle(0) so posted work has run
 * before the asserts.
 */
package cz.dorvezo.module.contact.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.host.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static cz.dorvezo.softphone.ui.Steps.account;
import static cz.dorvezo.softphone.ui.Steps.confirm;
import static cz.dorvezo.softphone.ui.Steps.idle;
import static cz.dorvezo.softphone.ui.Steps.menuItem;
import static cz.dorvezo.softphone.ui.Steps.next;
import static cz.dorvezo.softphone.ui.Steps.saveAccount;
import static cz.dorvezo.softphone.ui.Steps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Contacts tab lists the address book in alphabet sections; a search list and the pick mode. */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

	/**
	 * Runs the agreement step, then returns the Contacts tab's activity, which Steps.tab hands
	 * back typed as the caller expects.
	 */
	static ContactListActivity contactsTab() {
		return Steps.tab(Steps.agreed(), MainTabActivity.TAB_INDEX_CONTACTS);
	}

	/**
	 * Returns null for a hidden or gone view, so a row without a section header reads as null.
	 * getChildAt counts visible children, so these positions match adapter positions only while
	 * the list is at its top.
	 */
	static String text(ListView list, int position, int id) {
		View view = list.getChildAt(position).findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	static void tap(ListView list, int position) {
		// Passes the adapter's item id as a real tap would. That id is what the detail Intent is
		// built from.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle(0);
	}

	@Test
	public void contactsShowInAlphabetSectionsWithAPhotoThatDialsAndATapOpensTheContact() {
		// The contacts are added out of order, so the asserts below prove the list sorts them:
		// Ann, then Berta, then Bob.
		ContactsProviderStandIn.add("Bob Brown", Phone.TYPE_MOBILE, "777111222");
		ContactsProviderStandIn.add("Berta Blue", Phone.TYPE_MOBILE, "777111333");
		// Ann's id is kept to check the contact URI that the row tap sends.
		long ann = ContactsProviderStandIn.add("Ann Adams", Phone.TYPE_HOME, "222333444");
		ListView list = contactsTab().getListView();

		// The header is on Ann's row for "A" and on Berta's row for "B". Bob shares "B", so his
		// header view is hidden and text() gives null.
		assertEquals(3, list.getCount());
		assertEquals("Ann Adams", text(list, 0, R.id.name));
		assertEquals("222333444", text(list, 0, R.id.number));
		assertEquals("A", text(list, 0, R.id.section));
		assertEquals("B", text(list, 1, R.id.section));
		assertEquals("Bob Brown", text(list, 2, R.id.name));
		assertEquals(null, text(list, 2, R.id.section));
		// the list is drawn with the first section's header pinned on top
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));

		// A SIP account is saved before the call button is tapped. The dial then comes out as a
		// tel: URI of the row's number.
		saveAccount(account("alice", "sip.example.org"));
		Steps.tap(list.getChildAt(0).findViewById(R.id.call));
		assertEquals("tel:222333444", started().getDataString());

		// Row 0 is Ann, so the detail Intent must carry Contact.CONTENT_URI with Ann's id
		// appended.
		tap(list, 0);
		Intent detail = started();
		assertEquals(Settings.contactDetailActivity.getName(), detail.getComponent().getClassName());
		assertEquals(Contact.CONTENT_URI.buildUpon().appendPath(String.valueOf(ann)).build(), detail.getData());
	}

	@Test
	public void aContactFoundBySearchIsReturnedToThePicker() {
		ContactsProviderStandIn.add("Ann Adams", Phone.TYPE_HOME, "222333444");
		long bob = ContactsProviderStandIn.add("Bob Brown", Phone.TYPE_MOBILE, "777111222");
		// The main tabs are brought up first, because the picker's Intent is built with them as
		// its context.
		MainTabActivity main = Steps.agreed();
		// as the quick dial editor asks for a contact
		ActivityController<ContactListActivity> picker = Robolectric.buildActivity(ContactListActivity.class,
				new Intent(main, ContactListActivity.class).setAction(Intent.ACTION_PICK)).setup();
		// Lets the picker's list load before its menu is used.
		idle(0);

		// The search item opens a dialog whose view is an EditText. Confirming it opens a second
		// ContactListActivity that lists only the matches.
		menuItem(picker.get(), picker.get().getString(R.string.menu_search));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("bob");
		confirm();
		ContactListActivity search = next(ContactListActivity.class);
		ListView found = search.getListView();
		assertEquals(1, found.getCount());
		assertEquals("Bob Brown", text(found, 0, R.id.name));

		tap(found, 0);
		// Tapping a match in the search list ends it at once, but the picker has not finished yet.
		assertTrue(search.isFinishing());
		// The pause and resume copy Android bringing the picker back once the search screen is
		// gone. Only after that does it finish with RESULT_OK.
		picker.pause().resume();
		idle(0);
		assertTrue(picker.get().isFinishing());
		assertEquals(ContactListActivity.RESULT_OK, shadowOf(picker.get()).getResultCode());
		// The result URI's last segment is Bob's id as ContactsProviderStandIn returned it.
		assertEquals(String.valueOf(bob), shadowOf(picker.get()).getResultIntent().getData().getLastPathSegment());
	}
}
