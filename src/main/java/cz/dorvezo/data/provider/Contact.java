package cz.dorvezo.data.provider;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers over the device address book (ContactsContract).
 */
public class Contact {

	public static final Uri CONTENT_URI = Contacts.CONTENT_URI;

	/**
	 * Phone rows of the contact whose id is args[0].
	 */
	public static Cursor queryContactByArguments(ContentResolver cr, String[] args) {
		return cr.query(Phone.CONTENT_URI, new String[] { CommonDataKinds.Phone._ID, CommonDataKinds.Phone.NUMBER,
				CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.LABEL, CommonDataKinds.Phone.IS_SUPER_PRIMARY },
				CommonDataKinds.Phone.CONTACT_ID + "=?", args, null);
	}

	public static class Phone {

		public static final Uri CONTENT_URI = CommonDataKinds.Phone.CONTENT_URI;

		/**
		 * Phone types from the most to the least preferred.
		 */
		private static final int[] TYPE_PRECEDENCE = { CommonDataKinds.Phone.TYPE_MOBILE,
				CommonDataKinds.Phone.TYPE_HOME, CommonDataKinds.Phone.TYPE_WORK, CommonDataKinds.Phone.TYPE_MAIN,
				CommonDataKinds.Phone.TYPE_OTHER, CommonDataKinds.Phone.TYPE_CUSTOM };

		public interface OnPickListener {
			void onPick(int position);
		}

		/**
		 * Picks the number to use from phone rows (columns read by name). With a single row or a
		 * default (super primary) row the listener gets it at once and null is returned; with
		 * several rows a chooser is shown and returned. An empty cursor gives null and no pick.
		 */
		public static AlertDialog getDefault(Context ctx, Cursor phones, final OnPickListener listener) {
			int count = phones.getCount();
			if (count == 0)
				return null;
			if (count == 1) {
				listener.onPick(0);
				return null;
			}
			int primary = phones.getColumnIndex(CommonDataKinds.Phone.IS_SUPER_PRIMARY);
			int type = phones.getColumnIndex(CommonDataKinds.Phone.TYPE);
			int label = phones.getColumnIndex(CommonDataKinds.Phone.LABEL);
			int number = phones.getColumnIndex(CommonDataKinds.Phone.NUMBER);
			CharSequence[] items = new CharSequence[count];
			for (int i = 0; i < count; i++) {
				phones.moveToPosition(i);
				if (primary >= 0 && phones.getInt(primary) != 0) {
					listener.onPick(i);
					return null;
				}
				items[i] = Utils.getPhoneLabel(ctx, phones.getInt(type), phones.getString(label)) + ": "
						+ phones.getString(number);
			}
			AlertDialog dialog = new AlertDialog.Builder(ctx).setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onPick(which);
				}
			}).create();
			dialog.show();
			return dialog;
		}

		/**
		 * Makes the phone data row the contact's default number.
		 */
		public static void makeDefault(ContentResolver cr, long phoneDataId) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.IS_PRIMARY, 1);
			values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
			cr.update(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneDataId), values, null, null);
		}

		/**
		 * Rank of a phone type; lower is preferred.
		 */
		public static int getTypePrecedence(int phoneType) {
			for (int i = 0; i < TYPE_PRECEDENCE.length; i++) {
				if (TYPE_PRECEDENCE[i] == phoneType)
					return i;
			}
			return TYPE_PRECEDENCE.length;
		}

		/**
		 * Contacts matching a phone number. Columns: 0 id, 1 lookup key, 2 display name, 3 phone
		 * type, 4 label, 5 number.
		 */
		public static class Lookup {

			private static final String[] PROJECTION = { PhoneLookup._ID, PhoneLookup.LOOKUP_KEY,
					PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL, PhoneLookup.NUMBER };

			private static Uri uri(String number) {
				return Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			}

			public static Cursor query(ContentResolver cr, String number) {
				return cr.query(uri(number), PROJECTION, null, null, null);
			}

			public static void startQuery(AsyncQueryHandler handler, int token, Object cookie, String number) {
				handler.startQuery(token, cookie, uri(number), PROJECTION, null, null, null);
			}
		}
	}

	public static class Utils {

		/**
		 * The contact's photo, or null when it has none.
		 */
		public static Bitmap getPhoto(ContentResolver cr, Uri contactUri) {
			InputStream stream = Contacts.openContactPhotoInputStream(cr, contactUri);
			if (stream == null)
				return null;
			try {
				return BitmapFactory.decodeStream(stream);
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

		/**
		 * Contact URI for a lookup URI or a contact URI; both end with the contact id.
		 */
		public static Uri getContactUri(Uri lookupOrContactUri) {
			return ContentUris.withAppendedId(CONTENT_URI, ContentUris.parseId(lookupOrContactUri));
		}

		/**
		 * Lookup URI from a contact id and lookup key; null without a key.
		 */
		public static Uri getLookupUri(long contactId, String lookupKey) {
			return Contacts.getLookupUri(contactId, lookupKey);
		}

		/**
		 * Current lookup URI of the contact a lookup or contact URI points to; null if it is gone.
		 */
		public static Uri getLookupUri(ContentResolver cr, Uri uri) {
			return Contacts.getLookupUri(cr, uri);
		}

		public static CharSequence getPhoneLabel(Context ctx, int type, String label) {
			return CommonDataKinds.Phone.getTypeLabel(ctx.getResources(), type, label);
		}

		public static String getPhoneTypeLabel(Context ctx, int type) {
			return ctx.getString(CommonDataKinds.Phone.getTypeLabelResource(type));
		}
	}
}
