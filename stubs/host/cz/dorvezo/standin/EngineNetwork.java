package cz.dorvezo.standin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphoneEx.InstanceEx;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Stands in for the network around the native engine, for runs and tests: the remote parties of
 * calls and messages, the device's data network, and what the provider reports for an account
 * (balance, voicemail). Each method changes the engine's model first and posts its events.
 */
public final class EngineNetwork {
	private EngineNetwork() {
	}

	private static void registered(String accountId) {
		if (Engine.accountById(accountId) == null || Engine.registrationState(accountId) != RegistrationState.Registered)
			throw new IllegalStateException("account " + accountId + " is not registered");
	}

	/** Someone calls a registered account from a number; fires onIncomingCall. Returns the call id. */
	public static String incomingCall(String accountId, String number) {
		registered(accountId);
		return EngineCalls.incoming(accountId, number);
	}

	/** The called party answers an outgoing call that is still trying or ringing. */
	public static void answer(String callId) {
		if (!EngineCalls.remoteAnswer(callId))
			throw new IllegalStateException("no outgoing call waiting for an answer: " + callId);
	}

	/** The other party hangs up: an answered call ends, an unanswered outgoing one is busy, an unanswered incoming one is missed. */
	public static void hangUp(String callId) {
		if (!EngineCalls.remoteHangUp(callId))
			throw new IllegalStateException("no live call " + callId);
	}

	/** The other party puts an established call on hold, or takes it off. */
	public static void hold(String callId, boolean hold) {
		EngineCalls.remoteHold(callId, hold);
	}

	/** The other party sends DTMF digits on an established call. */
	public static void dtmf(String callId, String digits) {
		EngineCalls.receiveDtmf(callId, digits);
	}

	/** The other party of an established call asks to be transferred to a target; fires onTransferOffered. */
	public static void offerTransfer(String callId, String target) {
		EngineCalls.offerTransfer(callId, target);
	}

	/** The provider reports the rate of a call; fires onCallRate. */
	public static void rate(String callId, float perMinute, String currency) {
		EngineCalls.setRate(callId, perMinute, currency);
	}

	/** A message to an account ready for messaging (registered, allowMessage) from an address; fires onIncomingMessage. Returns the message id. */
	public static int incomingMessage(String accountId, String from, String text) {
		if (Engine.accountById(accountId) == null || !InstanceEx.Registration.accountReadyForMessaging(accountId))
			throw new IllegalStateException("account " + accountId + " is not ready for messaging");
		return EngineMessages.receive(accountId, from, text);
	}

	/** The device's data network changes: the connectivity service reports it and broadcasts the change. */
	public static void change(Network network) {
		Context context = Engine.context();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = network == Network.NoneAvailable ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, network == Network.Wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
				0, true, NetworkInfo.State.CONNECTED);
		Shadows.shadowOf(cm).setActiveNetworkInfo(info);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The device's data network as the connectivity service reports it. */
	public static Network current() {
		ConnectivityManager cm = (ConnectivityManager) Engine.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || info.getState() != NetworkInfo.State.CONNECTED)
			return Network.NoneAvailable;
		return info.getType() == ConnectivityManager.TYPE_WIFI ? Network.Wifi : Network.ThreeG;
	}

	/** The provider reports an account's balance; fires onBalance. */
	public static void balance(String accountId, float balance, String text) {
		Engine.setBalance(accountId, text, balance);
	}

	/** The provider reports an account's voicemail counts (the box number is the account's voiceMailNumber); fires onVoiceMail. */
	public static void voicemail(String accountId, int newMessages, int oldMessages) {
		Engine.setVoicemail(accountId, newMessages, oldMessages);
	}
}
