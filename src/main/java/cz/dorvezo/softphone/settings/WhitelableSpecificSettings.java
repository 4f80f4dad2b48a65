/*
 * Switches the shared static Settings to the whitelabel profile: turns off the G729 and ZRTP
 * add-ons, sets the add-on code and sender id, and substitutes the account form and management.
 */
package cz.dorvezo.softphone.settings;

import cz.dorvezo.module.settings.account.ui.FleaAccountFormActivity;

public class WhitelableSpecificSettings {
	
	public static void initSettings()
	{
		Settings.Addons.G729.addon = false;
		Settings.Addons.Zrtp.addon = false;
		Settings.whitelabel = true;
		Settings.addonCode = "fl";
		Settings.GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
		//use specific business settings
        Settings.formActivity = FleaAccountFormActivity.class;
        Settings.accountManagement = new BusinessAccountManagement();
	}
}
