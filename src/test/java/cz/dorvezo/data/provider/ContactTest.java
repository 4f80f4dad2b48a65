/*
 * Checks the Contact queries over the system contacts provider seeded by the tests: number lookup
 * that ignores formatting, choosing a contact's default number, and lookup URIs that follow a
 * contact by its key. Contact.Phone.getDefault returns null when it can pick a number by itself,
 * passing the row index to the callback at once. Otherwise it returns a chooser dialog that
 * reports the index the user picks.
 */
package cz.dorvezo.data.provider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.ListAdapter;

import cz.dorvezo.standin.host.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The address book queries the contacts, history and messaging screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void lookupFindsTheContactOfADifferentlyWrittenNumber() {
		long ann = ContactsProviderStandIn.add("Ann Adams", Phone.TYPE_MOBILE, "+420 777 111 222");
		ContactsProviderStandIn.add("Bob Brown", Phone.TYPE_WORK, "222333444");
		// The queried digits have no spaces and no country code, yet they match the contact stored
		// with both; a number that is not stored gives an empty cursor.
		Cursor found = Contact.Phone.Lookup.query(resolver, "777111222");
		assertEquals(1, found.getCount());
		found.moveToFirst();
		// Columns are read by position: 0 is the contact id, 2 the display name, 3 the phone type
		// and 5 the number as stored.
		assertEquals(ann, found.getLong(0));
		assertEquals("Ann Adams", found.getString(2));
		assertEquals(Phone.TYPE_MOBILE, found.getInt(3));
		assertEquals("+420 777 111 222", found.getString(5));
		assertFalse(Contact.Phone.Lookup.query(resolver, "555000111").moveToFirst());
	}

	@Test
	public void theDefaultNumberIsTakenAtOnceElseTheUserChooses() {
		long ann = ContactsProviderStandIn.add("Ann Adams", Phone.TYPE_MOBILE, "777111222");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> picked = new ArrayList<Integer>();
		String[] args = { String.valueOf(ann) };
		// With one number there is nothing to choose: getDefault returns null and reports index 0
		// at once.
		assertNull(Contact.Phone.getDefault(activity, Contact.queryContactByArguments(resolver, args), picked::add));
		assertEquals(0, (int) picked.get(0));

		// A second number makes the choice open, so a dialog lists both with their type labels,
		// and a click on item 1 reports 1.
		long work = ContactsProviderStandIn.addPhone(ann, Phone.TYPE_WORK, "222333444");
		AlertDialog chooser = Contact.Phone.getDefault(activity, Contact.queryContactByArguments(resolver, args), picked::add);
		ListAdapter items = chooser.getListView().getAdapter();
		assertEquals("Mobile: 777111222", items.getItem(0).toString());
		assertEquals("Work: 222333444", items.getItem(1).toString());
		shadowOf(chooser).clickOnItem(1);
		assertEquals(1, (int) picked.get(1));

		// Once the work number is the default, getDefault again picks without asking and reports
		// its index, 1.
		Contact.Phone.makeDefault(resolver, work);
		assertNull(Contact.Phone.getDefault(activity, Contact.queryContactByArguments(resolver, args), picked::add));
		assertEquals(1, (int) picked.get(2));
	}

	@Test
	public void aLookupUriFollowsTheContactByItsKeyUntilItIsDeleted() {
		long ann = ContactsProviderStandIn.add("Ann Adams", Phone.TYPE_MOBILE, "777111222");
		Cursor row = resolver.query(Contact.CONTENT_URI, new String[] { Contacts.LOOKUP_KEY }, null, null, null);
		row.moveToFirst();
		// The id is offset by 40 from the real one, so only the lookup key can lead back to the
		// contact; resolving gives a URI whose last segment is the real id.
		Uri stale = Contact.Utils.getLookupUri(ann + 40, row.getString(0));
		Uri current = Contact.Utils.getLookupUri(resolver, stale);
		assertEquals(ann, Long.parseLong(current.getLastPathSegment()));
		// getContactUri turns the lookup URI into the plain contacts content URI with the id
		// appended.
		assertEquals(Contact.CONTENT_URI.buildUpon().appendPath(String.valueOf(ann)).build(), Contact.Utils.getContactUri(current));
		// After the contact is deleted, the same stale URI resolves to null.
		assertTrue(resolver.delete(current, null, null) > 0);
		assertNull(Contact.Utils.getLookupUri(resolver, stale));
	}
}
