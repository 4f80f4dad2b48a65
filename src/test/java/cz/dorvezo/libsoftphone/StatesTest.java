/*
 * Pins down CallState.isTerminal for each listed state, and the string resources that CallState
 * and RegistrationState labels resolve to.
 */
package cz.dorvezo.libsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Which call states end a call, and the labels of call and registration states.
 */
@RunWith(RobolectricTestRunner.class)
public class StatesTest {

	@Test
	public void onlyEndedCallsAreTerminal() {
		// States of a call still in progress, including an incoming call that was ignored, are not
		// terminal.
		for (CallState state : new CallState[] { CallState.Trying, CallState.Ringing, CallState.Established,
				CallState.IncomingTrying, CallState.IncomingRinging, CallState.IncomingIgnored })
			assertFalse(state.name(), CallState.isTerminal(state));
		// Every outcome listed here ends the call, whether it failed, was rejected, was forwarded
		// or was answered on another device, so each counts as terminal.
		for (CallState state : new CallState[] { CallState.Busy, CallState.Error, CallState.Unauthorized,
				CallState.Terminated, CallState.IncomingMissed, CallState.IncomingRejected,
				CallState.IncomingForwarded, CallState.IncomingAnsweredElsewhere })
			assertTrue(state.name(), CallState.isTerminal(state));
	}

	@Test
	public void callStateLabels() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(context.getString(R.string.call_state_established), CallState.getLabel(context, CallState.Established));
		// Labels group states: an ignored incoming call reads as incoming, and an incoming call
		// answered elsewhere reads as terminated.
		assertEquals(context.getString(R.string.call_state_incoming), CallState.getLabel(context, CallState.IncomingIgnored));
		assertEquals(context.getString(R.string.call_state_missed), CallState.getLabel(context, CallState.IncomingMissed));
		assertEquals(context.getString(R.string.call_state_terminated), CallState.getLabel(context, CallState.IncomingAnsweredElsewhere));
	}

	@Test
	public void registrationStateLabels() {
		Context context = RuntimeEnvironment.getApplication();
		// RegistrationState.getLabel takes no context, so the context is set through AndroidUtil
		// first.
		AndroidUtil.setContext(context);
		assertEquals(context.getString(R.string.registration_state_registered), RegistrationState.getLabel(RegistrationState.Registered));
		assertEquals(context.getString(R.string.registration_state_push_handshake), RegistrationState.getLabel(RegistrationState.PushHandshake));
		// The None state shares the not registered label.
		assertEquals(context.getString(R.string.registration_state_not_registered), RegistrationState.getLabel(RegistrationState.None));
	}
}
