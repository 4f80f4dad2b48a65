/*
 * Static helpers for the softphone app: call-group queries and hold or transfer actions on the
 * native call engine, account listing, default-account upkeep and saving, file and stream copying,
 * bitmap scaling, screen metrics and dialog building. Most methods read live state from the engine
 * or the application singleton on each call and keep nothing between calls. The shared state is
 * the exit sequence: exitWithUnregisterAll starts a runnable on mHandler that posts itself again,
 * stores it in mExitUnregisterRunnable and counts its ticks in tasks, and
 * cancelExitWhenNotificationIsPressed can remove it before it stops the service. The account
 * helpers build on each other: getData turns one account tree into a ListData, getEnabledAccounts
 * and getDisabledAccounts collect these, and saveAccount and deleteAccount use them to move the
 * default account before saving persistent data.
 */
package cz.dorvezo.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.content.URL;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.settings.account.ui.AccountFormActivity;
import cz.dorvezo.module.settings.ui.ControlFactory;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Various utility methods.
 */
public class Util {
    /**
     * Request code that startWhitelabelAccountDialog passes to startActivityForResult, so the
     * calling activity can recognise the account form's result by this value.
     */
    public static final int REQUEST_CODE_FORM = 158;
    /**
     * Created when the class is first loaded, so it posts to the Looper of the thread that first
     * touches Util; the exit runnable runs on that thread.
     */
    public static Handler mHandler = new Handler();
    /**
     * Lower bound on vertical dpi used in the centimetre-to-pixel conversion, so screens that
     * report a very low ydpi still get rows of usable height.
     */
    private static final int MIN_DPI = 150;
    /**
     * Holds the runnable of the current exit sequence so that cancelExitWhenNotificationIsPressed
     * can remove that same instance from mHandler; each exitWithUnregisterAll call replaces it.
     */
    public static Runnable mExitUnregisterRunnable;
    /**
     * Tick counter of the exit sequence; reset to 0 at each start and raised once per run of the
     * runnable.
     */
    private static int tasks = 0;
    public static final String SCREEN_SIZE_PREF_NAME = "screenSizeName";
    public static final String SCREEN_HEIGHT_PREF_KEY = "screenHeightKey";
    public static final String SCREEN_WIDTH_PREF_KEY = "screenWidthKey";
    public static final String CALL_PREFERENCES = "CALL_PREFERENCES";

    /**
     * Linear search that returns the position of the first list entry equal to element, or -1 when
     * no entry matches; with duplicates only the lowest index is reported.
     */
    public static int getIndex(String element, List<String> array) {
        for (int i = 0; i < array.size(); i++)
            if (element.equals(array.get(i)))
                return i;
        return -1;
    }

    /**
     * Sets the key listener on v and on every view below it; when a view equals except, the
     * recursion returns before touching it, so that view and its whole subtree keep their own
     * listeners.
     */
    public static void setOnKeyListenerToAll(View v, View.OnKeyListener l,
            Object except) {
        if (v.equals(except))
            return;
        v.setOnKeyListener(l);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int n = g.getChildCount();
            for (int i = 0; i < n; i++)
                setOnKeyListenerToAll(g.getChildAt(i), l, except);
        }
    }

    /**
     * Formats a duration as two-digit minutes and seconds, with hours dropped: 3725000 ms is 3725
     * s, minutes (3725 / 60) % 60 = 2, seconds 3725 % 60 = 5, giving "02:05".
     */
    public static String getHumanReadableTime(long millis) {
        long totalSeconds = millis / 1000;
        int min = (int) ((totalSeconds / 60) % 60);
        int s = (int) (totalSeconds % 60);
        String sSec = Integer.toString(s);
        String sMin = Integer.toString(min);
        // Single digits get a leading zero so the result is always at least "MM:SS" wide.
        if (sSec.length() < 2)
            sSec = "0" + sSec;
        if (sMin.length() < 2)
            sMin = "0" + sMin;
        return sMin + ":" + sSec;
    }

    /**
     * Inflates a colour state list from an XML resource; a parse or read error is swallowed and
     * null is returned, so callers must handle null.
     */
    public static ColorStateList loadColorStateList(int resourceId, Context c) {
        ColorStateList actions = null;
        try {
            XmlResourceParser xrp = c.getResources().getXml(
                    resourceId);
            actions = ColorStateList.createFromXml(c.getResources(), xrp);
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
        return actions;
    }

    /**
     * Reads a text file line by line and ends each line with '\n', so Windows line endings become
     * '\n' and a last line without a newline gains one.
     */
    public static String readFile(String file) {
        BufferedReader reader = null;
        try {
            StringBuffer fileData = new StringBuffer();
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(file))));
            String line = null;
            while ((line = reader.readLine()) != null) {
                fileData.append(line).append('\n');
            }
            reader.close();
            return fileData.toString();
        } catch (Exception e) {
            JNI.log2(e.toString());
        } finally {
            closeQuietly(reader);
        }
        return "";

    }

    /**
     * Deletes the children of a directory before the directory itself, because a directory can
     * only be removed once it is empty; a failed delete is not reported.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Shrinks the bitmap so that the chosen side (width when forWidth is true, height otherwise)
     * equals desiredDimensionPixels, keeping the aspect ratio with one factor on both axes.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int desiredDimensionPixels,
                                      boolean forWidth) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        int originalMax = forWidth ? bitmapWidth : bitmapHeight;

        // Only shrinks and never enlarges: a 400x200 bitmap with forWidth true and a limit of 100
        // gets factor 0.25 and becomes 100x50, while a 90-pixel-wide bitmap is returned as it is.
        if (originalMax > desiredDimensionPixels) {
            float factor = desiredDimensionPixels / (float)(originalMax);
            Matrix matrix = new Matrix();
            matrix.postScale(factor, factor);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        }
        return bitmap;
    }

    /**
     * Loads the image from the URL and scales it with the flag passed through as scaleBitmap's
     * forWidth, so true limits the width and false the height.
     */
    public static Bitmap loadAndScaleImage(URL image, int maxSize,
                                           boolean withoutDensity) {
        Bitmap bitmap = image.asBitmap();
        return scaleBitmap(bitmap, maxSize, withoutDensity);
    }

    public static Bitmap loadAndScaleResource(int resId, int maxSize,
                                              boolean withoutDensity) {
        // The "resource:" scheme plus the numeric id lets the URL type load an app resource
        // through the same asBitmap path as other images.
        URL url = new URL("resource:" + resId);
        Bitmap bitmap = url.asBitmap();
        return scaleBitmap(bitmap, maxSize, withoutDensity);
    }

    public static Bitmap loadResource(int resId) {
        URL url = new URL("resource:" + resId);
        return url.asBitmap();
    }

    /**
     * Copies every account tree from the registration engine into an array in engine order; each
     * entry is a clone, so the caller works on the copy returned by clone().
     */
    public static XMLTree[] getAccounts() {
        XMLTree ret[] = new XMLTree[InstanceEx.Registration.getAccountCount()];
        for (int i = 0; i < ret.length; i++){
            XMLTree account = InstanceEx.Registration.getAccount(i);
            ret[i] = account.clone();
        }
        return ret;
    }

    /**
     * Opens the account form: an edit form for the first account whose type is not "gsm" when more
     * than one account exists and forceNew is false, otherwise a form for a new account.
     */
    public static void startWhitelabelAccountDialog(Activity activity,
                                                    boolean forceNew) {
        Intent intent = new Intent(activity, Settings.formActivity);

        // Account creation template
        intent.putExtra("INTENT_EXTRA_PLIST_ASSETS", "account_template");
        // With exactly one account the condition fails and the new-account form is shown; if every
        // account is of type "gsm", the loop leaves id null and the edit form gets a null id.
        if (!forceNew && (InstanceEx.Registration.getAccountCount() > 1)) {
            XMLTree accounts[] = getAccounts();
            String id = null;
            int idx;
            for (idx = 0; idx < accounts.length; idx++) {
                String type = accounts[idx].getAttribute("type");

                if ((type == null) || !type.equals("gsm")) {
                    id = accounts[idx].getAttribute("id");
                    break;
                }
            }
            intent.putExtra("INTENT_EXTRA_PLIST_TAG", "editaccount");
            intent.putExtra("INTENT_EXTRA_ID", id);
        } else
            intent.putExtra("INTENT_EXTRA_PLIST_TAG", "newaccount");

        activity.startActivityForResult(intent, REQUEST_CODE_FORM);
    }

    /**
     * Stops the background service through the application context; if the application instance is
     * not set, nothing happens.
     */
    public static void exitNow() {
        Context c = SoftphoneApplication.sInstance;
        if (c != null)
            c.stopService(new Intent(c, SoftphoneService.class));
    }

    /**
     * Returns true only if every account is in NotRegistered, None or Error; the first account in
     * any other state returns false, and with no accounts the result is true.
     */
    public static boolean allUnregistered() {
        int accountsCount = InstanceEx.Registration.getAccountCount();
        for (int i = 0; i < accountsCount; i++) {
            String acc = InstanceEx.Registration.getAccountId(i);
            switch (Softphone.getRegistrationState(acc)) {
            case NotRegistered:
            case None:
            case Error:
                break;
            default:
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the delayed exit: asks the engine to unregister all accounts, then polls once a
     * second until they are all unregistered or seven ticks have run, and then saves persistent
     * data and stops the service.
     */
    public static void exitWithUnregisterAll() {
        JNI.log3("exitWithUnregisterAll()");
        InstanceEx.Registration.unregisterAll();

        // The counter is reset before the runnable is created, so a second call restarts the
        // seven-tick limit.
        tasks = 0;

        mExitUnregisterRunnable = new Runnable() {
            @Override
            public void run() {
                tasks++;
                // The first run is posted with no delay and each later one 1000 ms after the
                // previous, so the seventh tick, which exits whatever the state, comes about 6
                // seconds after the start.
                if (tasks == 7 || allUnregistered()) {
                    // Persistent data is saved before the service is stopped, so state survives
                    // the shutdown.
                    Instance2.System.savePersistentData();
                    exitNow();
                    return;
                }
                // The runnable posts itself again after every tick until it exits; otherwise only
                // cancelExitWhenNotificationIsPressed removes it from the handler.
                mHandler.postDelayed(this, 1000);
            }
        };
        mHandler.postDelayed(mExitUnregisterRunnable, 0);
    };
    /**
     * Removes the pending exit runnable, which stops the polling and so keeps the app running; it
     * has no effect once the runnable has exited.
     */
    public static void cancelExitWhenNotificationIsPressed() {
        mHandler.removeCallbacks(mExitUnregisterRunnable);
    }
    /**
     * Uses the current time in milliseconds as a decimal string, so two calls in the same
     * millisecond return the same id.
     */
    static public String generateId() {
        return Long.toString(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Result codes of copy; copy returns 0 on success and one of these four values otherwise.
     */
    public static final int INPUT_FILE_NOT_FOUND = 1;
    public static final int OUTPUT_FILE_NOT_FOUND = 2;
    public static final int INPUT_FILE_IO = 3;
    public static final int OUTPUT_FILE_IO = 4;

    /**
     * Copies a file in 4096-byte chunks and tells input-side failures apart from output-side ones
     * through inException, which is true exactly while an input operation is running.
     */
    static public int copy(String in, String out) {
        int result = 0;

        boolean inException = true;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(in);
            // Cleared after the input opens, so a FileNotFoundException from opening the output
            // gives OUTPUT_FILE_NOT_FOUND rather than INPUT_FILE_NOT_FOUND.
            inException = false;

            outputStream = new FileOutputStream(out);
            byte[] buffer = new byte[4096];
            int read;

            inException = true;
            // The flag is true around read and false around write, so an IOException from read
            // gives INPUT_FILE_IO and one from write gives OUTPUT_FILE_IO.
            while ((read = inputStream.read(buffer)) > 0) {
                inException = false;
                outputStream.write(buffer, 0, read);
                inException = true;
            }
            // The flag is still true from the last read, so a failing input close counts as an
            // input error, and it is cleared before the output is closed.
            inputStream.close();
            inException = false;
            outputStream.close();
        } catch (FileNotFoundException e) {
            if (inException) {
                result = INPUT_FILE_NOT_FOUND;
            } else {
                result = OUTPUT_FILE_NOT_FOUND;
            }
        } catch (IOException e) {
            if (inException) {
                result = INPUT_FILE_IO;
            } else {
                result = OUTPUT_FILE_IO;
            }
        } finally {
            // Both streams are closed again here so they are released on every error path;
            // closeQuietly ignores null and already closed streams.
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return result;
    }

    /**
     * Closes the resource and swallows the IOException; a null argument does nothing.
     */
    static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Renders the full stack trace, including causes, into a string through an in-memory print
     * stream.
     */
    static public String getStackTrace(Throwable t) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        t.printStackTrace(ps);
        return baos.toString();
    }

    /**
     * Builds the license string as the unique device id, prefixed with the addon code and a dash
     * when an addon code is set.
     */
    public static String getLicense() {
        return (Settings.addonCode == null ? "" : Settings.addonCode + "-")
                + AndroidUtil.getUniqueId();
    }

    /**
     * True when the system reports a default proximity sensor.
     */
    public static boolean isProximitySensor() {
        SensorManager manager = (SensorManager) SoftphoneApplication.sInstance
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        return (sensor != null);

    }

    /**
     * Reads the "audioMode" option as an integer in 0..3; a missing value, a non-number or any
     * value outside that range gives 0, so "5" and "abc" both become 0.
     */
    public static int getAudioMode() {
        String value = Instance2.Settings.getOptionValue("audioMode");
        int res = 0;
        try {
            res = Integer.valueOf(value);
        } catch (NullPointerException | NumberFormatException e) {
            res = 0;
        }
        if (res < 0 || res > 3)
            return 0;
        return res;
    }

    /**
     * Starts the alert activity with the XML in its extras and returns true, or returns false
     * without starting anything when an instance already exists and onlyIfNotRunning is set.
     */
    public static boolean startAlert(String xml, boolean onlyIfNotRunning) {
        if (CustomAlertActivity.instanceExists() && onlyIfNotRunning)
            return false;

        Intent i = new Intent(SoftphoneApplication.sInstance,
                CustomAlertActivity.class);
        i.putExtra("EXTRA_XML", xml);
        // The activity is started from the application context rather than an Activity, and
        // Android requires FLAG_ACTIVITY_NEW_TASK for that.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SoftphoneApplication.sInstance.startActivity(i);
        return true;
    }

    /**
     * Decides from the telephony device id; any exception, for example when the id cannot be read,
     * gives false.
     */
    public static boolean isEmulator(Context c) {
        try {
            TelephonyManager tm = (TelephonyManager) c
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            if ("000000000000000".equals(deviceId)) {
                return true;
            }
            return false;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * True only for an active network that is connected and not Wi-Fi; with no active network it
     * returns false.
     */
    public static boolean isNonWiFi() {
        ConnectivityManager connManager = (ConnectivityManager) SoftphoneApplication.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED &&
            networkInfo.getType() != ConnectivityManager.TYPE_WIFI);
    }

    /**
     *
     * @return number of groups that have at least 1 call that's not in a terminal state
     */
    public static int getGroupsWithNonTerminalCallsCount(){
        // A group counts once as soon as one of its calls is not terminal; the break skips its
        // remaining calls. Groups A {ended, active} and B {ended} give 1.
        int count = 0, i, j, nCall, nGroup;
        String group, callId;
        CallState state;
        nGroup = Softphone.Calls.getGroupCount();
        for (i = 0; i < nGroup; i++) {
            group = Softphone.Calls.getGroup(i);
            nCall = Softphone.Calls.getGroupSize(group);
            for (j = 0; j < nCall; j++) {
                callId = Softphone.Calls.getCallFromGroup(group, j);
                state = Softphone.Calls.getCallState(callId);
                if(!CallState.isTerminal(state)){
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Counts the calls in one group whose state is not terminal, so a group of three calls with
     * one ended gives 2.
     */
    public static int getNonTerminalGroupSize(String group){
        int i, nCall, n = 0;
        String callId;
        CallState state;
        nCall = Softphone.Calls.getGroupSize(group);
        for (i = 0; i < nCall; i++) {
            callId = Softphone.Calls.getCallFromGroup(group, i);
            state = Softphone.Calls.getCallState(callId);
            if(!CallState.isTerminal(state))
                n++;
        }
        return n;
    }

    /**
     * Takes the target call off hold first, then puts every other call in every group on hold; it
     * always returns null.
     */
    public static String holdAllButThis(String callIdUnhold) {
        int i, j, nCall, nGroup;
        String group, callId;
        Softphone.Calls.hold(callIdUnhold, false);
        nGroup = Softphone.Calls.getGroupCount();
        for (i = 0; i < nGroup; i++) {
            group = Softphone.Calls.getGroup(i);
            nCall = Softphone.Calls.getGroupSize(group);
            for (j = 0; j < nCall; j++) {
                callId = Softphone.Calls.getCallFromGroup(group, j);
                if (!callIdUnhold.equals(callId)) {
                    Softphone.Calls.hold(callId, true);
                }
            }
        }
        return null;
    }

    /**
     * Takes the target call off hold and holds every call in the other groups; calls in the
     * target's own group are left as they are. It always returns null.
     */
    public static String holdAllFromOtherGroupsUnholdThis(String callIdUnhold) {
        int i, j, nCall, nGroup;
        String group, callId;
        Softphone.Calls.hold(callIdUnhold, false);
        String g = Softphone.Calls.getGroupIdForCall(callIdUnhold);
        nGroup = Softphone.Calls.getGroupCount();
        for (i = 0; i < nGroup; i++) {
            group = Softphone.Calls.getGroup(i);
            // The group id of the target is compared with each group, so only calls outside that
            // group are held.
            if (!g.equals(group)) {
                nCall = Softphone.Calls.getGroupSize(group);
                for (j = 0; j < nCall; j++) {
                    callId = Softphone.Calls.getCallFromGroup(group, j);
                    if (!callIdUnhold.equals(callId)) {
                        Softphone.Calls.hold(callId, true);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans groups in engine order and calls in position order and returns the first call that is
     * transferring, or null when none is.
     */
    public static String getFirstCallBeeingTransfered() {
        int i, j, nCall, nGroup;
        String group, callId;
        nGroup = Softphone.Calls.getGroupCount();
        for (i = 0; i < nGroup; i++) {
            group = Softphone.Calls.getGroup(i);
            nCall = Softphone.Calls.getGroupSize(group);
            for (j = 0; j < nCall; j++) {
                callId = Softphone.Calls.getCallFromGroup(group, j);
                if (Softphone.Calls.isTransferring(callId))
                    return callId;
            }
        }
        return null;
    }

    /**
     * Same scan as for transfers, returning the first call that is forwarding, or null.
     */
    public static String getFirstCallBeeingForwarded() {
        int i, j, nCall, nGroup;
        String group, callId;
        nGroup = Softphone.Calls.getGroupCount();
        for (i = 0; i < nGroup; i++) {
            group = Softphone.Calls.getGroup(i);
            nCall = Softphone.Calls.getGroupSize(group);
            for (j = 0; j < nCall; j++) {
                callId = Softphone.Calls.getCallFromGroup(group, j);
                if (Softphone.Calls.isForwarding(callId))
                    return callId;
            }
        }
        return null;
    }

    /**
     * Forwarding counts as on when the global option is enabled with a non-empty number, or else
     * when the account has a non-empty forwardingNumber child; a null account gives false.
     */
    public static boolean ifForwardOn(XMLTree account) {
        boolean ret = false;
        if (account != null) {
            ret = PreferencesUtil.string2Boolean(Instance2.Settings.getOptionValue("forwardingEnabled"))
                    && !Instance2.Settings.getOptionValue("forwardingNumber").equals("");
            // The account's own forwarding number is looked at only when the global settings did
            // not already turn forwarding on.
            if (!ret) {
                XMLTree t = account.getChild("forwardingNumber");
                if (t != null) {
                    String number = t.getValue();
                    if (number != null && !number.equals(""))
                        ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Cancels the transfer of every call that is transferring, in all groups.
     */
    public static void cancelAllTransfers() {
        int i, j, nCall, nGroup;
        String group, callId;
        nGroup = Softphone.Calls.getGroupCount();
        for (i = 0; i < nGroup; i++) {
            group = Softphone.Calls.getGroup(i);
            nCall = Softphone.Calls.getGroupSize(group);
            for (j = 0; j < nCall; j++) {
                callId = Softphone.Calls.getCallFromGroup(group, j);
                if (Softphone.Calls.isTransferring(callId))
                    Softphone.Calls.cancelTransfer(callId);
            }
        }
    }

    /**
     * Reports Wi-Fi unless an active network exists and is of another type, which is reported as
     * ThreeG.
     */
    public static Network getNetworkType() {
        // worst case Enum value
        boolean isWiFi = true;

        NetworkInfo ni = SoftphoneApplication.sInstance.mConnectivityManager
                .getActiveNetworkInfo();

        if (ni != null) {
            if (ni.getType() != ConnectivityManager.TYPE_WIFI) {
                isWiFi = false;
            }
        }
        return isWiFi ? Network.Wifi : Network.ThreeG;
    }

    /**
     * Metoda vrati rozdil dvou mnozin teto a druhe mnoziny.
     *
     * @param universum
     *            mnozina ze ktere se uvazuje
     * @param set
     *            mnozina (podmnozina universa), ktera se takze "odecte" z teto
     *            mnoziny
     */
    public static String getComplementValues(String universum, String set) {
        // Splits the universe on commas and removes every value that appears in the
        // comma-separated set: "a,b,c,d" minus "b,d" gives "a,c".
        String set1values[] = universum.split(",");
        return getComplementValues(set1values, set);
    }

    /**
     * Works in place on values, setting removed entries to null, so the caller's array is changed;
     * duplicates in values are all removed, so "a,a,b" minus "a" gives "b".
     */
    public static String getComplementValues(String[] values, String set) {
        String set2values[] = set.split(",");
        for (int iValue = 0; iValue < values.length; iValue++) {
            for (int iValue2 = 0; iValue2 < set2values.length; iValue2++) {
                if (values[iValue].equals(set2values[iValue2])) {
                    values[iValue] = null;
                    break;
                }
            }
        }
        StringBuffer complementValues = new StringBuffer();
        // Joins the remaining values with commas, adding a comma only before the second and later
        // values so there is no leading separator.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                if (complementValues.length() != 0)
                    complementValues.append(',');
                complementValues.append(values[i]);
            }
        }
        return complementValues.toString();
    }

    /**
     * Metoda vrati rozdil dvou mnozin teto a druhe mnoziny.
     *
     * @param universum
     *            mnozina ze ktere se uvazuje
     * @param set
     *            mnozina (podmnozina universa), ktera se takze "odecte" z teto
     *            mnoziny
     */
    public static String getComplementValues(List<String> universum, String set) {
        // Copies the list into a new array first, so the in-place nulling of the array overload
        // leaves the list unchanged.
        String[] values = universum.toArray(new String[universum.size()]);
        return getComplementValues(values, set);
    }

    /**
     * An addon counts as in the list when an entry equals the application id, a dot and addonId; a
     * null id or list gives false, and null entries are skipped.
     */
    public static boolean isAddonInList(String addonId, List<String> addons) {
        if (addonId == null || addons == null)
            return false;
        boolean result = false;
        addonId = Instance2.Settings.getApplicationId() + "." + addonId;
        for (String addon : addons) {
            if (addon != null) {
                if (addon.equals(addonId)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Checks the list for the G.729 addon under its full qualified name.
     */
    public static boolean isG729InList(List<String> addons) {
        return isAddonInList(Instance2.Settings.getG729AddonId(), addons);
    }

    /**
     * Checks the list for the ZRTP addon under its full qualified name.
     */
    public static boolean isZrtpInList(List<String> addons) {
        return isAddonInList(Instance2.Settings.getZrtpAddonId(), addons);
    }

    /**
     * Metoda vytvori dialog podle prijateho ID chyby volani.
     */
    public static AlertDialog createCallErrorDialog(int errorId,
            Activity activity) {
        // Builds a dialog with a single OK button for four known call-error ids; any other id
        // leaves dlg null, so callers get null.
        AlertDialog dlg = null;
        Resources r = activity.getResources();
        switch (errorId) {
        case MainTabActivity.DIALOG_CALL_FAILED_NETWORK: {

            dlg = new AlertDialog.Builder(activity)
                    .setTitle(r.getString(R.string.no_network_connection))
                    .setMessage(
                            r.getString(R.string.please_connect_to_network))
                    .setPositiveButton(r.getString(R.string.ok), null).create();
            break;
        }
        case MainTabActivity.DIALOG_CALL_NO_ACCOUNT: {
            dlg = new AlertDialog.Builder(activity)
                    .setTitle(r.getString(R.string.no_active_account))
                    .setMessage(
                            r.getString(R.string.app_name)
                                    + " "
                                    + r.getString(R.string.cannot_call))
                    .setPositiveButton(r.getString(R.string.ok), null).create();
            break;
        }
        case MainTabActivity.DIALOG_CALL_FAILED_WIFI: {
            dlg = new AlertDialog.Builder(activity)
                    .setTitle(r.getString(R.string.no_wifi_connection))
                    .setMessage(
                            r.getString(R.string.please_connect_to_network))
                    .setPositiveButton(r.getString(R.string.ok), null).create();
            break;
        }

        case MainTabActivity.DIALOG_CALL_MAX_COUNT: {
            dlg = new AlertDialog.Builder(activity)
                    .setTitle(r.getString(R.string.error))
                    .setMessage(r.getString(R.string.cannot_create_more_calls))
                    .setPositiveButton(r.getString(R.string.ok), null).create();
            break;
        }

        default:
            break;
        }

        return dlg;
    }

    /**
     * Shows a managed dialog by id only when the context is an Activity, since only activities own
     * managed dialogs; other or null contexts are ignored.
     */
    @SuppressWarnings("deprecation")
    public static void showDialogIfPossible(Context context,
                                            int id) {
        if (context == null)
            return;
        if(!(context instanceof Activity)){
            return;
        }
        ((Activity)context).showDialog(id);
    }

    /**
     * The "\A" delimiter matches only at the start of input, so the first token is the whole
     * stream decoded as UTF-8; an empty stream throws NoSuchElementException and gives "". The
     * stream is not closed here.
     */
    public static String convertStreamToString(InputStream is) {
        String data = "";
        try {
            data = new Scanner(is, "UTF-8").useDelimiter("\\A")
                    .next();
        } catch (NoSuchElementException e) {

        }
        return data;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns all bytes; an IOException from
     * the stream goes to the caller, and the stream is not closed.
     */
    public static byte[] convertStreamToByteArray(InputStream is)
            throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[1024];

        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();
        return buffer.toByteArray();
    }

    private static final String RECEIVER = "Receiver";
    private static final String SPEAKER = "Speaker";
    private static final String BLUETOOTH_SCO = "BluetoothSCO";

    /**
     * Maps an engine route name to an AudioRoute; null or any other name gives null, so the caller
     * can drop it.
     */
    private static AudioRoute convertAudioRoute(String route) {
        AudioRoute result = null;
        if (route != null) {
            if (route.equals(RECEIVER)) {
                result = AudioRoute.Receiver;
            } else if (route.equals(SPEAKER)) {
                result = AudioRoute.Speaker;
            } else if (route.equals(BLUETOOTH_SCO)) {
                result = AudioRoute.BluetoothSCO;
            }
        }
        return result;
    }

    /**
     * Parses the engine's comma-separated route list into an array of known routes only, in the
     * engine's order.
     */
    public static final AudioRoute[] getKnownAvailableAudioRoutes() {
        String routesAsString = Instance.Audio.getAvailableAudioRoutes();
        String[] routes = routesAsString.split(",");

        // The first pass counts known routes so the array can be sized exactly;
        // "Receiver,Speaker,Other" gives a count of 2 and the result [Receiver, Speaker].
        int routesCnt = 0;
        for (int i = 0; i < routes.length; ++i) {
            AudioRoute route = convertAudioRoute(routes[i]);
            if (route != null) {
                ++routesCnt;
            }
        }

        AudioRoute[] result = new AudioRoute[routesCnt];
        int index = 0;
        for (int i = 0; i < routes.length; ++i) {
            AudioRoute route = convertAudioRoute(routes[i]);
            if (route != null) {
                result[index] = route;
                ++index;
            }
        }

        return result;
    }

    public final static String NUMBER_NOT_MODIFY = "5000";
    public static final String THEME_DIR = "Themes";
    public static final String CURRENT_THEME = "currentTheme";
    public static final String DIALER_CURRENT_NUMBER = "DIALER_CURRENT_NUMBER";

    /* Contact stuff */

    /**
     * Metoda vrati cursor do DB nebo null, pokud je v MultiSettings zakazan
     * direct access pro kontakty
     */
    public static Cursor getContactCursor(Context context, String number) {
        // Native contacts are switched off by this setting, so no lookup is made and null is
        // returned.
        if (Settings.removeNativeContacts) {
            return null;
        } else {
            return Contact.Phone.Lookup.query(context.getContentResolver(), number);
        }

    }

    /**
     * True when a contact lookup cursor exists and has at least one row; a null cursor gives
     * false, and the cursor is always closed.
     */
    public static boolean contactExists(Context context, String number) {
        boolean result = false;
        Cursor c = getContactCursor(context, number);
        try {
            if (c != null && c.moveToFirst()) {
                result = true;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * return contact name or empty string if contact doesn't exist
     */
    public static String getContactName(Activity activity, String number) {
        // Queries the contacts provider directly, not through getContactCursor, and returns the
        // display name of the first matching row, or "" when there is no row.
        Cursor c = Contact.Phone.Lookup.query(activity.getContentResolver(), number);
        try {
            if (c.moveToFirst()) {
                return c.getString(c.getColumnIndex("display_name"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return "";
    }

    public static WindowManager getWindowManager() {
        WindowManager wm = (WindowManager) SoftphoneApplication.sInstance
                .getSystemService(Context.WINDOW_SERVICE);
        return wm;
    }

    /**
     * Width in pixels from the default display's metrics.
     */
    public static int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static float getScreenDensity() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Reads a height stored earlier in the screen-size preferences; it returns 0 when none has
     * been stored.
     */
    public static int getApplicationHeight() {
        int screenHeight = SoftphoneApplication.sInstance
                .getSharedPreferences(SCREEN_SIZE_PREF_NAME, Context.MODE_PRIVATE)
                .getInt(SCREEN_HEIGHT_PREF_KEY, 0);
        return screenHeight;
    }

    /**
     * Returns the background, LED and icon drawables of an in-call button.
     */
    public static Drawable[] getInCallButtonStateDrawable(URL bgUrl, URL iconUrl, URL ledUrl) {
        // Array order is background at 0, LED at 1 and icon at 2, which differs from the parameter
        // order; a null URL leaves its slot null.
        Drawable[] drawable = new Drawable[3];
        if (bgUrl == null)
            drawable[0] = null;
        else
            drawable[0] = bgUrl.asDrawable();
        if (iconUrl == null)
            drawable[2] = null;
        else
            drawable[2] = iconUrl.asDrawable();
        if (ledUrl == null)
            drawable[1] = null;
        else
            drawable[1] = ledUrl.asDrawable();

        return drawable;
    }

    /**
     * Enables or disables the ZRTP and G.729 addons to match the given list.
     */
    public static void enableAddonsInList(List<String> addons) {
        // Each addon is toggled only when its enabled state differs from whether it is in the
        // list, so addons already matching are not touched.
        String g729AddonName = Instance2.Settings.getG729AddonId();
        String zrtpAddonName = Instance2.Settings.getZrtpAddonId();
        boolean isG729Enabled = Instance2.Settings.isAddonEnabled(g729AddonName);
        boolean isZrtpEnabled = Instance2.Settings.isAddonEnabled(zrtpAddonName);
        if (isG729InList(addons) != isG729Enabled) {
            Instance2.Settings.setAddonEnabled(g729AddonName, !isG729Enabled);
        }
        if (isZrtpInList(addons) != isZrtpEnabled) {
            Instance2.Settings.setAddonEnabled(zrtpAddonName, !isZrtpEnabled);
        }
    }

    /**
     * Reads the "isBusiness" option as a boolean through the preferences helper.
     */
    public static boolean isBusiness() {
        return PreferencesUtil.string2Boolean(Instance2.Settings.getOptionValue("isBusiness"));
    }

    /**
     * Returns an alternative number only when the number itself is not a contact and an A/B
     * matching alternative is; null for an empty number, for a number that is already a contact,
     * or when no alternative matches.
     */
    public static String getNumberABMatching(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        } else {
            if (!contactExists(context, number)) {
                String[] alternatives = InstanceEx.NumberRewriting.getABMatchingNumbersFor(number);
                for (String alternative : alternatives) {
                    if (contactExists(context, alternative)) {
                        return alternative;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when an enabled account has this id, compared ignoring case.
     */
    public static boolean isEnableAccount(String id) {
        List<ListData> enableAccount = getEnabledAccounts();
        for (ListData listData : enableAccount) {
            if (listData.mId.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts centimetres to pixels with the vertical dpi raised to at least MIN_DPI: at 320 dpi
     * 1 cm is 1 / 2.54 * 320 = 125 pixels after truncation, and a 120 dpi screen is treated as
     * 150, giving 59.
     */
    private static int getPixelsHeightByCentimeter(float centimeter) {
        final float INCH_TO_CENTIMETER = 2.54f;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Only the local metrics copy is changed, so the display itself is not affected.
        if (dm.ydpi < MIN_DPI) {
            dm.ydpi = MIN_DPI;
        }
        return (int) (centimeter / INCH_TO_CENTIMETER * dm.ydpi);
    }

    public static int getRowHeight() {
        // dohled na vypocet stejnym zpusobem, ktery bere jako defaultni vysku
        // kontrolku v layoutech
        // je li na screen density mensi nez 1.0 tak dochazi k chybnemu
        // dopocitani vysky (prilis male kontrolky)
        int height = getPixelsHeightByCentimeter(1);
        // On screens with density below 1 the height is scaled down once more: 59 pixels at
        // density 0.75 become 44.
        float density = getScreenDensity();
        if (density < 1.0f)
            height = (int)(height * density);
        return height;
    }

    /**
     * Images in a row take 80 percent of the row height, so a 125-pixel row gives a 100-pixel
     * image.
     */
    public static int getRowImageSize() {
        // dohled na vypocet stejnym zpusobem, ktery bere jako defaultni vysku
        // kontrolku v layoutech
        return getRowHeight() * 80 / 100;
    }

    /**
     * Without the business option only one call is allowed; otherwise the limit comes from the
     * "maxNumberOfConcurrentCalls" preference.
     */
    public static int getMaxAllowedCalls() {
        boolean isBusiness = isBusiness();
        if (!isBusiness)
            return 1;
        return PreferencesUtil.getIntPreference("maxNumberOfConcurrentCalls");
    }

    /**
     * Metoda vrati typ uctu, pokud chybi, vrati prazdny string.
     */
    public static String getAccountType(XMLTree account) {
        // A missing type attribute is returned as "" so callers can compare without a null check.
        String ret = account.getAttribute("type");
        if (ret == null)
            ret = "";
        return ret;
    }

    /**
     * Turns an account tree into a ListData with a fallback for each missing field: "" for id and
     * type, "???" for the title.
     */
    public static ListData getData(XMLTree account) {
        String title = account.getChildValue("title");
        boolean incomingCallsDisabled = Util.incomingDisabledForAccount(account);
        boolean incomingBackground = Instance2.Settings.getOptionValue("keepAwake2").equals("always");
        boolean incomingPush = Util.pushNotificationsEnabledForAccount(account);
        String id = account.getAttribute("id");
        String defaultAccountId = InstanceEx.Registration.getDefaultAccountId();
        // The account is default only when both ids are present and equal, so a missing id or
        // default id gives false.
        boolean isDefaultAccount = (id != null && defaultAccountId != null) ? defaultAccountId.equals(id)
                : false;
        ListData.IncomingCallMode incomingCallMode;
        // The mode is chosen in order: Off when incoming calls are disabled, else Background when
        // the global "keepAwake2" option is "always", else Push when push is on for the account,
        // else Foreground.
        if (!incomingCallsDisabled) {
            if (incomingBackground)
                incomingCallMode = ListData.IncomingCallMode.Background;
            else if (incomingPush)
                incomingCallMode = ListData.IncomingCallMode.Push;
            else
                incomingCallMode = ListData.IncomingCallMode.Foreground;
        } else
            incomingCallMode = ListData.IncomingCallMode.Off;
        String type = account.getAttribute("type");
        ListData data = new ListData(id == null ? "" : id,
                incomingCallMode, title == null ? "???" : title,
                isDefaultAccount, type == null ? "" : type);
        return data;
    }

    /**
     * Metoda, ktera sestavi list aktivnich uctu v aplikaci. Vrati ListData
     * nesouci data oid aktivnim uctu.
     */
    public static List<ListData> getEnabledAccounts() {
        // Builds ListData for the accounts whose indexes the engine reports as enabled, in that
        // order.
        List<ListData> elements = new ArrayList<ListData>();
        int indexes[] = Instance2.Registration.getEnabledAccounts();
        for (int idx = 0; idx < indexes.length; idx++) {
            XMLTree account = Instance2.Registration.getAccount(indexes[idx]);
            ListData data = getData(account);
            elements.add(data);
        }
        return elements;
    }

    /**
     * Metoda, ktera sestavi list deaktivovanych uctu v aplikaci. Vrati ListData
     * nesouci data oid neaktivnim uctu.
     */
    public static List<ListData> getDisabledAccounts() {
        // Only accounts whose "disabled" attribute is exactly "1" are included; a missing
        // attribute counts as enabled.
        List<ListData> elements = new ArrayList<ListData>();
        XMLTree accounts[] = getAccounts();
        for (int idx = 0; idx < accounts.length; idx++) {
            XMLTree account = accounts[idx];
            String disabled = account.getAttribute("disabled");
            if (disabled != null && disabled.equals("1")) {
                ListData data = getData(account);
                elements.add(data);
            }
        }
        return elements;
    }

    /**
     * Metoda, ktera podle prejalteho Listu nastavi prvni element v listu jako
     * defaultni pro odchazejici hovory
     */
    public static void makeFirstEnabledAccountAsDefault(
            List<ListData> elements) {
        // An empty list sets the default account id to "", so no account stays default.
        if (elements.size() != 0)
            InstanceEx.Registration.setDefaultAccountId(elements.get(0).mId);
        else
            InstanceEx.Registration.setDefaultAccountId("");
    }

    /**
     * Sanitizes and saves the account, moves the default to the first enabled account when the
     * saved one is disabled and was default, then saves persistent data; it returns the id given
     * by the save.
     */
    public static String saveAccount(XMLTree account) {
        SoftphoneApplication.sAppContext.sanitizeAccount(account);
        String id = SoftphoneApplication.sAppContext.saveAccount(account);
        // a disabled account cannot stay the default one
        boolean shouldSetAsDefault = account.hasAttributeWithValue("disabled", "1") && InstanceEx.Registration.getDefaultAccountId().equals(id);
        if (shouldSetAsDefault) {
            List<ListData> enabled = Util.getEnabledAccounts();
            makeFirstEnabledAccountAsDefault(enabled);
        }
        Instance2.System.savePersistentData();
        return id;
    }

    public static void deleteAccount(String id) {
        // The default status is read before the delete call, so the check sees the default as it
        // was before the account is removed.
        boolean isDefaultAccount = InstanceEx.Registration.getDefaultAccountId().equals(id);
        InstanceEx.Registration.deleteAccount(id);
        SoftphoneApplication.sInstance.updateNotification();
        // When the deleted account was the default, the first enabled account becomes default, or
        // "" when none is left.
        if (isDefaultAccount) {
            List<ListData> enabled = Util.getEnabledAccounts();
            Util.makeFirstEnabledAccountAsDefault(enabled);
        }
        Instance2.System.savePersistentData();
        // With this setting on, the main screen is flagged to show the new-account dialog when it
        // resumes.
        if (Settings.reCreateDeletedAccount) {
            MainTabActivity.showNewAccountDialogInOnResume = true;
        }
    }

    @TargetApi(8)
    public static boolean isCurrentAppDeviceAdmin(Context c) {
        // The app counts as a device admin when any active admin component belongs to its package;
        // getActiveAdmins returns null when there are none, which gives false.
        boolean isAdmin = false;
        final String ourPackage = c.getPackageName();

        DevicePolicyManager dpm = (DevicePolicyManager) c
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        List<ComponentName> actives = dpm.getActiveAdmins();
        if (actives != null) {
            for (ComponentName active : actives) {
                if (active.getPackageName().equals(ourPackage)) {
                    isAdmin = true;
                    break;
                }
            }
        }

        return isAdmin;
    }

    public static boolean existsAgentWithMessagingCapability() {
        // Stops at the first account that the engine reports as ready for messaging; with no
        // accounts the result is false.
        boolean result = false;
        int count = InstanceEx.Registration.getAccountCount();
        for (int i = 0; i < count; i++) {
            String accountId = InstanceEx.Registration.getAccountId(i);
            if (InstanceEx.Registration.accountReadyForMessaging(accountId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Method checks if new incoming calls are available for specified account.
     * Returns true if new incoming calls are disabled, false otherwise.
     *
     * @param account account structure
     */
    public static boolean incomingDisabledForAccount(XMLTree account) {
        // With icm_auto set to "1" the global "icm" option decides, and "off" or "offReg" disable
        // incoming calls; otherwise the account's own incomingDisabled flag decides. Any
        // exception, for example from a missing child value, gives false.
        boolean ret = false;
        try {
            String g_icm = Instance2.Settings.getOptionValue("icm");
            boolean icmAuto = account.getChildValue("icm_auto").equals("1");
            boolean incomingCallsDisabled = account.getChildValue("incomingDisabled").equals("1");
            if (icmAuto) {
                ret = g_icm.equals("off") || g_icm.equals("offReg");
            } else {
                ret = incomingCallsDisabled;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Method checks if new incoming calls are set to push for specified account.
     * Returns true if new incoming calls are set to push, false otherwise.
     *
     * @param account account structure
     */
    public static boolean pushNotificationsEnabledForAccount(XMLTree account) {
        // With icm_auto set to "1" push is on when the global "icm" option is "push"; otherwise
        // the account form's single incoming-calls value must be "push". Any exception gives
        // false.
        boolean ret = false;
        try {
            String g_icm = Instance2.Settings.getOptionValue("icm");
            boolean icmAuto = account.getChildValue("icm_auto").equals("1");
            boolean pushEnabled = AccountFormActivity.getIncomingCallsSingleValue(account).equals("push");
            ret = icmAuto ? g_icm.equals("push") : pushEnabled;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Sets the view background with the API available on the running
     * platform.
     */
    @SuppressLint("NewApi")
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        // setBackground exists only from API 16, so older platforms use the older
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static TextView createDialogTitle(Context context, String title) {

        // Builds a bold white sans-serif title at medium size with a minimum width of two thirds
        // of the screen, so a 1080-pixel-wide screen gives at least 720 pixels.
        TextView dialogTitleView = new TextView(context);
        dialogTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                TextUtil.getMediumSize());
        dialogTitleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        dialogTitleView.setTextColor(Color.WHITE);
        dialogTitleView
                .setMinimumWidth(getScreenWidth() * 2 / 3);
        dialogTitleView.setText(title);
        dialogTitleView.setPadding(5, 10, 5, 10);
        return dialogTitleView;
    }

    /**
     * Builds a dialog in which each text argument may be a string resource id or a String; null,
     * "" or other types leave that title, text or button out. The content may also be a ready
     * View.
     */
    public static AlertDialog createAlertDialog(Context context, Object dialogNameId,
            Object contentTextId, Object cancelButtonNameId,
            DialogInterface.OnClickListener cancelButtonListener,
            Object okButtonNameId, DialogInterface.OnClickListener okButtonListener,
            Object clearButtonNameId,
            DialogInterface.OnClickListener clearButtonListener) {
        AlertDialog alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String name = getString(context, dialogNameId);
        if (name != null) {
            TextView dialogTitleView = createDialogTitle(context, name);
            builder.setCustomTitle(dialogTitleView);
        }
        View contentView = null;
        // A View passed as content is used as it is; otherwise a text is wrapped in a white
        // TextView at small size.
        if (contentTextId instanceof View) {
            contentView = (View) contentTextId;
        } else {
            String temp = getString(context, contentTextId);
            if (temp != null) {
                TextView v = new TextView(context);
                v.setTextColor(Color.WHITE);
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
                v.setText(temp);
                contentView = v;
            }
        }
        if (contentView != null) {
            // The content is wrapped in a padded layout so it does not touch the dialog edges.
            LinearLayout contentLayout = new LinearLayout(context);
            contentLayout.setPadding(10, 10, 10, 10);
            contentLayout.addView(contentView);
            builder.setView(contentLayout);
        }

        // The ok text maps to the positive button, cancel to the negative and clear to the
        // neutral, and each is added only when its text resolves.
        String temp = getString(context, okButtonNameId);
        if (temp != null) {
            builder.setPositiveButton(temp, okButtonListener);
        }

        temp = getString(context, cancelButtonNameId);
        if (temp != null) {
            builder.setNegativeButton(temp, cancelButtonListener);
        }

        temp = getString(context, clearButtonNameId);
        if (temp != null) {
            builder.setNeutralButton(temp, clearButtonListener);
        }

        alert = builder.create();
        return alert;
    }

    public static AlertDialog createAlertDialog(Context context, Object dialogNameId,
            Object contentTextId, Object cancelButtonNameId,
            DialogInterface.OnClickListener cancelButtonListener,
            Object okButtonNameId, DialogInterface.OnClickListener okButtonListener) {
        // Same dialog without a neutral clear button.
        return createAlertDialog(context, dialogNameId, contentTextId,
                cancelButtonNameId, cancelButtonListener, okButtonNameId,
                okButtonListener, null, null);
    }

    /**
     * Resolves an Integer as a string resource and returns a non-empty String as it is; null, ""
     * and any other type give null, which callers read as leave it out.
     */
    private static String getString(Context context, Object data) {
        String result = null;
        if (data == null) {
            result = null;
        } else if (data instanceof Integer) {
            result = context.getString((Integer) data);
        } else if ((data instanceof String) && (!((String) data).equals(""))) {
            result = (String) data;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Makes a square "+" button whose side is twice the title text size plus 5 pixels, so a text
     * size of 20 gives 45.
     */
    public static void processAddButton(Button addButton) {
        addButton.setText("+");
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ControlFactory.TEXT_TITLE_SIZE);
        addButton.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        final int buttonSize = ControlFactory.TEXT_TITLE_SIZE * 2 + 5;
        // Existing layout params are changed in place, since params and getLayoutParams() are the
        // same object, and new params are created only when there are none.
        if (addButton.getLayoutParams() != null) {
            ViewGroup.LayoutParams params = addButton.getLayoutParams();
            addButton.getLayoutParams().height = buttonSize;
            params.width = buttonSize;
        } else {
            addButton.setLayoutParams(new ViewGroup.LayoutParams(buttonSize, buttonSize));
        }
    }

    /**
     * Readable when external storage is mounted, either writable or read-only.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a cached notification bar height, with -1 meaning nothing is cached yet; otherwise
     * it measures the top of the first FrameLayout under the decor view's first child.
     */
    public static int getNotificationBarHeight(Activity activity){
        final SharedPreferences sp_height = activity.getSharedPreferences("notification_height", Context.MODE_PRIVATE);
        int mSavedNotificationBarHeight = sp_height.getInt("notification", -1);
        if (mSavedNotificationBarHeight < 0) {
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            ViewGroup ll = (ViewGroup) decorView.getChildAt(0);
            for (int i = 0; i < ll.getChildCount(); i++) {
                View curr = ll.getChildAt(i);
                if(curr instanceof FrameLayout){
                    mSavedNotificationBarHeight = curr.getTop();
                    break;
                }
            }
            // Only a found height is stored; if no FrameLayout is found, -1 is returned and the
            // lookup runs again on the next call.
            if (mSavedNotificationBarHeight >= 0) {
                SharedPreferences.Editor edit = activity.getSharedPreferences("notification_height", Context.MODE_PRIVATE).edit();
                edit.putInt("notification", mSavedNotificationBarHeight);
                edit.commit();
            }
            return mSavedNotificationBarHeight;
        }
        return mSavedNotificationBarHeight;
    }
}
