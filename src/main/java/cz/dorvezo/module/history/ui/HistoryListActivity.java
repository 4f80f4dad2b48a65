package cz.dorvezo.module.history.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.module.history.data.HistoryListItem;
import cz.dorvezo.module.history.data.HistoryListQueryHandler;
import cz.dorvezo.module.history.data.HistoryListQueryTask;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.BadgeView;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneListActivity;

import java.io.Serializable;

/**
 * Wrapper for history list.
 * 
 */
public final class HistoryListActivity extends SoftphoneListActivity implements SettingsObserver {

	private static final String LIST_STATE_KEY = "list";
	private static final String ADAPTER_STATE_KEY = "adapter";

	/**
	 * To keep reference on hosted list view.
	 */
	public ListView mListView;

	/**
	 * To keep reference on displayed list's adapter.
	 */
	public HistoryListAdapter mAdapter;

	/**
	 * Global data query handler.
	 */
	public HistoryListQueryHandler mQueryHandler;

	/**
	 * Dialog IDs.
	 */
	private static final int DELETE_DIALOG = 1000;
	private static final int DELETE_MISSED_DIALOG = 1001;

	/**
	 * Keeps track that the activity has been destroyed.
	 */
	public boolean mDestroyed;

	/**
	 * This is used to tell UI thread whether data are still valid (no updates
	 * since the last refresh happened)
	 */
	private long mHistoryVersion;

	/**
	 * State of ListView
	 */
	public Parcelable mListState;

	/**
	 * Query token values.
	 */
	public static final int QUERY_TOKEN = 1;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {

		/*
		 * We are removing item on activity result
		 */
		case HistoryDetailActivity.RESULT_REMOVED:
			// The detail screen was started with the list position as its request code, so
			// requestCode names the row to drop. The adapter returns the record ids behind that
			// row, and each is then deleted from the call history.
			long[] ids = mAdapter.removeItem(requestCode);
			for (long id : ids) {
				CallHistory.deleteRecord(id);
			}
			break;

		/*
		 * There is some unknown result
		 */
		default:
			// Any other result code goes to the quick-dial helper, and only when
			// removeNativeContacts is set.
			if (Settings.removeNativeContacts) {
				QuickDialUtil.saveInOnActivityResult(resultCode, data);
			}
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(LIST_STATE_KEY, mListView.onSaveInstanceState());
		outState.putSerializable(ADAPTER_STATE_KEY, mAdapter
				.onSaveInstanceState());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Serializable adapterState = savedInstanceState
				.getSerializable(ADAPTER_STATE_KEY);
		// the adapter is only created in onCreate when there is no history limit
		if (mAdapter != null && adapterState instanceof Boolean[]) {
			mAdapter.onRestoreInstanceState((Boolean[]) adapterState);
		}
		mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SoftphoneApplication.addSettingsObserver(this);
		SoftphoneApplication.sInstance.mNotificationManager
				.cancel(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID);
		setContentView(R.layout.history_list);
		mListView = getListView();
		mListView.setOnCreateContextMenuListener(this);
		mQueryHandler = new HistoryListQueryHandler(this);

		// A negative limit means no limit. The adapter is built once here, and onResume re-queries
		// only when the history version has moved. Otherwise records past the limit are deleted,
		// and onResume rebuilds the adapter every time. With a limit of 50 and 60 records,
		// records[50] to records[59] go. A limit of 0 deletes them all.
		if (Settings.historyListLimit < 0) {
			refreshAdapter();
		} else {
			
			final CallHistory.Record[] records = CallHistory.getAllRecords();
			for (int i = Settings.historyListLimit; i < records.length; i++) {
				CallHistory.deleteRecord(records[i].id);
			}
		}

	}

	private void refreshAdapter() {
		mAdapter = new HistoryListAdapter(this, R.layout.history_item);
		setListAdapter(mAdapter);

		// The version is read before the query starts, so a change made during the query still
		// counts as newer in updateDataSet.
		mHistoryVersion = CallHistory.getVersion();
		new HistoryListQueryTask(this).execute(HistoryListQueryTask.TYPE_CHANGE);
	}

	private void updateDataSet() {
		mAdapter.clearContactInfo();

		final long historyVersion = CallHistory.getVersion();
		// Re-query only when the history changed since the last load. Otherwise a redraw is enough
		// to pick up contact changes.
		if (mHistoryVersion < historyVersion) {
			mHistoryVersion = historyVersion;
			new HistoryListQueryTask(this)
					.execute(HistoryListQueryTask.TYPE_UPDATE);
		} else {
			mAdapter.notifyDataSetChanged(); // contacts may have changed
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (Settings.historyListLimit < 0) {
			updateDataSet();
		} else {
			refreshAdapter();
		}
		// The stored missed count is reset before the badge refresh, so opening this list hides
		// the badge.
		Instance.Settings.setOptionValue("missedCount", "0");
		updateMissedCalls();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		mAdapter.clearContactInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SoftphoneApplication.removeSettingsObserver(this);
		mDestroyed = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.history_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Delete all calls displayed in list and related databases entries.
	 * 
	 */
	private void deleteAllCalls() {
		// The list is emptied before the records are deleted.
		mAdapter.changeData(null);
		CallHistory.deleteAllRecords();
	}

	/**
	 * Delete all missed calls displayed in list and related databases entries.
	 * 
	 */
	private boolean deleteMissedCalls() {
		boolean r = CallHistory.deleteMissedRecords();
		refreshAdapter();
		return r;
	}

	/**
	 * Creates the confirmation dialogs for clearing the history.
	 * 
	 * @param id
	 *            identifies the dialog
	 * 
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		/*
		 * Clear all.
		 */
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				deleteAllCalls();
			}
		};

		/*
		 * Clear all missed calls.
		 */
		DialogInterface.OnClickListener missedOkListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				deleteMissedCalls();
			}
		};

		/*
		 * Cancel
		 */
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
			}
		};

		switch (id) {
		case DELETE_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.delete_all)
					.setMessage(R.string.delete_all_calls).setPositiveButton(
							R.string.ok, okListener).setNegativeButton(
							R.string.cancel, cancelListener).create();
			break;
		case DELETE_MISSED_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.delete_missed).setMessage(
					R.string.delete_missed_calls).setPositiveButton(
					R.string.ok, missedOkListener).setNegativeButton(
					R.string.cancel, cancelListener).create();

			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		/*
		 * Everything is handled by dialog mechanism. If menu clear history is
		 * selected, we just show the dialog listed on the menu
		 */
		if (item.getItemId() == R.id.menu_clear_history) {
			showDialog(DELETE_DIALOG);
		} else if (item.getItemId() == R.id.menu_clear_history_missed) {
			showDialog(DELETE_MISSED_DIALOG);

		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Called when some item's label has been clicked.
	 * 
	 * @param l
	 *            where we are accessing clicked item
	 * @param v
	 *            clicked item's view
	 * @param position
	 *            clicked item's position
	 * @param id
	 *            clicked item's ID
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HistoryListItem clickedItem = (HistoryListItem) mAdapter.getItem(position);

		/*
		 * HistoryListItem is not shown item but group which should be expanded
		 * or collapsed
		 */
		if (clickedItem.isGroup()) {
			// A group row only expands or collapses and never opens the detail screen.
			mAdapter.toggleGroup(position);
			return;
		}

		final Intent intent = new Intent(HistoryListActivity.this,
				HistoryDetailActivity.class);
		intent.putExtra("id", id);
		// The position doubles as the request code that onActivityResult uses to remove the row.
		startActivityForResult(intent, position);
	}

	/**
	 * Called when some key has been hit.
	 * 
	 * @param keyCode
	 *            code associated to hit key
	 * @param event
	 *            the key event
	 * 
	 * @return true if the event has been handled
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		/*
		 * A back key hit will redirect to tab hosting home tab.
		 */
		case KeyEvent.KEYCODE_BACK:
			// Back goes to the home tab only when hosted in MainTabActivity. Otherwise the default
			// back handling runs.
			if (getParent() instanceof MainTabActivity) {
				((MainTabActivity) getParent()).setTabHome();
				return true;
			}
			break;

		/*
		 * Call key: dial the selected item.
		 */
		case KeyEvent.KEYCODE_CALL:
			final View selected = mListView.getSelectedView();
			final int position = mListView.getSelectedItemPosition();
			if (mListView.hasFocus() && selected != null) {
				SoftphoneApplication.sInstance.dial(this,
						QuickdialCallEntry.createFromNumber(mAdapter
								.getNumber(position)),
						DialActionSet.dialActionSetForSingleTap());
				return true;
			}
			break;
		default:
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Update missed call counter.
	 * 
	 */
	public static void updateMissedCalls() {
		MainTabActivity root = (MainTabActivity) SoftphoneApplication
				.sInstance.mRunningActivities
				.getLastOf(MainTabActivity.class);

		// Nothing is updated when no MainTabActivity is running.
		if (root != null) {
			View view = root.getTabView(MainTabActivity.TAB_INDEX_HISTORY);
			BadgeView count = (BadgeView) view.findViewById(R.id.count);
			String missedCallsCount = Instance.Settings
					.getOptionValue("missedCount");
			int missedCallsCnt = 0;
			// A missing or non-numeric stored count throws here and is treated as 0, which hides
			// the badge.
			try {
				missedCallsCnt = Integer.valueOf(missedCallsCount);
			} catch (Exception e) {

			}
			if (missedCallsCnt > 0) {
				count.setText(missedCallsCount);
				count.setVisibility(View.VISIBLE);
			} else {
				count.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onSettingsChanged() {
		// Redraws the rows with the new settings without querying the history again.
		this.getListView().invalidateViews();
	}

}
