/*
 * Shows the EULA only when the "eulaAgreed" preference is false and a non-empty "eulaUrl" option
 * exists, and builds an intent that opens EulaWebActivity on that URL.
 */
package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cz.dorvezo.components.EulaWebActivity;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.preferences.PreferencesUtil;

public class DefaultEulaManagement implements EulaManagement
{
    @Override
    public boolean showEula()
    {
        boolean ret = false;
        boolean eulaAgreed = PreferencesUtil.getBooleanPreference("eulaAgreed");
        if (eulaAgreed == false)
        {
            String url =  Instance2.Settings.getOptionValue("eulaUrl");
            if(url != null && url.length() != 0)
                ret = true;
        }

        return ret;
    }

    @Override
    public Intent getEulaActivityIntent( Context context)
    {
        Intent ret = null;
        // Returns null when no EULA is due, and also when parsing the URL throws.
        if(showEula())
        {
            String url =  Instance2.Settings.getOptionValue("eulaUrl");
            ret = new Intent();
            ret.setClass(context, EulaWebActivity.class);
            Uri u;
            try
            {
                u = Uri.parse(url);
            } catch (Exception e) {
                return null;
            }
            ret.setData(u);
        }
        return ret;
    }
}
