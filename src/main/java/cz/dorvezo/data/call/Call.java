package cz.dorvezo.data.call;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.preferences.PreferencesUtil;

/**
 * CallItem data representation as a single Call
 */
public class Call implements CallItem {

	/**
	 * Account ID
	 */
	public final String accountId;

	/**
	 * Account name
	 */
	public final String account;

	/**
	 * Call ID
	 */
	public final String callId;

	/**
	 * Holder of the actual call data
	 */
	public final CallEntry entry;

	/**
	 * Country flag code
	 */
	public final String country;

	/**
	 * Parent group if exists
	 */
	public Group group;

	/**
	 * Constructor
	 * 
	 * @param accountId
	 *            Account ID
	 * @param callId
	 *            Call ID
	 */
	public Call(String accountId, String callId) {
		this(accountId, callId, InstanceEx.Registration.findAccountById(accountId));
	}

	/**
	 * Constructor
	 * 
	 * @param accountId
	 *            Account ID
	 * @param callId
	 *            Call ID
	 * @param accountXml
	 *            Corresponding account
	 */
	public Call(String accountId, String callId, XMLTree accountXml) {
		this.accountId = accountId;
		this.callId = callId;

		// Throws when the softphone has no entry for callId, so entry is never null in a
		// constructed Call.
		entry = Softphone.Calls.getCallEntry(callId);
		if (entry == null) {
			throw new RuntimeException("CallEntry == null");
		}

		// With no account XML the name is empty, not null.
		if (accountXml != null) {
			account = accountXml.getChild("title").getValue();
		} else {
			account = "";
		}

		Callee callee = new Callee(entry.getNumber());
		CountryCodeRecord countryRecord = callee.getCountryRecord();

		// The flag is kept only when the "globe" option is on and the record has a three-character
		// flag. In every other case country is null.
		if (PreferencesUtil.string2Boolean(Instance2.Settings.getOptionValue("globe")) &&
			countryRecord != null &&
			countryRecord.mFlag != null && countryRecord.mFlag.length() == 3) {
			country = countryRecord.mFlag;
		} else {
			country = null;
		}
	}

	/**
	 * This stays false until some caller assigns group.
	 */
	public boolean isChild() {
		return group != null;
	}

	@Override
	public boolean isGroup() {
		return false;
	}

	@Override
	public Group group() {
		return group;
	}

	@Override
	public Call call() {
		return this;
	}

	@Override
	public String toString() {
		return entry.getName();
	}
}
