/*
 * Answers registration calls for the default account by looking up Engine.defaultAccountId() on
 * each call and delegating to Engine; updateAccount also logs its reason.
 */
package cz.dorvezo.standin;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.RegistrationState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: registration of the default account and the network (Instance.Registration). */
@Implements(Instance.Registration.class)
public class ShadowInstanceRegistration {
	@Implementation
	protected static RegistrationState getRegistrationState() {
		return Engine.registrationState(Engine.defaultAccountId());
	}

	@Implementation
	protected static Balance.Record getBalance() {
		return Engine.balance(Engine.defaultAccountId());
	}

	@Implementation
	protected static void networkParametersChanged(Network network) {
		Engine.networkChanged(network);
	}

	@Implementation
	protected static boolean updateAccount(String aReason, boolean aForceReregister) {
		Engine.log("updateAccount: " + aReason);
		return Engine.updateAccount(Engine.defaultAccountId(), aForceReregister);
	}

	@Implementation
	protected static void unregister() {
		Engine.unregister(Engine.defaultAccountId());
	}

	/** Web callback needs the provider's callback address in the account (webCallbackUrl). */
	@Implementation
	protected static boolean isWebCallbackPossible(XMLTree settings) {
		return settings != null && !Engine.empty(settings.getChildValue("webCallbackUrl"));
	}
}
