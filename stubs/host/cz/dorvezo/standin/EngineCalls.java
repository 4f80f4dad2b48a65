package cz.dorvezo.standin;

import android.text.TextUtils;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Call;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.libsoftphone.CallRate;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.HoldStates;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.NatTraversalStatus;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.ResponseStatusLine;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.CodecInfo;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.libsoftphoneEx.CallEx;
import cz.dorvezo.libsoftphoneEx.InstanceEx.Calls.RTPSecurity;
import cz.dorvezo.libsoftphoneEx.ObserverEx;

import java.io.File;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowSystem;

/**
 * Stands in for the native engine's calls: the call table, the groups (conference), hold,
 * transfer and forward, media security with the ZRTP cache, recording into a WAV file per group,
 * call-through and web callback. An outgoing call goes Trying, then Ringing after TRYING_MS, then
 * Established after RINGING_MS more (the remote side answers); the remote side's other moves come
 * from {@link EngineNetwork}. Every change updates the model first and then posts its event.
 */
public final class EngineCalls {
	static final long TRYING_MS = 1000;
	static final long RINGING_MS = 2000;
	/** A hold or resume is reported once its re-INVITE is answered. */
	static final long REINVITE_MS = 100;
	/** Audio packets are 20 ms long and carry 160 bytes of payload plus 12 of RTP header. */
	private static final int PACKET_MS = 20, PACKET_BYTES = 172;

	static final class CallRec {
		final String id;
		final String accountId;
		final String number;
		final CallEntry entry;
		final boolean incoming;
		final long historyId = EngineHistory.newId();
		final long start = now();
		CallState state;
		HoldState local = HoldState.None, remote = HoldState.None;
		Group group;
		long established;
		long ended;
		final StringBuilder dtmf = new StringBuilder();
		boolean read, transferring, forwarding, sasDismissed, enrollmentDismissed;
		String offeredTransfer;
		CallRate.Record rate;

		CallRec(String id, String accountId, String number, CallEntry entry, boolean incoming, CallState state) {
			this.id = id;
			this.accountId = accountId;
			this.number = number;
			this.entry = entry;
			this.incoming = incoming;
			this.state = state;
		}

		boolean answered() {
			return established != 0;
		}
	}

	static final class Group {
		final String id;
		final List<CallRec> calls = new ArrayList<CallRec>();
		RecordState record = RecordState.Initial;
		long recordedMs, recordingSince;
		File file;

		Group(String id) {
			this.id = id;
		}
	}

	/** A ZRTP cache entry of a remote party. */
	private static final class Peer {
		boolean verified, enrollmentAccepted;
		String callerId = "";
	}

	private static final Map<String, CallRec> sCalls = new LinkedHashMap<String, CallRec>();
	/** Closed calls: their history record stays reachable by call id. */
	private static final Map<String, Long> sClosed = new HashMap<String, Long>();
	private static final List<Group> sGroups = new ArrayList<Group>();
	private static final Map<String, Peer> sZrtpCache = new HashMap<String, Peer>();
	private static String sActive = "";
	private static int sNextCall, sNextGroup;
	private static int sSimulatedMicrophone = -1;

	private EngineCalls() {
	}

	public static void reset() {
		sCalls.clear();
		sClosed.clear();
		sGroups.clear();
		sZrtpCache.clear();
		sActive = "";
		sNextCall = 0;
		sNextGroup = 0;
		sSimulatedMicrophone = -1;
	}

	// ---- events ----

	static void toObserver(Consumer<Observer> event) {
		Engine.post(() -> {
			if (Engine.observer != null)
				event.accept(Engine.observer);
		});
	}

	static void toObserverEx(Consumer<ObserverEx> event) {
		Engine.post(() -> {
			if (Engine.observerEx != null)
				event.accept(Engine.observerEx);
		});
	}

	private static void fireState(CallRec call) {
		toObserver(o -> o.onCallStateChanged(call.id));
	}

	private static void fireRepository() {
		toObserverEx(ObserverEx::onCallRepositoryChanged);
	}

	/**
	 * The wall-clock time as the app's framework reads it (System.currentTimeMillis in android.*),
	 * which advances with the main looper's clock that tests drive: dates of calls and messages,
	 * durations.
	 */
	static long now() {
		return ShadowSystem.currentTimeMillis();
	}

	/**
	 * The usage counters (Settings > Usage): an answered call's talk time adds to the total and to
	 * this month's, which moves to the previous month's once a call ends in another month.
	 */
	private static void countTalkTime(long seconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now());
		String month = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH);
		if (!month.equals(Engine.option("talkTimeMonth"))) {
			Engine.setOption("prevMonthTalkTimeInSeconds", Engine.option("thisMonthTalkTimeInSeconds"));
			Engine.setOption("thisMonthTalkTimeInSeconds", "0");
			Engine.setOption("talkTimeMonth", month);
		}
		for (String key : new String[] { "totalTalkTimeInSeconds", "thisMonthTalkTimeInSeconds" })
			Engine.setOption(key, Long.toString(Long.parseLong(Engine.option(key)) + seconds));
	}

	/** Builds the engine's value objects, whose constructors are not public. */
	@SuppressWarnings("unchecked")
	static <T> T build(Class<T> type, Object... args) {
		try {
			Constructor<?> constructor = type.getDeclaredConstructors()[0];
			constructor.setAccessible(true);
			return (T) constructor.newInstance(args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An option or account value that switches something on: set, and not 0/off/false/no/disabled. */
	static boolean on(String value) {
		return value != null && !value.isEmpty() && !value.equals("0") && !value.equalsIgnoreCase("off")
				&& !value.equalsIgnoreCase("false") && !value.equalsIgnoreCase("no") && !value.equalsIgnoreCase("disabled");
	}

	// ---- the call table ----

	static CallRec get(String id) {
		return id == null ? null : sCalls.get(id);
	}

	private static CallRec add(String accountId, String number, CallEntry entry, boolean incoming, CallState state) {
		CallRec call = new CallRec("call-" + ++sNextCall, accountId, number, entry, incoming, state);
		Group group = new Group("group-" + ++sNextGroup);
		group.calls.add(call);
		call.group = group;
		sGroups.add(group);
		sCalls.put(call.id, call);
		return call;
	}

	/** Places an outgoing call on the account (the default one when empty); "" when there is no such account or number. */
	static String place(String accountId, String number, CallEntry entry) {
		if (TextUtils.isEmpty(accountId))
			accountId = Engine.defaultAccountId();
		if (Engine.accountById(accountId) == null || TextUtils.isEmpty(number))
			return "";
		CallRec call = add(accountId, number, entry != null ? entry : CallEntry.createFromNumber(number), false, CallState.Trying);
		activate(call.group);
		fireRepository();
		fireState(call);
		Engine.postDelayed(() -> progress(call, CallState.Trying), TRYING_MS);
		return call.id;
	}

	/** Trying → Ringing (or Error when the account is not registered) → Established, unless the call moved on meanwhile. */
	private static void progress(CallRec call, CallState from) {
		if (call.state != from)
			return;
		if (from == CallState.Trying) {
			if (Engine.registrationState(call.accountId) != RegistrationState.Registered) {
				end(call, CallState.Error, CallHistory.Result.error);
				return;
			}
			call.state = CallState.Ringing;
			fireState(call);
			Engine.postDelayed(() -> progress(call, CallState.Ringing), RINGING_MS);
		} else {
			establish(call);
		}
	}

	private static void establish(CallRec call) {
		call.state = CallState.Established;
		call.established = now();
		audio();
		fireState(call);
	}

	/** A call arrives from the network; fires onIncomingCall. */
	static String incoming(String accountId, String number) {
		CallRec call = add(accountId, number, CallEntry.createFromNumber(number), true, CallState.IncomingTrying);
		fireRepository();
		toObserver(o -> o.onIncomingCall(accountId));
		return call.id;
	}

	/** The oldest incoming call not read yet (of the account, or of any account when null); "" when none. */
	static String readIncoming(String accountId) {
		for (CallRec call : sCalls.values()) {
			if (call.incoming && !call.read && !CallState.isTerminal(call.state)
					&& (accountId == null || accountId.equals(call.accountId))) {
				call.read = true;
				return call.id;
			}
		}
		return "";
	}

	private static boolean ringingIn(CallRec call) {
		return call != null && call.incoming && (call.state == CallState.IncomingTrying
				|| call.state == CallState.IncomingRinging || call.state == CallState.IncomingIgnored);
	}

	static boolean answer(String id) {
		CallRec call = get(id);
		if (!ringingIn(call))
			return false;
		activate(call.group);
		establish(call);
		return true;
	}

	static boolean reject(String id) {
		CallRec call = get(id);
		if (!ringingIn(call))
			return false;
		end(call, CallState.IncomingRejected, CallHistory.Result.rejected);
		return true;
	}

	static boolean ignore(String id) {
		CallRec call = get(id);
		if (!ringingIn(call) || call.state == CallState.IncomingIgnored)
			return false;
		call.state = CallState.IncomingIgnored;
		fireState(call);
		return true;
	}

	static boolean notifyRinging(String id) {
		CallRec call = get(id);
		if (call == null || call.state != CallState.IncomingTrying)
			return false;
		call.state = CallState.IncomingRinging;
		fireState(call);
		return true;
	}

	/** The remote side answers an outgoing call that is still trying or ringing. */
	static boolean remoteAnswer(String id) {
		CallRec call = get(id);
		if (call == null || call.incoming || (call.state != CallState.Trying && call.state != CallState.Ringing))
			return false;
		establish(call);
		return true;
	}

	/** The remote side hangs up: an answered call ends, an outgoing one not answered is busy, an incoming one not answered is missed. */
	static boolean remoteHangUp(String id) {
		CallRec call = get(id);
		if (call == null || CallState.isTerminal(call.state))
			return false;
		if (call.answered())
			end(call, CallState.Terminated, call.incoming ? CallHistory.Result.accepted : CallHistory.Result.answered);
		else if (call.incoming)
			end(call, CallState.IncomingMissed, CallHistory.Result.missed);
		else
			end(call, CallState.Busy, CallHistory.Result.busy);
		return true;
	}

	/** Hangs up a live call; a call already over is taken out of the repository. */
	static boolean close(String id) {
		CallRec call = get(id);
		if (call == null)
			return false;
		if (CallState.isTerminal(call.state))
			destroy(call);
		else if (ringingIn(call))
			end(call, CallState.IncomingRejected, CallHistory.Result.rejected);
		else if (call.answered())
			end(call, CallState.Terminated, call.incoming ? CallHistory.Result.accepted : CallHistory.Result.answered);
		else
			end(call, CallState.Terminated, CallHistory.Result.canceled);
		return true;
	}

	/** The call is over: its history record (with the group's recording) is written, then the events go out. */
	private static void end(CallRec call, CallState state, CallHistory.Result result) {
		call.state = state;
		call.ended = now();
		call.transferring = call.forwarding = false;
		call.offeredTransfer = null;
		Group group = call.group;
		if (group.record == RecordState.Recording && !hasEstablished(group))
			pause(group);
		if (group.record != RecordState.Initial)
			writeRecording(group);
		CallHistory.Record record = liveRecord(call);
		record.result = result;
		EngineHistory.add(record, call.accountId);
		if (call.answered())
			countTalkTime(record.duration);
		audio();
		fireState(call);
		fireRepository();
	}

	private static void destroy(CallRec call) {
		Group group = call.group;
		group.calls.remove(call);
		if (group.calls.isEmpty()) {
			sGroups.remove(group);
			if (sActive.equals(group.id))
				sActive = "";
		}
		sCalls.remove(call.id);
		sClosed.put(call.id, call.historyId);
		fireRepository();
	}

	static int nonTerminalCount() {
		int count = 0;
		for (CallRec call : sCalls.values())
			if (!CallState.isTerminal(call.state))
				count++;
		return count;
	}

	/** A call's record: what history holds once it ended, else built from the running call. */
	static CallHistory.Record record(String id) {
		CallRec call = get(id);
		if (call == null)
			return sClosed.containsKey(id) ? EngineHistory.get(sClosed.get(id)) : null;
		if (CallState.isTerminal(call.state))
			return EngineHistory.get(call.historyId);
		CallHistory.Record record = liveRecord(call);
		record.result = call.answered() ? (call.incoming ? CallHistory.Result.accepted : CallHistory.Result.answered)
				: call.incoming ? CallHistory.Result.unanswered : CallHistory.Result.initiated;
		return record;
	}

	private static CallHistory.Record liveRecord(CallRec call) {
		CallHistory.Record record = new CallHistory.Record();
		record.id = call.historyId;
		record.date = call.start;
		record.duration = call.answered() ? ((call.ended != 0 ? call.ended : now()) - call.established) / 1000 : 0;
		record.title = TextUtils.isEmpty(call.entry.getName()) ? call.number : call.entry.getName();
		record.number = call.number;
		record.recording = call.group.file == null ? null : call.group.file.getPath();
		record.direction = call.incoming ? CallHistory.Direction.incoming : CallHistory.Direction.outgoing;
		return record;
	}

	// ---- hold and groups ----

	static boolean hold(String id, boolean hold) {
		CallRec call = get(id);
		if (call == null || call.state != CallState.Established)
			return false;
		setLocalHold(call, hold);
		audio();
		return true;
	}

	private static void setLocalHold(CallRec call, boolean hold) {
		HoldState state = hold ? HoldState.Held : HoldState.None;
		if (call.local != state) {
			call.local = state;
			Engine.postDelayed(() -> {
				if (Engine.observer != null)
					Engine.observer.onCallHoldStateChanged(call.id);
			}, REINVITE_MS);
		}
	}

	static HoldStates holdStates(String id) {
		CallRec call = get(id);
		return build(HoldStates.class, call == null ? HoldState.None : call.local, call == null ? HoldState.None : call.remote);
	}

	/** The remote side puts an established call on hold or takes it off; fires onCallHoldStateChanged. */
	static void remoteHold(String id, boolean hold) {
		CallRec call = get(id);
		if (call == null || call.state != CallState.Established)
			throw new IllegalStateException("no established call " + id);
		call.remote = hold ? HoldState.Held : HoldState.None;
		toObserver(o -> o.onCallHoldStateChanged(id));
	}

	/** Makes a group the one with audio: its calls are taken off hold and the established calls of the others are held. */
	private static void activate(Group group) {
		sActive = group == null ? "" : group.id;
		for (CallRec call : sCalls.values())
			if (call.state == CallState.Established)
				setLocalHold(call, call.group != group);
		audio();
	}

	/** Voice runs while an established call is not held. */
	private static void audio() {
		boolean voice = false;
		for (CallRec call : sCalls.values())
			voice |= call.state == CallState.Established && call.local == HoldState.None;
		EngineAudio.voice(voice);
	}

	/** A group by its id, or the group of a call by the call's id. */
	private static Group group(String id) {
		for (Group group : sGroups)
			if (group.id.equals(id))
				return group;
		CallRec call = get(id);
		return call == null ? null : call.group;
	}

	private static boolean hasEstablished(Group group) {
		for (CallRec call : group.calls)
			if (call.state == CallState.Established)
				return true;
		return false;
	}

	static int groupCount() {
		return sGroups.size();
	}

	static String groupAt(int index) {
		return index >= 0 && index < sGroups.size() ? sGroups.get(index).id : null;
	}

	static int groupSize(String groupId) {
		Group group = group(groupId);
		return group == null ? 0 : group.calls.size();
	}

	static String callInGroup(String groupId, int index) {
		Group group = group(groupId);
		return group != null && index >= 0 && index < group.calls.size() ? group.calls.get(index).id : null;
	}

	static String activeGroup() {
		return sActive;
	}

	static String groupOf(String callId) {
		CallRec call = get(callId);
		return call == null ? "" : call.group.id;
	}

	/** "" leaves no group active, so every established call goes on hold. */
	static boolean setActiveGroup(String id) {
		if (TextUtils.isEmpty(id)) {
			activate(null);
			return true;
		}
		Group group = group(id);
		if (group == null)
			return false;
		activate(group);
		return true;
	}

	/** Takes a call out of its group into a new one of its own, right after it. */
	static boolean split(String callId) {
		CallRec call = get(callId);
		if (call == null || call.group.calls.size() < 2)
			return false;
		Group old = call.group;
		old.calls.remove(call);
		Group group = new Group("group-" + ++sNextGroup);
		group.calls.add(call);
		call.group = group;
		sGroups.add(sGroups.indexOf(old) + 1, group);
		return true;
	}

	static boolean move(String callId, String groupId) {
		CallRec call = get(callId);
		Group target = group(groupId);
		if (call == null || target == null)
			return false;
		Group old = call.group;
		if (old == target)
			return true;
		old.calls.remove(call);
		target.calls.add(call);
		call.group = target;
		if (old.calls.isEmpty()) {
			sGroups.remove(old);
			if (sActive.equals(old.id))
				sActive = target.id;
		}
		return true;
	}

	// ---- transfer and forward ----

	static void beginTransfer(String callId) {
		CallRec call = get(callId);
		if (call != null && !CallState.isTerminal(call.state))
			call.transferring = true;
	}

	static void cancelTransfer(String callId) {
		CallRec call = get(callId);
		if (call != null)
			call.transferring = false;
	}

	static boolean isTransferring(String callId) {
		CallRec call = get(callId);
		return call != null && call.transferring;
	}

	/** Blind transfer of the call to a number: an established call is handed over and ends here. */
	static void finishTransfer(String heldId, String number) {
		CallRec call = get(heldId);
		if (call == null || !call.transferring)
			return;
		call.transferring = false;
		boolean ok = call.state == CallState.Established && !TextUtils.isEmpty(number);
		if (ok)
			end(call, CallState.Terminated, call.incoming ? CallHistory.Result.accepted : CallHistory.Result.answered);
		toObserverEx(o -> o.onTransferResult(heldId, ok));
	}

	/** Connects the remote sides of two established calls; both end here. */
	static boolean attendedTransfer(String fromId, String toId) {
		CallRec from = get(fromId), to = get(toId);
		if (from == null || to == null || from == to || from.state != CallState.Established || to.state != CallState.Established)
			return false;
		end(from, CallState.Terminated, from.incoming ? CallHistory.Result.accepted : CallHistory.Result.answered);
		end(to, CallState.Terminated, to.incoming ? CallHistory.Result.accepted : CallHistory.Result.answered);
		toObserverEx(o -> o.onTransferResult(fromId, true));
		return true;
	}

	/** Marks an incoming call not answered (or the calls of a group) to be forwarded. */
	static void setForwarding(String id, boolean forwarding) {
		Group group = group(id);
		if (group != null)
			for (CallRec call : group.calls)
				call.forwarding = forwarding && ringingIn(call);
	}

	static boolean isForwarding(String callId) {
		CallRec call = get(callId);
		return call != null && call.forwarding;
	}

	static void finishForward(String heldId, String number) {
		CallRec call = get(heldId);
		if (call == null || !call.forwarding || TextUtils.isEmpty(number))
			return;
		end(call, CallState.IncomingForwarded, CallHistory.Result.forwarded);
	}

	/** The remote side of an established call asks us to call someone else; fires onTransferOffered. */
	static void offerTransfer(String callId, String target) {
		CallRec call = get(callId);
		if (call == null || call.state != CallState.Established)
			throw new IllegalStateException("no established call " + callId);
		call.offeredTransfer = target;
		toObserverEx(o -> o.onTransferOffered(callId));
	}

	static boolean isTransferOffered(String callId) {
		CallRec call = get(callId);
		return call != null && call.offeredTransfer != null;
	}

	static CallEx.OfferedTransferInfo offeredTransferInfo(String callId) {
		return isTransferOffered(callId) ? new CallEx.OfferedTransferInfo() : null;
	}

	/** Calls the offered party on the same account and ends the call that offered it; "" when nothing was offered. */
	static String acceptOfferedTransfer(String callId) {
		CallRec call = get(callId);
		if (!isTransferOffered(callId))
			return "";
		String target = call.offeredTransfer;
		end(call, CallState.Terminated, call.incoming ? CallHistory.Result.accepted : CallHistory.Result.answered);
		toObserverEx(o -> o.onTransferResult(callId, true));
		return place(call.accountId, target, null);
	}

	static boolean rejectOfferedTransfer(String callId) {
		CallRec call = get(callId);
		if (!isTransferOffered(callId))
			return false;
		call.offeredTransfer = null;
		toObserverEx(o -> o.onTransferResult(callId, false));
		return true;
	}

	// ---- security ----

	/** ZRTP when the account asks for it in this direction and the ZRTP add-on is on, SDES when asked, else none. */
	static RTPSecurity security(String id) {
		CallRec call = get(id);
		if (call == null)
			return null;
		RTPSecurity security = new RTPSecurity();
		security.zrtp = new RTPSecurity.Zrtp();
		security.zrtp.sas = "";
		XMLTree account = Engine.accountById(call.accountId);
		String dir = call.incoming ? "Incoming" : "Outgoing";
		boolean established = call.state == CallState.Established;
		if (account != null && on(account.getChildValue("zrtp" + dir))
				&& Instance2.Settings.isAddonEnabled(Instance2.Settings.getZrtpAddonId())) {
			security.keyExchange = RTPSecurity.KeyExchange.Zrtp;
			security.zrtp.sas = sas(call);
			if (established) {
				Peer peer = sZrtpCache.computeIfAbsent(call.number, n -> new Peer());
				security.zrtp.cacheEntryFlags = RTPSecurity.Flags.Rs1
						| (peer.verified ? RTPSecurity.Flags.LocalSasVerified : 0)
						| (peer.enrollmentAccepted ? RTPSecurity.Flags.PbxAccepted : 0);
			}
		} else if (account != null && on(account.getChildValue("sdes" + dir))) {
			security.keyExchange = RTPSecurity.KeyExchange.SdpSd;
		} else {
			security.keyExchange = RTPSecurity.KeyExchange.None;
			security.state = RTPSecurity.State.Unencrypted;
			return security;
		}
		security.state = established ? RTPSecurity.State.Encrypted : RTPSecurity.State.KeyExchange;
		if (established) {
			security.cipherSuiteDescrShort = "AES-CM-128";
			security.cipherSuiteDescrLong = "AES-CM-128 HMAC-SHA1-80";
		}
		return security;
	}

	/** The short authentication string: four z-base-32 characters of a hash of the call. */
	private static String sas(CallRec call) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest((call.id + call.number + call.start).getBytes("UTF-8"));
			String alphabet = "ybndrfg8ejkmcpqxot1uwisza345h769";
			int bits = ((hash[0] & 0xff) << 12) | ((hash[1] & 0xff) << 4) | ((hash[2] & 0xff) >> 4);
			StringBuilder sas = new StringBuilder();
			for (int i = 3; i >= 0; i--)
				sas.append(alphabet.charAt((bits >> (5 * i)) & 31));
			return sas.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Peer peer(CallRec call) {
		return sZrtpCache.computeIfAbsent(call.number, n -> new Peer());
	}

	static boolean isSasDismissed(String id) {
		CallRec call = get(id);
		return call != null && call.sasDismissed;
	}

	static boolean dismissSas(String id) {
		CallRec call = get(id);
		if (call == null)
			return false;
		call.sasDismissed = true;
		fireState(call);
		return true;
	}

	static boolean isEnrollmentDismissed(String id) {
		CallRec call = get(id);
		return call != null && call.enrollmentDismissed;
	}

	/** Toggles whether the party's PBX enrollment is accepted; the offer is then dismissed. Returns the new acceptance. */
	static boolean toggleEnrollmentAccepted(String id) {
		CallRec call = get(id);
		if (call == null)
			return false;
		Peer peer = peer(call);
		peer.enrollmentAccepted = !peer.enrollmentAccepted;
		call.enrollmentDismissed = true;
		fireState(call);
		return peer.enrollmentAccepted;
	}

	static boolean setSasVerified(String id, boolean verified) {
		CallRec call = get(id);
		if (call == null)
			return false;
		peer(call).verified = verified;
		fireState(call);
		return true;
	}

	static String zrtpCallerId(String id) {
		CallRec call = get(id);
		Peer peer = call == null ? null : sZrtpCache.get(call.number);
		return peer == null ? "" : peer.callerId;
	}

	static boolean setZrtpCallerId(String id, String callerId) {
		CallRec call = get(id);
		if (call == null)
			return false;
		peer(call).callerId = callerId == null ? "" : callerId;
		return true;
	}

	static void clearZrtpCache() {
		sZrtpCache.clear();
	}

	// ---- recording ----

	static boolean startRecord(String id) {
		Group group = group(id);
		if (group == null || on(Engine.option("norec")) || !hasEstablished(group))
			return false;
		if (group.record != RecordState.Recording) {
			if (group.file == null)
				group.file = new File(new File(Engine.context().getFilesDir(), "recordings"),
						group.id + "-" + now() + ".wav");
			group.record = RecordState.Recording;
			group.recordingSince = now();
		}
		return true;
	}

	static boolean pauseRecord(String id) {
		Group group = group(id);
		if (group == null || group.record != RecordState.Recording)
			return false;
		pause(group);
		writeRecording(group);
		return true;
	}

	private static void pause(Group group) {
		group.recordedMs += now() - group.recordingSince;
		group.record = RecordState.Paused;
	}

	private static long recordedMs(Group group) {
		return group.recordedMs + (group.record == RecordState.Recording ? now() - group.recordingSince : 0);
	}

	private static void writeRecording(Group group) {
		EngineAudio.writeSilence(group.file, (int) (recordedMs(group) * EngineAudio.RECORDING_RATE / 1000));
	}

	static RecordState recordState(String callId) {
		Group group = group(callId);
		return group == null ? RecordState.Initial : group.record;
	}

	static long recordedSeconds(String callId) {
		Group group = group(callId);
		return group == null ? 0 : recordedMs(group) / 1000;
	}

	// ---- media, DTMF, statistics ----

	/** A DTMF digit goes out on the established calls of the active group that are not held; their digits changed (fires onCallStateChanged). */
	static void sendDtmf(char digit) {
		for (CallRec call : sCalls.values())
			if (call.state == CallState.Established && call.local == HoldState.None && call.group.id.equals(sActive)) {
				call.dtmf.append(digit);
				fireState(call);
			}
	}

	/** Digits the remote side sent on a call. */
	static void receiveDtmf(String callId, String digits) {
		CallRec call = get(callId);
		if (call == null || call.state != CallState.Established)
			throw new IllegalStateException("no established call " + callId);
		call.dtmf.append(digits);
		fireState(call);
	}

	static String dtmfDigits(String callId) {
		CallRec call = get(callId);
		return call == null ? "" : call.dtmf.toString();
	}

	static void clearDtmf(String callId) {
		CallRec call = get(callId);
		if (call != null) {
			call.dtmf.setLength(0);
			fireState(call);
		}
	}

	/**
	 * The codec of an established call: the first of the account's codec order for the current
	 * network (payload numbers, codecOrder3G on 3G) that the engine knows, else its first codec.
	 */
	private static CodecInfo codec(CallRec call) {
		if (call == null || call.state != CallState.Established)
			return null;
		CodecInfo[] codecs = Instance2.Registration.getAllAudioCodecs();
		XMLTree account = Engine.accountById(call.accountId);
		String order = account == null ? null
				: account.getChildValue(EngineNetwork.current() == Network.ThreeG ? "codecOrder3G" : "codecOrder");
		if (order != null)
			for (String payload : order.split(","))
				for (CodecInfo codec : codecs)
					if (codec.payloadNumber.equals(payload.trim()))
						return codec;
		return codecs.length == 0 ? null : codecs[0];
	}

	static String codecString(String callId) {
		CodecInfo codec = codec(get(callId));
		return codec == null ? "" : codec.displayName;
	}

	static Call.PayloadNumbers payloadNumbers(String callId) {
		CodecInfo codec = codec(get(callId));
		return codec == null ? null : build(Call.PayloadNumbers.class, codec.payloadNumber, codec.payloadNumber);
	}

	/** Packets flow both ways every 20 ms while the call is connected and not held; no loss or jitter on the stand-in's network. */
	static Call.Statistics statistics(String callId) {
		CallRec call = get(callId);
		if (call == null)
			return null;
		long ms = call.answered() ? (call.ended != 0 ? call.ended : now()) - call.established : 0;
		long packets = call.local == HoldState.Held ? 0 : ms / PACKET_MS;
		Call.Statistics.Traffic.Counts in = build(Call.Statistics.Traffic.Counts.class, packets, packets * PACKET_BYTES);
		Call.Statistics.Traffic.Counts out = build(Call.Statistics.Traffic.Counts.class, packets, packets * PACKET_BYTES);
		return build(Call.Statistics.class, build(Call.Statistics.Traffic.class, in, out), 0, 0, 0.0, 0.0);
	}

	static NatTraversalStatus natTraversalStatus(String callId) {
		if (get(callId) == null)
			return null;
		Network network = EngineNetwork.current();
		return build(NatTraversalStatus.class, network == Network.Wifi ? "wlan0" : network == Network.ThreeG ? "rmnet0" : "",
				network == Network.Wifi ? "Wi-Fi" : network == Network.ThreeG ? "3G" : null, false, false);
	}

	static ResponseStatusLine inviteResponse(String callId) {
		CallRec call = get(callId);
		if (call == null || call.incoming)
			return null;
		switch (call.state) {
			case Trying:
				return build(ResponseStatusLine.class, "100", "Trying");
			case Ringing:
				return build(ResponseStatusLine.class, "180", "Ringing");
			case Busy:
				return build(ResponseStatusLine.class, "486", "Busy Here");
			case Error:
				return build(ResponseStatusLine.class, "503", "Service Unavailable");
			default:
				return call.answered() ? build(ResponseStatusLine.class, "200", "OK") : build(ResponseStatusLine.class, "487", "Request Terminated");
		}
	}

	static String sipHeader(String callId, String name) {
		CallRec call = get(callId);
		XMLTree account = call == null ? null : Engine.accountById(call.accountId);
		if (account == null)
			return null;
		String host = account.getChildValue("host");
		String local = "<sip:" + account.getChildValue("username") + "@" + host + ">";
		String remote = "<sip:" + call.number + "@" + host + ">";
		if (name.equalsIgnoreCase("Call-ID"))
			return call.id;
		if (name.equalsIgnoreCase("From"))
			return call.incoming ? remote : local;
		if (name.equalsIgnoreCase("To"))
			return call.incoming ? local : remote;
		return null;
	}

	static CallRate.Record rate(String callId) {
		CallRec call = get(callId);
		return call == null ? null : call.rate;
	}

	/** The rate the provider reports for a call; fires onCallRate. */
	static void setRate(String callId, float perMinute, String currency) {
		CallRec call = get(callId);
		if (call == null)
			throw new IllegalStateException("no call " + callId);
		call.rate = build(CallRate.Record.class, 0f, perMinute, perMinute / 60, currency,
				String.format(java.util.Locale.US, "%.2f %s/min", perMinute, currency));
		toObserver(o -> o.onCallRate(callId));
	}

	// ---- simulated microphone ----

	static boolean isSimulatedMicrophone() {
		return sSimulatedMicrophone >= 0;
	}

	static void setSimulatedMicrophone(int resource) {
		sSimulatedMicrophone = resource;
	}

	// ---- call-through and web callback ----

	static boolean readyForWebCallback(String accountId) {
		XMLTree account = Engine.accountById(accountId);
		return account != null && Instance.Registration.isWebCallbackPossible(account);
	}

	/** Asks the provider to call back; the attempt is written to history as initiated. */
	static boolean webCallback(String accountId, String number) {
		if (!readyForWebCallback(accountId) || TextUtils.isEmpty(number))
			return false;
		initiated(accountId, number);
		return true;
	}

	/** Call-through needs the account's access number (callThroughNumber). */
	static boolean readyForCallThrough(String accountId) {
		XMLTree account = Engine.accountById(accountId);
		return account != null && !TextUtils.isEmpty(account.getChildValue("callThroughNumber"));
	}

	/** Registers the call with the provider; after TRYING_MS onCallThroughResult hands the access number to dial over GSM. */
	static boolean callThrough(String accountId, String number) {
		if (!readyForCallThrough(accountId) || TextUtils.isEmpty(number))
			return false;
		initiated(accountId, number);
		String access = Engine.accountById(accountId).getChildValue("callThroughNumber");
		Engine.postDelayed(() -> {
			if (Engine.observerEx != null)
				Engine.observerEx.onCallThroughResult(accountId, true, access);
		}, TRYING_MS);
		return true;
	}

	private static void initiated(String accountId, String number) {
		CallEntry entry = CallEntry.createFromNumber(number);
		CallHistory.Record record = new CallHistory.Record();
		record.date = now();
		record.title = TextUtils.isEmpty(entry.getName()) ? number : entry.getName();
		record.number = number;
		record.direction = CallHistory.Direction.outgoing;
		record.result = CallHistory.Result.initiated;
		EngineHistory.add(record, accountId);
	}
}
