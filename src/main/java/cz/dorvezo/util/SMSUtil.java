package cz.dorvezo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.module.sms.ui.ListMessageActivity;
import cz.dorvezo.module.sms.ui.NewMessageActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;

import java.util.List;

public class SMSUtil {
	public static final int ID_SOUND_SMS_INCOMING_LARGE = R.raw.s1 ;
	public static final int ID_SOUND_SMS_INCOMING_SMALL = R.raw.received_message ;
	public static final int ID_SOUND_SMS_OUTCOMING = R.raw.sent_message ;
	
	public static final String RECIPIENT_SEPARATE_SHOW = ", ";
	public static final long PERIOD_A_TIME_SHOW = 3600000; // a hour
    public static final String MESSAGE_RECIPIENT = "recipient";
    public static final String MESSAGE_CONTENT = "content";
    public static final String MESSAGE_SENDER_ID = "sender_id";
    public static final String SIGN_DATE = "date" + "date" + "date&";
    public static final String SMS_SEND_RESULT_FAIL = "fail";
	public static final int MAX_MESSAGES_A_FETCH = 25;
    public static final int MAX_CHAR_A_MESSAGE = 160;
	public static final String[] PHONE_PROJECTION = new String[] {
		ContactsContract.CommonDataKinds.Phone._ID,
		ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
		ContactsContract.Data.CONTACT_ID,
		ContactsContract.CommonDataKinds.Phone.LABEL,
		ContactsContract.CommonDataKinds.Phone.NUMBER
	};
	
    /**
     * These indexes must follow the order of PHONE_PROJECTION. Reordering the projection without
     * updating them reads the wrong columns.
     */
    public static final int ID_COLUMN_INDEX = 0;
    public static final int KEY_COLUMN_INDEX = 1;
    public static final int NAME_COLUMN_INDEX = 2;
    public static final int CONTACT_ID_COLUMN_INDEX = 3;
    public static final int LABEL_COLUMN_INDEX = 4;
    public static final int NUMBER_COLUMN_INDEX = 5;
	
	public static final String[] CONTACT_PROJECTION = {
		"_id", "lookup", "display_name", "_id", "_id", "_id"
	};

	// This will retrieve the contact name for the phone number.
    public static String getContactName(Context activity, String phoneNumber) {
    	String name = null;
        try {
        	// Returns null both when nothing matches and when the query fails. The name is read at
        	// NAME_COLUMN_INDEX, so the lookup cursor must use the PHONE_PROJECTION column layout.
        	Cursor c = Contact.Phone.Lookup.query(activity.getContentResolver(), phoneNumber);
        	if (c.moveToFirst()) {
        		name = c.getString(NAME_COLUMN_INDEX);
        	}
        } catch (Exception ex) {
        	ex.printStackTrace();
            name = null;
        }
        return name;
    }
    
    public static String getContactNumber(Activity activity, String name) {
    	String number = null;
        try {
        	String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?";
        	// Only the first row with an exactly equal display name is used.
        	Cursor c = activity.managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, selection, new String[] { name }, null);
        	if (c.moveToFirst()) {
        		number = c.getString(NUMBER_COLUMN_INDEX);
        	}
        } catch (Exception ex) {
        	ex.printStackTrace();
            number = null;
        }
        
        return number;
    }
    
    public static long getContactId(Activity activity, String numberAddress) {
    	long contactId = 0;
        try {
        	String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + "=?";
        	Cursor c = activity.managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, selection, new String[] { numberAddress }, null);
        	if (c.moveToFirst()) {
        		// The method returns 0 when the number has no match or the query fails.
        		contactId = c.getLong(CONTACT_ID_COLUMN_INDEX);
        	}
        } catch (Exception ex) {
        	ex.printStackTrace();
            contactId = 0;
        }
        
        return contactId;
    }

    public static String getContactKey(Activity activity, String numberAddress) {
    	String contactKey = null;
        try {
        	String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + "=?";
        	Cursor c = activity.managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, selection, new String[] { numberAddress }, null);
        	if (c.moveToFirst()) {
        		contactKey = c.getString(KEY_COLUMN_INDEX);
        	}
        } catch (Exception ex) {
        	ex.printStackTrace();
            contactKey = null;
        }
        
        return contactKey;
    }
    
    public static SMS.Message createMessage(String messageContent, List<String> recipentList) {
    	SMS.Message message = SMS.Message.create();
		message.setText(messageContent);
		message.setDirection(SMS.Direction.outgoing);
		for (int i = 0; i < recipentList.size(); i++) {
			String recipentName = recipentList.get(i);
			// Each entry may be a name or a number. When no number is found for it, the entry
			// itself is sent as the recipient address.
			String recipentNumber = Util.getNumberABMatching(SoftphoneApplication.sInstance, recipentName);
			if (recipentNumber == null) {
				recipentNumber = recipentName;
			}
			message.addRecipient(new SMS.Recipient(recipentNumber));
		}
		return message;
    }
    
    public static String getContactString(Activity activity,List<String> recipentsAddressList) {
    	String finalString = "";
    	String name = null;
    	for (int i = 0; i < recipentsAddressList.size(); i++) {
    		String recipentAddress = recipentsAddressList.get(i);
    		name = SMSUtil.getContactName(activity, recipentAddress);
    		// The separator is added only after a non-empty part. For example, where "123"
    		// resolves to a name and "456" does not, the result is "<name>, 456".
    		if (!TextUtils.isEmpty(finalString)) {
    			finalString += SMSUtil.RECIPIENT_SEPARATE_SHOW;
        	}
        	finalString += TextUtils.isEmpty(name) ? recipentAddress : name; 
    	}
    	return finalString;
    }
    
    public static void playSound(Context activity, int resourceID) {
    	try { 
    		// This builds an android.resource URI from the package name and the raw resource id.
    		// Any failure, including a null Ringtone, is caught and only logged.
    		Uri notification = Uri.parse("android.resource://" + activity.getPackageName() + "/" + resourceID);
    	    Ringtone r = RingtoneManager.getRingtone(activity, notification); 
    	    r.play(); 
    	} catch (Exception e) {
    	    e.printStackTrace(); 
    	} 	
    }
    
    public static void addToContact(Activity activity, String number) {
    	Intent contactIntent = new Intent(android.content.Intent.ACTION_INSERT, Contact.CONTENT_URI);  
    	contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
    	try {
    		activity.startActivity(contactIntent);
    	} catch (ActivityNotFoundException e) {
    		Toast.makeText(activity, R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();
    	}
    }
    
    public static void viewContact(Activity activity, String number) {
		Intent contactIntent = new Intent(activity, Settings.contactDetailActivity);
		// When the number has no contact, the lookup uri is built from id 0 and a null key.
		long id = getContactId(activity, number);
		String key = getContactKey(activity, number);
		Uri lookupUri = Contact.Utils.getLookupUri(id , key);
		contactIntent.setData(lookupUri);
		activity.startActivity(contactIntent);
    }

    /**
     * "always" enables messaging. "auto" enables it when any message is stored, or else when an
     * enabled account is ready for messaging. Any other value, or null, disables it.
     */
    public static boolean isEnabled() {
    	boolean isEnabled = false;
		String smsState = SoftphoneApplication.sAppContext.showSmsTab.get();
		if (smsState != null) {
			if (smsState.equals("always")) {
				isEnabled = true;
			} else if (smsState.equals("auto")) {
				if (InstanceEx.Messaging.getTotalCount() > 0) {
					isEnabled = true;
				} else {
					int[] localAccountList = Instance2.Registration.getEnabledAccounts();
					for (int i = 0; i < localAccountList.length; i++) {
						int accountID = localAccountList[i];
						String username = Instance2.Registration.getAccountId(accountID);
						if (username != null && InstanceEx.Registration.accountReadyForMessaging(username)) {
							isEnabled = true;
							break;
						}
					}
				}
			}
		}
		return isEnabled;
    }

    public static void updateNumberSMSUnread() {
		MainTabActivity mainTabActivity = (MainTabActivity)SoftphoneApplication.sInstance.mRunningActivities.getLastOf(MainTabActivity.class);

		if (mainTabActivity != null) {
			// The messaging tab must be at TAB_INDEX_SMS, and its view must contain R.id.count.
			View tabBarSMS = mainTabActivity.getTabView(MainTabActivity.TAB_INDEX_SMS);
			if (tabBarSMS != null) {
				TextView countSMSView = (TextView) tabBarSMS.findViewById(R.id.count);
				int unreadCount = InstanceEx.Messaging.getTotalUnreadCount();
				countSMSView.setText(String.valueOf(unreadCount));
				// INVISIBLE is used rather than GONE, so the badge keeps its layout space when the
				// count is zero.
				countSMSView.setVisibility(unreadCount > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		}
    }

	/**
	 * Count number of unread SMS retrieved from database, and return abbreviated content (sender + text) of
	 * first few up to length of <code>firstFew</code>
	 * @param firstFew - if not-NULL, it gets filled with abbreviated content of unread messages
	 * @return number of unread messages
	 */
	public static int countUnreadSMS(String[] firstFew) {
		SMS.FetchResult messagesInfo = InstanceEx.Messaging.fetchMessages(new SMS.FetchConstraint());
		int totalMessages = messagesInfo.getFetchedCount();
		int totalUnread = 0;
		for (int iMessage = 0; iMessage < totalMessages; ++iMessage) {
			SMS.Message message = messagesInfo.getMessage(iMessage);
			// A fetched entry counts once whenever it has any unread messages, however many it
			// has.
			if (message.getUnreadCount() > 0) {
				// Only the first firstFew.length unread entries are summarised, but counting
				// continues. A 2-slot array with 5 unread fills slots 0 and 1 and the method
				// returns 5.
				if (firstFew != null  &&  firstFew.length > totalUnread) {
					firstFew[totalUnread] = getAbbreviatedMessage(message);
				}
				++totalUnread;
			}
		}
		return totalUnread;
	}

	public static String getAbbreviatedMessage(SMS.Message message) {
		String s = String.format(AndroidUtil.getResourceString(R.string.sms_recipient_message),
				message.getRecipient(0).address,
				message.getText());
		// Text longer than 128 characters is cut to its first 127 characters before the ellipsis
		// format is applied. Only the first recipient is shown.
		if (s.length() > 128) {
			s = String.format(AndroidUtil.getResourceString(R.string.ellipsis),
					s.substring(0, 127));
		}
		return s;
	}

    public static void startActivityForMessage(Context context, CallEntry callHistory) {
    	Intent smsIntent = null;
    	String phoneNumber = callHistory.getNumber();
    	SMS.FetchConstraint fetchConstraint = new SMS.FetchConstraint();
    	// One result is enough to tell whether a conversation with this number already exists.
    	fetchConstraint.limit = 1;
    	fetchConstraint.recipients = phoneNumber + "&";
		SMS.FetchResult result = InstanceEx.Messaging.fetchMessages(fetchConstraint);
		if (result != null && result.getFetchedCount() > 0) {
			smsIntent = new Intent(context, ListMessageActivity.class);
			// An existing conversation is opened with the "&"-terminated recipient key used in the
			// fetch above. A new message gets the bare number.
			smsIntent.putExtra(SMSUtil.MESSAGE_RECIPIENT, phoneNumber + "&");
		} else {
			smsIntent = new Intent(context, NewMessageActivity.class);
			smsIntent.putExtra(SMSUtil.MESSAGE_RECIPIENT, phoneNumber);
		}
		// This flag is needed because context may not be an Activity.
		smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(smsIntent);
    }
    
    /**
     * load addresses, if length is larger "RECIPIENT_TEXT_MAX_LENGTH" it will be shortened to
     * "first recipients & x more…" or "To multiple recipients (n)"
     */
    private static final int RECIPIENT_TEXT_MAX_LENGTH = 25;
    public static void loadAddressesAsText (Context context, TextView listRecipientsTextView, List<String> phoneNumbers) {
    	listRecipientsTextView.setText(context.getString(R.string.to) + " ");
    	String realText = "";
    	String displayText = "";
    	String and = " & ";
    	String moreSuffix = " " + context.getString(R.string.more) + "…";
    	String multiRecipients = context.getString(R.string.to) + " " + context.getString(R.string.multi_recipents) + " ";
    	// This is the fixed length of the " & N more…" suffix minus its digits. addSize adds the
    	// digit count, so 12 remaining adds 2.
    	int fixLength = and.length() + moreSuffix.length();
    	for (int indexNum = 0; indexNum < phoneNumbers.size(); indexNum++ ) {
    		String number = phoneNumbers.get(indexNum);
    		String name = SMSUtil.getContactName(context, number);
    		if (indexNum == 0) {
    			listRecipientsTextView.append(TextUtils.isEmpty(name) ? number : name);
    			realText = listRecipientsTextView.getText().toString();
    		} else {
    			/*
    			 * If the first recipient alone is already longer than the max
    			 * defined constant, show only the multiple recipients title
    			 * with the number of people: "To multiple recipients (n)"
    			 */
    			if (indexNum == 1 && realText.length() > RECIPIENT_TEXT_MAX_LENGTH) {
    				listRecipientsTextView.setText(multiRecipients + "(" + phoneNumbers.size() + ")");
    				break;
    			} 
    			listRecipientsTextView.append(RECIPIENT_SEPARATE_SHOW + (TextUtils.isEmpty(name) ? number : name));
    			int remainNumbersSize = phoneNumbers.size() - indexNum;
    			int addSize = fixLength + String.valueOf(remainNumbersSize).length();
    			// The text can only exceed the limit after this check has already set displayText.
    			// So the text set below is never empty, and a list that stays within the limit is
    			// shown in full.
    			if (listRecipientsTextView.getText().length() + addSize > RECIPIENT_TEXT_MAX_LENGTH && TextUtils.isEmpty(displayText)) {
    				displayText = realText + and + remainNumbersSize + moreSuffix;
    			} else {
    				realText = listRecipientsTextView.getText().toString();
    			}
    			if (listRecipientsTextView.getText().length() > RECIPIENT_TEXT_MAX_LENGTH) {
    				listRecipientsTextView.setText(displayText);
    				break;
    			}
    		}
    	}
    }
}
