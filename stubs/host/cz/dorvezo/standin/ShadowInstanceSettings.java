/*
 * Keeps options and private values in Engine; triggerSettingsChanged commits the options, then
 * posts the app's notification through Engine.post to run later, not at once.
 */
package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: the option store (Instance.Settings). */
@Implements(Instance.Settings.class)
public class ShadowInstanceSettings {
	@Implementation
	protected static void clearChanges() {
		Engine.clearChanges();
	}

	/** The current options become the ones clearChanges returns to; the app hears of it later. */
	@Implementation
	protected static void triggerSettingsChanged() {
		Engine.commitOptions();
		Engine.post(new Runnable() {
			public void run() {
				SoftphoneApplication.triggerSettingsChanged();
			}
		});
	}

	@Implementation
	protected static String getOptionValue(String name) {
		return Engine.option(name);
	}

	@Implementation
	protected static void setOptionValue(String name, String newValue) {
		Engine.setOption(name, newValue);
	}

	@Implementation
	protected static String getPrivateValue(String section, String key) {
		return Engine.privateValue(section, key);
	}

	@Implementation
	protected static void setPrivateValue(String section, String key, String value) {
		Engine.setPrivateValue(section, key, value);
	}

	@Implementation
	protected static void setUserAgent(String userAgent) {
		Engine.setOption("sipUserAgent", userAgent);
	}
}
