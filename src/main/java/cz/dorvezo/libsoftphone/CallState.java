/*
 * Pairs each call state with the string resource of its label and a flag saying whether the call
 * is over. The two static helpers only read these fields.
 */
package cz.dorvezo.libsoftphone;

import android.content.Context;

/**
 * State of a call as reported by the engine. Terminal states mean the call is over and only
 * waits to be closed.
 */
public enum CallState {
	Trying(R.string.call_state_trying, false),
	Ringing(R.string.call_state_ringing, false),
	Established(R.string.call_state_established, false),
	Busy(R.string.call_state_busy, true),
	Error(R.string.call_state_error, true),
	Unauthorized(R.string.call_state_unauthorized, true),
	Terminated(R.string.call_state_terminated, true),
	/**
	 * The three incoming states before an answer share one label. IncomingIgnored is not terminal,
	 * so an ignored call still counts as running.
	 */
	IncomingTrying(R.string.call_state_incoming, false),
	IncomingRinging(R.string.call_state_incoming, false),
	IncomingIgnored(R.string.call_state_incoming, false),
	IncomingMissed(R.string.call_state_missed, true),
	/**
	 * Rejected, forwarded and answered-elsewhere incoming calls show the same label as Terminated.
	 */
	IncomingRejected(R.string.call_state_terminated, true),
	IncomingForwarded(R.string.call_state_terminated, true),
	IncomingAnsweredElsewhere(R.string.call_state_terminated, true);

	private final int mLabel;
	private final boolean mTerminal;

	private CallState(int label, boolean terminal) {
		mLabel = label;
		mTerminal = terminal;
	}

	/**
	 * The flag is read straight from state, so state must not be null.
	 */
	public static boolean isTerminal(CallState state) {
		return state.mTerminal;
	}

	public static String getLabel(Context context, CallState state) {
		return context.getString(state.mLabel);
	}
}
