/*
 * Shows a single call-history record chosen by its id extra: a header with a direction icon, the
 * time and either the duration or the result, above a list of actions to call back, view or create
 * a contact, and play a recording. Contact details come from a phone lookup cursor on the record's
 * number. A content change requeries that cursor, and the resulting data-set change rebinds the
 * call and contact rows. When native contacts are disabled or nothing matches, the rows fall back
 * to a quick-dial entry or offer to create one.
 */
package cz.dorvezo.module.history.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.module.history.data.HistoryDetailItem;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.module.quickdial.ui.QuickDialEditActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public final class HistoryDetailActivity extends BackToCallListActivity implements SettingsObserver {

	/**
	 * Key of the long record id; onCreate reads the same key as the literal "id", and a missing
	 * extra reads as 0, which closes the activity.
	 */
	public static final String INTENT_EXTRA_ID = "id";

	// intent extra which help to tell HistoryDetailActivity
	// whether request for create contact should contact quick dial contacts or address book
	public static final String INTENT_EXTRA_TYPE = "HistoryDetailActivity_intent_type";
	/**
	 * Marks a create-contact intent as targeting quick dial, so onListItemClick starts it for a
	 * result with a free slot number.
	 */
	public static final String INTENT_EXTRA_TYPE_QD = "qd";

	/**
	 * Result code returned when the user confirms removal in the dialog.
	 */
	public static final int RESULT_REMOVED = 1;

	public static final int DIALOG_REMOVE_HISTORY = 6001;
	public static final int DIALOG_DELETE_RECORDING = 6002;

	private ImageView mPhotoView;
	private ArrayAdapter<HistoryDetailItem> mAdapter;

	private ContentResolver mContentResolver;
	private CallHistory.Record mRecord;
	/**
	 * Phone lookup for the record's number; it is opened in onCreate, deactivated on stop,
	 * requeried on restart and closed on destroy.
	 */
	private Cursor mCursor;
	/**
	 * Kept as a field because bindContact may remove this row and must later reinsert the same
	 * object at position 1.
	 */
	private HistoryDetailItem mContact;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Call-error dialogs built by Util take precedence; only ids it does not handle reach the
		// switch below.
		Dialog dialog = Util.createCallErrorDialog(id, this);
		if (dialog != null) {
			return dialog;
		}

		switch (id) {
			case DIALOG_REMOVE_HISTORY:
				dialog = Util.createAlertDialog(this,
						R.string.remove,
						R.string.remove_history,
						R.string.cancel,
						null,
						R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Confirming only reports the removal to the caller and closes the
								// activity; nothing is deleted here.
								setResult(RESULT_REMOVED);
								finish();
							}
						}
				);
				break;
			case DIALOG_DELETE_RECORDING:
				dialog = Util.createAlertDialog(this,
						R.string.delete,
						R.string.delete_recording,
						R.string.cancel,
						null,
						R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Expects the play recording item to be the last item, after the
								// call and contact items.
								mAdapter.remove(mAdapter.getItem(mAdapter.getCount() - 1));
								// The recording field becomes empty rather than null, so the
								// isEmpty check in onPrepareOptionsMenu hides the delete action
								// afterwards.
								CallHistory.deleteRecording(mRecord.id);
								mRecord.recording = "";
							}
						}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SoftphoneApplication.start(this);
		SoftphoneApplication.addSettingsObserver(this);

		// get record
		long id = getIntent().getLongExtra("id", 0);
		if (id == 0) {
			finish();
			return;
		}

		// get record for id
		mRecord = CallHistory.getRecord(id);
		if (mRecord == null) {
			finish();
			return;
		}

		// set the main view
		setContentView(R.layout.history_detail);
		mPhotoView = (ImageView) findViewById(R.id.photo);

		setBackToCallButtonDrawable();

		// get content resolver
		mContentResolver = getContentResolver();

		// setup adapter
		mAdapter = new HistoryDetailAdapter(this, R.layout.history_detail_item, R.id.action);
		// Notifications are batched into one notifyDataSetChanged after the items are added. Item
		// order is 0 call, 1 contact, then recording when present; the call key relies on the call
		// item being first and the delete dialog on the recording being last.
		mAdapter.setNotifyOnChange(false);

		// add call item
		mAdapter.add(new HistoryDetailItem(android.R.drawable.sym_action_call));

		// add view/create contact item
		mContact = new HistoryDetailItem();
		mAdapter.add(mContact);

		// add play recording item
		if (mRecord.recording != null) {
			HistoryDetailItem recording = new HistoryDetailItem();
			recording.icon = R.drawable.recording;
			recording.action = getString(R.string.menu_play_recording);
			recording.intent = new Intent(this, RecordingActivity.class)
					.putExtra("EXTRA_WAV_FILE", mRecord.recording);
			mAdapter.add(recording);
		}

		mAdapter.notifyDataSetChanged();
		setListAdapter(mAdapter);

		// query contact information
		mCursor = Contact.Phone.Lookup.query(mContentResolver, mRecord.number);

		// Without a lookup cursor the activity finishes, since bindContact reads the cursor on
		// every bind.
		if (mCursor != null) {
			// Contact changes trigger a requery, which fires the data-set observer below and so
			// rebinds the contact rows; the Handler created here delivers these callbacks on the
			// thread running onCreate.
			mCursor.registerContentObserver(new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					mCursor.requery();
				}
			});
			mCursor.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					bindContact();
				}
			});

			bindContact();
			bindRecord();
		} else {
			finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Refreshes the cursor deactivated in onStop, so contact edits made elsewhere show on
		// return.
		mCursor.requery();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mCursor.deactivate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SoftphoneApplication.removeSettingsObserver(this);
		// The cursor is null when onCreate finished before opening it.
		if (mCursor != null) {
			mCursor.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.history_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Delete appears only for a non-empty recording path, so it disappears once the recording
		// is deleted.
		menu.findItem(R.id.menu_delete_recording).setVisible(!TextUtils.isEmpty(mRecord.recording));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_remove_history) {
			showDialog(DIALOG_REMOVE_HISTORY);
		} else if (id == R.id.menu_delete_recording) {
			showDialog(DIALOG_DELETE_RECORDING);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HistoryDetailItem item = mAdapter.getItem(position);
		// Row 0 is the call row, which is dialed with the call key rather than by a click; rows
		// without an intent do nothing.
		if (position == 0 || item.intent == null) {
			return;
		}

		String intentType = null;
		if(item.intent.getExtras() != null) {
			// Only the quick-dial create intent built in bindContact carries this tag.
			intentType = (String) item.intent.getExtras().get(INTENT_EXTRA_TYPE);
		}

		if(null != intentType && intentType.equals(INTENT_EXTRA_TYPE_QD)) {
			try {
				// The first free quick-dial slot becomes the request code, and onActivityResult
				// passes the result to QuickDialUtil.
				int slotId = QuickDialUtil.getFirstFreeSlot(QuickDialUtil.load(this));

				startActivityForResult(item.intent, slotId);
			} catch(ActivityNotFoundException e) {
				Toast.makeText(this, R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();

			}
		} else {
			startActivity(item.intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every returned result, whichever request it answers, goes to QuickDialUtil, and then the
		// contact rows are refreshed from a requeried cursor.
		QuickDialUtil.saveInOnActivityResult(resultCode, data);

		// requery data
		mCursor.requery();
		bindContact();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
            	// Dials the call row's number, which bindContact set from the contact lookup, the
            	// quick-dial entry or the raw record number.
            	SoftphoneApplication.sInstance.dial(this, QuickdialCallEntry.createFromNumber(mAdapter.getItem(0).number), DialActionSet.dialActionSetForSingleTap());
                return true;
            default:
                 return super.onKeyDown(keyCode, msg);
        }
    }

	private void bindContact() {
		HistoryDetailItem call = mAdapter.getItem(0);
		HistoryDetailItem contact = mContact;
		// An earlier bind may have removed the contact row (quick-dial match with
		// removeNativeContacts set); reinserting it at 1 keeps the order call, contact, recording.
		if (mAdapter.getPosition(contact) < 0) {
			mAdapter.insert(contact, 1);
		}

		Bitmap photo = null;

		// The address-book branch needs native contacts enabled and a lookup row; cursor columns
		// are 0 id, 1 lookup key, 2 name, 3 phone type, 4 label, 5 number.
		if (!Settings.removeNativeContacts && mCursor.moveToFirst()) {
			// get contact data
			long id = mCursor.getLong(0);
			String key = mCursor.getString(1);
			String name = mCursor.getString(2);
			int type = mCursor.getInt(3);
			String label = mCursor.getString(4);

			// setup call item
			call.action = String.format(getString(R.string.call_number), name);
			call.label = Contact.Utils.getPhoneLabel(this, type, label).toString();
			call.number = mCursor.getString(5);

			// setup view contact item
			contact.icon = R.drawable.sym_action_view_contact;
			contact.action = getString(R.string.menu_view_contact);
			contact.intent = new Intent(this, Settings.contactDetailActivity)
					.setData(Contact.Utils.getLookupUri(id, key));

			// get photo
			photo = Contact.Utils.getPhoto(mContentResolver,
					ContentUris.withAppendedId(Contact.CONTENT_URI, id));

		} else {
			// Either there is no address-book match or native contacts are off, so the code tries
			// a quick-dial entry stored for the record's number.
			QuickDialItem qdItem = QuickDialUtil.queryByNumber(mRecord.number);
			if (qdItem != null) {
				// setup call item
				call.action = String.format(getString(R.string.call_number), qdItem.getName());
				call.label = qdItem.getLabel();
				call.number = qdItem.getNumber();

				// setup create contact item
				if (!Settings.removeNativeContacts) {
					contact.icon = R.drawable.sym_action_add;
					contact.action = getString(R.string.menu_create_contact);
					contact.intent = new Intent(ContactsContract.Intents.Insert.ACTION, Contact.CONTENT_URI)
							.putExtra(ContactsContract.Intents.Insert.PHONE, mRecord.number);
				} else {
					// nothing much more to do
					mAdapter.remove(contact);
				}

				// get photo
				photo = QuickDialUtil.loadPhoto(this, qdItem.getId());

			} else {
				// setup call item
				call.action = getString(R.string.call_again);
				call.label = null;
				call.number = mRecord.number;

				// setup create contact item
				contact.icon = R.drawable.sym_action_add;
				contact.action = getString(R.string.menu_create_contact);
				// With native contacts off, the new entry is created in quick dial, prefilled with
				// the number and tagged so that a click requests a free slot.
				if (Settings.removeNativeContacts) {
					contact.intent = new Intent(this, QuickDialEditActivity.class);

					QuickDialItem item = new QuickDialItem(0);
					item.setNumber(mRecord.number);
					item.putToIntent(contact.intent);

					contact.intent.putExtra(INTENT_EXTRA_TYPE, INTENT_EXTRA_TYPE_QD);
				} else {
					contact.intent = new Intent(ContactsContract.Intents.Insert.ACTION, Contact.CONTENT_URI)
							.putExtra(ContactsContract.Intents.Insert.PHONE, mRecord.number);
				}
			}
		}

		// setup photo
		if (photo != null) {
			mPhotoView.setImageBitmap(photo);
		} else {
			// When neither source provides a photo, the theme's silhouette is shown.
			mPhotoView.setImageDrawable(ThemeManager.getSilhouettePhoto());
		}

		// The adapter cannot see field changes on existing rows, so the list is refreshed
		// explicitly.
		mAdapter.notifyDataSetChanged();
	}

	private void bindRecord() {
		TextView type = (TextView) findViewById(R.id.type);
		TextView time = (TextView) findViewById(R.id.time);
		TextView duration = (TextView) findViewById(R.id.duration);

		type.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
		time.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
		duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());

		int icon = 0;
		// Failed, missed and rejected outcomes show the result label in the duration field;
		// connected outcomes show the call length.
		switch (mRecord.result) {
			case canceled:
			case busy:
			case unanswered:
				icon = R.drawable.ic_call_failed;
				duration.setText(mRecord.getResultLabel(this));
				break;
			case accepted:
				icon = R.drawable.ic_call_incoming;
				duration.setText(mRecord.getDurationLabel());
				break;
			case answered:
			case initiated:
				icon = R.drawable.ic_call_outgoing;
				duration.setText(mRecord.getDurationLabel());
				break;
			case forwarded:
				icon = R.drawable.ic_call_forward;
				duration.setText(mRecord.getDurationLabel());
				break;
			case missed:
			case rejected:
				icon = R.drawable.ic_call_missed;
				duration.setText(mRecord.getResultLabel(this));
				break;
			case error:
				// An error on an incoming call is shown as missed, and one on an outgoing call as
				// failed.
				if (mRecord.direction == CallHistory.Direction.incoming) {
					icon = R.drawable.ic_call_missed;
				} else {
					icon = R.drawable.ic_call_failed;
				}
				duration.setText(mRecord.getResultLabel(this));
				break;
		}

		type.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		// The header only tells incoming apart from every other direction, which is shown as
		// outgoing.
		type.setText(mRecord.direction == CallHistory.Direction.incoming ?
				R.string.incoming_call : R.string.outgoing_call);

		time.setText(mRecord.getTimeLabel(this));
	}

	public void onSettingsChanged() {
		// Redraws the visible rows so changed settings take effect without rebuilding the adapter.
		getListView().invalidateViews();
	}

	private void setBackToCallButtonDrawable() {
		Button button = (Button) findViewById(R.id.back_to_call);
		// The back-to-call button uses the current theme's image.
		Util.setBackgroundDrawable(button, Assets.Images.themeBackToCall.asDrawable());
	}
}
