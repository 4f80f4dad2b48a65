package cz.dorvezo.standin;

import cz.dorvezo.libsoftphoneEx.SMS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine: an SMS.Message points at a message of {@link EngineMessages}
 * (a new one until it is sent); a message of a conversation list carries that conversation's
 * unread count.
 */
@Implements(SMS.Message.class)
public class ShadowSMSMessage {
	EngineMessages.Msg msg = new EngineMessages.Msg();
	/** The conversation's unread count, or -1 for a single message. */
	int unreadCount = -1;

	@Implementation
	protected static SMS.Message create() {
		return new SMS.Message();
	}

	@Implementation
	protected int getMessageId() {
		return msg.id;
	}

	@Implementation
	protected String getAccountId() {
		return msg.accountId;
	}

	@Implementation
	protected void setAccountId(String accountId) {
		msg.accountId = accountId;
		msg.dirty = true;
	}

	@Implementation
	protected SMS.Status getStatus() {
		return msg.status;
	}

	@Implementation
	protected String getRecipients() {
		return msg.recipients();
	}

	/** Each recipient's title, or its address when it has none, joined by ",". */
	@Implementation
	protected String getRecipientTitles() {
		StringBuilder sb = new StringBuilder();
		for (SMS.Recipient r : msg.recipients)
			sb.append(sb.length() == 0 ? "" : ",").append(r.title == null || r.title.isEmpty() ? r.address : r.title);
		return sb.toString();
	}

	@Implementation
	protected SMS.Recipient getRecipient(int index) {
		return msg.recipients.get(index);
	}

	@Implementation
	protected int getRecipientCount() {
		return msg.recipients.size();
	}

	@Implementation
	protected void addRecipient(SMS.Recipient recipient) {
		msg.recipients.add(recipient);
		msg.dirty = true;
	}

	@Implementation
	protected void setRecipient(int index, SMS.Recipient recipient) {
		msg.recipients.set(index, recipient);
		msg.dirty = true;
	}

	@Implementation
	protected void removeRecipient(int index) {
		msg.recipients.remove(index);
		msg.dirty = true;
	}

	@Implementation
	protected String getText() {
		return msg.text;
	}

	@Implementation
	protected void setText(String text) {
		msg.text = text;
		msg.dirty = true;
	}

	@Implementation
	protected long getSentDate() {
		return msg.sentDate;
	}

	@Implementation
	protected void setSentDate(long timestamp) {
		msg.sentDate = timestamp;
		msg.dirty = true;
	}

	@Implementation
	protected void setUnread() {
		msg.unread = true;
		msg.dirty = true;
	}

	@Implementation
	protected int getUnreadCount() {
		return unreadCount >= 0 ? unreadCount : msg.unread ? 1 : 0;
	}

	@Implementation
	protected SMS.Direction getDirection() {
		return msg.direction;
	}

	@Implementation
	protected void setDirection(SMS.Direction direction) {
		msg.direction = direction;
		msg.dirty = true;
	}

	@Implementation
	protected boolean isDirty() {
		return msg.dirty;
	}

	/** Marks a recipient as reached; false when the address is not a recipient. */
	@Implementation
	protected boolean setRecipientSent(String address) {
		for (SMS.Recipient r : msg.recipients) {
			if (r.address.equals(address)) {
				msg.sentTo.add(address);
				return true;
			}
		}
		return false;
	}

	@Implementation
	protected int getSuccessfulRecipientCount() {
		return msg.sentTo.size();
	}

	@Implementation
	protected boolean isRecipientSuccessful(String address) {
		return msg.sentTo.contains(address);
	}

	/** The stand-in holds no native memory to free. */
	@Implementation
	protected void release() {
	}
}
