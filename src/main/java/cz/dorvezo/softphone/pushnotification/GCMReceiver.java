package cz.dorvezo.softphone.pushnotification;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Push receiver. The library's default receiver looks for the service in the application
 * package; this one names the service in this package instead.
 */
public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getName();
    }
}
