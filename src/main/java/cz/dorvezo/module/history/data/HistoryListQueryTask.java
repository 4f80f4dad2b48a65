/*
 * Loads call history off the UI thread and hands it to the history list activity's adapter. It
 * runs with one Integer: TYPE_CHANGE fetches every record and replaces the adapter data, while
 * TYPE_UPDATE fetches only the changed records, sorts them newest first and merges them in.
 * onPreExecute switches the adapter into loading state and onPostExecute switches it back. Both
 * are skipped when the weakly held activity is gone, destroyed or finishing.
 */
package cz.dorvezo.module.history.data;

import android.os.AsyncTask;

import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.module.history.ui.HistoryListActivity;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;

public class HistoryListQueryTask extends AsyncTask<Integer, Void, HistoryListQueryTask.TaskResult>
		implements Comparator<CallHistory.Record> {

	public static final int TYPE_CHANGE = 1;
	public static final int TYPE_UPDATE = 2;

	private final WeakReference<HistoryListActivity> mActivityReference;

	public HistoryListQueryTask(HistoryListActivity activity) {
		mActivityReference = new WeakReference<HistoryListActivity>(activity);
	}

	// used for sorting records after update
	public int compare(CallHistory.Record record1, CallHistory.Record record2) {
		if (record1 == null || record2 == null) {
			return 0;
		}

		// Orders by descending date; for example, dates 200 and 100 return -1, so 200 sorts first.
		// A null on either side compares as equal.
		return record2.date < record1.date ? -1 : (record2.date == record1.date ? 0 : 1);
	}

	@Override
	protected TaskResult doInBackground(Integer... params) {
		// Any argument count other than one, or an unknown type, yields a null result.
		if (params.length != 1) {
			return null;
		}

		// query for all history records or only for the changed ones
		TaskResult result = new TaskResult(params[0]);
		switch (result.type) {
			case TYPE_CHANGE:
				result.records = CallHistory.getAllRecords();
				break;
			case TYPE_UPDATE:
				result.records = CallHistory.getChangedRecords();
				Arrays.sort(result.records, this);
				break;
			default:
				return null;
		}

		return result;
	}

	@Override
	protected void onPreExecute() {
		// put adapter into loading state
		HistoryListActivity activity = mActivityReference.get();
		if (activity != null && !activity.mDestroyed && !activity.isFinishing()) {
			activity.mAdapter.setLoading(activity, true);
		}
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		HistoryListActivity activity = mActivityReference.get();
		if (activity == null || activity.mDestroyed || activity.isFinishing()) {
			return;
		}

		// return adapter to non-loading state
		activity.mAdapter.setLoading(activity, false);

		switch (result.type) {
			case TYPE_CHANGE:
				// change data in adapter
				activity.mAdapter.changeData(result.records);

				// restore list view scroll position
				if (activity.mListState != null) {
					activity.mListView.onRestoreInstanceState(activity.mListState);
					// Cleared after use, so a saved scroll position is applied to one full reload
					// only.
					activity.mListState = null;
				}

				break;
			case TYPE_UPDATE:
				// update data in adapter
				activity.mAdapter.updateData(result.records);
				break;
		}
	}

	public static final class TaskResult {
		public final int type;
		public CallHistory.Record[] records;

		public TaskResult(int type) {
			this.type = type;
		}
	}
}
