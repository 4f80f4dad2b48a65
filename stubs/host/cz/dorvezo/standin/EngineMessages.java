package cz.dorvezo.standin;

import android.text.TextUtils;

import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the native engine's message store: the message table, conversations (account
 * and recipients), fetches with their constraint, drafts by key, and sending, which moves a
 * message from Sending to SendSuccessful after SEND_MS (SendFailed when its account is not
 * ready for messaging). Recipients are written as URL-encoded addresses each followed by '&amp;'.
 */
public final class EngineMessages {
	static final long SEND_MS = 1000;

	/** One message; SMS.Message objects (ShadowSMSMessage) point at one of these. */
	static final class Msg {
		int id;
		String accountId;
		final List<SMS.Recipient> recipients = new ArrayList<SMS.Recipient>();
		String text;
		long sentDate;
		SMS.Direction direction = SMS.Direction.unknown;
		SMS.Status status = SMS.Status.Initial;
		boolean unread, dirty;
		final Set<String> sentTo = new HashSet<String>();

		Msg copy() {
			Msg m = new Msg();
			m.accountId = accountId;
			for (SMS.Recipient r : recipients)
				m.recipients.add(copy(r));
			m.text = text;
			m.sentDate = sentDate;
			m.direction = direction;
			m.status = status;
			m.unread = unread;
			m.sentTo.addAll(sentTo);
			return m;
		}

		static SMS.Recipient copy(SMS.Recipient r) {
			SMS.Recipient c = new SMS.Recipient(r.address);
			c.title = r.title;
			c.contactId = r.contactId;
			return c;
		}

		/** "addr1&amp;addr2&amp;" with each address URL-encoded. */
		String recipients() {
			StringBuilder sb = new StringBuilder();
			for (SMS.Recipient r : recipients) {
				try {
					sb.append(URLEncoder.encode(r.address, "UTF-8")).append('&');
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
			return sb.toString();
		}

		String conversation() {
			return accountId + "|" + addresses(recipients());
		}
	}

	private static final List<Msg> sMessages = new ArrayList<Msg>();
	private static final Map<String, Msg> sDrafts = new HashMap<String, Msg>();
	private static int sNextId;

	private EngineMessages() {
	}

	public static void reset() {
		sMessages.clear();
		sDrafts.clear();
		sNextId = 0;
	}

	/** The addresses of a recipients string, decoded and sorted, so two strings naming the same people compare equal. */
	static String addresses(String recipients) {
		List<String> list = new ArrayList<String>();
		for (String part : recipients.split("&")) {
			if (part.isEmpty())
				continue;
			try {
				list.add(URLDecoder.decode(part, "UTF-8"));
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				list.add(part);
			}
		}
		Collections.sort(list);
		return TextUtils.join("&", list);
	}

	static SMS.Message wrap(Msg msg, int unreadCount) {
		SMS.Message message = new SMS.Message();
		ShadowSMSMessage shadow = Shadow.extract(message);
		shadow.msg = msg;
		shadow.unreadCount = unreadCount;
		return message;
	}

	static SMS.FetchResult result(List<SMS.Message> messages, int total) {
		SMS.FetchResult result = EngineCalls.build(SMS.FetchResult.class);
		ShadowSMSFetchResult shadow = Shadow.extract(result);
		shadow.messages.addAll(messages);
		shadow.total = total;
		return result;
	}

	private static Msg find(int id) {
		for (Msg msg : sMessages)
			if (msg.id == id)
				return msg;
		return null;
	}

	private static void fireState(int id) {
		EngineCalls.toObserverEx(o -> o.onMessageStateChanged(id));
	}

	/** Stores the message as outgoing on its account (the default one when unset) and sends it. */
	static boolean send(Msg msg) {
		if (msg.recipients.isEmpty())
			return false;
		if (TextUtils.isEmpty(msg.accountId))
			msg.accountId = Engine.defaultAccountId();
		if (msg.id == 0) {
			msg.id = ++sNextId;
			sMessages.add(msg);
		}
		msg.sentDate = EngineCalls.now();
		msg.direction = SMS.Direction.outgoing;
		msg.status = SMS.Status.Sending;
		msg.unread = false;
		msg.dirty = false;
		msg.sentTo.clear();
		fireState(msg.id);
		Engine.postDelayed(() -> {
			if (msg.status != SMS.Status.Sending || !sMessages.contains(msg))
				return;
			if (InstanceEx.Registration.accountReadyForMessaging(msg.accountId)) {
				for (SMS.Recipient r : msg.recipients)
					msg.sentTo.add(r.address);
				msg.status = SMS.Status.SendSuccessful;
			} else {
				msg.status = SMS.Status.SendFailed;
			}
			fireState(msg.id);
		}, SEND_MS);
		return true;
	}

	static boolean cancelSend(int id) {
		Msg msg = find(id);
		if (msg == null || msg.status != SMS.Status.Sending)
			return false;
		msg.status = SMS.Status.SendFailed;
		fireState(id);
		return true;
	}

	/** A message arrives from the network; fires onIncomingMessage. */
	static int receive(String accountId, String from, String text) {
		Msg msg = new Msg();
		msg.id = ++sNextId;
		msg.accountId = accountId;
		msg.recipients.add(new SMS.Recipient(from));
		msg.text = text;
		msg.sentDate = EngineCalls.now();
		msg.direction = SMS.Direction.incoming;
		msg.unread = true;
		sMessages.add(msg);
		EngineCalls.toObserverEx(o -> o.onIncomingMessage(msg.id));
		return msg.id;
	}

	static SMS.Message fetch(int id) {
		Msg msg = find(id);
		return msg == null ? null : wrap(msg, -1);
	}

	static boolean saveDraft(String key, Msg msg) {
		sDrafts.put(key, msg.copy());
		return true;
	}

	static SMS.Message loadDraft(String key) {
		Msg draft = sDrafts.get(key);
		return draft == null ? null : wrap(draft.copy(), -1);
	}

	static void clearDraft(String key) {
		sDrafts.remove(key);
	}

	/** Deletes the messages sent to these recipients, and their draft. */
	static boolean deleteConversation(String recipients) {
		String addresses = addresses(recipients);
		sDrafts.remove(recipients);
		return sMessages.removeIf(m -> addresses(m.recipients()).equals(addresses));
	}

	static boolean delete(int id) {
		return sMessages.removeIf(m -> m.id == id);
	}

	static boolean delete(int[] ids) {
		boolean any = false;
		for (int id : ids)
			any |= delete(id);
		return any;
	}

	static boolean deleteAll() {
		sMessages.clear();
		return true;
	}

	/** Messages matching the constraint (recipients, message id, sent dates from inclusive to exclusive), ordered and paged. */
	static SMS.FetchResult fetch(SMS.FetchConstraint c) {
		String addresses = c.recipients == null ? null : addresses(c.recipients);
		List<Msg> found = new ArrayList<Msg>();
		for (Msg m : sMessages) {
			if (addresses != null && !addresses(m.recipients()).equals(addresses))
				continue;
			if (c.messageId != 0 && m.id != c.messageId)
				continue;
			if ((c.sentDateFrom != 0 && m.sentDate < c.sentDateFrom) || (c.sentDateTo != 0 && m.sentDate >= c.sentDateTo))
				continue;
			found.add(m);
		}
		found.sort((a, b) -> a.sentDate != b.sentDate ? Long.compare(a.sentDate, b.sentDate) : Integer.compare(a.id, b.id));
		if (c.orderDirection == SMS.OrderDirection.descending)
			Collections.reverse(found);
		return result(page(found, c.startAt, c.limit), found.size());
	}

	private static List<SMS.Message> page(List<Msg> list, long offset, int limit) {
		List<SMS.Message> out = new ArrayList<SMS.Message>();
		for (long i = offset; i < list.size() && (limit < 0 || out.size() < limit); i++)
			out.add(wrap(list.get((int) i), -1));
		return out;
	}

	/** The latest message of each conversation, newest first, each carrying its conversation's unread count. */
	static SMS.FetchResult topConversations(int offset, int limit) {
		Map<String, Msg> latest = new LinkedHashMap<String, Msg>();
		Map<String, Integer> unread = new HashMap<String, Integer>();
		for (Msg m : sMessages) {
			String key = m.conversation();
			Msg top = latest.get(key);
			if (top == null || m.sentDate >= top.sentDate)
				latest.put(key, m);
			unread.merge(key, m.unread ? 1 : 0, Integer::sum);
		}
		List<Msg> tops = new ArrayList<Msg>(latest.values());
		tops.sort((a, b) -> Long.compare(b.sentDate, a.sentDate));
		List<SMS.Message> out = new ArrayList<SMS.Message>();
		for (int i = offset; i < tops.size() && (limit < 0 || out.size() < limit); i++)
			out.add(wrap(tops.get(i), unread.get(tops.get(i).conversation())));
		return result(out, tops.size());
	}

	static int conversationCount() {
		Set<String> keys = new HashSet<String>();
		for (Msg m : sMessages)
			keys.add(m.conversation());
		return keys.size();
	}

	static int totalCount() {
		return sMessages.size();
	}

	static int unreadCount() {
		int count = 0;
		for (Msg m : sMessages)
			if (m.unread)
				count++;
		return count;
	}

	static void markRead(String recipients) {
		String addresses = addresses(recipients);
		for (Msg m : sMessages)
			if (addresses(m.recipients()).equals(addresses))
				m.unread = false;
	}
}
