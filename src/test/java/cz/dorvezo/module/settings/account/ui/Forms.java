package cz.dorvezo.module.settings.account.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.module.settings.ui.Screens;
import cz.dorvezo.module.settings.ui.components.FormElementGuiBase;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.AppStart;
import cz.dorvezo.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The plist forms as a user fills them: their fields by key and the screens they start for a result. */
public final class Forms {
	private Forms() {
	}

	/** The edit form of the first account, opened from the settings' account row (with two accounts). */
	public static FleaAccountFormActivity editFromSettings(String... fields) {
		Activity settings = Screens.settings();
		saveAccount("alice", "sip.example.net", fields);
		saveAccount("bob", "sip.example.org");
		Screens.tap(settings, "SIP accounts");
		return (FleaAccountFormActivity) nextForResult(settings);
	}

	/** The new-account form the app opens on its first start, behind the EULA. */
	public static FleaAccountFormActivity firstRunForm() {
		return (FleaAccountFormActivity) nextForResult(AppStart.agreed());
	}

	/** The screen this one started last for a result, created and resumed. */
	public static Activity nextForResult(Activity from) {
		ShadowActivity.IntentForResult next = ((ShadowActivity) Shadow.extract(from)).getNextStartedActivityForResult();
		if (next == null)
			throw new AssertionError("No screen was started for a result");
		try {
			Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, next.intent).setup().get();
			shadowOf(getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The form's field (text field, spinner, toggle, list) for this key. */
	@SuppressWarnings("unchecked")
	public static <V extends View> V field(Activity form, String key) {
		V found = find(form.getWindow().getDecorView(), key);
		if (found == null)
			throw new AssertionError("No field " + key + " on " + form.getClass().getSimpleName());
		return found;
	}

	@SuppressWarnings("unchecked")
	private static <V extends View> V find(View view, String key) {
		if (view instanceof FormElementGuiBase && key.equals(((FormElementGuiBase) view).getXmlTag()))
			return (V) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), key);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Saves an account as the account form does (the defaults, then these fields and the other
	 * fields given as name, value pairs); returns its id.
	 */
	public static String saveAccount(String username, String host, String... fields) {
		XMLTree account = SoftphoneApplication.sAppContext.newAccountDefault();
		account.addOrReplaceChild("username", username);
		account.addOrReplaceChild("password", "pw-" + username);
		account.addOrReplaceChild("host", host);
		for (int i = 0; i < fields.length; i += 2)
			account.addOrReplaceChild(fields[i], fields[i + 1]);
		return Util.saveAccount(account);
	}
}
