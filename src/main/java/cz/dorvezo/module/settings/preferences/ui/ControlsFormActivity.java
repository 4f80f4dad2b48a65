/*
 * Saves each checkbox change, and a change to showContactsWithoutNumber also sets
 * ContactListActivity.sRefreshNeeded.
 */
package cz.dorvezo.module.settings.preferences.ui;

import cz.dorvezo.module.contact.ui.ContactListActivity;

public class ControlsFormActivity extends PreferencesFormActivity {
    @Override
    protected void onCheckboxChanged(String tag, boolean checked, String value) {
        if (tag.equals("showContactsWithoutNumber")) {
            ContactListActivity.sRefreshNeeded = true;
        }
        saveFormValue(tag, value);
    }
}
