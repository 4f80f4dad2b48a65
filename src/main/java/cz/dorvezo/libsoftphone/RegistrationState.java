/*
 * Pairs each registration state with the string resource of its label. getLabel resolves it
 * through AndroidUtil.getContext, so callers need not pass a Context.
 */
package cz.dorvezo.libsoftphone;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Registration state of an account as reported by the engine.
 */
public enum RegistrationState {
	/**
	 * None and NotRegistered show the same label.
	 */
	None(R.string.registration_state_not_registered),
	NotRegistered(R.string.registration_state_not_registered),
	Discovering(R.string.registration_state_discovering),
	Registering(R.string.registration_state_registering),
	Registered(R.string.registration_state_registered),
	Unregistering(R.string.registration_state_unregistering),
	Unauthorized(R.string.registration_state_unauthorized),
	Error(R.string.registration_state_error),
	Forwarding(R.string.registration_state_forwarding),
	PushHandshake(R.string.registration_state_push_handshake);

	private final int mLabel;

	private RegistrationState(int label) {
		mLabel = label;
	}

	/**
	 * The label is read straight from state, so state must not be null.
	 */
	public static String getLabel(RegistrationState state) {
		return AndroidUtil.getContext().getString(state.mLabel);
	}
}
