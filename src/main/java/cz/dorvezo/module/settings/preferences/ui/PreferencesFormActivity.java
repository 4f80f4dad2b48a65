/*
 * Builds a plist-driven settings screen whose rows open further screens and whose values are
 * stored through Instance.Settings. Plain child panes open the class named in the plist or fall
 * back to this class, while custom subtypes map to fixed activities with their titles and extras.
 * No OK/Cancel row is created, and the icm option is translated to and from a keepAwake2 option on
 * save and load.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.module.settings.ui.AboutActivity;
import cz.dorvezo.module.settings.ui.AddOnsActivity;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.SipAccountsActivity;
import cz.dorvezo.module.settings.ui.SipLogActivity;
import cz.dorvezo.module.settings.ui.UsageActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.Util;

/**
 * 詳細設定画面を表すクラス<br>
 *
 */
public class PreferencesFormActivity extends PlistSettingsActivity {
	@Override
	protected void addPSChildPaneSpecifierOnClickListener(View v, final String clazz, final String file, final String title) {
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				Class javaclass = PreferencesFormActivity.class;
				// An empty or null class name, or one Class.forName cannot find, leaves this class
				// as the target, so the pane opens as another plist form with the given file and
				// title.
				if (clazz != null && clazz.length() > 0) {
					try {
						javaclass = Class.forName(clazz);
					} catch (ClassNotFoundException e) {
						// simply open a default activity dummy
					}
				}
				i.setClass(PreferencesFormActivity.this, javaclass);
				i.putExtra("INTENT_EXTRA_PLIST_ASSETS", file);
				i.putExtra("INTENT_EXTRA_TITLE", title);
				startActivity(i);
			}

		});
	}
	
	/**
	 * Hook run after the subtype is mapped; returning false skips both the launch and the
	 * unknown-subtype toast.
	 */
	protected boolean handleExtraSubtypes(String subtype){
		return true;
	}
	
	@Override
	protected void addPSCustomChildPaneSpecifierOnClickListener(View v, final String subtype) {
		
		if (subtype != null) {
			v.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					String title = "";
					Class javaclass = null;
					if (subtype.equals("AddOnsActivity")) {
						title = getString(R.string.addons);
						javaclass = AddOnsActivity.class;
					} else if (subtype.equals("AboutActivity")) {
						javaclass = AboutActivity.class;
					} else if (subtype.equals("UsageActivity")) {
						title = getString(R.string.usage);
						javaclass = UsageActivity.class;
					} else if (subtype.equals("SipAccountsActivity")) {
						title = getString(R.string.sip_accounts);
						// When the maximum account count is exactly 1, the whitelabel account
						// dialog opens instead of the account list and nothing else is launched.
						if (Settings.accountManagement.getMaxAccountCount() == 1) {
							Util.startWhitelabelAccountDialog(PreferencesFormActivity.this, false);
							return;
						}
						javaclass = SipAccountsActivity.class;
					} else if (subtype.equals("SipLogActivity")) {
						title = getString(R.string.sip_log);
						javaclass = SipLogActivity.class;
					} else if (subtype.equals("RewritingActivity")) {
						title = getString(R.string.number_rewriting);
						javaclass = RewritingActivity.class;
						intent.putExtra("INTENT_EXTRA_GLOBAL_SETTING", true);
						intent.putExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", true);
					} else if (subtype.equals("AddressBookMatchingActivity")) {
						title = getString(R.string.address_book);
						// Address book matching reuses RewritingActivity and differs only in
						// INTENT_EXTRA_IS_NUMBER_REWRITING being false.
						javaclass = RewritingActivity.class;
						intent.putExtra("INTENT_EXTRA_GLOBAL_SETTING", true);
						intent.putExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", false);
					} else if (subtype.equals("AppearanceActivity")) {
						title = getString(R.string.appearance);
						javaclass = AppearanceActivity.class;
					}

					if (handleExtraSubtypes(subtype)) {
						// A subtype that matches no branch leaves javaclass null and shows a toast
						// naming it; AboutActivity opens with an empty title.
						if (javaclass == null) {
							Toast.makeText(PreferencesFormActivity.this, getResources().getText(R.string.unknown_subtype) + " " + subtype, Toast.LENGTH_LONG).show();
						} else {
							intent.putExtra("INTENT_EXTRA_TITLE", title);
							intent.setClass(PreferencesFormActivity.this, javaclass);
							startActivity(intent);
						}
					}
				}
	
			});
		}
	}
	
	@Override
	protected PlistSettingsActivity.ElementRecord createOkCancelButtonElement() {
		return null;
	}
	
	public boolean isZRTPAddonEnabled() {
		return Instance2.Settings.isAddonEnabled(Instance2.Settings.getZrtpAddonId());
	}

	@Override
	protected void saveFormValue(String key, String value) {
		// Special value mapping for keepAwake - magic.
		if (key.equals("icm")) {
			// Saving icm as keepAwake stores keepAwake2 as always and icm as fg; any other icm
			// value clears keepAwake2 and is stored unchanged.
			if (value.equals("keepAwake")) {
				Instance2.Settings.setOptionValue("keepAwake2", "always");
				value = "fg";
			} else {
				Instance2.Settings.setOptionValue("keepAwake2", "");
			}
		}
		Instance.Settings.setOptionValue(key, value);
	}

	@Override
	protected String loadFormValue(String key) {
		// Special value mapping for keepAwake - magic.
		if ((key.equals("icm")) && (Instance2.Settings.getOptionValue("keepAwake2").equals("always")))
			return "keepAwake";

		return Instance.Settings.getOptionValue(key);
	}
}
