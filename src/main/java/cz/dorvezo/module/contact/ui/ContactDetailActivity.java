/*
 * Shows one contact's phone numbers, name, photo and custom ringtone, and lets the user call a
 * number, make it the default, or edit or delete the contact. onStart queries the phone rows for
 * the contact id taken from the intent URI. If that query yields nothing, it resolves the lookup
 * URI again and retries, and finishes when resolution gives null. A content observer on the open
 * cursor requeries on change and rebinds the header and the list; onStop closes the cursor, so
 * this observation runs only between onStart and onStop. The list adapter merges rows whose
 * numbers compare equal, and a RateCache retained across configuration changes supplies a rate per
 * number.
 */
package cz.dorvezo.module.contact.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class ContactDetailActivity extends BackToCallListActivity {
    /**
     * PhoneAdapter.changeCursor fills these with each distinct number string it sees and that
     * number's type, at matching positions; nothing in this class clears them, so they accumulate
     * across reloads.
     */
    public ArrayList<String> mNumbers = new ArrayList<String>();
    public ArrayList<Integer> mCategory = new ArrayList<Integer>();
    /**
     * Handed back from onRetainNonConfigurationInstance, so rates already fetched survive a
     * rotation.
     */
    private RateCache mRate;
    /**
     * Its last path segment is used as the contact id in every query; updateCursor and the edit
     * result can replace it.
     */
    private Uri mLookupUri;
    private PhoneAdapter mAdapter;
    /**
     * Open only between onStart and onStop; when non-null it has passed checkCursor, so it sits on
     * its first row.
     */
    private Cursor mCursor;
    private ImageView mPhotoView;
    private TextView mNameView;
    private TextView mRingtoneView;
    /**
     * Set in onCreateContextMenu and read back in onContextItemSelected for the chosen action.
     */
    private PhoneItem mSelectedItem;
    private ContentObserver mContentObserver;
    private ContentResolver mContentResolver;
    /**
     * Lets RingtoneTask skip its work once onDestroy has run.
     */
    private boolean mDestroyed;

    private static final String ORDER = "data1 ASC";
    private static final String SELECTION = "contact_id=?";
    private static final String[] PROJECTION = {
            "_id",
            "lookup",
            "display_name",
            "data2",
            "data3",
            "data1",
            "is_super_primary",
            "custom_ringtone",
    };

    /**
     * These must match positions in PROJECTION; index 1 ("lookup") is never read.
     */
    private static final int ID_COLUMN_INDEX = 0;
    private static final int NAME_COLUMN_INDEX = 2;
    private static final int TYPE_COLUMN_INDEX = 3;
    private static final int LABEL_COLUMN_INDEX = 4;
    private static final int NUMBER_COLUMN_INDEX = 5;
    private static final int PRIMARY_COLUMN_INDEX = 6;
    private static final int RINGTONE_COLUMN_INDEX = 7;

    private static final int MENU_CALL_NUMBER = 1;
    private static final int MENU_DEFAULT_NUMBER = 2;

    private static final int DIALOG_DELETE_CONTACT = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result that carries data replaces the URI used by later queries; a
        // result whose data holds no URI finishes the activity.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        mLookupUri = data.getData();
        if (mLookupUri == null)
            finish();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // onCreate reads this object back through getLastNonConfigurationInstance.
        return mRate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLookupUri = getIntent().getData();
        // Without a data URI there is no contact id to query, so the activity closes at once.
        if (mLookupUri == null) {
            finish();
            return;
        }

        View content = getLayoutInflater().inflate(R.layout.contact_detail, null);
        TextUtil.applyTextSize(content, TEXT_SMALL_SIZE);
        setContentView(content);

        getListView().setOnCreateContextMenuListener(this);

        mPhotoView = (ImageView)findViewById(R.id.photo);
        mNameView = (TextView)findViewById(R.id.name);
        mRingtoneView = (TextView)findViewById(R.id.ringtone);
        setBackToCallButtonDrawable();

        // On change, the current cursor is requeried first; if that fails or yields no rows,
        // reloadCursor has already closed it, so the URI is resolved again and a new cursor gets
        // the observer.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (!reloadCursor(mCursor)) {
                    mCursor = updateCursor();
                    if (mLookupUri == null) {
                        finish();
                        return;
                    }
                    if (mCursor != null)
                        mCursor.registerContentObserver(mContentObserver);
                }
                bindContact();
                if (mCursor != null)
                    mAdapter.changeCursor(mCursor);
            }
        };

        mContentResolver = getContentResolver();

        mAdapter = new PhoneAdapter(this, R.layout.contact_detail_item, R.id.action);

        setListAdapter(mAdapter);


        // A retained object of any type other than RateCache throws rather than being silently
        // replaced.
        Object cached = getLastNonConfigurationInstance();
        if (cached == null) {
            mRate = new RateCache();
        } else {
            if (cached instanceof RateCache)
                mRate = (RateCache) cached;
            else
                throw new ClassCastException("Invalid retained type");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When the stored URI yields no rows, updateCursor resolves it again through
        // Contact.Utils.getLookupUri and retries; a null result finishes the activity.
        mCursor = createCursor();
        if (mCursor == null) {
            mCursor = updateCursor();
            if (mLookupUri == null) {
                finish();
                return;
            }
        }

        // Each new cursor needs its own registration, because the close in onStop drops the
        // previous one.
        if (mCursor != null)
            mCursor.registerContentObserver(mContentObserver);
        bindContact();
        if (mCursor != null)
            mAdapter.changeCursor(mCursor);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mCursor != null) {
            // Nulling the field makes the next onStart build a fresh cursor instead of reusing a
            // closed one.
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mDestroyed = true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Call-error dialog ids are served by Util first; only ids it does not know reach the
        // switch.
        Dialog dialog = Util.createCallErrorDialog(id, this);
        if (dialog != null)
            return dialog;

        switch (id) {
            case DIALOG_DELETE_CONTACT:
                AlertDialog alertDialog = Util.createAlertDialog(this, R.string.delete, R.string.alert_delete_contact, R.string.cancel, null, 
                        R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The observer is removed before the delete so that the removal
                                // does not trigger a requery of a contact that is about to vanish.
                                if (mCursor != null)
                                    mCursor.unregisterContentObserver(mContentObserver);
                                mContentResolver.delete(mLookupUri, null, null);
                                finish();
                            }
                        });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);                
                return alertDialog;
        }

        return super.onCreateDialog(id);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_edit_contact) {
            try
            {
                // The editor's result comes back through onActivityResult, which may replace
                // mLookupUri.
                Intent intent = new Intent(Intent.ACTION_EDIT, mLookupUri);
                startActivityForResult(intent, 0);
            }
            catch (ActivityNotFoundException ignore)
            {
                // No native contact app support
                Toast.makeText(this, R.string.cannot_edit_native_contact, Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (itemId == R.id.menu_delete_contact) {
            showDialog(DIALOG_DELETE_CONTACT);
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The touched row is saved for onContextItemSelected; the make-default entry appears only
        // for numbers not already primary.
        mSelectedItem = mAdapter.getItem(info.position);
        menu.setHeaderTitle(mSelectedItem.number);
        menu.add(0, MENU_CALL_NUMBER, 0, R.string.menu_call_contact);
        if (!mSelectedItem.primary)
            menu.add(0, MENU_DEFAULT_NUMBER, 0, R.string.menu_make_default_number);
    }

    protected void call(PhoneItem item) {
        // The entry carries the number, its type label, the name currently shown in the header,
        // and the row id.
        CallEntry callEntry = CallEntry.createFromFields(item.number, Contact.Utils.getPhoneTypeLabel(this, item.type), mNameView.getText().toString(), item.id);
        SoftphoneApplication.sInstance.dial(this, callEntry, DialActionSet.dialActionSetForSingleTap());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CALL_NUMBER:
                call(mSelectedItem);
                break;
            case MENU_DEFAULT_NUMBER:
                Contact.Phone.makeDefault(mContentResolver, mSelectedItem.id);
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                // The call key looks up the contact by the id in the URI and opens the app's call
                // dialog; returning false lets the key fall through to default handling.
                String[] args = new String[] {mLookupUri.getLastPathSegment()};
                Cursor cursor = Contact.queryContactByArguments(getContentResolver(), args);
                if (cursor == null)
                    return false;
                if (SoftphoneApplication.sInstance.createCallDialog(this, cursor) == null) {
                    // The cursor is closed here only when no dialog was created.
                    cursor.close();
                    return false;
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * With a cursor, name and ringtone come from its current (first) row; an empty ringtone hides
     * the view, and otherwise the title loads in the background. Without a cursor, the name comes
     * from a separate query. The photo is always fetched, falling back to the theme silhouette.
     */
    private void bindContact() {
        if (mCursor != null) {
            String ringtone = mCursor.getString(RINGTONE_COLUMN_INDEX);
            if (TextUtils.isEmpty(ringtone))
                mRingtoneView.setVisibility(View.GONE);
            else
                new RingtoneTask(this).execute(Uri.parse(ringtone));

            mNameView.setText(mCursor.getString(NAME_COLUMN_INDEX));
        } else {
            mNameView.setText(getContactName());
        }

        Bitmap photo = Contact.Utils.getPhoto(mContentResolver, Contact.Utils.getContactUri(mLookupUri));
        if (photo != null)
            mPhotoView.setImageBitmap(photo);
        else
            mPhotoView.setImageDrawable(ThemeManager.getSilhouettePhoto());
    }

    private Cursor updateCursor() {
        // The resolved URI can be null; callers check mLookupUri afterwards and finish in that
        // case.
        mLookupUri = Contact.Utils.getLookupUri(mContentResolver, mLookupUri);
        return mLookupUri == null ? null : createCursor();
    }

    public String getContactName(){
        String[] projection = {"display_name", "_id"};
        String[] args = new String[] {mLookupUri.getLastPathSegment()};
        Cursor cursor;
        // The name stays empty when the cursor is null, has no row, or the query throws.
        String name = "";
        try{
           cursor = mContentResolver.query(Contact.CONTENT_URI, projection, "_id=?", args, null);
           if(cursor != null){
               if(cursor.moveToFirst())
                   name = cursor.getString(0);
               cursor.close();
           }
        }catch(Exception e) { }
        return name; 
    }
    
    /**
     * Returns null when the query returns null or has no rows; a non-null result is already on its
     * first row.
     */
    private Cursor createCursor() {
        String[] args = new String[] {mLookupUri.getLastPathSegment()};
        Cursor cursor = mContentResolver.query(Contact.Phone.CONTENT_URI, PROJECTION, SELECTION, args, ORDER);
        if (cursor == null)
            return null;
        if (!checkCursor(cursor)) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    /**
     * On failure the cursor is closed, so the caller must replace its reference rather than use it
     * again.
     */
    private boolean reloadCursor(Cursor cursor) {
        if (!cursor.requery()) {
            cursor.close();
            return false;
        }
        if (!checkCursor(cursor)) {
            cursor.close();
            return false;
        }
        return true;
    }

    private boolean checkCursor(Cursor cursor) {
        return cursor.moveToFirst();
    }

    private void setBackToCallButtonDrawable() {
        Button backToCall = (Button) findViewById(R.id.back_to_call);
        Util.setBackgroundDrawable(backToCall, Assets.Images.themeBackToCall.asDrawable());
    }

    /**
     * The fields are mutable because changeCursor merges duplicate numbers into an existing item.
     */
    private final class PhoneItem {
        public long id;
        public int type;
        public String label;
        public String number;
        public boolean primary;

        public PhoneItem(long id, int type, String label, String number, boolean primary) {
            this.id = id;
            this.type = type;
            this.label = label;
            this.number = number;
            this.primary = primary;
        }

        @Override
        public String toString() {
            // ArrayAdapter uses toString to fill the R.id.action text, so each row shows the
            // call_number string built from the phone's type and label.
            return String.format(getString(R.string.call_number), Contact.Utils.getPhoneLabel(ContactDetailActivity.this, type, label).toString());
        }
    }

    /**
     * Holds the activity only weakly, so a pending task does not keep it alive; the ringtone is
     * resolved off the main thread and shown in onPostExecute on the UI thread.
     */
    private static final class RingtoneTask extends AsyncTask<Uri, Void, Ringtone> {
        private final WeakReference<ContactDetailActivity> mActivityReference;

        public RingtoneTask(ContactDetailActivity activity) {
            mActivityReference = new WeakReference<ContactDetailActivity>(activity);
        }

        @Override
        protected Ringtone doInBackground(Uri... params) {
            // Exactly one URI is expected; any other count yields no ringtone, which hides the
            // view.
            if (params.length != 1)
                return null;
            Uri uri = params[0];
            if (uri != null) {
                ContactDetailActivity activity = mActivityReference.get();
                if (activity != null && !activity.mDestroyed && !activity.isFinishing())
                    return RingtoneManager.getRingtone(activity, uri);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Ringtone ringtone) {
            ContactDetailActivity activity = mActivityReference.get();
            // Checked again here because the activity may have finished or been destroyed while
            // the background step ran.
            if (activity != null && !activity.mDestroyed && !activity.isFinishing()) {
                if (ringtone != null) {
                    activity.mRingtoneView.setText(ringtone.getTitle(activity));
                    activity.mRingtoneView.setVisibility(View.VISIBLE);
                } else {
                    activity.mRingtoneView.setVisibility(View.GONE);
                }
            }
        }
    }

    private final class PhoneAdapter extends ArrayAdapter<PhoneItem> {
        private final class ViewHolder {
            public TextView number;
            public TextView rate;
            public ImageView primary;
        }

        /**
         * The holder is cached in the view's tag, so the lookups, text size and photo sizing run
         * only once per newly inflated row.
         */
        private ViewHolder getViewHolder(View view) {
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.number = (TextView)view.findViewById(R.id.number);
                holder.rate = (TextView)view.findViewById(R.id.rate);
                holder.primary = (ImageView)view.findViewById(R.id.primary);

                TextUtil.applyTextSize(view, SoftphoneListActivity.TEXT_SMALL_SIZE);

                ViewGroup.LayoutParams callPhotoLP = view.findViewById(R.id.call_photo).getLayoutParams();
                int imgSize = Util.getRowImageSize();
                callPhotoLP.width = imgSize;
                callPhotoLP.height = imgSize;
                
                view.setTag(holder);
            }
            return holder;
        }

        public PhoneAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        /**
         * Expects a cursor already on its first row; callers only pass one that passed checkCursor
         * or requery. Notifications are suspended so that clear and each add do not refresh the
         * list; a single notifyDataSetChanged runs after the last row.
         */
        public void changeCursor(Cursor cursor) {
            setNotifyOnChange(false);
            clear();
            for (;;) {
                long id = cursor.getLong(ID_COLUMN_INDEX);
                int type = cursor.getInt(TYPE_COLUMN_INDEX);
                String label = cursor.getString(LABEL_COLUMN_INDEX);
                String number = cursor.getString(NUMBER_COLUMN_INDEX);
                boolean primary = cursor.getInt(PRIMARY_COLUMN_INDEX) != 0;

                // break main_loop skips the add when an existing item already holds an equal
                // number.
                main_loop: {
                    if(!mNumbers.contains(number)){
                        mNumbers.add(number);
                        mCategory.add(type);
                    }
                    // While scanning, each existing item's number is also recorded in mNumbers and
                    // mCategory.
                    for (int i = 0; i < getCount(); ++i) {
                        PhoneItem item = getItem(i);
                        if(!mNumbers.contains(item.number)){
                            mNumbers.add(item.number);
                            mCategory.add(item.type);
                        }
                        if (!PhoneNumberUtils.compare(number, item.number))
                            continue;
                        // A merged item becomes primary if any of its rows is primary.
                        item.primary |= primary;
                        // The lower precedence value wins. For example, if a mobile row is
                        // followed by a work row with an equal number, the item takes the work
                        // type and label only when mobile's precedence value is larger.
                        if (Contact.Phone.getTypePrecedence(item.type) > Contact.Phone.getTypePrecedence(type)) {
                            item.type = type;
                            item.label = label;
                        }
                        break main_loop;
                    }
                    add(new PhoneItem(id, type, label, number, primary));
                }

                // The loop ends after the last row.
                if (!cursor.moveToNext()) {
                    notifyDataSetChanged();
                    return;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or recycles the row and sets the toString text; bindView
            // fills the rest.
            View view = super.getView(position, convertView, parent);
    
            PhoneItem item = getItem(position);
            bindView(view, item);
            return view;
        }

        public void bindView(View view, final PhoneItem item) {
            final ViewHolder holder = getViewHolder(view);
            // Touching the row dials this item's number, using the same fields as call().
            view.setOnTouchListener(new DialOnTouchListener(getContext(),
                    CallEntry.createFromFields(
                    item.number,
                    Contact.Utils.getPhoneTypeLabel(getContext(), item.type),
                    mNameView.getText().toString(),
                    item.id)));
            // The tag marks which item the row shows, so a rate callback that arrives after the
            // view is recycled for another item is ignored.
            holder.rate.setTag(item);
            String rate = mRate.queryNumber(item.number, new RateCache.RateQueryCallcack() {
                public void onRateQuerySuccess(String number, String rate) {
                    if (holder.rate.getTag() == item) {
                        holder.rate.setText(rate);
                        holder.rate.setVisibility(View.VISIBLE);
                    }
                }
            });
            holder.number.setText(item.number);
            // LOADING is compared by identity as a marker; the rate stays hidden until the
            // callback supplies one.
            if (rate == null || rate == RateCache.LOADING) {
                holder.rate.setVisibility(View.GONE);
            } else {
                holder.rate.setText(rate);
                holder.rate.setVisibility(View.VISIBLE);
            }
            // The marker shows only on numbers flagged primary, including those merged from a
            // primary row.
            holder.primary.setVisibility(item.primary ? View.VISIBLE : View.GONE);
        }
    }
}
