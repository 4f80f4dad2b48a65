/*
 * Shows one message conversation, keyed by the raw "recipient" intent extra, and lets the user
 * read, write, send, copy, paste and delete its messages. onCreate splits that key into decoded
 * addresses in mNumbers, builds the views and loads the newest page of messages into
 * mMessagesList, which backs a ListMessageAdapter. It then optionally sends the "content" extra at
 * once and restores a saved draft; onPause writes a draft back. A send sets mIsMessageSent to
 * false until onMessageStateChanged reloads the list. When several messaging accounts are enabled,
 * the send button opens an account-choice context menu, and mMenuMultiAccounts tells
 * onContextItemSelected whether an account or a message action was picked.
 */
package cz.dorvezo.module.sms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.components.CustomizeLayout;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.sms.data.MessageItem;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ListMessageActivity extends SoftphoneActivity implements ListMessageAdapter.EarlierMessages {

	/**
	 * Dialog ids handled by onCreateDialog(int).
	 */
	private static final int DIALOG_DELETE_MESSAGE_FAIL = 1;
	private static final int DIALOG_SENDING = 2;

	/**
	 * Ids for the message-row and text-field context menu items; they overlap the account indexes
	 * 0..n-1 used in the account menu, which is why mMenuMultiAccounts is needed.
	 */
	private static final int MENU_ID_DELETE = 0;
	private static final int MENU_ID_COPY = 1;
	private static final int MENU_ID_PASTE = 2;

	private EditText mTextField = null;
	private Button mButtonSend = null;
	private TextView mListRecipientsText = null;
	private ViewGroup mListRecipientsButtons = null;
	private ListView mListViewMessage = null;
	/**
	 * List of addresses.
	 */
	private List<String> mNumbers = new Vector<String>();
	/***
	 * String with array address.
	 */
	private String mRecipients = null;

	/**
	 * Backing list for the adapter, holding message rows and inserted date rows; loadMessage fills
	 * it from index 0 downward.
	 */
	private List<MessageItem> mMessagesList = new ArrayList<MessageItem>();
	/***
	 * Number of fetched messages.
	 */
	private int mCountFetchedMessages = 0;
	/**
	 * List of enabled message accounts.
	 */
	private List<ListData> mEnabledMessageAccounts = null;

	/**
	 * Set when the account-choice menu is built and cleared once an account item is handled.
	 */
	private Boolean mMenuMultiAccounts = false;
	/**
	 * SMS message have been created.
	 */
	private SMS.Message mMessage = null;

	/**
	 * False from a send until onMessageStateChanged; while false, the send button only shows
	 * DIALOG_SENDING.
	 */
	public boolean mIsMessageSent = true;


	/**
	 * Setup the text field where you write your message.
	 */
	protected void initTextField() {
		mTextField = (EditText) findViewById(R.id.sms_text_field);

		// The length filter caps typed text, and the same limit is shown in the counter and used
		// when pasting.
		final int MAX_TEXT_SIZE = SMSUtil.MAX_CHAR_A_MESSAGE;
		mTextField.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(MAX_TEXT_SIZE) });

		mTextField.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Only a paste item is offered here; its handling in onContextItemSelected appends
				// the text stored by the copy action.
				menu.add(0, MENU_ID_PASTE, 0, R.string.paste);
			}
		});
		mTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Switching the list to always-scroll keeps the newest messages visible while the
				// keyboard is up.
				if (v.hasFocus()) {
					scrollListToEnd(true);
				}

			}
		});

		mTextField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Returning false below leaves the back key to normal handling after focus is
					// dropped.
					mTextField.clearFocus();
				}
				return false;
			}
		});

		mTextField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				final TextView tv = (TextView) findViewById(R.id.sms_num_chars);
				tv.setText("" + s.length() + "/" + MAX_TEXT_SIZE);
				// The counter, e.g. "42/160" when the limit is 160, is only shown once the text
				// wraps past one line.
				tv.setVisibility(mTextField.getLineCount() > 1 ? View.VISIBLE : View.GONE);
			}
		});
	}

	protected void scrollListToEnd(boolean val){
		if(val){
			// Transcript mode is turned off when earlier messages are loaded, so the list does not
			// jump to the end while the user scrolls back.
			mListViewMessage.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}
		else{
			mListViewMessage.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		}
	}

	/***
	 * 
	 * Setup the button for sending message.
	 */
	protected void initSendButton() {
		mButtonSend = (Button) findViewById(R.id.send_sms);

		mButtonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				final String message = getInputMessage();
				if (TextUtils.isEmpty(message)) {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.empty_message, Toast.LENGTH_SHORT);
					toast.show();
					// show message, text message must be filled
				} else if (mEnabledMessageAccounts.isEmpty()) {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.no_message_acc, Toast.LENGTH_SHORT);
					toast.show();
				} else if (!mIsMessageSent) {
					showDialog(DIALOG_SENDING);
				} else {
					// The message is built before the account is known; the account id is set
					// either here for a single account or in onContextItemSelected after the menu
					// choice.
					mMessage = SMSUtil.createMessage(message, mNumbers);
					if (mEnabledMessageAccounts.size() > 1) {
						// Registering only around openContextMenu makes the activity's
						// onCreateContextMenu build the account list, while a long press on the
						// button later shows nothing.
						registerForContextMenu(v);
						openContextMenu(v);
						unregisterForContextMenu(v);
					} else {
						mMessage.setAccountId(mEnabledMessageAccounts.get(0).mId);
						sendMessage(null);
					}
				}
			}
		});
	}

	/***
	 * If you call the details the list addresses is displayed.
	 */
	protected void initDetailsButton() {
		View detailsButton = findViewById(R.id.details);
		detailsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Button button = (Button) v;

				// The button's own label holds the state: "details" means the text view is showing
				// and pressing switches to the recipient buttons.
				if (button.getText().toString()
						.equals(ListMessageActivity.this.getString(R.string.details))) {
					showRecipientsButton();
					button.setText(ListMessageActivity.this.getString(R.string.hide));
				} else {
					showRecipientsText();
					button.setText(ListMessageActivity.this.getString(R.string.details));
				}
			}
		});
	}

	protected void initListViewMessage() {
		ListMessageAdapter listAdapter = new ListMessageAdapter(this,
				mMessagesList);

		mListViewMessage = (ListView) findViewById(R.id.list_message);
		mListViewMessage.setAdapter(listAdapter);
		mListViewMessage.setTextFilterEnabled(true);
		// Must run after loadMessage so the selection lands on the last loaded row.
		mListViewMessage.setSelection(mMessagesList.size() - 1);
		mListViewMessage.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				View v = info.targetView.findViewById(R.id.time_line);
				// Rows whose time_line view is visible get no items; other rows get delete and
				// copy.
				if (v == null || v.getVisibility() != View.VISIBLE) {
					menu.add(0, MENU_ID_DELETE, 0, R.string.delete);
					menu.add(0, MENU_ID_COPY, 0, R.string.copy);
				}
			}
		});

	}

	protected void initViewsForOnlyOneRecipient() {

		// Only called when exactly one recipient exists, so index 0 is that recipient.
		final String number = mNumbers.get(0);
		final String contactName = SMSUtil.getContactName(this, number);
		final boolean isAvailableContact = !TextUtils.isEmpty(contactName);

		Button callContactButton = (Button) findViewById(R.id.call_contact);
		// Touching this button dials the recipient through DialOnTouchListener.
		callContactButton.
		setOnTouchListener(new DialOnTouchListener(this,
				QuickdialCallEntry.createFromNumber(number)));

		final int addContactButtonTextId = isAvailableContact ? R.string.menu_view_contact
				: R.string.menu_create_contact;
		Button addContactButton = (Button) findViewById(R.id.add_contact);
		addContactButton.setText(addContactButtonTextId);

		addContactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isAvailableContact) {
					SMSUtil.viewContact(ListMessageActivity.this, number);
				} else {
					SMSUtil.addToContact(ListMessageActivity.this, number);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SoftphoneApplication.start(this);

		// If the proximity-sensor preference is on but the device reports no sensor, the option is
		// switched off.
		if (PreferencesUtil.getBooleanPreference("proximitySensor")
				&& !Util.isProximitySensor()) {
			Instance2.Settings.setOptionValue("proximitySensor", PreferencesUtil.boolean2String(false));
		}

		View contentView = getLayoutInflater().inflate(R.layout.message_list,
				null);
		setContentView(contentView);
		TextUtil.applyTextSize(contentView, TEXT_SMALL_SIZE);

		mListRecipientsText = (TextView) findViewById(R.id.list_recipients_text);
		mListRecipientsButtons = (CustomizeLayout) findViewById(R.id.list_recipient_buttons);

		Intent intent = this.getIntent();
		// The raw string stays the conversation key for fetching, drafts and read marks; the
		// decoded parts go into mNumbers.
		mRecipients = intent.getStringExtra("recipient");
		InstanceEx.Messaging.markConversationRead(mRecipients);
		SoftphoneApplication.sInstance.updateSMSNotification();
		mEnabledMessageAccounts = getEnabledMessageAccounts();

		// Each '&'-separated part is URL-decoded as UTF-8; if decoding throws, the part is kept
		// undecoded.
		String[] strings = mRecipients.split("[&]");
		for (int i = 0; i < strings.length; i++) {
			String recipient = strings[i];
			try {
				recipient = URLDecoder.decode(recipient, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mNumbers.add(recipient);
		}

		// One recipient hides the recipient list and keeps the call/contact buttons; several hide
		// those buttons and show the recipients as text.
		if (strings.length == 1) {
			findViewById(R.id.list_recipients_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layout_contact_buttons).setVisibility(View.GONE);
			loadRecipientsToView();
			showRecipientsText();
		}

		initDetailsButton();
		initTextField();
		initSendButton();
		initTopbar();

		// Loads the newest MAX_MESSAGES_A_FETCH messages with no upper date bound, before the
		// adapter is created.
		loadMessage(SMSUtil.MAX_MESSAGES_A_FETCH, 0);

		initListViewMessage();

		String content = intent.getStringExtra("content");

		// A non-empty "content" extra is sent immediately from the account named by "sender_id".
		if (!TextUtils.isEmpty(content)) {
			mMessage = SMSUtil.createMessage(content, mNumbers);
			String senderId = intent.getStringExtra("sender_id");
			mMessage.setAccountId(senderId);
			String senderTitle = null;

			if (mEnabledMessageAccounts.size() > 1) {
				for (ListData listData : mEnabledMessageAccounts) {
					if (listData.mId.equals(senderId)) {
						senderTitle = listData.mTitle;
						break;
					}
				}
			}

			sendMessage(senderTitle);
		}

		// The stored draft is loaded into the text field and then cleared; onPause saves it again
		// if the field is not empty.
		SMS.Message savedMessage = InstanceEx.Messaging
				.loadDraftMessage(mRecipients);
		String savedMessageText = "";
		if (savedMessage != null) {
			savedMessageText = savedMessage.getText();
			savedMessageText = savedMessageText == null ? "" : savedMessageText;
		}

		mTextField.setText(savedMessageText);
		InstanceEx.Messaging.clearDraftMessage(mRecipients);

	}

	private void initTopbar() {
		TextView mTextViewRecipients = (TextView) findViewById(R.id.message_contact_name);
		mTextViewRecipients.setText(SMSUtil.getContactString(this, mNumbers));
		mTextViewRecipients.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_MEDIUM_SIZE);
		// The top bar is sized to twice the medium text size.
		mTextViewRecipients.getLayoutParams().height = TEXT_MEDIUM_SIZE * 2;
	}

	private List<ListData> getEnabledMessageAccounts() {
		List<ListData> enabledMessageAccounts = new ArrayList<ListData>();
		// Enabled account indexes are mapped to ids; null ids are skipped, and only accounts ready
		// for messaging are added, as ListData.
		int accountsIndexes[] = Instance2.Registration.getEnabledAccounts();
		for (int i = 0; i < accountsIndexes.length; i++) {
			String account = Instance2.Registration.getAccountId(accountsIndexes[i]);
			if (account == null) {
				continue;
			}
			XMLTree accountXml = null;
			if (InstanceEx.Registration.accountReadyForMessaging(account)) {
				accountXml = InstanceEx.Registration.findAccountById(account);
				enabledMessageAccounts.add(Util.getData(accountXml));
			}
		}
		return enabledMessageAccounts;
	}

	/**
	 * @return Message text from text field.
	 */
	protected String getInputMessage() {
		return mTextField.getText().toString().trim();
	}

	@Override
	protected void onPause() {
		// Only non-empty trimmed text is saved as a draft, so an empty field leaves any earlier
		// draft state to the clear calls in onCreate and sendMessage.
		String textMessage = getInputMessage();
		if (!TextUtils.isEmpty(textMessage)) {
			SMS.Message draftMessage = SMSUtil.createMessage(textMessage,
					mNumbers);
			InstanceEx.Messaging.saveDraftMessage(mRecipients, draftMessage);
		}
		super.onPause();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Reached only for the send button, since it alone is registered for the context menu;
		// item ids are indexes into mEnabledMessageAccounts.
		mMenuMultiAccounts = true;
		menu.setHeaderTitle(R.string.pick_an_account);
		for (int i = 0; i < mEnabledMessageAccounts.size(); i++) {
			menu.add(Menu.NONE, i, Menu.NONE,
					mEnabledMessageAccounts.get(i).mTitle);
		}

	}

	private void sendMessage(String sender) {
		// Blocks further sends until onMessageStateChanged resets the flag.
		mIsMessageSent = false;
		InstanceEx.Messaging.sendMessage(mMessage);
		// Reloads the list so the sent message appears, provided its recipients string matches
		// this conversation.
		addMessageToList(mMessage);
		SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_OUTCOMING);
		InstanceEx.Messaging.clearDraftMessage(mRecipients);
		mTextField.setText("");
		mTextField.invalidate();
	}

	/***
	 * Called when the state of the message sent changes.
	 */
	public void onMessageStateChanged(int messageId) {
		// The state change may arrive off the UI thread, so the flag reset and list reload run via
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				mIsMessageSent = true;
				refreshMessageList();
				refreshMessageListView();
			}
		});
	}

	private void loadMessage(int limit, long sentDateTo) {

		// A limit below 1 loads nothing. A sentDateTo of 0 means no upper bound is set on the
		// fetch.
		if (limit < 1) {
			return;
		}
		SMS.FetchConstraint constraint = new SMS.FetchConstraint();
		constraint.limit = limit;
		constraint.recipients = mRecipients;
		if (sentDateTo != 0) {
			constraint.sentDateTo = sentDateTo;
		}

		SMS.FetchResult results = InstanceEx.Messaging.fetchMessages(constraint);
		if (results != null && results.getFetchedCount() > 0) {
			long prevSentTime = 0;
			int fetchedCount = results.getFetchedCount();
			for (int i = 0; i < fetchedCount; i++) {
				final SMS.Message message = results.getMessage(i);
				if (message != null) {

					long curSentTime = message.getSentDate();
					// Each message goes to index 0, so the last fetched message ends first. A date
					// row with prevSentTime is inserted when the gap from the first message of the
					// current group exceeds PERIOD_A_TIME_SHOW. With times 100, 90, 10 and a
					// period of 50 the list becomes [d10, m10, d100, m90, m100]. A final date row
					// for the last message goes to index 0.
					if (prevSentTime == 0) {
						prevSentTime = curSentTime;
					} else if (prevSentTime - curSentTime > SMSUtil.PERIOD_A_TIME_SHOW) {
						// more than an hour between messages: insert a time entry
						addDateToMessageList(prevSentTime);
						prevSentTime = curSentTime;
					}

					mMessagesList.add(0, getMessageItem(message));
					if (i == fetchedCount - 1)
						addDateToMessageList(curSentTime);
				}
			}
			// Counts every fetched entry, including null ones, for comparison in
			// areAvailableEarlierMessages.
			mCountFetchedMessages += fetchedCount;
		}
	}

	/***
	 * Insert time entity to list of messages.
	 * 
	 * @param sentDate
	 */
	private void addDateToMessageList(long sentDate) {
		// The date row is a locally created message carrying only the sent date and a marker text
		// with the timestamp appended; it is not sent or stored.
		SMS.Message messageDateTemp = SMS.Message.create();
		messageDateTemp.setSentDate(sentDate);
		messageDateTemp.setText("datedatedate&" + sentDate);
		MessageItem messageItemDateTemp = getMessageItem(messageDateTemp);
		mMessagesList.add(0, messageItemDateTemp);
	}

	/**
	 * Drops everything loaded so far, including earlier pages, and loads only the latest
	 * MAX_MESSAGES_A_FETCH again.
	 */
	private void refreshMessageList() {
		mMessagesList.clear();
		mCountFetchedMessages = 0;
		loadMessage(SMSUtil.MAX_MESSAGES_A_FETCH, 0);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The flag distinguishes an account choice from a message action, since both use small
		// item ids.
		if (mMenuMultiAccounts) {
			if (mMessage != null) {
				mMessage.setAccountId(mEnabledMessageAccounts.get(
						item.getItemId()).mId);
				// The default account id read before sending is written back afterwards, keeping
				// it as it was before the send call.
				String oldDefAccount = InstanceEx.Registration
						.getDefaultAccountId();
				sendMessage(mEnabledMessageAccounts.get(item.getItemId()).mTitle);
				InstanceEx.Registration.setDefaultAccountId(oldDefAccount);
			}
			mMenuMultiAccounts = false;
			return super.onContextItemSelected(item);
		} else {
			int position = 0;

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			if (info == null) {
				position = 0;
			} else {
				// When earlier messages are available, the adapter row position is reduced by one
				// to get the index into mMessagesList.
				position = areAvailableEarlierMessages() ? info.position - 1
						: info.position;
			}
			if (item.getItemId() == MENU_ID_DELETE) {
				alertDialogDeleteMessage(position);
			} else if (item.getItemId() == MENU_ID_COPY) {
				// The copied text is kept in the text field's tag until a paste reads it.
				mTextField.setTag(mMessagesList.get(position).getMessage()
						.getText());
			} else if (item.getItemId() == MENU_ID_PASTE) {
				// The pasted text is appended after the trimmed current input, and the caret is
				// moved to the end of the result.
				final String s = getInputMessage()
						+ (mTextField.getTag() == null ? ""
								: (String) mTextField.getTag());
				final int NUM_CHAR = SMSUtil.MAX_CHAR_A_MESSAGE;
				// When the combined text is over NUM_CHAR characters, it is cut to its first
				// NUM_CHAR - 1.
				final String result = (NUM_CHAR - s.length()) >= 0 ? s : s
						.substring(0, NUM_CHAR - 1);
				mTextField.setText(result);
				mTextField.setSelection(result.length());
			}
			return true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-run on each resume so the add/view contact button follows the current contact lookup.
		if (mNumbers.size() == 1) {
			initViewsForOnlyOneRecipient();
		}
		refreshMessageListView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Android's default onCreateDialog(int, Bundle) calls this method, so these dialogs are
	 * reached when Util.createCallErrorDialog returns null for the id.
	 */
	protected Dialog onCreateDialog(int id) {

		switch (id) {

		case DIALOG_SENDING: {
			return Util.createAlertDialog(this, R.string.error,
					R.string.sending_message, null, null, R.string.ok, null);
		}

		case DIALOG_DELETE_MESSAGE_FAIL: {
			return Util.createAlertDialog(this, R.string.error,
					R.string.message_delete_fail, null, null, R.string.ok, null);
		}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Load addresses to view.
	 */
	private void loadRecipientsToView() {
		for (int i = 0; i < mNumbers.size(); i++) {
			String str = mNumbers.get(i);
			String contact = SMSUtil.getContactName(ListMessageActivity.this, mNumbers.get(i));
			// Each recipient gets a button showing the contact name, or the raw address when no
			// contact is found.
			mListRecipientsButtons.addView(createAddressView(TextUtils.isEmpty(contact) ? str : contact));
		}
	}

	private View createAddressView(String text) {

		Button button = (Button) getLayoutInflater().inflate(
				R.layout.contact_bubble_detail, null);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The child index is reduced by one to map the clicked button to its entry in
				// mNumbers.
				final int indexOfChild = mListRecipientsButtons.indexOfChild(v) - 1;
				String number = mNumbers.get(indexOfChild);
				String contactName = SMSUtil.getContactName(ListMessageActivity.this, number);

				if (TextUtils.isEmpty(contactName)) {
					SMSUtil.addToContact(ListMessageActivity.this, number);
				} else {
					SMSUtil.viewContact(ListMessageActivity.this, number);
				}

			}
		});
		return button;
	}

	/**
	 * Set the text field addresses to visible and loads addresses.
	 */
	private void showRecipientsText() {
		mListRecipientsButtons.setVisibility(View.GONE);
		SMSUtil.loadAddressesAsText(this, mListRecipientsText, mNumbers);
		mListRecipientsText.setVisibility(View.VISIBLE);
	}

	/***
	 * Set the button addresses to visible.
	 */
	private void showRecipientsButton() {
		mListRecipientsButtons.setVisibility(View.VISIBLE);
		mListRecipientsText.setVisibility(View.GONE);
	}

	private void refreshMessageListView() {
		((ListMessageAdapter) mListViewMessage.getAdapter()).notifyDataSetChanged();
		mListViewMessage.invalidateViews();
	}

	private MessageItem getMessageItem(SMS.Message message) {
		MessageItem messageItem = new MessageItem();
		messageItem.setMessage(message);
		// The account title is shown per message only with several accounts; it stays null when no
		// enabled account id matches.
		if (mEnabledMessageAccounts.size() > 1) {
			String accountId = message.getAccountId();
			String number = null;
			for (ListData listData : mEnabledMessageAccounts) {
				if (listData.mId.equals(accountId)) {
					number = listData.mTitle;
					break;
				}
			}
			messageItem.setNumber(number);
		}
		return messageItem;
	}

	public void addMessageToList(SMS.Message message) {
		if (message != null
				&& message.getRecipients().equals(mRecipients)) {
			refreshMessageList();
			InstanceEx.Messaging.markConversationRead(mRecipients);
			refreshMessageListView();
		}
	}

	/***
	 * Displays an alert dialog that deletes the message and refreshes the
	 * message list.
	 * 
	 * @param position
	 */
	private void alertDialogDeleteMessage(final int position) {

		AlertDialog alertDialog = Util.createAlertDialog(
				this,
				R.string.delete,
				R.string.delete_message,
				R.string.cancel,
				null,
				R.string.delete,
				new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The position is captured when the dialog is built, so the entry is
						// looked up again only after the user confirms.
						SMS.Message message = mMessagesList.get(position).getMessage();
						if (message != null) {
							if (!InstanceEx.Messaging.deleteMessage(message.getMessageId())) {
								showDialog(DIALOG_DELETE_MESSAGE_FAIL);
							} else {
								// The row is removed locally only after the delete call reports
								// success; a failure shows DIALOG_DELETE_MESSAGE_FAIL and keeps
								// the row.
								mMessagesList.remove(position);
								refreshMessageListView();
							}
						}
					}
				});

		alertDialog.show();
		TextUtil.updateTextSizeButton(alertDialog);
	}

	protected Dialog onCreateDialog(int id, Bundle args) {
		// Call error dialogs take priority; other ids fall through to the superclass and so to
		// onCreateDialog(int).
		Dialog d = Util.createCallErrorDialog(id, this);
		if (d == null) {
			d = super.onCreateDialog(id, args);
		}
		return d;
	}

	/***
	 * Loading earlier messages for current conversation.
	 */
	@Override
	public void onLoadEarlierMessages() {
		// Index 0 is normally the date row from the last load, which has the oldest loaded
		// message's time; subtracting 1 makes the fetch return only older messages.
		final long dateFromLastMessage = mMessagesList.get(0).getMessage().getSentDate() - 1;
		loadMessage(SMSUtil.MAX_MESSAGES_A_FETCH, dateFromLastMessage);
		scrollListToEnd(false);
		refreshMessageListView();
	}

	/**
	 * @return true if found available more messages.
	 */
	@Override
	public boolean areAvailableEarlierMessages() {

		// No limit is set, so the fetch count is compared with the total loaded so far; a larger
		// count means more messages exist.
		SMS.FetchConstraint constraint = new SMS.FetchConstraint();
		constraint.recipients = mRecipients;

		final SMS.FetchResult result = InstanceEx.Messaging.fetchMessages(constraint);

		if (result != null && result.getFetchedCount() > mCountFetchedMessages) {
			return true;
		}
		return false;
	}
}
