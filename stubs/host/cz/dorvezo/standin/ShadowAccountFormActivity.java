package cz.dorvezo.standin;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.module.settings.account.ui.AccountFormActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native engine: AccountFormActivity's natives (the incoming-calls choice and
 * the account's external provisioning request).
 */
@Implements(AccountFormActivity.class)
public class ShadowAccountFormActivity extends ShadowActivity {
	@RealObject
	private AccountFormActivity form;

	/** "auto" (icm_auto), "off" (incomingDisabled), "push" (a pushMethod) or "on". */
	@Implementation
	protected static String getIncomingCallsSingleValue(XMLTree account) {
		if ("1".equals(account.getChildValue("icm_auto")))
			return "auto";
		if ("1".equals(account.getChildValue("incomingDisabled")))
			return "off";
		String push = account.getChildValue("pushMethod");
		return Engine.empty(push) || push.equals("off") ? "on" : "push";
	}

	/** Spreads the choice over icm_auto, incomingDisabled and pushMethod ("gcm" for push); others are ignored. */
	@Implementation
	protected static void setupIncomingCallsFromSingleValue(String temp_incomingMode, XMLTree account) {
		if ("auto".equals(temp_incomingMode)) {
			account.addOrReplaceChild("icm_auto", "1");
			return;
		}
		if (!"off".equals(temp_incomingMode) && !"on".equals(temp_incomingMode) && !"push".equals(temp_incomingMode))
			return;
		account.addOrReplaceChild("icm_auto", "0");
		account.addOrReplaceChild("incomingDisabled", "off".equals(temp_incomingMode) ? "1" : "0");
		if ("push".equals(temp_incomingMode)) {
			if (!getIncomingCallsSingleValue(account).equals("push"))
				account.addOrReplaceChild("pushMethod", "gcm");
		} else {
			account.addOrReplaceChild("pushMethod", "");
		}
	}

	/**
	 * Fetches the account from the URL (an &lt;account&gt;, alone or in a provisioning's
	 * &lt;accounts&gt;) and answers through extProvRequestCallback with the account's copy updated
	 * by it, or with the error. false when the URL cannot be requested.
	 */
	@Implementation
	protected boolean extProvRequest(String url, XMLTree account) {
		final Object downloader;
		try {
			downloader = ReflectionHelpers.callConstructor(Class.forName(AccountFormActivity.class.getName() + "$Downloader"));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ReflectionHelpers.setField(AccountFormActivity.class, form, "mDownloader", downloader);
		final XMLTree base = account.clone();
		return EngineHttp.request("GET", url, null, null, new EngineHttp.Answer() {
			public void onAnswer(int status, String body) {
				if (((ShadowAccountFormActivityDownloader) Shadow.extract(downloader)).released)
					return;
				String error = null;
				XMLTree answer = status == 200 ? XMLTree.parse(body) : null;
				if (answer != null && !answer.getName().equals("account"))
					answer = answer.getChild("accounts") != null ? answer.getChild("accounts").getChild("account") : answer.getChild("account");
				if (status != 200)
					error = status < 0 ? body : "HTTP " + status;
				else if (answer == null)
					error = "No account in the provisioning answer";
				else
					for (XMLTree field : answer.getChildren())
						base.addOrReplaceChild(field.clone());
				ReflectionHelpers.callInstanceMethod(AccountFormActivity.class, form, "extProvRequestCallback",
						ClassParameter.from(String.class, error), ClassParameter.from(XMLTree.class, error == null ? base : null));
			}
		});
	}
}
