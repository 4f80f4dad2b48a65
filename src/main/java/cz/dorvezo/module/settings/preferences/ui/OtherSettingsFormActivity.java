/*
 * Preference screen that ties the hardwareLock option to the app's device administrator status and
 * copies rebootStart into a local SharedPreferences file.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import cz.dorvezo.content.receiver.DeviceAdmin;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.util.Util;

import java.util.Iterator;

/**
 * 詳細設定の別ページ設定内容の画面を表すクラス<br>
 */
public class OtherSettingsFormActivity extends PreferencesFormActivity {
	boolean mCanUseProximity;
	
	@Override
	protected void onCheckboxChanged(String tag, boolean checked, String value) {
		// Toggling hardwareLock activates or deactivates device admin before the value is passed
		// on to super.
		if (tag.equals("hardwareLock")) {
			if (checked) {
				DeviceAdmin.activate(this);
			} else {
				DeviceAdmin.deactivate(this);
			}
		}
		super.onCheckboxChanged(tag, checked, value);
	}
	
	/**
	 * Clears hardwareLock before super.onCreate when the app is not a device admin, so the form is
	 * built with the option off.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Turn off the option if not enabled.
		if (!Util.isCurrentAppDeviceAdmin(this))
			Instance2.Settings.setOptionValue("hardwareLock", "0");
		
		mCanUseProximity = Util.isProximitySensor();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Iterator<PlistSettingsActivity.ElementRecord> ii = mElements.iterator();
		while (ii.hasNext()) {
			PlistSettingsActivity.ElementRecord el = ii.next();
			if (el.mValueElement != null) {
				if (el.mValueElement.getXmlTag().equals("hardwareLock")) {
					if (el.mValueElement.getValueAsString().equals("1")) {
						if (!Util.isCurrentAppDeviceAdmin(this)) {
							// This means that the user disabled administrator for the app externally so now we will untick our option. 
							el.mValueElement.setValue("0");
						}
					}
					// Only the first hardwareLock element is examined; the loop stops there
					// whether or not its value changed.
					break;
				}
			}
		}
	}
	
	@Override
	protected void saveFormValue(String key, String value) {
		super.saveFormValue(key, value);
		
		// also save value to a local preference
		if (key.equals("rebootStart")) {
			// After super stores the value, the boolean PreferencesUtil reports for rebootStart is
			// written to BOOT_RECEIVER_PREFERENCES in private mode with a synchronous commit.
			SharedPreferences prefs = this.getSharedPreferences("BOOT_RECEIVER_PREFERENCES", 0);
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean(key, PreferencesUtil.getBooleanPreference(key));
			e.commit();
		}
	}
	
}
