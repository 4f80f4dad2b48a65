/*
 * Needs no EULA URL: the EULA is due whenever "eulaAgreed" is false. The intent always opens
 * EulaPushActivity, even when showEula() returns false.
 */
package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;

import cz.dorvezo.components.EulaPushActivity;
import cz.dorvezo.preferences.PreferencesUtil;

public class PushEulaManagement extends DefaultEulaManagement
{
    @Override
    public boolean showEula()
    {
        boolean eulaAgreed = PreferencesUtil.getBooleanPreference("eulaAgreed");

        return !eulaAgreed;
    }

    @Override
    public Intent getEulaActivityIntent(Context context)
    {
        Intent ret = new Intent();
        ret.setClass(context, EulaPushActivity.class);
        return ret;
    }
}
