package cz.dorvezo.standin;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone2.CodecInfo;
import cz.dorvezo.libsoftphone2.Instance2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: the account list, its registration and the codecs (Instance2.Registration). */
@Implements(Instance2.Registration.class)
public class ShadowInstance2Registration {
	/** The engine's audio codecs: payload number and name. */
	private static final String[][] AUDIO = { { "9", "G.722" }, { "0", "G.711 u-law" }, { "8", "G.711 A-law" },
			{ "3", "GSM" }, { "18", "G.729a" } };
	/**
	 * Both codec lists come from these fixed tables, so getAllAudioCodecs and getAllVideoCodecs
	 * return the same entries on every call, whatever add-ons or settings are in place.
	 */
	private static final String[][] VIDEO = { { "99", "H.264" }, { "34", "H.263" } };

	@Implementation
	protected static Balance.Record getBalance(String accountId) {
		return Engine.balance(accountId);
	}

	@Implementation
	protected static XMLTree getAccount(int index) {
		return Engine.account(index);
	}

	@Implementation
	protected static XMLTree findAccountById(String accountId) {
		return Engine.accountById(accountId);
	}

	@Implementation
	protected static int getAccountCount() {
		return Engine.accountCount();
	}

	@Implementation
	protected static boolean isAccountEnabled(String id) {
		XMLTree account = Engine.accountById(id);
		return account != null && Engine.enabled(account);
	}

	/** Keeps the stored account (as it is) in the persistent data. */
	@Implementation
	protected static void saveAccount(String id) {
		if (Engine.accountById(id) != null)
			Engine.save();
	}

	@Implementation
	protected static void saveAccount(XMLTree account) {
		Engine.saveAccount(account);
	}

	@Implementation
	protected static void setDefaultAccountId(String id) {
		Engine.setDefaultAccountId(id);
	}

	@Implementation
	protected static String getDefaultAccountId() {
		return Engine.defaultAccountId();
	}

	@Implementation
	protected static String getAccountId(int index) {
		return Engine.accountId(index);
	}

	@Implementation
	protected static void moveAccount(int from, int to) {
		Engine.moveAccount(from, to);
	}

	@Implementation
	protected static boolean deleteAccount(String id) {
		return Engine.deleteAccount(id);
	}

	@Implementation
	protected static int[] getEnabledAccounts() {
		return Engine.enabledAccounts();
	}

	@Implementation
	protected static XMLTree getEmptyAccount() {
		return Engine.accountDefaults();
	}

	/**
	 * The default template's check, then that no other account (than matchAccountPlist) has the
	 * same username and host; null when valid.
	 */
	@Implementation
	protected static String validateAccount(XMLTree value, XMLTree matchAccountPlist) {
		// Only the default template's required fields are checked here, not a template the account
		// itself carries; the username-and-host duplicate test follows.
		String error = ShadowAccountTemplate.check(ShadowAccountTemplate.defaultTree(), value);
		if (error != null)
			return error;
		String own = matchAccountPlist == null ? null : matchAccountPlist.getAttribute("id");
		for (int i = 0; i < Engine.accountCount(); i++) {
			XMLTree other = Engine.account(i);
			if (!other.getAttribute("id").equals(own)
					&& same(other.getChildValue("username"), value.getChildValue("username"))
					&& same(other.getChildValue("host"), value.getChildValue("host")))
				return "Account already exists";
		}
		return null;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	@Implementation
	protected static RegistrationState getRegistrationState(String id) {
		return Engine.registrationState(id);
	}

	@Implementation
	protected static void unregisterAll() {
		Engine.unregisterAll();
	}

	@Implementation
	protected static void updateAll(boolean reset) {
		Engine.updateAll(reset);
	}

	@Implementation
	protected static CodecInfo[] getAllAudioCodecs() {
		return codecs(AUDIO);
	}

	@Implementation
	protected static CodecInfo[] getAllVideoCodecs() {
		return codecs(VIDEO);
	}

	private static CodecInfo[] codecs(String[][] table) {
		CodecInfo[] result = new CodecInfo[table.length];
		for (int i = 0; i < table.length; i++) {
			result[i] = new CodecInfo();
			result[i].payloadNumber = table[i][0];
			result[i].displayName = table[i][1];
		}
		return result;
	}
}
