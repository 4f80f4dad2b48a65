package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.Voicemail;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: voicemail and account readiness (InstanceEx.Registration). */
@Implements(InstanceEx.Registration.class)
public class ShadowInstanceExRegistration {
	@Implementation
	protected static Voicemail.Record getVoicemail(String accountId) {
		return Engine.voicemail(accountId);
	}

	/** Video needs a registered account and a data network. */
	@Implementation
	protected static boolean accountReadyForVideo(String accountId, Network supportedNetworks) {
		return Engine.registered(accountId) && supportedNetworks != null && supportedNetworks != Network.NoneAvailable;
	}

	/** Messaging needs a registered account that allows messages. */
	@Implementation
	protected static boolean accountReadyForMessaging(String accountId) {
		return Engine.readyForMessaging(accountId);
	}
}
