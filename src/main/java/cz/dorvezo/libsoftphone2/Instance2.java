/*
 * Extends the Instance facade with static entry points grouped into nested classes for calls,
 * settings, account registration, ringtones and system persistence. Nearly all of them are native
 * and forward straight into the loaded library. Setup goes through init(Context, XMLTree), which
 * loads the library, runs the parent initialisation and only then runs the private native init.
 * The few Java method bodies adapt arguments: int resource IDs become decimal strings, a CallEntry
 * overload reaches a private native method, and Registration forwards network changes to the
 * parent class.
 */
package cz.dorvezo.libsoftphone2;

import android.annotation.TargetApi;
import android.content.Context;

import cz.dorvezo.ali.SeekableResourceStream;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.Call;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.R;
import cz.dorvezo.libsoftphone.RegistrationState;

import java.io.IOException;
import java.util.List;

public class Instance2 extends Instance {
    /**
     * Native setup for this level; being private, it is reached only through init(Context,
     * XMLTree), and so only after Instance.init has run.
     */
    private native static void init();

    /**
     * The order matters: the library is loaded first so the native methods can resolve, then the
     * parent Instance is initialised with the same context and provisioning, and the native init
     * of this level runs last.
     */
    @TargetApi(8)
    public static void init( Context context, XMLTree provisioning) {
        loadLibrary(context, null);
        Instance.init(context, provisioning);
        init();
    }

    public native static String getLibraryType();

    public static class Calls extends Instance.Calls {

        public native static String callWithAccountId(String accountId, String e164, Call.DesiredMedia desiredMedia);
        /**
         * Kept private under its own name; callers use the public CallEntry overload of
         * callWithAccountId below, which passes its arguments through unchanged.
         */
        private native static String callWithAccountIdWithCallEntry(String accountId, CallEntry entry, Call.DesiredMedia desiredMedia);
        /**
         * Lets callers use one method name for both an E.164 string and a CallEntry, with overload
         * resolution picking this one when given an entry.
         */
        public static String callWithAccountId(String accountId, CallEntry entry, Call.DesiredMedia desiredMedia) {
            return callWithAccountIdWithCallEntry(accountId, entry, desiredMedia);
        }
        public native static boolean webCallback(String accountId, String number);
        public native static boolean isReadyForWebCallback(String accountId);
        public native static boolean callThrough(String callId, String number);
        public native static boolean isReadyForCallThrough(String callId, boolean onlyRunningCalls);
        public native static String readIncomingCall(String callId);

        public native static String getAccountId(String callId);

        public native static RecordState getRecordState(String callId);
        public native static boolean startRecord(String callId);
        public native static boolean pauseRecord(String callId);
        public native static long getRecordedDuration(String callId);
        public static native CallHistory.Record getCallRecord(String callId);
    }

    /**
     * Adds addon controls to the inherited settings; the ZRTP and G729 addon IDs come from native
     * code, not from constants.
     */
    public static class Settings extends Instance.Settings {

        public native static String getApplicationId();
        public native static boolean isAddonEnabled(String addonId);
        public native static void setAddonEnabled(String addonId, boolean enabled);
        public native static String getZrtpAddonId();
        public native static String getG729AddonId();
    }

    /**
     * Unlike Calls, Settings and System, this class does not extend its Instance counterpart, so
     * parent members are not inherited; networkParametersChanged is forwarded explicitly instead.
     */
    public static class Registration {
        /**
         * Opens the bundled raw resource account_defaults as a seekable stream; an IOException
         * raised while opening propagates to the caller.
         */
        public static SeekableResourceStream getAccountDefaults() throws IOException {
            return SeekableResourceStream.getInstance(R.raw.account_defaults);
        }

        public static void networkParametersChanged(Network networkType) {
            Instance.Registration.networkParametersChanged(networkType);
        }

        public native static Balance.Record getBalance(String accountId);
        /**
         * getAccount and getAccountId take a position index, while findAccountById and most other
         * methods here take the account's string ID.
         */
        public native static XMLTree getAccount( int index);
        public native static XMLTree findAccountById( String accountId);
        public native static int getAccountCount();
        public native static boolean isAccountEnabled(String id);
        /**
         * One overload saves by ID and the other takes the account tree itself.
         */
        public native static void saveAccount(String id);
        public native static void saveAccount(XMLTree account);
        public native static void setDefaultAccountId(String id);

        public native static String getDefaultAccountId();

        public native static String getAccountId( int index);
        public native static void moveAccount( int from, int to);
        public native static boolean deleteAccount( String id);
        public native static int[] getEnabledAccounts();


        public native static XMLTree getEmptyAccount();
        public native static String validateAccount(XMLTree value, XMLTree matchAccountPlist);
        public native static RegistrationState getRegistrationState( String id);
        public native static void unregisterAll();
        public native static void updateAll(boolean reset);

        public native static CodecInfo[] getAllAudioCodecs();
        public native static CodecInfo[] getAllVideoCodecs();
    }

    public static class Ringtones {
        public native static void getRingtoneHandles(List<String> output);
        public native static String getRingtoneTitle(String handle);
        public native static String getDefaultHandle();
        public native static void setDefaultHandle(String handle);
        /**
         * Turns a raw resource ID into its decimal string, for example 42 becomes "42", so
         * resource IDs and string handles share one native setter.
         */
        public static void setDefaultHandle(int rawResId) {
            setDefaultHandle(Integer.toString(rawResId));
        }
        public native static void save();
        public native static boolean playRingtonePreview(String ident);
        public native static void stopRingtonePreview();
        public native static void registerGeneratedRingtone(String resourceName, String extension, String title, int ringLength, int pauseLength);
        /**
         * Same conversion as the int setDefaultHandle: the resource ID becomes its decimal string
         * before the native overload is called.
         */
        public static void registerGeneratedRingtone(int resourceId, String extension, String title, int ringLength, int pauseLength) {
            registerGeneratedRingtone(Integer.toString(resourceId), extension, title, ringLength, pauseLength);
        }
    }

    /**
     * Inherits Instance.System and adds a native call that saves persistent data.
     */
    public static class System extends Instance.System {
        public native static void savePersistentData();
    }
}
