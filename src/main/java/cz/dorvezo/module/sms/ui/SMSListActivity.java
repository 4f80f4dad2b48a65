/*
 * Shows the SMS conversation list: refreshAdapter fetches the top conversations from
 * InstanceEx.Messaging into mFetchResult and wraps its messages in an SMSListAdapter. The row
 * click, the options menu and the context menu all index mFetchResult by list position, so it must
 * hold the same messages, in the same order, as the current adapter. The message-state listener is
 * registered in onResume and cleared in onPause, so outside changes cause a refresh only while the
 * activity is in front. Each delete runs through a confirmation dialog, then refreshes the list
 * and the unread count. Inside MainTabActivity, both the back key and an empty list with SMS
 * disabled move the user to the home tab.
 */
package cz.dorvezo.module.sms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SMSListActivity extends SoftphoneListActivity implements Softphone.MessageStateListener {

    private static final int MENU_OPTION_NEW_MESSAGE = 0;
    private static final int MENU_OPTION_DELETE_ALL_CONVERSATIONS = 1;

    private static final int MENU_CALL_NUMBER = 1;
    private static final int MENU_VIEW_THREAD = 2;
    private static final int MENU_VIEW_CONTACT = 3;
    private static final int MENU_CREATE_CONTACT = 4;
    private static final int MENU_REMOVE_CONVERSATION = 5;

    /**
     * Replaced on every refreshAdapter call. List position i is index i here because the adapter
     * is built by copying these messages in fetch order.
     */
    private SMS.FetchResult mFetchResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_list);
        ((TextView) (findViewById(android.R.id.empty))).setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

        ListView listView = getListView();
        // Registering the activity makes a long press on a row call onCreateContextMenu with an
        // AdapterContextMenuInfo for that row.
        listView.setOnCreateContextMenuListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
                // The clicked position indexes mFetchResult directly, which relies on the adapter
                // matching the last fetch.
                SMS.Message message = mFetchResult.getMessage(position);
                Intent listMessagesIntent = new Intent(SMSListActivity.this, ListMessageActivity.class);
                // The "recipient" extra carries the conversation's recipients string;
                // MENU_VIEW_THREAD opens the thread the same way.
                listMessagesIntent.putExtra("recipient", message.getRecipients());
                startActivity(listMessagesIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so onMessageStateChanged refreshes the list only while the
        // activity is visible.
        Softphone.setMessageStateListener(this);
        // Refetching on resume picks up messages that changed while the activity was paused.
        refreshAdapter();
    }

    @Override
    protected void onPause() {
        // Cleared while not visible; onResume registers the listener again.
        Softphone.setMessageStateListener(null);
        super.onPause();
    }

    private void refreshAdapter() {
        // Starts at offset 0 and asks for as many entries as the current conversation count, so
        // the whole list is fetched at once.
        mFetchResult = InstanceEx.Messaging.fetchTopConversations(0, InstanceEx.Messaging.getConversationCount());
        List<SMS.Message> mItems = new ArrayList<SMS.Message>();
        // With no conversations and SMS disabled inside the tab host, this switches to the home
        // tab and hides the tab view at TAB_INDEX_SMS.
        if (mFetchResult.getFetchedCount() == 0 && !SMSUtil.isEnabled() && (getParent() instanceof MainTabActivity)) {
            MainTabActivity parent = (MainTabActivity) this.getParent();
            parent.setTabHome();
            parent.getTabView(MainTabActivity.TAB_INDEX_SMS).setVisibility(View.GONE);
        }
        // Copies messages in fetch order, so adapter position i shows mFetchResult.getMessage(i).
        for (int i = 0; i < mFetchResult.getFetchedCount(); i++) {
            mItems.add(mFetchResult.getMessage(i));
        }
        // A new adapter is set on each refresh, so the rows always reflect the fetch just made.
        setListAdapter(new SMSListAdapter(this, mItems));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs before every display of the menu, and clearing first keeps the
        // items from being added twice.
        menu.clear();
        menu.add(0, MENU_OPTION_NEW_MESSAGE, 0, R.string.menu_new_message);
        // "Delete all" is offered only when the last fetch returned at least one conversation.
        if (mFetchResult.getFetchedCount() > 0) {
            menu.add(0, MENU_OPTION_DELETE_ALL_CONVERSATIONS, 0, R.string.delete_all);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == MENU_OPTION_NEW_MESSAGE) {
            startActivity(new Intent(SMSListActivity.this, NewMessageActivity.class));
        } else if (item.getItemId() == MENU_OPTION_DELETE_ALL_CONVERSATIONS) {
            alertDialogDeleteAll();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onMessageStateChanged(int messageId) {
        // Runs for any message id: the whole list is refetched, then the unread count is
        // recomputed.
        refreshAdapter();
        SMSUtil.updateNumberSMSUnread();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        // The cast holds because the menu was registered on the ListView, which supplies
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        SMS.Message item = mFetchResult.getMessage(info.position);
        if (item != null) {
            // The header lists every recipient, using contact names where a contact exists.
            menu.setHeaderTitle(getAddresses(item.getRecipientTitles()));
            menu.add(0, MENU_VIEW_THREAD, 0, R.string.menu_view_thread);
            // Calling is offered only for a conversation with exactly one recipient, so
            // getRecipient(0) is the number to dial.
            if (item.getRecipientCount() == 1) {
                menu.add(0, MENU_CALL_NUMBER, 0, (String.format(getString(R.string.call_number), item.getRecipient(0).address)));
            }
            if (item.getRecipientCount() == 1) {
                String address = item.getRecipient(0).address;
                String contactName = SMSUtil.getContactName(this, address);
                // A null name means no contact has this address. The menu then offers to create
                // one with the address prefilled as "phone"; otherwise it links to the contact by
                // its lookup URI.
                if (contactName == null) {
                    Intent intent = new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI).putExtra("phone", address);
                    menu.add(0, MENU_CREATE_CONTACT, 0, R.string.menu_create_contact).setIntent(intent);
                } else {
                    final Class<?> activity = Settings.contactDetailActivity;
                    Intent intent = new Intent(this, activity).setData(Contact.Utils.getLookupUri(SMSUtil.getContactId(this, address), SMSUtil.getContactKey(this, address)));
                    menu.add(0, MENU_VIEW_CONTACT, 0, R.string.menu_view_contact).setIntent(intent);
                }
            }
            menu.add(0, MENU_REMOVE_CONVERSATION, 0, R.string.delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The message is looked up again by the long-pressed position in the current mFetchResult.
        SMS.Message m = mFetchResult.getMessage(info.position);
        boolean handled = true;

        switch (item.getItemId()) {
            case MENU_VIEW_THREAD:
                Intent listMessagesIntent = new Intent(this, ListMessageActivity.class);
                listMessagesIntent.putExtra("recipient", m.getRecipients());
                startActivity(listMessagesIntent);
                break;
            case MENU_CALL_NUMBER:
                // MENU_CALL_NUMBER is added only for single-recipient conversations, so recipient
                // 0 is the whole address.
                SoftphoneApplication.sInstance.dial(this, QuickdialCallEntry.createFromNumber(m.getRecipient(0).address), DialActionSet.dialActionSetForSingleTap());
                break;
            case MENU_REMOVE_CONVERSATION:
                alertDialogDeleteConversation(m.getRecipients());
                break;
            // Their intents, set in onCreateContextMenu, start from this activity: the menu
            // framework would start them from the window's application-based context.
            case MENU_VIEW_CONTACT:
            case MENU_CREATE_CONTACT:
                startActivity(item.getIntent());
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Splits the comma-separated recipients, skips empty parts, shows each number as its contact
     * name when one is found, and joins the results with ", ". For example, "111,,222" with 222
     * saved as a contact named Office gives "111, Office". Parts are not trimmed before lookup.
     */
    public String getAddresses(String recipients) {
        String addresses = "";
        String numberArray[] = recipients.split(",");
        for (int indexNum = 0; indexNum < numberArray.length; indexNum++) {
            String number = numberArray[indexNum];
            if (!TextUtils.isEmpty(number)) {
                String name = SMSUtil.getContactName(this, number);
                if (TextUtils.isEmpty(name)) {
                    name = number;
                }
                addresses += (TextUtils.isEmpty(addresses) ? "" : ", ") + name;
            }
        }
        return addresses;
    }

    @Override
    public void onBackPressed() {
        // Inside the tab host, back switches to the home tab instead of finishing this activity.
        if (getParent() instanceof MainTabActivity) {
            ((MainTabActivity) this.getParent()).setTabHome();
        } else {
            super.onBackPressed();
        }
    }

    private void alertDialogDeleteAll() {
        // The delete button's listener removes every conversation, then refreshes the list and the
        // unread count.
        AlertDialog dialog = Util.createAlertDialog(this, R.string.delete, R.string.delete_all_message, R.string.cancel, null, R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                InstanceEx.Messaging.deleteAll();
                refreshAdapter();
                SMSUtil.updateNumberSMSUnread();
            }
        });
        dialog.show();
        // Runs after show(), when the AlertDialog's buttons exist.
        TextUtil.updateTextSizeButton(dialog);
    }

    private void alertDialogDeleteConversation(final String recipients) {
        // A null or empty recipients string shows no dialog and deletes nothing.
        if (!TextUtils.isEmpty(recipients)) {
            AlertDialog dialog = Util.createAlertDialog(this, R.string.delete, R.string.delete_conversation, R.string.cancel, null, R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The conversation is identified by the same recipients string that
                    // ListMessageActivity receives.
                    InstanceEx.Messaging.deleteConversation(recipients);
                    refreshAdapter();
                    SMSUtil.updateNumberSMSUnread();
                    // After a single conversation is deleted, the SMS notification is also
                    // updated.
                    SoftphoneApplication.sInstance.updateSMSNotification();
                }
            });
            dialog.show();
            TextUtil.updateTextSizeButton(dialog);
        }
    }
}
