package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone.Call;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.libsoftphone.CallRate;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldStates;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.NatTraversalStatus;
import cz.dorvezo.libsoftphone.ResponseStatusLine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: Instance.Calls over the call table of {@link EngineCalls}. */
@Implements(Instance.Calls.class)
public class ShadowInstanceCalls {
	/**
	 * This stub ignores every DesiredMedia argument, so calls are placed and answered the same way
	 * whatever media is requested.
	 */
	@Implementation
	protected static String callWithCallEntry(CallEntry entry, Call.DesiredMedia media) {
		return EngineCalls.place(null, entry.getNumber(), entry);
	}

	@Implementation
	protected static String call(String number, Call.DesiredMedia media) {
		return EngineCalls.place(null, number, null);
	}

	@Implementation
	protected static boolean isValidCallId(String callId) {
		return EngineCalls.get(callId) != null;
	}

	@Implementation
	protected static String readIncomingCall() {
		return EngineCalls.readIncoming(null);
	}

	@Implementation
	protected static boolean answerIncomingCall(String callId, Call.DesiredMedia media) {
		return EngineCalls.answer(callId);
	}

	@Implementation
	protected static boolean rejectIncomingCall(String callId) {
		return EngineCalls.reject(callId);
	}

	@Implementation
	protected static boolean ignoreIncomingCall(String callId) {
		return EngineCalls.ignore(callId);
	}

	@Implementation
	protected static boolean notifyIncomingRinging(String callId) {
		return EngineCalls.notifyRinging(callId);
	}

	@Implementation
	protected static boolean hold(String callId, boolean hold) {
		return EngineCalls.hold(callId, hold);
	}

	@Implementation
	protected static boolean close(String callId) {
		return EngineCalls.close(callId);
	}

	/** A call the engine does not have (any more) is over. */
	@Implementation
	protected static CallState getCallState(String callId) {
		EngineCalls.CallRec call = EngineCalls.get(callId);
		return call == null ? CallState.Terminated : call.state;
	}

	@Implementation
	protected static HoldStates getHoldStates(String callId) {
		return EngineCalls.holdStates(callId);
	}

	@Implementation
	protected static void clearDTMFDigits(String callId) {
		EngineCalls.clearDtmf(callId);
	}

	@Implementation
	protected static String getCodecString(String callId) {
		return EngineCalls.codecString(callId);
	}

	@Implementation
	protected static Call.Statistics getStatistics(String callId) {
		return EngineCalls.statistics(callId);
	}

	@Implementation
	protected static String findSipHeader(String callId, String headerName) {
		return EngineCalls.sipHeader(callId, headerName);
	}

	@Implementation
	protected static Call.PayloadNumbers getPayloadNumbers(String callId) {
		return EngineCalls.payloadNumbers(callId);
	}

	@Implementation
	protected static boolean isSimulatedMicrophone() {
		return EngineCalls.isSimulatedMicrophone();
	}

	@Implementation
	protected static void startSimulatedMicrophone(int resource) {
		EngineCalls.setSimulatedMicrophone(resource);
	}

	@Implementation
	protected static void stopSimulatedMicrophone() {
		EngineCalls.setSimulatedMicrophone(-1);
	}

	@Implementation
	protected static String getDTMFDigits(String callId) {
		return EngineCalls.dtmfDigits(callId);
	}

	@Implementation
	protected static CallRate.Record getCallRate(String callId) {
		return EngineCalls.rate(callId);
	}

	@Implementation
	protected static NatTraversalStatus getNatTraversalStatus(String callId) {
		return EngineCalls.natTraversalStatus(callId);
	}

	@Implementation
	protected static CallEntry getCallEntry(String callId) {
		EngineCalls.CallRec call = EngineCalls.get(callId);
		return call == null ? null : call.entry;
	}

	@Implementation
	protected static ResponseStatusLine getInviteResponseStatusLine(String callId) {
		return EngineCalls.inviteResponse(callId);
	}
}
