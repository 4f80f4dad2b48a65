/*
 * Shows the stored talk-time counters as read-only, human-readable durations, and lets a "reset"
 * button clear them. Each value comes from the parent form's loadFormValue and is formatted by
 * getTimeString. Edits are never written back because saveFormValue does nothing.
 */
package cz.dorvezo.module.settings.ui;

import android.content.res.Resources;

import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.module.settings.preferences.ui.PreferencesFormActivity;
import cz.dorvezo.module.settings.ui.components.FormButton;
import cz.dorvezo.softphone.R;

public class UsageActivity extends PreferencesFormActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume keeps the shown counters current if they changed while the
		// screen was hidden.
		reloadValues();
	}

	@Override
	protected void saveFormValue(String key, String value) {
		// Nothing to save, disabled
	}

	@Override
	protected String loadFormValue(String key) {
		// The parent supplies the raw number of seconds, which is replaced by formatted text.
		return getTimeString(super.loadFormValue(key));
	}
	
	@Override
	protected void onButtonClicked(FormButton button) {
		if (button.getTag().equals("reset")) {
			Instance2.Settings.setOptionValue("totalTalkTimeInSeconds", "0");
			Instance2.Settings.setOptionValue("thisMonthTalkTimeInSeconds", "0");
			Instance2.Settings.setOptionValue("prevMonthTalkTimeInSeconds", "0");
			
			// Reloading after zeroing the three counters makes the form show the new zero values
			// at once.
			reloadValues();
		} else {
			super.onButtonClicked(button);
		}
	}

	/**
	 * Picks the largest unit that fits and drops remainders: seconds below 60, else whole minutes
	 * below 60, else whole hours below 60, else whole days. The word form follows only the last
	 * digit: 1 takes the singular resource, 2 to 4 the "24" resource, and anything else the "5"
	 * resource, so 12 also takes the "24" form. For example, 7500 gives 125 minutes, then 2 hours,
	 * shown as "2" with hour24. 216000 gives 60 hours, then 2 days.
	 */
	private String getTimeString(String value) {
		long num;
		String text = "";
		final Resources res = getResources();
		
		try {
			num = Long.valueOf(value);
		} catch (Exception e) {
			num = 0;
		}
		
		if (num < 60) {
			switch ((int)(num % 10)) {
			case 1:
				text = num + " " + res.getString(R.string.second);
				break;
			case 2:
			case 3:
			case 4:
				text = num + " " + res.getString(R.string.second24);
				break;
			default:
				text = num + " " + res.getString(R.string.second5);
				break;
			}
		} else {
			num /= 60;
			if (num < 60) {
				switch ((int)(num % 10)) {
				case 1:
					text = num + " " + res.getString(R.string.minute);
					break;
				case 2:
				case 3:
				case 4:
					text = num + " " + res.getString(R.string.minute24);
					break;
				default:
					text = num + " " + res.getString(R.string.minute5);
					break;
				}
			} else {
				num /= 60;
				if (num < 60) {
					switch ((int)(num % 10)) {
					case 1:
						text = num + " " + res.getString(R.string.hour);
						break;
					case 2:
					case 3:
					case 4:
						text = num + " " + res.getString(R.string.hour24);
						break;
					default:
						text = num + " " + res.getString(R.string.hour5);
						break;
					}
				} else {
					num /= 24;
					switch ((int)(num % 10)) {
					case 1:
						text = num + " " + res.getString(R.string.day);
						break;
					case 2:
					case 3:
					case 4:
						text = num + " " + res.getString(R.string.day24);
						break;
					default:
						text = num + " " + res.getString(R.string.day5);
						break;
					}
				}
			}
		}
		
		return text;
	}
}
