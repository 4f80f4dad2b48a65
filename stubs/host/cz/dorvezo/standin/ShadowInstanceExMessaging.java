/*
 * Routes each InstanceEx.Messaging call to the EngineMessages store; calls that take an
 * SMS.Message first unwrap it through msg to the EngineMessages.Msg its ShadowSMSMessage holds, so
 * sending and saving drafts act on that shared record.
 */
package cz.dorvezo.standin;

import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the native engine: InstanceEx.Messaging over {@link EngineMessages}. Drafts and
 * conversations are named by the recipients string the app passes (its parameters say accountId).
 */
@Implements(InstanceEx.Messaging.class)
public class ShadowInstanceExMessaging {
	private static EngineMessages.Msg msg(SMS.Message message) {
		return ((ShadowSMSMessage) Shadow.extract(message)).msg;
	}

	@Implementation
	protected static boolean sendMessage(SMS.Message message) {
		return EngineMessages.send(msg(message));
	}

	@Implementation
	protected static boolean cancelSendMessage(int messageId) {
		return EngineMessages.cancelSend(messageId);
	}

	@Implementation
	protected static SMS.Message loadDraftMessage(String key) {
		return EngineMessages.loadDraft(key);
	}

	@Implementation
	protected static boolean saveDraftMessage(String key, SMS.Message message) {
		return EngineMessages.saveDraft(key, msg(message));
	}

	@Implementation
	protected static void clearDraftMessage(String key) {
		EngineMessages.clearDraft(key);
	}

	@Implementation
	protected static boolean deleteConversation(String recipients) {
		return EngineMessages.deleteConversation(recipients);
	}

	@Implementation
	protected static boolean deleteMessage(int messageId) {
		return EngineMessages.delete(messageId);
	}

	@Implementation
	protected static boolean deleteMessages(int[] messageIds) {
		return EngineMessages.delete(messageIds);
	}

	@Implementation
	protected static boolean deleteAll() {
		return EngineMessages.deleteAll();
	}

	@Implementation
	protected static SMS.FetchResult fetchTopConversations(int offset, int limit) {
		return EngineMessages.topConversations(offset, limit);
	}

	@Implementation
	protected static SMS.FetchResult fetchMessages(SMS.FetchConstraint constraint) {
		return EngineMessages.fetch(constraint);
	}

	@Implementation
	protected static SMS.Message fetchMessage(int id) {
		return EngineMessages.fetch(id);
	}

	@Implementation
	protected static int getConversationCount() {
		return EngineMessages.conversationCount();
	}

	@Implementation
	protected static int getTotalCount() {
		return EngineMessages.totalCount();
	}

	@Implementation
	protected static int getTotalUnreadCount() {
		return EngineMessages.unreadCount();
	}

	@Implementation
	protected static void markConversationRead(String recipients) {
		EngineMessages.markRead(recipients);
	}
}
