package cz.dorvezo.ali;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

/**
 * Process-wide Android glue of the engine layer: the current context, the main-thread handler,
 * logging, resources and application information.
 */
public class AndroidUtil {
    /**
     * Handler of the main thread.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Classes the native library binds to by name: those declaring native methods and those it
     * calls back or hands out.
     */
    private static final String[] NATIVE_CLASSES = {
            "cz.dorvezo.ali.MessageRunnable", "cz.dorvezo.ali.XMLTree",
            "cz.dorvezo.ali.SeekableResourceStream", "cz.dorvezo.appcontext.AppContext",
            "cz.dorvezo.content.URL", "cz.dorvezo.jni.Callee", "cz.dorvezo.jni.JNI",
            "cz.dorvezo.jni.HttpsCallback", "cz.dorvezo.libsoftphone.Instance",
            "cz.dorvezo.libsoftphone.Observer", "cz.dorvezo.libsoftphone2.AccountTemplate",
            "cz.dorvezo.libsoftphone2.CallHistory", "cz.dorvezo.libsoftphone2.Instance2",
            "cz.dorvezo.libsoftphoneEx.InstanceEx", "cz.dorvezo.libsoftphoneEx.ObserverEx",
            "cz.dorvezo.libsoftphoneEx.SMS", "cz.dorvezo.module.settings.account.ui.AccountFormActivity",
            "cz.dorvezo.softphone.theme.ThemeManager", "cz.dorvezo.sound.VoiceUnit",
            "cz.dorvezo.util.Normalizer" };

    private static Context sContext;

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * The current context: the activity that set itself last, or the application.
     */
    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getApplicationContext() {
        return sContext.getApplicationContext();
    }

    /**
     * Returns the first non-null value, or null.
     */
    @SafeVarargs
    public static <T> T coalesce(T... values) {
        for (T value : values) {
            if (value != null)
                return value;
        }
        return null;
    }

    public static Resources getResources() {
        return sContext.getResources();
    }

    public static String getResourceString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * The plural form for the quantity, formatted with the quantity.
     */
    public static String getResourceString(int pluralsId, int quantity) {
        return getResources().getQuantityString(pluralsId, quantity, quantity);
    }

    public static Bitmap getResourceBitmap(int drawableId) {
        return BitmapFactory.decodeResource(getResources(), drawableId);
    }

    /**
     * The id of this device (Settings.Secure.ANDROID_ID).
     */
    public static String getUniqueId() {
        return Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device id of the phone, or null when there is none or it may not be read.
     */
    public static String getIMEI() {
        TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getApplicationName() {
        return sContext.getApplicationInfo().loadLabel(sContext.getPackageManager()).toString();
    }

    public static String getApplicationId() {
        return sContext.getPackageName();
    }

    public static String getApplicationVersion() {
        return getPackageInfo().versionName;
    }

    /**
     * The version code; a negative one marks a development build.
     */
    public static int getApplicationBuild() {
        return getPackageInfo().versionCode;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when this process is the one the user is looking at.
     */
    public static boolean isApplicationInForeground() {
        ActivityManager am = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid())
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Runs r at once on the calling thread; callers go on right after it (native init follows
     * the library load), so it may not be deferred. The calling thread is usually the main one,
     * which cannot draw a progress indicator while r runs, so the message is only logged.
     */
    public static void runWithThrobber(String message, Runnable r) {
        if (message != null)
            log("Throbber", message);
        r.run();
    }

    public static void runWithThrobber(int messageResId, Runnable r) {
        runWithThrobber(getResourceString(messageResId), r);
    }

    /**
     * Runs r at once when called on the main thread, else posts it there.
     */
    public static void runAsMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            handler.post(r);
    }

    public static void toast(final String msg, final boolean longDuration) {
        runAsMainThread(new Runnable() {
            public void run() {
                Toast.makeText(sContext, msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void toast(int msgResId, boolean longDuration) {
        toast(getResourceString(msgResId), longDuration);
    }

    /**
     * Checks that every class the native library binds to is present (none was stripped from the
     * build); a missing one is reported as a link error.
     */
    public static void checkAllNativeClassesImplemented() {
        for (String name : NATIVE_CLASSES) {
            try {
                Class.forName(name, false, AndroidUtil.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new UnsatisfiedLinkError("Native class missing: " + name);
            }
        }
    }
}
