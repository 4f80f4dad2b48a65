/*
 * Receives asynchronous contact lookups for history numbers and stores each result in the list
 * activity's adapter, keyed by the number passed as the query cookie. The activity is held weakly,
 * and results that arrive after it is gone, destroyed or finishing are dropped and their cursor
 * closed. A matching row becomes a ContactInfo, while no row clears the stored info for that
 * number.
 */
package cz.dorvezo.module.history.data;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.module.history.ui.HistoryListActivity;

import java.lang.ref.WeakReference;

public class HistoryListQueryHandler extends AsyncQueryHandler {

	private final WeakReference<HistoryListActivity> mActivityReference;

	public HistoryListQueryHandler(HistoryListActivity activity) {
		super(activity.getContentResolver());
		mActivityReference = new WeakReference<HistoryListActivity>(activity);
	}

	protected Handler createHandler(Looper looper) {
		// Lowers the priority of the worker thread that runs the lookups so they yield to the UI
		// thread.
		looper.getThread().setPriority(Thread.MIN_PRIORITY);
		return super.createHandler(looper);
	}

	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (cursor == null) {
			return;
		}

		HistoryListActivity activity = mActivityReference.get();
		if (activity == null || activity.mDestroyed || activity.isFinishing()) {
			cursor.close();
			return;
		}

		String number = (String) cookie;

		if (cursor.moveToFirst()) {
			// Columns are read by position: 0 id, 1 lookup key, 2 name, 3 phone type, 4 custom
			// label, 5 number.
			int type = cursor.getInt(3);
			String label = cursor.getString(4);

			// contact info
			ContactInfo info = new ContactInfo();
			info.id = cursor.getLong(0);
			info.key = cursor.getString(1);
			info.name = cursor.getString(2);
			info.label = Contact.Utils.getPhoneLabel(activity, type, label).toString();
			info.number = cursor.getString(5);

			// update contact info
			activity.mAdapter.setContactInfo(number, info);
		} else {
			// maybe, contact has been removed
			activity.mAdapter.clearContactInfo(number);
		}

		// notify data set changed unless a requery is pending
		if (!hasMessages(1)) {
			activity.mAdapter.notifyDataSetChanged();
		}

		cursor.close();
	}
}
