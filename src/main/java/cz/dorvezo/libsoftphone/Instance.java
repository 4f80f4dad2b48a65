package cz.dorvezo.libsoftphone;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.sound.BluetoothSCO;
import cz.dorvezo.sound.VoiceUnit;
import cz.dorvezo.util.CpuFeatures;

public class Instance {
	/**
	 * This class is used for communication with the native library. It provides also access to
	 * global variables of native library.
	 * For more detailed information see the description of sub classes
	 * {@link Audio}, {@link Calls}, {@link Log}, and {@link Registration}
	 * 
	 */

    public static String libraryName = null;

	/**
	 * Call this method for initialization of communication with the native library.
	 * Loads the native library, initializes the voice unit, the library with the
	 * provisioning data and the Bluetooth SCO receiver.
	 */

	public static void init(Context context, XMLTree provisioning) {

        // The library must load before init(provisioning): that init is native and would throw
        // UnsatisfiedLinkError unloaded. The Bluetooth receiver is set up only after native init.
        loadLibrary(context, null);
        VoiceUnit.init();

		init(provisioning);
		BluetoothSCO.Receiver.init();
	}

    public static void loadLibrary(Context context) {
        loadLibrary(context, (String) null);
    }

    /**
     * The context is set on every call, even when the library is already loaded.
     */
    public static void loadLibrary(Context context, final String message) {
        AndroidUtil.setContext(context);
        if (Instance.libraryName == null) {
            AndroidUtil.runWithThrobber(message, new Runnable() {

                @Override
                public void run() {

                    // Inside Instance, the bare name System means the nested Instance.System
                    // class, so java.lang.System must be written out. Any failure to load
                    // gnustl_shared is not caught here.
                    java.lang.System.loadLibrary("gnustl_shared");
                    int features = CpuFeatures.getCpuFeatures();

                    AndroidUtil.log("Library", "Loading library...");
                    // flag 4: the CPU supports NEON
                    if ((features & 4) != 0) {
                        // The NEON build is optional. If it fails to link, libraryName goes back
                        // to null so the plain build below is tried.
                        try {
                            Instance.libraryName = "softphone-neon";
                            java.lang.System.loadLibrary(Instance.libraryName);
                        } catch (UnsatisfiedLinkError e) {
                            Instance.libraryName = null;
                        }
                    }
                    // Fallback build. If it also fails, libraryName is reset to null so a later
                    // call tries again, and the error is rethrown to the caller.
                    if (Instance.libraryName == null) {
                        try {
                            Instance.libraryName = "softphone";
                            java.lang.System.loadLibrary(Instance.libraryName);
                        } catch (UnsatisfiedLinkError e) {
                            Instance.libraryName = null;
                            throw e;
                        }
                    }

                    AndroidUtil.log("Library", "Loaded " + Instance.libraryName);

                    // This runs after a library has loaded, since native methods cannot resolve
                    // before that.
                    AndroidUtil.checkAllNativeClassesImplemented();
                }
            });
        }
    }

    /**
     * message is a string resource id, resolved through the given context's resources.
     */
    public static void loadLibrary(Context context, int message) {
        loadLibrary(context, context.getResources().getString(message));
    }

    /**
     * Native, so it can run only after loadLibrary has succeeded.
     */
    private native static void init(XMLTree provisioningData);

    public native static void setObserver(Observer aObserver);

	/**
	 * Inside Instance, the name Log means this class, not android.util.Log. loadLibrary logs
	 * through AndroidUtil.log.
	 */
	public static class Log {
        /**
		 * Writes a line to the library log.
		 * @param line the message to log
		 */

		public static native void log(String line);
		
		/**
		 * Method for Logger to clear the log.
		 */
		
		public static native void clearLog();

		/**
		 * Method for export of the log.
		 */

		public static native String getLog();
	}

	public static class Audio {
		public native static void dtmfOn(byte tone, boolean inSip);

		/**
		 * Set mute of the microphone.
		 * @param aMute
		 */

		public native static void setMute(boolean aMute);


		/**
		 * Status of microphone mute.
		 */
		public native static boolean isMute();
		
		/**
		 * Returns whether the device audio is muted.
		 * @return status of AudioManager
		 */
		
		public native static boolean isDeviceMuted();

		public native static void setAudioRoute(AudioRoute anAudioRoute);
		public native static AudioRoute getAudioRoute();
		
	   /**
         * DTMF shutdown.
         */
        public static native void dtmfOff();
        
        public native static String getAvailableAudioRoutes();
	}

	public static class DNS {

		/**
		 * The long returned here is the queryId that cancelQuery takes.
		 */
		public native static long querySRV(String name);

		public native static boolean cancelQuery(long queryId);
	}

	/**
	 * Static class for system level native layer.
	 * It is notified about application states, e.g. when the application becomes active or goes to background.
	 */
	
	public static class System {
		public native static void applicationDidBecomeActive();

		public native static void applicationWillResignActive();

		public native static void applicationDidEnterBackground();
		
		public native static void applicationWillEnterForeground();

		public native static boolean applicationIsInBackground();
		
		public native static boolean applicationIsActive();
		
		public native static String getCpuVersion();

	}

    public static class Calls {
        /**
         * Calls a number based on platform specific call description which
         * contains string to be dialed, name of a contact and phone number
         * label.
         * 
         * @param entry
         *            aContact to call and other data for user interface.
         */
        public static String call(CallEntry entry, Call.DesiredMedia media) {

            // This wraps the native entry point that takes a CallEntry. The String overload dials
            // a number or SIP address instead. Both return the call id used by the other Calls
            // methods.
            return callWithCallEntry(entry, media);
        }

        /**
         * Calls a number based on platform specific call description which
         * contains string to be dialed, name of a contact and phone number
         * label.
         * 
         * @param entry
         *            aContact to call and other data for user interface.
         */
        private native static String callWithCallEntry(CallEntry entry, Call.DesiredMedia media);

		/**
		 * Outgoing call or call transfer to the number according to the settings.
		 * @param number number or SIP address, e.g. user@sip.example
		 * @return unique call id
		 */

        public native static String call(String number, Call.DesiredMedia media);
		/**
		 * Is the call state valid?
		 * @param callId unique call id
		 * @return true or false
		 */
		public native static boolean isValidCallId(String callId);
		
		/**
		 * Read the incoming call.
		 */
		public native static String readIncomingCall();
		
		/**
		 * Accepting incoming call. It is necessary to run after receiving new call.
		 * @param callId unique call id
		 * @return status accepted incoming call
		 */
		public native static boolean answerIncomingCall(String callId, Call.DesiredMedia aDesiredMedia);
		
		/**
		 * Rejection of the incoming call. The user is informed that it is busy. It is necessary to run after receiving new call.
		 * @param callId unique call id
		 * @return status of rejected incoming call
		 */
		public native static boolean rejectIncomingCall(String callId);
		
		/**
		 * Rejection of incoming call with no feedback. The user is informed that it is being called. It is necessary to run after receiving new call.
		 * @param callId unique call id
		 * @return status of ignored incoming call
		 */
		public native static boolean ignoreIncomingCall(String callId);
		
		/**
		 * Ringing on the device after a notification from the server of incoming call.
		 * @param callId unique call id
		 * @return status notification
		 */
		public native static boolean notifyIncomingRinging(String callId);

		/**
		 * Holds a call, i.e. takes it off the audio and requests the remote peer to hold it. The hold operation in fact does two steps: first it pauses the 
		 * voice stream. This has an immediate and local effect, i.e. the remote call participant is silenced. Afterwards, it sends a SIP re-INVITE to the remote 
		 * peer to signalize it that the call is identified as "on hold" by this end. This step is what changes the hold states returned by getHoldStates().
		 * This final step may fail or involve some delay. During this time your UI can display the call as "in
		 * progress" or something vague, only showing the "call on hold" message from getHoldStates() once it confirmed. 
		 * @param callId unique call id
		 * @param hold desired status of held call
		 * @return status held call
		 */

        public native static boolean hold(String callId, boolean hold);
		
		/**
		 * Terminates and destroys the call by callId including INVITE left unanswered.
		 * @param callId unique call id
		 */
		public native static boolean close(String callId);
		

		/**
		 * Find the call state i.e done, incoming, ringing, called, trying, established, terminated.
		 * @param callId unique call id
		 */
        public native static CallState getCallState(String callId);

		/**
		 * Gets the hold states.
		 * @param callId unique call id
		 * @return local and remote hold states
		 */
        public native static HoldStates getHoldStates(String callId);

		/**
		 * Clears the received DTMF digits.
		 * @param callId unique call id
		 */
		public native static void clearDTMFDigits(String callId);

		
		/**
		 * Gets the audio codec.
		 * @param callId unique call id
		 * @return name audiocodec for active call. An empty string means the call has no voice stream of any kind or that a voice stream is there but no
		 * payload type admitted for it.
		 */
		public native static String getCodecString(String callId);
		
		/**
		 * Method for obtaining the statistics for active call.
		 * @param callId unique call id
		 */
        public native static Call.Statistics getStatistics(String callId);

        public native static String findSipHeader(String callId, String headerName);
		
		/**
		 * Determines the payload numbers for active call
		 * @param callId unique call id
		 */
        public native static Call.PayloadNumbers getPayloadNumbers(String callId);

		/**
		 * Determines whether an internal simulated microphone stream is currently running and pumping samples into the core of VoIP.
		 */
		public native static boolean isSimulatedMicrophone();
		
		/**
		 * Run simulated sound from microphone. Only for test applications.
		 * @param somethingWithoutModel zero frequencies by default
		 */
		public native static void startSimulatedMicrophone(int somethingWithoutModel);
		
		/**
		 *  Stop simulated sound from microphone
		 */
		public native static void stopSimulatedMicrophone();

		/**
		 * Returns the current received string of DTMF digits.
		 * @param callId unique call id
		 */
		public native static String getDTMFDigits(String callId);
        public native static CallRate.Record getCallRate(String callId);
            
        public native static NatTraversalStatus getNatTraversalStatus(String callId);
        
        public native static CallEntry getCallEntry(String callId);
        
        public native static ResponseStatusLine getInviteResponseStatusLine(String callId);

    }

	public static class PushNotifications {
        /**
		 * Pass a received push notification to be handled by the library
		 * @param header push notification header in plist format
		 */

		public native static void handleIncomingMessage(XMLTree header);

		/**
		 * Passes the registration ID obtained from the push server to the library.
		 *
		 * @param newRegistrationId ID from push server for this application
		 */
		public native static void setRegistrationId(String newRegistrationId);

	}

	public static class Registration {
        public native static RegistrationState getRegistrationState();

        public native static Balance.Record getBalance();

		/**
		 * It is used for monitoring of network connection.
		 * @param network state of new available network
		 */

        public native static void networkParametersChanged(Network network);

		/**
		 * Refreshing SIP registration.
		 * @param aReason the reason for calling a method
		 */
		
		public native static boolean updateAccount(String aReason, boolean aForceReregister);
		public native static void unregister();

		/**
		 * Include non-standard SIP header for particular domain in {@code REGISTER} messages.
		 *
		 * @param aHeader non-standard SIP header
		 * @param aDomain domain of a server
		 * @param realm realm of the registration
		 */
		
		public native static void includeNonStandardSipHeader(String aHeader, String aDomain, String realm);
		
		/**
		 * Exclude (remove) non-standard SIP header for particular domain.
		 * The header included by {@link #includeNonStandardSipHeader(String, String, String) includeNonStandardSipHeader} can be removed this way.
		 * @param header non-standard SIP header
		 * @param value value of the header
		 * @param domain domain of a server
		 */

        public native static void excludeNonStandardSipHeader(String header, String value, String domain);
		
		/**
		 * This function allows the end-user to determine whether web based callback is possible with the current settings.
		 * 
		 * @param settings
		 *            current settings to be used
		 * @return possibility of web based callback
		 * 
		 */
        public native static boolean isWebCallbackPossible(XMLTree settings);
	}

	public static class Settings {
		/**
		 * Discard outstanding changes to the XML configuration. Each option change is done in memory copy of settings. 
		 * This function only resets current XML configuration into the older 
		 * one (before changed).
		 */

		public native static void clearChanges();

		/**
		 * Trigger the ongoing sending of a [Settings Changed] event. The event is normally sent after the Library receives and processes
		 * the Settings portion of provisioning data package from an autoprovisioning server. If the Library client wishes to fetch it
		 * abruptly at some other moment instead, it calls this function.
		 */
		public native static void triggerSettingsChanged();
		/**
		 * Read application option by its key in the Settings section of provisioning.
		 * @param name predefined name
		 * @return shared option value
		 */
		public native static String getOptionValue(String name);

		/**
		 * Changes the value for an option.
		 * @param name predefined name
		 * @param newValue new value
		 */
		public native static void setOptionValue(String name, String newValue);

		/**
		 * Get the value of a key within a {@code section} from private provisioning data.
		 *
		 * @param section Name of section
		 * @param key Field name
		 * @return Associated value
		 */
		public native static String getPrivateValue(String section, String key);

		/**
		 * Set the field's value within a {@code section} of private provisioning data.
		 *
		 * @param section Name of section
		 * @param key Field name
		 * @param value Associated value
		 */
		public native static void setPrivateValue(String section, String key, String value);

		/**
		 * Allows you to change user agent string from the {@code Settings} of provisioning data
		 * @param userAgent user agent string
		 */
		public native static void setUserAgent(String userAgent);

	}
}
