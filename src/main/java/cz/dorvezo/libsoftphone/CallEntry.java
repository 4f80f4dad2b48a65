package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphoneEx.InstanceEx;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds information about a contact and its phone number. There are static
 * methods that create the entry from the contacts data.
 * 
 */
public class CallEntry implements Serializable {
	/**
	 * Entries are serializable, so their fields must be serializable too. attributes is a HashMap,
	 * and the other fields are strings and a long.
	 */
	private static final long serialVersionUID = -428070330518975880L;

	/**
	 * 
	 * Constructor initializing attributes with default values.
	 */
	public CallEntry() {
		// attributes is never null for an entry built by either constructor.
		this.attributes = new HashMap<String, String>();
	}

	/**
	 * 
	 * Constructor initializing CallEntry object with new phone number.
	 * 
	 * @param aNumber
	 *            phone number
	 */
	private CallEntry(String aNumber) {
		this.number = aNumber;
		this.attributes = new HashMap<String, String>();
	}

	/**
	 * 
	 * Method returns the actual number of the recipient.
	 * 
	 * @return phone number
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * 
	 * Method returns the display name of the caller for the user interface.
	 * 
	 * @return to displays
	 */
	public String getName() {
		return name;
	}

	/**
	 * 
	 * Method can set the number.
	 * 
	 * @param number
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * 
	 * Method can set the display name from a user interface.
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.name = title;
	}

	/**
	 * 
	 * Method returns the contact ID.
	 * 
	 * @return ID of a contact from phone book
	 */
	public long getContactId() {
		return contactId;
	}

	/**
	 * 
	 * Method can set the contact ID.
	 * 
	 * @param contactId
	 */
	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	/**
	 * 
	 * Method can set label of a contact for number being called.
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * 
	 * Method returns label of a contact.
	 * 
	 * @return label for a number
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Additional attributes of the entry.
	 * 
	 */
	public Map<String, String> attributes;

	/**
	 * 
	 * Create new contact structure from all string parameters.
	 * 
	 * @param aNumber
	 * @param aLabel
	 * @param aName
	 * @param aContactId
	 */
	public static CallEntry createFromFields(String aNumber, String aLabel,
			String aName, long aContactId) {
		CallEntry contact = new CallEntry(aNumber);
		contact.label = aLabel;
		contact.name = aName;
		contact.contactId = aContactId;
		return contact;
	}

	/**
	 * 
	 * Create call entry from the contact with the given ID, using its
	 * primary phone number.
	 * 
	 * @param aContactId
	 * @return the entry, or null if the contact is not found
	 */
	public static CallEntry createFromId(long aContactId) {
		// number starts as null. Once a raw contact is found it is set to "" or to a real number,
		// so a non-null result never has a null number.
		CallEntry contact = new CallEntry(null);
		contact.setContactId(aContactId);
		String[] projection = new String[] { ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY };
		String[] selectionArgs = new String[] { Long.valueOf(aContactId)
				.toString() };

		Context context = AndroidUtil.getApplicationContext();

		// Only the first matching raw contact is used. With no sort order given, which raw contact
		// that is depends on the provider.
		Cursor contactList = context.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI, projection,
				ContactsContract.RawContacts.CONTACT_ID + "=?", selectionArgs,
				null);

		// A null cursor and an empty cursor both make the method return null.
		if (contactList == null) {
			contact = null;
		} else if (!contactList.moveToFirst()) {
			contact = null;
			contactList.close();
		} else {
			// Column 0 is RawContacts._ID, which the phone query below matches against
			// RAW_CONTACT_ID.
			long contactID = contactList.getLong(0);
			contact.setTitle(contactList.getString(1));
			contactList.close();

			String[] projection1 = new String[] {
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE, };
			String[] selectionArgs1 = new String[] { Long.valueOf(contactID)
					.toString() };

			// Sorting by ABS(IS_PRIMARY) descending puts the primary number first when there is
			// one.
			contactList = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection1,
					ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
							+ "=?", selectionArgs1,
					"ABS (" + ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + ") DESC");
			// postcondition contactList will be cursor for primary number
			contact.setNumber("");
			contact.setLabel("");

			// If this query gives a null or empty cursor, number and label stay "".
			if (contactList == null) {
			} else if (!contactList.moveToFirst()) {
				contactList.close();
			} else {
				contact.setNumber(contactList.getString(0));
				// Only the TYPE column is read, so a custom type shows its generic resource label
				// rather than the user's own text.
				contact.setLabel(context
						.getResources()
						.getString(
								ContactsContract.CommonDataKinds.Phone
										.getTypeLabelResource(contactList
												.getInt(1))).toString());
				contactList.close();
			}
		}
		return contact;
	}

	private static final String[] CONTACT_MATCH_PROJECTION = new String[] {
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.CommonDataKinds.Phone.LABEL, };

	/**
	 * The match is on the exact NUMBER string, so differently formatted numbers do not match. That
	 * is why createFromNumber retries with rewritten variants.
	 */
	private static Cursor getContactMatchCursor(Context ctx, String destNumber) {
        String[] args = {destNumber};
		return ctx.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				CONTACT_MATCH_PROJECTION,
				ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
				args, null);
	}

	/**
	 * 
	 * Create a number entry from an android phone call.
	 * 
	 * @param number
	 */
	public static CallEntry createFromNumber(String number) {
		// An entry is always returned. With no match it carries only the given number, with label
		// and name "" and contactId 0.
		Cursor phone = null;
		Context context = AndroidUtil.getApplicationContext();
		CallEntry contact = new CallEntry(number);

		// A null or empty number skips every lookup.
		if (number != null && number.length() > 0) {
			phone = getContactMatchCursor(context, number);
			boolean match = (phone != null && phone.moveToFirst());
			if (!match) {
				if (phone != null) {
					phone.close();
					phone = null;
				}
				
				// The first rewritten variant that matches wins. Each non-matching cursor is
				// closed and nulled before the next query, so at most one cursor stays open.
				String[] numbers = InstanceEx.NumberRewriting.getABMatchingNumbersFor(number);
				for(String newNumber : numbers) {
					phone = getContactMatchCursor(context, newNumber);
					match = (phone != null && phone.moveToFirst());
					if (match)
						break;
					
					if (phone != null) {
						phone.close();
						phone = null;
					}
				}
			}
		}

		// phone is non-null here only after a match, with the cursor already on its first row.
		if (phone != null) {
			if (phone.getCount() > 0) {
				phone.moveToFirst();
				int typeID = phone.getInt(3);
				String labelCustom = phone.getString(4);
				// getTypeLabel uses labelCustom when the type is custom and the standard label
				// otherwise.
				contact.setLabel(ContactsContract.CommonDataKinds.Phone
						.getTypeLabel(context.getResources(), typeID,
								labelCustom).toString());

				contact.setTitle(phone.getString(2));
				contact.setContactId(phone.getLong(0));
			}
			phone.close();
		}

		return contact;
	}

	/**
	 * label and name default to "". number has no default and can be null.
	 */
	public String number, label = "", name = "";
	public long contactId;
}
