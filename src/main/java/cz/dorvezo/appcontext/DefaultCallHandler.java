/*
 * Default call-placing strategy. dial defers to the application, and gvCall places a voice-only
 * call and then opens a dialog. sipCallWithMedia runs ordered checks: connected network,
 * Wi-Fi-only option, concurrent-call limit, then allowed-call limit. The first failing check shows
 * a dialog instead of the call; if none fails, the call screen opens.
 */
package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import cz.dorvezo.data.call.Action;
import cz.dorvezo.libsoftphone.Call;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.dial.ui.DialogActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Util;

public class DefaultCallHandler implements CallHandler
{
    @Override
    public void dial(Context context, CallEntry callEntry, Action action, String accountId)
    {
        // All dialing logic lives in the application object; this method adds nothing.
        SoftphoneApplication.sInstance.dial(context, callEntry, action, accountId);
    }

    @Override
    public void gvCall(CallEntry callEntry, String accountId)
    {
        // The call is placed first, then DIALOG_GOOGLE_VOICE is shown on top of it.
        Softphone.Calls.callWithAccountId(accountId, callEntry, Call.DesiredMedia.voiceOnly());
        Intent intent = new Intent(SoftphoneApplication.sInstance, DialogActivity.class);
        intent.putExtra("dialog", DialogActivity.DIALOG_GOOGLE_VOICE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SoftphoneApplication.sInstance.startActivity(intent);
    }

    @Override
    public void sipCallWithMedia(Context context, CallEntry callEntry, String accountId,
            Call.DesiredMedia desiredMedia)
    {
        ConnectivityManager cm = (ConnectivityManager) SoftphoneApplication.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network, or one that is not CONNECTED, DIALOG_CALL_FAILED_NETWORK is
        // shown and no call is made.
        if(ni == null || ni.getState() != NetworkInfo.State.CONNECTED) {
            Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_FAILED_NETWORK);
        } else if(ni.getType() != ConnectivityManager.TYPE_WIFI
                && Instance.Settings.getOptionValue("wo").equals("on")) {
            Util.showDialogIfPossible(context, 5004);
        } else {
            // A value of 0 disables this limit. For example, with a value of 3 and 3 non-terminal
            // calls, DIALOG_CALL_MAX_COUNT is shown. This count comes from InstanceEx.Calls, while
            // the next check counts through Softphone.Calls.
            int reinviteLimit = Integer.parseInt(
                    Instance2.Settings.getOptionValue("maxNumberOfConcurrentCalls"));
            if(reinviteLimit != 0
                    && reinviteLimit <= InstanceEx.Calls.getNonTerminalCallCount()) {
                Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_MAX_COUNT);
            } else {
                int callLimit = Util.getMaxAllowedCalls();
                int allCalls = Softphone.Calls.getNonTerminalCallCount();
                Intent intent;
                // A limit of 0 or less means no limit. For example, a limit of 2 with 2 active
                // calls opens DIALOG_CALL_LIMIT instead of the call screen.
                if(0 < callLimit && callLimit <= allCalls) {
                    intent = new Intent(SoftphoneApplication.sInstance, DialogActivity.class);
                    intent.putExtra("dialog", DialogActivity.DIALOG_CALL_LIMIT);
                } else {
                    // The call screen gets a tel URI of the entry's number plus the entry, a
                    // callFromSoftphone flag and the account id as extras.
                    intent = new Intent(SoftphoneApplication.sInstance, Settings.callActivity);
                    intent.setData(Uri.fromParts(
                            "tel", callEntry.getNumber(), null));
                    intent.putExtra("callEntry", callEntry);
                    intent.putExtra("callFromSoftphone", true);
                    intent.putExtra("accountId", accountId);
                }
                // Set for both branches because the activity is started from the application
                // context, not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SoftphoneApplication.sInstance.startActivity(intent);
            }
        }
    }
}
