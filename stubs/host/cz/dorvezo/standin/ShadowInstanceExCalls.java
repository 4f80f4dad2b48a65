/*
 * Each InstanceEx.Calls native is forwarded to EngineCalls, which keeps the calls, groups,
 * transfer and forward state and ZRTP flags.
 */
package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone.Call;
import cz.dorvezo.libsoftphoneEx.CallEx;
import cz.dorvezo.libsoftphoneEx.InstanceEx;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: InstanceEx.Calls (groups, transfer and forward, security) over {@link EngineCalls}. */
@Implements(InstanceEx.Calls.class)
public class ShadowInstanceExCalls {
	@Implementation
	protected static boolean isZrtpEnrollmentDismissed(String id) {
		return EngineCalls.isEnrollmentDismissed(id);
	}

	@Implementation
	protected static boolean toggleZrtpEnrollmentAccepted(String id) {
		return EngineCalls.toggleEnrollmentAccepted(id);
	}

	@Implementation
	protected static boolean isZrtpSasDismissed(String id) {
		return EngineCalls.isSasDismissed(id);
	}

	@Implementation
	protected static boolean dismissZrtpSas(String id) {
		return EngineCalls.dismissSas(id);
	}

	@Implementation
	protected static boolean setZrtpSasVerified(String id, boolean verified) {
		return EngineCalls.setSasVerified(id, verified);
	}

	@Implementation
	protected static void clearZrtpCache() {
		EngineCalls.clearZrtpCache();
	}

	@Implementation
	protected static InstanceEx.Calls.RTPSecurity getSecurity(String id) {
		return EngineCalls.security(id);
	}

	@Implementation
	protected static String getZrtpCallerId(String id) {
		return EngineCalls.zrtpCallerId(id);
	}

	@Implementation
	protected static boolean setZrtpCallerId(String id, String callerId) {
		return EngineCalls.setZrtpCallerId(id, callerId);
	}

	@Implementation
	protected static String getGroup(int index) {
		return EngineCalls.groupAt(index);
	}

	@Implementation
	protected static int getGroupCount() {
		return EngineCalls.groupCount();
	}

	@Implementation
	protected static int getNonTerminalCallCount() {
		return EngineCalls.nonTerminalCount();
	}

	@Implementation
	protected static int getGroupSize(String groupId) {
		return EngineCalls.groupSize(groupId);
	}

	@Implementation
	protected static String getActiveGroup() {
		return EngineCalls.activeGroup();
	}

	@Implementation
	protected static String getGroupIdForCall(String callId) {
		return EngineCalls.groupOf(callId);
	}

	@Implementation
	protected static String getCallFromGroup(String groupId, int index) {
		return EngineCalls.callInGroup(groupId, index);
	}

	/** The app passes a group id ("" for none); a call id means the call's group. */
	@Implementation
	protected static boolean setActiveGroup(String id) {
		return EngineCalls.setActiveGroup(id);
	}

	@Implementation
	protected static boolean splitCall(String callId) {
		return EngineCalls.split(callId);
	}

	@Implementation
	protected static boolean moveCall(String callId, String groupId) {
		return EngineCalls.move(callId, groupId);
	}

	@Implementation
	protected static void beginTransfer(String callId) {
		EngineCalls.beginTransfer(callId);
	}

	@Implementation
	protected static void cancelTransfer(String callId) {
		EngineCalls.cancelTransfer(callId);
	}

	/** Transfers the held call to the other side's number. */
	@Implementation
	protected static void finishTransfer(String heldId, String otherSide, String heldGroupId) {
		// heldGroupId is not passed on: EngineCalls gets only the held call and the other side's
		// number.
		EngineCalls.finishTransfer(heldId, otherSide);
	}

	/** The app passes a call id; a group id means all its calls. */
	@Implementation
	protected static void beginForward(String id) {
		EngineCalls.setForwarding(id, true);
	}

	@Implementation
	protected static void cancelForward(String id) {
		EngineCalls.setForwarding(id, false);
	}

	@Implementation
	protected static void finishForward(String heldId, String otherSide, String heldGroupId) {
		// As in finishTransfer, heldGroupId is not passed on to EngineCalls.
		EngineCalls.finishForward(heldId, otherSide);
	}

	@Implementation
	protected static boolean isTransferring(String callId) {
		return EngineCalls.isTransferring(callId);
	}

	@Implementation
	protected static boolean isForwarding(String callId) {
		return EngineCalls.isForwarding(callId);
	}

	@Implementation
	protected static boolean isTransferOffered(String callId) {
		return EngineCalls.isTransferOffered(callId);
	}

	@Implementation
	protected static CallEx.OfferedTransferInfo getOfferedTransferInfo(String callId) {
		return EngineCalls.offeredTransferInfo(callId);
	}

	@Implementation
	protected static String acceptOfferedTransfer(String callId, Call.DesiredMedia media) {
		// The desired media is not passed on: EngineCalls gets only the call id.
		return EngineCalls.acceptOfferedTransfer(callId);
	}

	@Implementation
	protected static boolean rejectOfferedTransfer(String callId) {
		return EngineCalls.rejectOfferedTransfer(callId);
	}

	@Implementation
	protected static boolean attendedTransfer(String fromId, String toId) {
		return EngineCalls.attendedTransfer(fromId, toId);
	}
}
