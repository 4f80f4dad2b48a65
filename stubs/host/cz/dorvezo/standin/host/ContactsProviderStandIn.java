package cz.dorvezo.standin.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Host stand-in for the device's contacts provider (authority com.android.contacts), which
 * Robolectric does not have: contacts with one raw contact each and their data rows (name, phones;
 * no photos) in an in-memory database, read through the ContactsContract URIs the app queries
 * (contacts, contacts/#, lookup URIs, contacts/#/photo, raw_contacts, data, data/phones,
 * phone_lookup), with deletes of contacts, primary-number updates of data rows and change
 * notifications. Contacts are stored by the device's owner with {@link #add} and {@link #addPhone}.
 */
public class ContactsProviderStandIn extends ContentProvider {
	private static final Uri NOTIFY = ContactsContract.AUTHORITY_URI;
	private static final int CONTACTS = 1, CONTACT = 2, LOOKUP = 3, PHOTO = 4, RAW = 5, DATA = 6, DATA_ROW = 7,
			PHONES = 8, PHONE_LOOKUP = 9;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/lookup/*", LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", LOOKUP);
		MATCHER.addURI(a, "contacts/#/photo", PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ROW);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}
	private static final String DATA_VIEW = "CREATE VIEW v_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
			+ " r.contact_id AS contact_id, d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3,"
			+ " d.data15 AS data15, d.min_match AS min_match, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary, c.lookup AS lookup,"
			+ " c.display_name AS display_name, c.display_name AS sort_key, NULL AS phonetic_name, c.starred AS starred,"
			+ " c.custom_ringtone AS custom_ringtone, NULL AS photo_id, 1 AS in_visible_group,"
			+ " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE
			+ "') AS has_phone_number FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN contacts c ON c._id = r.contact_id";
	private static final String CONTACTS_VIEW = "CREATE VIEW v_contacts AS SELECT c._id AS _id, c.lookup AS lookup,"
			+ " c.display_name AS display_name, c.display_name AS sort_key, c.starred AS starred, c.custom_ringtone AS custom_ringtone,"
			+ " 1 AS in_visible_group, NULL AS photo_id, EXISTS (SELECT 1 FROM v_data WHERE contact_id = c._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE
			+ "') AS has_phone_number FROM contacts c";

	private static ContactsProviderStandIn sProvider;
	private SQLiteDatabase mDb;

	/** Makes the stand-in, with no contacts, the contacts provider of this test's application (once per test). */
	public static void register() {
		if (sProvider == null || ShadowContentResolver.getProvider(NOTIFY) != sProvider)
			Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
				+ " starred INTEGER DEFAULT 0, custom_ringtone TEXT)");
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, min_match TEXT)");
		mDb.execSQL(DATA_VIEW);
		mDb.execSQL(CONTACTS_VIEW);
		sProvider = this;
		return true;
	}

	/** The owner stores a contact with a phone number of a type (Phone.TYPE_*); returns the contact id. */
	public static long add(String name, int type, String number) {
		register();
		SQLiteDatabase db = sProvider.mDb;
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		long id = db.insert("contacts", null, contact);
		contact.put("lookup", "0r" + id);
		db.update("contacts", contact, "_id=?", new String[] { String.valueOf(id) });
		ContentValues raw = new ContentValues();
		raw.put("contact_id", id);
		long rawId = db.insert("raw_contacts", null, raw);
		sProvider.insertData(rawId, StructuredName.CONTENT_ITEM_TYPE, name, null);
		addPhone(id, type, number);
		return id;
	}

	/** The owner adds another number to a contact; returns the data row id. */
	public static long addPhone(long contactId, int type, String number) {
		long rawId = DatabaseUtils.longForQuery(sProvider.mDb, "SELECT _id FROM raw_contacts WHERE contact_id=?",
				new String[] { String.valueOf(contactId) });
		return sProvider.insertData(rawId, Phone.CONTENT_ITEM_TYPE, number, type);
	}

	private long insertData(long rawId, String mimetype, String data1, Integer data2) {
		ContentValues values = new ContentValues();
		values.put("raw_contact_id", rawId);
		values.put("mimetype", mimetype);
		values.put("data1", data1);
		values.put("data2", data2);
		if (Phone.CONTENT_ITEM_TYPE.equals(mimetype))
			values.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(data1));
		long id = mDb.insert("data", null, values);
		notifyChange();
		return id;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(NOTIFY, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String view = "v_data";
		String where = null;
		String[] whereArgs = null;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			view = "v_contacts";
			break;
		case CONTACT:
			view = "v_contacts";
			where = "_id=?";
			whereArgs = new String[] { uri.getLastPathSegment() };
			break;
		case LOOKUP:
			view = "v_contacts";
			where = "lookup=?";
			whereArgs = new String[] { uri.getPathSegments().get(2) };
			break;
		case PHOTO:
			where = "contact_id=? AND mimetype=?";
			whereArgs = new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE };
			break;
		case RAW:
			view = "(SELECT r._id AS _id, r.contact_id AS contact_id, c.display_name AS display_name"
					+ " FROM raw_contacts r JOIN contacts c ON c._id = r.contact_id)";
			break;
		case DATA:
			break;
		case PHONES:
			where = "mimetype=?";
			whereArgs = new String[] { Phone.CONTENT_ITEM_TYPE };
			break;
		case PHONE_LOOKUP:
			return phoneLookup(uri.getLastPathSegment(), projection);
		default:
			throw new IllegalArgumentException("Unknown contacts URI " + uri);
		}
		Cursor cursor = mDb.query(view, projection, DatabaseUtils.concatenateWhere(where, selection),
				args == null ? whereArgs : DatabaseUtils.appendSelectionArgs(whereArgs, args), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), NOTIFY);
		return cursor;
	}

	/** Contacts with a number whose last seven digits (its min match, as the provider keeps it) are this one's; named columns as phone lookup names them. */
	private Cursor phoneLookup(String number, String[] projection) {
		Cursor cursor = mDb.query("(SELECT contact_id AS _id, lookup, display_name, data2 AS type, data3 AS label, data1 AS number,"
				+ " custom_ringtone, starred, mimetype, min_match FROM v_data)", projection, "mimetype=? AND min_match=?",
				new String[] { Phone.CONTENT_ITEM_TYPE, PhoneNumberUtils.toCallerIDMinMatch(number) }, null, null, null);
		cursor.setNotificationUri(getContext().getContentResolver(), NOTIFY);
		return cursor;
	}

	/** Deletes a contact (contact or lookup URI) with its raw contact and data. */
	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int match = MATCHER.match(uri);
		if (match != CONTACT && match != LOOKUP)
			throw new IllegalArgumentException("Cannot delete " + uri);
		String contact = match == CONTACT ? "_id=?" : "lookup=?";
		String[] arg = { uri.getPathSegments().get(match == CONTACT ? 1 : 2) };
		String raws = "contact_id IN (SELECT _id FROM contacts WHERE " + contact + ")";
		mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + raws + ")", arg);
		mDb.delete("raw_contacts", raws, arg);
		int count = mDb.delete("contacts", contact, arg);
		notifyChange();
		return count;
	}

	/**
	 * Updates a data row. A row made primary (or super primary: the contact's default) stops the
	 * contact's other rows of its kind being so.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		if (MATCHER.match(uri) != DATA_ROW)
			throw new IllegalArgumentException("Cannot update " + uri);
		String[] id = { uri.getLastPathSegment() };
		String sameKind = "_id<>?1 AND mimetype=(SELECT mimetype FROM data WHERE _id=?1) AND raw_contact_id IN (SELECT _id FROM raw_contacts"
				+ " WHERE contact_id=(SELECT contact_id FROM v_data WHERE _id=?1))";
		if (Integer.valueOf(1).equals(values.getAsInteger("is_primary")))
			mDb.execSQL("UPDATE data SET is_primary=0 WHERE " + sameKind, id);
		if (Integer.valueOf(1).equals(values.getAsInteger("is_super_primary")))
			mDb.execSQL("UPDATE data SET is_super_primary=0 WHERE " + sameKind, id);
		int count = mDb.update("data", values, "_id=?", id);
		notifyChange();
		return count;
	}

	/** The app adds contacts through the system contacts app (ACTION_INSERT), never through the provider. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Cannot insert " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
