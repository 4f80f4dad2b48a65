package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone2.Instance2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: application id and add-ons (Instance2.Settings). */
@Implements(Instance2.Settings.class)
public class ShadowInstance2Settings {
	/** The application id the provisioning names. */
	@Implementation
	protected static String getApplicationId() {
		return Engine.option("applicationId");
	}

	@Implementation
	protected static boolean isAddonEnabled(String addonId) {
		return Engine.addonEnabled(addonId);
	}

	@Implementation
	protected static void setAddonEnabled(String addonId, boolean enabled) {
		Engine.setAddonEnabled(addonId, enabled);
	}

	@Implementation
	protected static String getZrtpAddonId() {
		return Engine.ZRTP_ADDON;
	}

	@Implementation
	protected static String getG729AddonId() {
		return Engine.G729_ADDON;
	}
}
