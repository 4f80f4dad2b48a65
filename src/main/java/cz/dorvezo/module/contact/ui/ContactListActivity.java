package cz.dorvezo.module.contact.ui;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.preferences.Constants;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Contacts tab: the address book in alphabet sections. A row opens the contact, its photo
 * dials. Started with ACTION_PICK it returns the picked contact's Uri instead. A search opens a
 * second list of the matching contacts; a contact picked there is handed back through
 * sLastSearchResult to the picking list, which returns it when it resumes.
 */
public class ContactListActivity extends SoftphoneListActivity
{
    /** Mode of a list that picks a contact for its caller. */
    public static final int MODE_PICK = 4;
    public static final int MODE_BROWSE = 0;
    private static final String EXTRA_MODE = "mode";

    private static final int QUERY_TOKEN = 1;
    private static final int REQUEST_IMPORT = 1;
    private static final String VCARD_TYPE = "text/x-vcard";

    /**
     * Contacts, section letter in column 6. In Japanese mode the rows are name rows of raw
     * contacts, sectioned by the reading (column 7) or, without one, by the name (column 8).
     */
    private static final String[] PROJECTION = { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME,
            Contacts.HAS_PHONE_NUMBER, Contacts.PHOTO_ID, Contacts.STARRED, Contacts.SORT_KEY_PRIMARY };
    private static final String[] JAPANESE_PROJECTION = { Data.RAW_CONTACT_ID, Data.CONTACT_ID, Data.DISPLAY_NAME,
            Data.HAS_PHONE_NUMBER, Data.PHOTO_ID, Data.STARRED, Data.SORT_KEY_PRIMARY, Data.PHONETIC_NAME, Data.DISPLAY_NAME };

    /** A contact picked in a search list, for the list in pick mode that opened the search. */
    public static Uri sLastSearchResult;
    /** Set when a setting changes what the list shows; the list reloads on its next resume. */
    public static boolean sRefreshNeeded;

    public int mMode;
    public ContentResolver mContentResolver;

    private ContactListAdapter mAdapter;
    private QueryHandler mQueryHandler;
    private boolean mJapaneseMode;
    /** Contact id of each raw contact in the Japanese-mode rows. */
    private final Map<Long, Long> mRawIdToId = new HashMap<Long, Long>();
    /** Search text of a search list, or null. */
    private String mQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list);

        Intent intent = getIntent();
        mMode = Intent.ACTION_PICK.equals(intent.getAction()) ? MODE_PICK : intent.getIntExtra(EXTRA_MODE, MODE_BROWSE);
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            mQuery = intent.getStringExtra(SearchManager.QUERY);
            ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_matching_contacts);
        }
        mContentResolver = getContentResolver();
        mJapaneseMode = Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage());

        mAdapter = new ContactListAdapter(this, R.layout.contact_item, mJapaneseMode);
        ListView list = getListView();
        list.setFastScrollEnabled(true);
        setListAdapter(mAdapter);
        mQueryHandler = new QueryHandler(mContentResolver);
        startSearch();
    }

    /**
     * Loads the list again in the background, applying the search text and the setting that hides
     * contacts without a number.
     */
    public void startSearch()
    {
        mAdapter.setLoading(this, true);
        mQueryHandler.cancelOperation(QUERY_TOKEN);

        List<String> args = new ArrayList<String>();
        StringBuilder selection = new StringBuilder();
        if (mJapaneseMode)
        {
            selection.append(Data.MIMETYPE).append("=?");
            args.add(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        }
        else
        {
            selection.append(Contacts.IN_VISIBLE_GROUP).append("=1");
        }
        if (!PreferencesUtil.getBooleanPreference(Constants.SHOW_CONTACTS_WITHOUT_NUMBER))
        {
            selection.append(" AND ").append(Contacts.HAS_PHONE_NUMBER).append("=1");
        }
        if (mQuery != null)
        {
            selection.append(" AND ").append(Contacts.DISPLAY_NAME).append(" LIKE ?");
            args.add("%" + mQuery + "%");
        }
        mQueryHandler.startQuery(QUERY_TOKEN, null, mJapaneseMode ? Data.CONTENT_URI : Contacts.CONTENT_URI,
                mJapaneseMode ? JAPANESE_PROJECTION : PROJECTION, selection.toString(), args.toArray(new String[0]),
                mJapaneseMode ? Data.PHONETIC_NAME + "," + Data.DISPLAY_NAME : Contacts.SORT_KEY_PRIMARY);
    }

    /**
     * The contact id of a row id: rows of the Japanese mode are raw contacts, the others are
     * contacts already.
     */
    public long japaneseRawId2Id(long rawId)
    {
        if (!mJapaneseMode)
            return rawId;
        Long id = mRawIdToId.get(rawId);
        return id == null ? 0 : id;
    }

    private class QueryHandler extends AsyncQueryHandler
    {
        QueryHandler(ContentResolver resolver)
        {
            super(resolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor)
        {
            if (isFinishing())
            {
                if (cursor != null)
                    cursor.close();
                return;
            }
            mRawIdToId.clear();
            if (mJapaneseMode && cursor != null)
            {
                while (cursor.moveToNext())
                    mRawIdToId.put(cursor.getLong(0), cursor.getLong(1));
            }
            mAdapter.changeCursor(cursor);
            mAdapter.setLoading(null, false);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mAdapter.onResume();
    }

    @Override
    protected void onPause()
    {
        mAdapter.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mAdapter.setLoading(null, false);
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Uri contact = ContentUris.withAppendedId(Contact.CONTENT_URI, mAdapter.getId(position));
        if (mMode == MODE_PICK)
        {
            // A search list was not started for a result; the list that opened it returns the pick.
            if (mQuery != null)
                sLastSearchResult = contact;
            else
                setResult(RESULT_OK, new Intent().setData(contact));
            finish();
        }
        else
        {
            startActivity(new Intent(this, Settings.contactDetailActivity).setData(contact));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.contact_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            if (item.getItemId() == R.id.menu_search)
                showSearchDialog();
            else if (item.getItemId() == R.id.menu_new_contact)
                startActivity(new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI));
            else if (item.getItemId() == R.id.menu_import_contacts)
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(VCARD_TYPE), REQUEST_IMPORT);
            else
                return super.onOptionsItemSelected(item);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    private void showSearchDialog()
    {
        final EditText text = new EditText(this);
        text.setHint(R.string.search_contacts);
        new AlertDialog.Builder(this).setTitle(R.string.menu_search).setView(text)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startActivity(new Intent(ContactListActivity.this, ContactListActivity.class)
                                .setAction(Intent.ACTION_SEARCH)
                                .putExtra(SearchManager.QUERY, text.getText().toString().trim())
                                .putExtra(EXTRA_MODE, mMode));
                    }
                }).show();
    }

    /** A chosen vCard file goes to the address book's importer. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK && data != null)
        {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(data.getData(), VCARD_TYPE));
            }
            catch (ActivityNotFoundException e)
            {
                Toast.makeText(this, R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();
            }
        }
    }
}
