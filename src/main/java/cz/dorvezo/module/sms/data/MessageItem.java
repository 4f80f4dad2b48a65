package cz.dorvezo.module.sms.data;

import cz.dorvezo.libsoftphoneEx.SMS;

/**
 * A row of the conversation: the message and, when several accounts can message, the title of
 * the account it belongs to.
 */
public class MessageItem {

	private SMS.Message mMessage;
	private String mNumber;

	public SMS.Message getMessage() {
		return mMessage;
	}

	public void setMessage(SMS.Message message) {
		mMessage = message;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}
}
