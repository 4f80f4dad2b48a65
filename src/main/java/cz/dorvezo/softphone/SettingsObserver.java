package cz.dorvezo.softphone;

/**
 * Told when the settings change; registered with SoftphoneApplication.addSettingsObserver.
 */
public interface SettingsObserver {
	void onSettingsChanged();
}
