/*
 * Receives Google Cloud Messaging events for the sender id taken from Settings. A new registration
 * id is stored as the application's push token, the application's success flag is set, and the id
 * is handed to the SDK's push module. Incoming messages either become a visible alert or are
 * passed to the application's push handler. Errors are only logged.
 */
package cz.dorvezo.softphone.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.PushUtil;
import cz.dorvezo.util.Translator;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // The sender id given to the base class decides which sender this service registers for.
        super(Settings.GCM_SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Instance.Log.log("GCM: got registered");

        // The id is recorded in three places: the application's push token, its registration flag
        // and the SDK.
        SoftphoneApplication.sAppContext.pushToken.set(registrationId);
        SoftphoneApplication.sAppContext.mGcmSuccessfullyRegistered = true;

        Instance.PushNotifications.setRegistrationId(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.d("Softphone", "Received push");
        String alert = intent.getStringExtra("alert");
        String notification = intent.getStringExtra("notification");
        // A message with an alert or notification extra is shown to the user directly. Only
        // messages with neither extra go to SoftphoneApplication.handlePush, which receives all
        // extras.
        if (alert != null || notification != null) {
            String localizedMessage = null;
            // When both extras are present, the alert wins. It is treated as a key: alert=missed
            // becomes resources:missed and is looked up through Translator. A notification is
            // shown exactly as sent.
            if (alert != null) {
                String loc_key = "resources:" + alert;
                localizedMessage = Translator.translate(loc_key);
            } else {
                localizedMessage = notification;
            }
            // The alert is titled with the app name, uses the app icon and passes MainTabActivity
            // as its target.
            PushUtil.showAlert(context, MainTabActivity.class, R.drawable.icon, context.getResources().getString(R.string.app_name), localizedMessage);
        } else {
            SoftphoneApplication.handlePush(context, intent.getExtras());
        }
    }


    @Override
    protected void onError(Context context, String errorId) {
        // A null error id is logged as ??? so the log line still reads sensibly.
        Instance.Log.log("GCM IntentService error. Reason: " + (errorId == null ? "???" : errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Instance.Log.log("GCM: IntentService recoverable error. Reason: " + (errorId == null ? "???" : errorId));
        // Only adds a log line; the base class still decides whether to retry.
        return super.onRecoverableError(context, errorId);
    }
}
