package cz.dorvezo.standin;

import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Stands in for the native engine: a callee's number or SIP address (Callee), written for display
 * and canonically against the default account's domain; its country from the calling code
 * (libphonenumber).
 */
@Implements(Callee.class)
public class ShadowCallee {
	private String address;

	@Implementation
	protected void init(String aAddress) {
		address = aAddress == null ? "" : aAddress.trim();
	}

	/** The address without scheme and parameters: {user, domain or null}. */
	private String[] parts() {
		String a = address.replaceFirst("^(?i)(sips?|tel):", "");
		int semicolon = a.indexOf(';');
		if (semicolon >= 0)
			a = a.substring(0, semicolon);
		int at = a.indexOf('@');
		return at < 0 ? new String[] { a, null } : new String[] { a.substring(0, at), a.substring(at + 1) };
	}

	private static String accountDomain() {
		cz.dorvezo.ali.XMLTree account = Engine.accountById(Engine.defaultAccountId());
		String host = account == null ? null : account.getChildValue("host");
		return Engine.empty(host) ? null : host.trim().split(":")[0];
	}

	/** The user part alone when the domain is the account's; a whole international number grouped. */
	@Implementation
	protected String humanReadable() {
		String[] p = parts();
		if (p[1] != null && !p[1].split(":")[0].equalsIgnoreCase(accountDomain()))
			return p[0] + "@" + p[1];
		if (p[0].startsWith("+")) {
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			try {
				Phonenumber.PhoneNumber number = util.parse(p[0], "ZZ");
				if (util.isPossibleNumber(number))
					return util.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			} catch (NumberParseException e) {
				// not a whole number yet: shown as typed
			}
		}
		return p[0];
	}

	/** sip:user@domain, with the default account's domain when the address names none. */
	@Implementation
	protected String canonical() {
		String[] p = parts();
		String domain = p[1] != null ? p[1] : accountDomain();
		return "sip:" + p[0].replaceAll("[\\s()\\-./]", "") + (domain == null ? "" : "@" + domain);
	}

	/**
	 * The country of an international number (+ or 00): three-letter code and name; both "" when
	 * the number names no country.
	 */
	@Implementation
	protected CountryCodeRecord getCountryRecord() {
		String digits = parts()[0].replaceAll("[\\s()\\-./]", "");
		if (digits.startsWith("00"))
			digits = "+" + digits.substring(2);
		CountryCodeRecord record = new CountryCodeRecord();
		record.mFlag = "";
		record.mTitle = "";
		String region = digits.startsWith("+") ? region(digits) : null;
		if (region != null) {
			Locale country = new Locale("", region);
			try {
				record.mFlag = country.getISO3Country();
			} catch (MissingResourceException e) {
				// a region without a three-letter code has no flag
			}
			record.mTitle = country.getDisplayCountry();
		}
		return record;
	}

	/** The region of the whole number, else the main region of its calling code, or null. */
	private static String region(String number) {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			String region = util.getRegionCodeForNumber(util.parse(number, "ZZ"));
			if (region != null && region.length() == 2)
				return region;
		} catch (NumberParseException e) {
			// too short so far: the calling code alone decides
		}
		for (int n = 1; n <= 3 && n < number.length(); n++) {
			String code = number.substring(1, n + 1);
			if (!code.matches("[0-9]+"))
				return null;
			String region = util.getRegionCodeForCountryCode(Integer.parseInt(code));
			if (region.length() == 2 && !region.equals("ZZ"))
				return region;
		}
		return null;
	}

	/** Nothing is held natively. */
	@Implementation
	protected void release() {
	}
}
