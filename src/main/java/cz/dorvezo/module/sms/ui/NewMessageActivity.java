/*
 * Runs the compose screen for a new SMS: recipients are gathered as bubbles in the address bar
 * from typed text, a contact autocomplete list or the system contact picker, and the matching
 * addresses are kept in mListRecipients. Send checks for recipients, text and a messaging account,
 * then hands everything to ListMessageActivity, asking first which account to use when more than
 * one is ready. Back with pending recipients opens the same context menu on the send button, and
 * the button's Boolean tag switches that menu to save or delete the draft. On create, a stored
 * draft is restored only when no "recipient" extra was passed.
 */
package cz.dorvezo.module.sms.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.components.CustomizeLayout;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class NewMessageActivity extends SoftphoneActivity {
	/**
	 * Single slot key shared by draft load, save and clear, so a saved draft replaces the previous
	 * one.
	 */
	private static final String DRAFT_KEY = "DRAFT";
	/**
	 * Negative ids cannot collide with account menu items, whose ids are list indices from 0
	 * upward; onContextItemSelected relies on this split.
	 */
	private static final int MENU_OPTION_DELETE_DRAFT = -1;
	private static final int MENU_OPTION_SAVE_DRAFT = -2;
	private EditText mTextField;
	private TextView mRecipientsInText;
	private EditText mAddressInput;
	private Button mAddContact;
	private Button mSendButton;
	private ViewGroup mAddressBarContainer;
	private ContactAdapter mContactAdapter;
	private ListView mListContacts;
	/**
	 * Filled once in onCreate and not refreshed; its index order doubles as the account menu item
	 * ids.
	 */
	private List<String> mEnabledMessageAccountIds = null;
	/**
	 * Kept in step with the bubbles that follow the first two children of mAddressBarContainer,
	 * because bubble deletion removes by child index minus 2; add and remove both together.
	 */
	private List<String> mListRecipients = new ArrayList<String>();

	/**
	 * Losing focus commits typed text as recipients; gaining focus asks for the keyboard.
	 */
	protected void initAddressInput() {
		mAddressInput = (EditText) findViewById(R.id.address_input);
		mAddressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String address = getInputAddress();
					if (!TextUtils.isEmpty(address)) {
						// For example "Alice, 123" yields "Alice" and "123", each trimmed and
						// checked for duplicates when added.
						final String[] recipients = address.split(", ");
						for (int i = 0; i < recipients.length; i++) {
							addNumberToListRecipients(recipients[i]);
						}
						mAddressInput.setText("");
					}
				} else {
					// Posted so the keyboard request runs after the focus change has been handled.
					mAddressInput.post(new Runnable() {
						public void run() {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.showSoftInput(mAddressInput, InputMethodManager.SHOW_IMPLICIT);
						}
					});
				}

			}
		});
		mAddressInput.requestFocus();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		mAddressInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keycode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keycode == KeyEvent.KEYCODE_DEL)
							&& TextUtils.isEmpty(getInputAddress())
							&& (mAddressBarContainer.getChildCount() > 2)) {
						// Move focus to the last recipient bubble so it can be deleted
						mAddressBarContainer.getChildAt(mAddressBarContainer.getChildCount() - 1).requestFocus();
					}
				}
				// Returning false lets the EditText still process the key itself.
				return false;
			}
		});
		mAddressInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Typing ", " acts as a separator: for "123, " the index is 3, so "123" is
				// committed and the field cleared; without a separator the text filters the
				// autocomplete list.
				final int index = s.toString().lastIndexOf(", ");
				if (index == -1) { //Not exists string ", "
					mContactAdapter.getFilter().filter(s);
				}else {
					String number = s.toString().substring(0, index);
					if (!TextUtils.isEmpty(number)) {
						addNumberToListRecipients(number);
					}
					mAddressInput.setText("");
				}
			}
		});
	}
	
	protected void initTextField() {
		mTextField = (EditText)findViewById(R.id.sms_text_field);
		// Caps the text at SMSUtil.MAX_CHAR_A_MESSAGE characters.
		mTextField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(SMSUtil.MAX_CHAR_A_MESSAGE)});
		mTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the text collapses recipients into one text line; tapping that line
				// restores the bubbles.
				if (v.isFocused()) {
					showRecipientsInText();
				}
			}
		});
		mTextField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
				TextView numCharsView = (TextView)findViewById(R.id.sms_num_chars);
				numCharsView.setText(s.length() + "/" + SMSUtil.MAX_CHAR_A_MESSAGE);
				// The counter reads like "42/" plus the limit and is shown only once the text
				// wraps past one line.
				numCharsView.setVisibility(mTextField.getLineCount() > 1 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated explicitly so TextUtil can apply the small text size to the whole view tree.
		View contentView = getLayoutInflater().inflate(R.layout.new_message, null);
		setContentView(contentView);
		TextUtil.applyTextSize(contentView, TEXT_SMALL_SIZE);

		mAddressBarContainer = (CustomizeLayout) findViewById(R.id.addressBar_container);
		mAddContact = (Button) findViewById(R.id.add_contact);
		mSendButton = (Button) findViewById(R.id.send_sms);
		mListContacts = (ListView) findViewById(R.id.list_contacts);
		mRecipientsInText = (TextView) findViewById(R.id.address_text);

		// Starts without a cursor; rows appear once address text changes run the filter.
		mContactAdapter = new ContactAdapter(this, null);
		// Computed before the send button can be pressed, since both the send check and the
		// account menu read it.
		mEnabledMessageAccountIds = getEnabledMessageAccountIds();

		initAddressInput();
		initTextField();

		mRecipientsInText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRecipientsInBubble();
			}
		});

		mListContacts.setAdapter(mContactAdapter);
		mListContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The number comes from the row's bound TextView, not from the cursor.
				TextView number = (TextView) v.findViewById(R.id.number);
				addNumberToListRecipients(number.getText().toString());
				mAddressInput.setText("");
				mAddressInput.requestFocus();
			}
		});

		// With typed text the button commits it; otherwise it opens the system contact picker,
		// whose result arrives in onActivityResult.
		mAddContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String address = getInputAddress();
				if (!TextUtils.isEmpty(address)) {
					addNumberToListRecipients(address);
					mAddressInput.setText("");
				} else {
					Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(i, 1);
				}
			}
		});

		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final String address = getInputAddress();
				
				// Checks run in order: some recipient or typed address, a non-blank trimmed
				// message, then at least one ready account.
				if (mListRecipients.isEmpty() && TextUtils.isEmpty(address)) {
					Toast.makeText(getApplicationContext(), R.string.no_recipient, Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(getInputMessage())) {
					Toast.makeText(getApplicationContext(), R.string.empty_message, Toast.LENGTH_SHORT).show();
				} else if (mEnabledMessageAccountIds.isEmpty()) {
					Toast.makeText(getApplicationContext(), R.string.no_message_acc, Toast.LENGTH_SHORT).show();
				} else {
					// A pending typed address is committed first so it is included in the send.
					if (!TextUtils.isEmpty(address)) {
						addNumberToListRecipients(address);
						mAddressInput.setText("");
					}
					if (mEnabledMessageAccountIds.size() > 1) {
						// A false tag makes onCreateContextMenu build the account chooser instead
						// of the draft menu.
						view.setTag(false);
						openMenuContext(view);
					} else {
						sendMessage(mEnabledMessageAccountIds.get(0));
					}
				}
			}
		});

		// With a "recipient" extra only that address is added and the stored draft is left alone;
		// without it the draft is restored and then cleared, so it is loaded only once.
		final String recipient = getIntent().getStringExtra("recipient");
		if (TextUtils.isEmpty(recipient)) {
			final SMS.Message message = InstanceEx.Messaging.loadDraftMessage(DRAFT_KEY);

			if (message != null) {
				mTextField.setText(message.getText());

				for (int i = 0; i < message.getRecipientCount(); i++) {
					addNumberToListRecipients(message.getRecipient(i).address);
				}
			}
			InstanceEx.Messaging.clearDraftMessage(DRAFT_KEY);
		} else {
			addNumberToListRecipients(recipient);
		}
	}

	/**
	 * Registering just around the open shows the menu programmatically without leaving a
	 * long-press menu on the view.
	 */
	private void openMenuContext(View view) {
		registerForContextMenu(view);
		openContextMenu(view);
		unregisterForContextMenu(view);
	}

	/**
	 * Keeps enabled accounts whose id is not null and which report ready for messaging, in the
	 * order getEnabledAccounts returns them.
	 */
	private List<String> getEnabledMessageAccountIds() {
		List<String> enabledList = new ArrayList<String>();
		int[] accountIndices = Instance2.Registration.getEnabledAccounts();
		for (int i = 0; i < accountIndices.length; i++) {
			String accountId = Instance2.Registration.getAccountId(accountIndices[i]);
			if (accountId != null && InstanceEx.Registration.accountReadyForMessaging(accountId)) {
				enabledList.add(accountId);
			}
		}
		return enabledList;
	}
	
	/**
	 * Passes the recipients built by SMSUtil.createMessage, the trimmed text and the sender id to
	 * ListMessageActivity, then clears the draft and finishes.
	 */
	public void sendMessage(String idSender) {
		Intent intent = new Intent(this, ListMessageActivity.class);
		String messageContent = getInputMessage();
		intent.putExtra("recipient", SMSUtil.createMessage(messageContent, mListRecipients).getRecipients());
		intent.putExtra("content", messageContent);
		intent.putExtra("sender_id", idSender);
		startActivity(intent);
		InstanceEx.Messaging.clearDraftMessage(DRAFT_KEY);
		finish();
	}
	
	private String getInputMessage() {
		// Trimmed, so text of only whitespace counts as empty in the send check.
		return mTextField.getText().toString().trim();
	}
	
	private String getInputAddress() {
		return mAddressInput.getText().toString().trim();
	}

	@Override
	protected void onDestroy() {
		// Closes the adapter's current cursor before the activity is torn down.
		mContactAdapter.onDestroy();

		super.onDestroy();
	}
	
	/**
	 * The bubble shows the title (contact name or raw text), while mListRecipients holds the
	 * address.
	 */
	private View createRecipientsBubble(String address) {
		TextView bubbleAddress = (TextView) getLayoutInflater().inflate(R.layout.contact_bubble, null);
		bubbleAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
		bubbleAddress.setText(address);

		bubbleAddress.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keycode, KeyEvent event) {
				boolean handled = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keycode == KeyEvent.KEYCODE_DEL) {
						// Delete removes the bubble only when it is focused, yet the key is
						// consumed either way.
						if (view.isFocused()) {
							// Recipient bubbles follow the first two children of the container
							mListRecipients.remove(mAddressBarContainer.indexOfChild(view) - 2);
							mAddressBarContainer.removeView(view);
						}
						handled = true;
					}
				}
				return handled;
			}
		});

		bubbleAddress.setClickable(true);
		return bubbleAddress;
	}
	
	/**
	 * Blank or already listed addresses are ignored; the duplicate check compares the entered text
	 * before any name is resolved to a number.
	 */
	private void addNumberToListRecipients(String address) {
		address = address.trim();
		if (!TextUtils.isEmpty(address) && !mListRecipients.contains(address)) {
			// A known number gets its contact name as the bubble title, while the typed number is
			// what gets stored.
			String addressTitle = SMSUtil.getContactName(NewMessageActivity.this, address);
			if (TextUtils.isEmpty(addressTitle)) {
				// No contact for this number; the address may be a contact name, so look up its number.
				addressTitle = address;
				String addressNumber = SMSUtil.getContactNumber(NewMessageActivity.this, addressTitle);
				if (!TextUtils.isEmpty(addressNumber)) {
					address = addressNumber;
				}
			}

			// The bubble is appended as the list grows, keeping child index minus 2 equal to the
			// list index.
			mAddressBarContainer.addView(createRecipientsBubble(addressTitle));
			mListRecipients.add(address);
		}
	}
	
	private void showRecipientsInText() {
		mAddressBarContainer.setVisibility(View.GONE);
		mAddContact.setVisibility(View.INVISIBLE);
		// SMSUtil renders the whole recipient list into the one TextView.
		SMSUtil.loadAddressesAsText(NewMessageActivity.this, mRecipientsInText, mListRecipients);
		mRecipientsInText.setVisibility(View.VISIBLE);
	}
	
	private void showRecipientsInBubble() {
		mAddressBarContainer.setVisibility(View.VISIBLE);
		mAddContact.setVisibility(View.VISIBLE);
		mAddressInput.requestFocus();
		mRecipientsInText.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick changes nothing here.
		if (resultCode == RESULT_OK) {

			Cursor cursor = managedQuery(data.getData(), SMSUtil.CONTACT_PROJECTION, null, null, null);
			if (cursor.moveToFirst()) {
				String contactId = null;
				// The loop leaves contactId holding the last row's id of the picked cursor.
				while (true) {
					contactId = cursor.getString(0);
					if (!cursor.moveToNext())
						break;
				}
				// The contact id is concatenated into the selection to find that contact's phone
				// rows.
				Cursor phoneCursor = managedQuery(Phone.CONTENT_URI, SMSUtil.PHONE_PROJECTION, Phone.CONTACT_ID + " = " + contactId, null, null);

				// Column NUMBER_COLUMN_INDEX of the phone projection is read as the number. A contact
				// with one number is added directly, and several numbers open a chooser.
				if (phoneCursor.getCount() == 1) {
					if (phoneCursor.moveToFirst()) {
						addNumberToListRecipients(phoneCursor.getString(SMSUtil.NUMBER_COLUMN_INDEX));
					}
				} else if (phoneCursor.getCount() > 1) {
					final String numbers[] = new String[phoneCursor.getCount()];
					int i = 0;
					// A fresh cursor sits before the first row, so moveToNext starts at row 0 and
					// fills the array in order.
					while (phoneCursor.moveToNext()) {
						numbers[i] = phoneCursor.getString(SMSUtil.NUMBER_COLUMN_INDEX);
						i++;
					}

					// A choice from the dialog is added later, after the input below has already
					// been cleared.
					new AlertDialog.Builder(this).setCustomTitle(Util.createDialogTitle(this, getString(R.string.recipient_many_numbers))).setItems(numbers, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							addNumberToListRecipients(numbers[which]);
						}
					}).show();
				}
			}
			mAddressInput.setText("");
			mAddressInput.requestFocus();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Typed text is committed and then the draft menu opens; with no text and no recipients, back
	 * behaves normally.
	 */
	@Override
	public void onBackPressed() {
		String address = getInputAddress();
		
		if (!TextUtils.isEmpty(address)){
			addNumberToListRecipients(address);
			mAddressInput.setText("");
		} else if (mListRecipients.isEmpty()) {
			super.onBackPressed();
			return;
		}
		// A true tag makes onCreateContextMenu build the save or delete draft menu.
		mSendButton.setTag(true);
		openMenuContext(mSendButton);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Cleared first because the same view may show either menu.
		menu.clearHeader();
		menu.clear();
		final Object object = view.getTag();
		if (object != null && object instanceof Boolean) {
			final boolean isSaveDraft = (Boolean) object;
			if (isSaveDraft) {
				menu.setHeaderTitle(R.string.menu_leave_message);
				menu.add(Menu.NONE, MENU_OPTION_DELETE_DRAFT, 0, R.string.menu_delete_draft);
				menu.add(Menu.NONE, MENU_OPTION_SAVE_DRAFT, 0, R.string.menu_save_draft);
			} else {
				menu.setHeaderTitle(R.string.pick_an_account);
				// Each item id is the account's index in mEnabledMessageAccountIds; accounts not
				// found are skipped, and the remaining ids still match their indices.
				for (int indexMenu = 0; indexMenu < mEnabledMessageAccountIds.size(); indexMenu++) {
					XMLTree account = Instance2.Registration.findAccountById(mEnabledMessageAccountIds.get(indexMenu));
					if (account != null) {
						String title = account.getChildValue("title");
						if (TextUtils.isEmpty(title)){
							// A missing title shows as an empty item rather than failing.
							title = "";
						}
						menu.add(Menu.NONE, indexMenu, 0, title);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();
		// Ids from 0 to size minus 1 are accounts; the negative ids are draft options.
		if (0 <= id && id < mEnabledMessageAccountIds.size()) {
			sendMessage(mEnabledMessageAccountIds.get(id));
			handled = true;
		} else if (id == MENU_OPTION_DELETE_DRAFT || id == MENU_OPTION_SAVE_DRAFT){
			if (id == MENU_OPTION_DELETE_DRAFT) {
				InstanceEx.Messaging.clearDraftMessage(DRAFT_KEY);
			} else {
				// Saving stores the trimmed text and current recipients; both draft options finish
				// without sending.
				final SMS.Message message = SMSUtil.createMessage(getInputMessage(), mListRecipients);
				InstanceEx.Messaging.saveDraftMessage(DRAFT_KEY, message);
			}
			finish();
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Feeds the autocomplete list with phone entries whose name or number matches the typed text;
	 * the filter supplies each new cursor.
	 */
	private final class ContactAdapter extends CursorAdapter implements Filterable {
		private ContentResolver mContentResolver;

		public ContactAdapter(Context context, Cursor c) {
			// Passing true turns on the adapter's auto-requery of its cursor.
			super(context, c, true);

			mContentResolver = context.getContentResolver();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The holder caches child lookups so bindView avoids repeated findViewById calls.
			View view = getLayoutInflater().inflate(R.layout.autocomplete_contact_item, null);
	        ViewHolder holder = new ViewHolder();
	        holder.name = (TextView) view.findViewById(R.id.name);
	        holder.number = (TextView) view.findViewById(R.id.number);
	        holder.photo = (ImageView) view.findViewById(R.id.photo);
	        view.setTag(holder);
	        
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Relies on the holder set in newView for every recycled row.
			ViewHolder holder = (ViewHolder) view.getTag();

			// Cursor columns are read by position: NAME_COLUMN_INDEX is the name,
			// CONTACT_ID_COLUMN_INDEX is the contact id used for the photo, and NUMBER_COLUMN_INDEX
			// is the number.
			holder.name.setText(cursor.getString(SMSUtil.NAME_COLUMN_INDEX));

			// The photo is loaded during each bind, on the thread doing the binding.
			Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(SMSUtil.CONTACT_ID_COLUMN_INDEX));
			Bitmap photo = Contact.Utils.getPhoto(mContentResolver, Contact.Utils.getContactUri(contactPhotoUri));
			if (photo != null) {
			    holder.photo.setImageBitmap(photo);
			} else {
	        	// Contacts without a photo get the theme silhouette.
	        	holder.photo.setImageDrawable(ThemeManager.getSilhouettePhoto());
			} 
			holder.number.setText(cursor.getString(SMSUtil.NUMBER_COLUMN_INDEX));
		}

		/**
		 * Called from the activity's onDestroy; a null cursor means no filter has run yet.
		 */
		public void onDestroy() {
			if (getCursor() != null) {
				getCursor().close();
			}
		}
		
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// An empty constraint becomes null, giving the pattern "%%", which matches every phone
			// row.
			if (TextUtils.isEmpty(constraint)) {
				constraint = null;
			}

			final Cursor cursor;
			if (getFilterQueryProvider() != null) {
				cursor = getFilterQueryProvider().runQuery(constraint);
			} else {
				// For "ja" the pattern is "%ja%", passed as selection arguments and matched
				// against both display name and number.
				final String pattern = "%" + (constraint == null ? "" : constraint) + "%";
				cursor = mContentResolver.query(Phone.CONTENT_URI, SMSUtil.PHONE_PROJECTION, Phone.DISPLAY_NAME + " like ? or " + Phone.NUMBER + " like ?", new String[]{pattern, pattern}, null);
			}
			return cursor;
		}
		
		/**
		 * Holds the row views that bindView fills.
		 */
		private final class ViewHolder {
			TextView name;
			TextView number;
			ImageView photo;
		}
	}
}
