/*
 * Preferences form that tracks whether an instance is alive and can open the SIP accounts screen
 * on start. When it finishes, it calls InstanceEx.Registration.updateAll(false). isCreated reads a
 * static flag that onCreate sets and onDestroy clears.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.settings.ui.SipAccountsActivity;
import cz.dorvezo.softphone.R;

public class SettingsFormActivity extends PreferencesFormActivity {

	private static boolean sCreated = false;

	@Override
	protected void onDestroy() {
		sCreated = false;

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sCreated = true;

		super.onCreate(savedInstanceState);

		// start providers
		Intent myIntent = getIntent();
		boolean createProvidersActivity = myIntent.getBooleanExtra("CreateProvidersActivity", false);
		if (createProvidersActivity) {
			// The extra is removed before the SIP accounts screen starts, so later reads of this
			// intent no longer request it.
			myIntent.removeExtra("CreateProvidersActivity");
			Intent i = new Intent(this, SipAccountsActivity.class);
			i.putExtra("INTENT_EXTRA_TITLE", getString(R.string.sip_accounts));
			i.putExtra("CreateProvidersActivity", true);
			startActivity(i);
		}
	}

	public static boolean isCreated() {
		return sCreated;
	}
	
	@Override public void finish() {
	    super.finish();
	    InstanceEx.Registration.updateAll(false);
	}
	
}
