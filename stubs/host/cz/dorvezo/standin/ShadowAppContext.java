package cz.dorvezo.standin;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.libsoftphone2.AccountTemplate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stands in for the native engine: the native side of the app's AppContext. */
@Implements(AppContext.class)
public class ShadowAppContext {
	private static final Pattern PARAMETER = Pattern.compile("%([A-Za-z0-9_]+)%");

	@RealObject
	private AppContext context;

	@Implementation
	protected void onInitialized() {
		ReflectionHelpers.callInstanceMethod(AppContext.class, context, "createPreferenceKeys");
		Engine.log("AppContext initialized: " + context.getClass().getName());
	}

	/** The template saved in the account's "template" field (base64), or null. */
	@Implementation
	protected AccountTemplate getAccountSpecificTemplate(XMLTree localTemplate) {
		String encoded = localTemplate.getChildValue("template");
		if (Engine.empty(encoded))
			return null;
		return ShadowAccountTemplate.fromString(new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8));
	}

	@Implementation
	protected AccountTemplate templateFromString(String local) {
		return ShadowAccountTemplate.fromString(local);
	}

	@Implementation
	protected AccountTemplate getDefaultAccountTemplate() {
		return ShadowAccountTemplate.defaultTemplate();
	}

	@Implementation
	protected String saveAccount(XMLTree plist) {
		return Engine.saveAccount(plist);
	}

	/** An account without a title is titled after its username (and host). */
	@Implementation
	protected void sanitizeAccount(XMLTree login) {
		String username = login.getChildValue("username");
		if (!Engine.empty(login.getChildValue("title")) || Engine.empty(username))
			return;
		String host = login.getChildValue("host");
		login.addOrReplaceChild("title", Engine.empty(host) ? username.trim() : username.trim() + "@" + host.trim().split(":")[0]);
	}

	@Implementation
	protected XMLTree newAccountDefault() {
		return Engine.accountDefaults();
	}

	/** A copy without the form's own temp_incomingMode (already spread over the account's fields). */
	@Implementation
	protected XMLTree transformAccountAfterEdit(XMLTree login) {
		XMLTree account = login.clone();
		account.getChildren().removeIf(field -> field.getName().equals("temp_incomingMode"));
		return account;
	}

	/** A copy with the default of every field the account lacks, so the form shows them all. */
	@Implementation
	protected XMLTree transformAccountBeforeEdit(XMLTree login) {
		XMLTree account = login.clone();
		for (XMLTree field : Engine.accountDefaults().getChildren())
			if (account.getChild(field.getName()) == null)
				account.addOrReplaceChild(field);
		return account;
	}

	/** Starts a known add-on the user has enabled. */
	@Implementation
	protected boolean initializeAddon(String name) {
		boolean ok = (Engine.G729_ADDON.equals(name) || Engine.ZRTP_ADDON.equals(name)) && Engine.addonEnabled(name);
		Engine.log("Add-on " + name + (ok ? " started" : " not started"));
		return ok;
	}

	/** Gives each typed key without a provisioned default one of its type: false or "". */
	@Implementation
	protected void createPreferenceKeys() {
		for (Field field : AppContext.class.getFields()) {
			if (!AppContext.ROKey.class.isAssignableFrom(field.getType()))
				continue;
			AppContext.ROKey<?> key = ReflectionHelpers.getField(context, field.getName());
			if (!Engine.hasDefault(key.name))
				Engine.overrideDefault(key.name, ShadowAppContextROKey.isBoolean(key) ? "0" : "");
		}
	}

	@Implementation
	protected boolean applicationIsInBackground() {
		return Engine.background();
	}

	/** Each %field% becomes the account's value of that field, URL-encoded; unknown ones stay. */
	@Implementation
	protected static String replaceUrlParameters(String arg, XMLTree login) {
		Matcher m = PARAMETER.matcher(arg);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String value = login.getChildValue(m.group(1));
			try {
				m.appendReplacement(result, Matcher.quoteReplacement(value == null ? m.group() : URLEncoder.encode(value, "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		m.appendTail(result);
		return result.toString();
	}
}
