package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone.Call;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphone2.RecordState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: Instance2.Calls (calls per account, recording, call-through) over {@link EngineCalls}. */
@Implements(Instance2.Calls.class)
public class ShadowInstance2Calls {
	@Implementation
	protected static String callWithAccountId(String accountId, String number, Call.DesiredMedia media) {
		return EngineCalls.place(accountId, number, null);
	}

	@Implementation
	protected static String callWithAccountIdWithCallEntry(String accountId, CallEntry entry, Call.DesiredMedia media) {
		return EngineCalls.place(accountId, entry.getNumber(), entry);
	}

	@Implementation
	protected static boolean webCallback(String accountId, String number) {
		return EngineCalls.webCallback(accountId, number);
	}

	@Implementation
	protected static boolean isReadyForWebCallback(String accountId) {
		return EngineCalls.readyForWebCallback(accountId);
	}

	@Implementation
	protected static boolean callThrough(String accountId, String number) {
		return EngineCalls.callThrough(accountId, number);
	}

	/** The app passes an account id and whether there is data; the access number needs neither call nor data. */
	@Implementation
	protected static boolean isReadyForCallThrough(String accountId, boolean withData) {
		return EngineCalls.readyForCallThrough(accountId);
	}

	/** The app passes an account id: its oldest incoming call not read yet. */
	@Implementation
	protected static String readIncomingCall(String accountId) {
		return EngineCalls.readIncoming(accountId);
	}

	@Implementation
	protected static String getAccountId(String callId) {
		EngineCalls.CallRec call = EngineCalls.get(callId);
		return call == null ? null : call.accountId;
	}

	@Implementation
	protected static RecordState getRecordState(String callId) {
		return EngineCalls.recordState(callId);
	}

	/** Records the group (the app passes a group id; a call id means the call's group). */
	@Implementation
	protected static boolean startRecord(String id) {
		return EngineCalls.startRecord(id);
	}

	@Implementation
	protected static boolean pauseRecord(String id) {
		return EngineCalls.pauseRecord(id);
	}

	/** Seconds recorded in the call's group. */
	@Implementation
	protected static long getRecordedDuration(String callId) {
		return EngineCalls.recordedSeconds(callId);
	}

	@Implementation
	protected static CallHistory.Record getCallRecord(String callId) {
		return EngineCalls.record(callId);
	}
}
