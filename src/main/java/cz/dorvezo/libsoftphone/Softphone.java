package cz.dorvezo.libsoftphone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.CallLog;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.content.receiver.IncomingGSMCallReceiver;
import cz.dorvezo.libsoftphone.data.RingtoneRecord;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.ObserverEx;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.softphone.CellularCapabilities;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The central class of the Softphone engine. Provides access to all its
 * functionality.
 *
 */
public final class Softphone extends InstanceEx implements ObserverEx {

	public static final String NETWORK = "NETWORK";
	public static final String TYPE_OF_NETWORK = "typeOfNetwork";

	/**
	 * Wrapper around Calls functionality that contains some checks against disabled network.
	 */
	public static final class Calls extends InstanceEx.Calls {

		/**
		 * Returns true if all calls are disabled because there are no network for calls.
		 */
		public static boolean disabled() {
			// Same rule as hasNetworkForCalls, negated.
			return !hasNetworkForCalls();
		}
	}

	/**
	 * Interface to implement in order to listen about registration states of
	 * user's accounts.
	 */
	public static interface RegistrationListener {
		public void onRegistrationStateChanged(String accountId, XMLTree account,
				RegistrationState state);
	}

	/**
	 * Interface to implement in order to listen about balancing reports for user's
	 * accounts.
	 */
	public static interface BalanceListener {
		public void onBalance(String accountId);
	}

	/**
	 * Interface to implement in order to get notification about voicemail arrival.
	 */
	public static interface VoicemailListener {
		public void onVoicemail(String accountId);
	}

	/**
	 * Interface for implementing a listener for incoming calls.
	 */
	public interface IncomingCallListener {
		public void onIncomingCall(String accountId, String callId);
	}

	/**
	 * Interface for implementing a listener for change of audio route.
	 */
	public interface AudioRouteListener {
		public void onAudioRouteChanged();
	}

	/**
	 * Implement following interface to be notified about change of user call
	 * repository. For example when a call is terminated (either by user or remote
	 * side) this listener can be used to detect that there are no calls and to
	 * close the softphone application eventually.
	 */
	public interface CallRepositoryListener {
		/**
		 * Called when a call is removed from / added to user call repository.
		 * 
		 * @param nonTerminalCallCount
		 *            The number of non-terminal call left.
		 */
		public void onCallRepositoryChanged(int nonTerminalCallCount);
	}

	/**
	 * You should implement following interface if you want to be notified about
	 * changes of call states.
	 */
	public interface CallStateListener {
		public void onCallStateChanged(String callId, CallState newState);
	}

	public interface CallTransferListener {
		public void onCallTransferChanged(String fromCallId);
	}

	public interface CallHoldListener {
		public void onCallHoldChanged(String callId, HoldStates localAndRemoteHoldState);
	}

	public interface CallRateListener {
		public void onCallRate(String callId);
	}

	public interface IncomingMessageListener {
		public void onIncomingMessage(int messageId);
	}

	public interface MessageStateListener {
		public void onMessageStateChanged(int messageId);
	}

	/** MEMBER DATA */
	private final HashMap mAccounts = new HashMap<String, Boolean>();
	/**
	 * Used as a set of non-terminal call ids; the value is always true.
	 */
	private final HashMap mCalls = new HashMap<String, Boolean>();
	private final PowerManager.WakeLock mWakeLock;
	private final WifiManager.WifiLock mWifiLock;
	/**
	 * Stays NoneAvailable until manageConnection first runs, so calls count as disabled until
	 * then.
	 */
	private static Network sCurrentNetwork = Network.NoneAvailable;
	static Handler sHandler = new Handler(Looper.getMainLooper());
	private static RegistrationListener sNotificationListener;
	private static RegistrationListener sRegistrationListener;
	private static BalanceListener sBalanceListener;
	private static IncomingCallListener sIncomingCallListener;
	private static AudioRouteListener sAudioRouteListener;
	private static CallRepositoryListener sCallRepositoryListener;
	private static CallStateListener sCallStateListener;
	private static CallTransferListener sCallTransferListener;
	private static CallHoldListener sCallHoldListener;
	private static CallRateListener sCallRateListener;
	private static List<IncomingMessageListener> sIncomingMessageListeners = new ArrayList<IncomingMessageListener>();
	private static MessageStateListener sMessageStateListener;

	public Softphone() {
		// The package name is used as the tag for both locks.
		final String tag = AndroidUtil.getContext().getPackageName();
		PowerManager pm = (PowerManager) AndroidUtil.getContext().getSystemService(
				Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		WifiManager wm = (WifiManager) AndroidUtil.getContext().getSystemService(
				Context.WIFI_SERVICE);
		mWifiLock = wm.createWifiLock(tag);
	}

	private void managePower() {
		// The locks are held while at least one account is registered or one call is non-terminal.
		// They are released only when both maps are empty.
		if (mAccounts.isEmpty() && mCalls.isEmpty()) {
			// Release locks.
			if (mWifiLock.isHeld())
				mWifiLock.release();
			if (mWakeLock.isHeld())
				mWakeLock.release();
		} else {
			// Take locks.
			if (!mWakeLock.isHeld())
				mWakeLock.acquire();
			if (!mWifiLock.isHeld())
				mWifiLock.acquire();
		}
	}

	/** NETWORK CONNECTIVITY. */

	/**
	 * Detects what network is available at the moment.
	 */
	private static Network detectConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) AndroidUtil.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		Network network;
		if (activeNetInfo != null && activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
			// Any connected type other than Wifi counts as ThreeG.
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
				network = Network.Wifi;
			else
				network = Network.ThreeG;
			AndroidUtil.log("Available network", network.toString());
		} else {
			AndroidUtil.log("Available network", "None");
			network = Network.NoneAvailable;
		}
		return network;
	}

	/**
	 * Manages the connection by detecting the network type and saving it.
	 * If the network type has changed, notifies the registration layer and the listeners.
	 */
	public static void manageConnection() {
		sCurrentNetwork = detectConnection();
        String currentNetwork = sCurrentNetwork.toString();		
		SharedPreferences prefsNetwork = AndroidUtil.getContext().getSharedPreferences(NETWORK, 0);
		String previousNetwork = prefsNetwork.getString(TYPE_OF_NETWORK, "");

		//if currentnetwork is not same as previous network saved in shared preferences..save the current network
		if (!currentNetwork.equals(previousNetwork)) {
			SharedPreferences.Editor editor = prefsNetwork.edit();
			editor.putString(TYPE_OF_NETWORK, currentNetwork);
			// The registration layer learns of the new network before the preference is written
			// and before the listeners are called.
			InstanceEx.Registration.networkParametersChanged(sCurrentNetwork);
			editor.commit();
			// A network change is also the retry point for GCM registration while it has not yet
			// succeeded.
			if (!SoftphoneApplication.sAppContext.mGcmSuccessfullyRegistered){
				SoftphoneApplication.registerGCM();
			}
			//Perform REG processing
			String accountId = InstanceEx.Registration.getDefaultAccountId();
			XMLTree account = InstanceEx.Registration.findAccountById(accountId);
			RegistrationState state = Softphone.getRegistrationState(accountId);
			if (sNotificationListener != null)
				sNotificationListener
						.onRegistrationStateChanged(accountId, account, state);
			if (sRegistrationListener != null)
				sRegistrationListener
						.onRegistrationStateChanged(accountId, account, state);
		}
	}

	/**
	 * Checks if it is possible to make any calls.
	 */
	public static boolean hasNetworkForCalls() {
		// When option "wo" is "on", only Wifi allows calls; any other connected network then gives
		// no network for calls.
		boolean disabled = Instance.Settings.getOptionValue("wo").equals("on");
		return sCurrentNetwork != Network.NoneAvailable
				&& (sCurrentNetwork == Network.Wifi || !disabled);
	}

	/**
	 * Checks if there is any network connection at the moment.
	 */
	public static boolean hasAnyNetwork() {
		return sCurrentNetwork != Network.NoneAvailable;
	}

	/**
	 * Returns the current network type.
	 */
	public static Network getCurrentNetwork() {
		return sCurrentNetwork;
	}

	/**
	 * Returns a string representing the registration state that needs to be shown in the UI.
	 */
	public static CharSequence getRegistrationStateLabel(RegistrationState type) {
		if (!hasNetworkForCalls())
			return hasAnyNetwork() ? AndroidUtil.getContext().getText(cz.dorvezo.softphone.R.string.no_wifi)
					: AndroidUtil.getContext().getText(cz.dorvezo.softphone.R.string.no_net);
		return type == RegistrationState.None ? AndroidUtil.getContext().getText(
				cz.dorvezo.softphone.R.string.no_accounts) : RegistrationState.getLabel(type);
	}

	/**
	 * Returns the registration state of the given account. None, if there is no network for calls.
	 * Otherwise, returns the instance's registration state.
	 */
	public static RegistrationState getRegistrationState(String accountId) {
		// With no network for calls the real state is hidden and None is returned.
		return !hasNetworkForCalls() ? RegistrationState.None : InstanceEx.Registration
				.getRegistrationState(accountId);
	}

	/**
	 * Triggered when the account's registration state changes.
	 * Notifies the registration and notification listeners if the default account changed.
	 * Keeps track of registered accounts for the purpose of power management.
	 */
	@Override
	public void onRegistrationStateChanged(String accountId) {
		XMLTree account = InstanceEx.Registration.findAccountById(accountId);
		if (account == null)
			return;

		RegistrationState state = getRegistrationState(accountId);
		// getRegistrationState reports None when there is no network for calls, so a network loss
		// drops the account from this set and may release the locks.
		if (state == RegistrationState.Registered)
			mAccounts.put(accountId, true);
		else
			mAccounts.remove(accountId);
		managePower();
		// Listeners hear only about the default account; other accounts affect only power
		// management.
		if (accountId.equals(InstanceEx.Registration.getDefaultAccountId())) {
			if (sNotificationListener != null)
				sNotificationListener
						.onRegistrationStateChanged(accountId, account, state);
			if (sRegistrationListener != null)
				sRegistrationListener
						.onRegistrationStateChanged(accountId, account, state);
		}
	}

	/**
	 * Triggered when a balance event is reported for one of the user accounts.
	 * Notifies the listener if there is a balance reported for the Default account.
	 */
	@Override
	public void onBalance(String accountId) {
		// Balance reports for accounts other than the default are dropped.
		if (sBalanceListener == null)
			return;
		if (accountId.equals(InstanceEx.Registration.getDefaultAccountId()))
			sBalanceListener.onBalance(accountId);
	}

	/**
	 * Triggered on an incoming call. The call is rejected if a GSM call is in
	 * progress, if incoming calls are disabled for the account, if there is no
	 * incoming call listener or if the call limit is exceeded. Otherwise the call
	 * is passed to the incoming call listener.
	 */
	@Override
	public void onIncomingCall(String accountId) {
		String call = Calls.readIncomingCall(accountId);

		// No pending call for the account, so there is nothing to reject.
		if (TextUtils.isEmpty(call))
			return; // no call found

		// if there is a GSM call, immediately reject the call
		if (IncomingGSMCallReceiver.isGSMCall()) {
			AndroidUtil.log("Call", "GSM call in progress, rejecting incoming call");
			Calls.rejectIncomingCall(call);
			return;
		}

		// incoming calls are disabled, reject the incoming call
		XMLTree accXML = InstanceEx.Registration.findAccountById(accountId);
		// An account that cannot be found skips this check.
		if (accXML != null && Util.incomingDisabledForAccount(accXML)) {
			AndroidUtil.log("Call", "Incoming calls are disabled, rejecting incoming call");
			Calls.rejectIncomingCall(call);
			return;
		}

		// call limit provided and too many calls?
		int maxCalls = Util.getMaxAllowedCalls();
		int callsCount = Calls.getNonTerminalCallCount();
		if (sIncomingCallListener == null)
			// empty callback, reject the call
			AndroidUtil.log("Call", "WARNING: No incoming call listener, rejecting incoming call");
		else if (maxCalls != 0 && maxCalls < callsCount)
			AndroidUtil.log("Call",
					String.format("Too many (%d/%d) calls, rejecting incoming call", callsCount, maxCalls));
		else {
			sIncomingCallListener.onIncomingCall(accountId, call);
			return;
		}
		// Reached only when there is no listener or the limit is exceeded; every other path has
		// already returned.
		Calls.rejectIncomingCall(call);
	}

	/**
	 * Triggered when the audio route changes.
	 */
	@Override
	public void onAudioRouteChanged() {
		if (sAudioRouteListener != null)
			sAudioRouteListener.onAudioRouteChanged();
	}

	/**
	 * Checks for an established call.
	 */
	public static boolean existEstablishedCall() {

		int groupCount = Softphone.Calls.getGroupCount();
		for (int group = 0; group < groupCount; group++) {
			String groupId = Softphone.Calls.getGroup(group);
			int count = Softphone.Calls.getGroupSize(groupId);
			for (int i = 0; i < count; i++) {
				String callId = Softphone.Calls.getCallFromGroup(groupId, i);
				CallState callState = Softphone.Calls.getCallState(callId);
				if (callState == CallState.Established)
					return true;
			}
		}

		return false;
	}

	/**
	 * Triggered when a call's state changes.
	 */
	@Override
	public void onCallStateChanged(String call) {
		CallState state = Softphone.Calls.getCallState(call);
		SoftphoneApplication app = SoftphoneApplication.sInstance;
		// allow application the chance to handle call state transitions
		app.onCallStateChanged();
		// The application handler runs before the call is tracked or untracked for power.
		if (CallState.isTerminal(state))
			mCalls.remove(call);
		else
			mCalls.put(call, true);
		managePower();
		if (sCallStateListener != null)
			sCallStateListener.onCallStateChanged(call, state);
		CallHistory.Record record;
		switch (state) {
			case Busy:
			case Terminated:
			case IncomingMissed:
			case IncomingRejected: {
				record = Softphone.Calls.getCallRecord(call);
				if (record != null) {
					if (state == CallState.IncomingMissed) {
						Context context = SoftphoneApplication.sInstance;
						// Build a notification.
						Notification notification = new Notification();
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						notification.icon = cz.dorvezo.softphone.R.drawable.ic_call_missed;
						notification.when = record.date;
						Intent intent = new Intent(context, MainTabActivity.class);
						intent.putExtra("id", record.id);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The notification's id as request code with FLAG_UPDATE_CURRENT reuses one
						// pending intent, so its "id" extra always names the latest missed call.
						PendingIntent contentIntent = PendingIntent.getActivity(context, SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						String accId = Softphone.Calls.getAccountId(call);
						XMLTree accTree = InstanceEx.Registration.findAccountById(accId);
						String accTitle = "";
						try {
							// A missing account or a missing title throws; the catch leaves the
							// title empty.
							accTitle = accTree.getChild("title").getValue() + " - ";
						} catch (Exception e) {
							// ignore any and all errors here, we just do not show title
						}
						notification.setLatestEventInfo(context, record.title, accTitle
								+ record.getResultLabel(context), contentIntent);
						// notify now
						app.mNotificationManager.notify(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID, notification);
					}
					// Runs for every recorded end state, including Busy, when the preference is
					// set.
					if (PreferencesUtil.getBooleanPreference("writeToNativeHistory")) {
						// insert the record into the native call log (if wanted)
						ContentValues values = new ContentValues();
						values.put(CallLog.Calls.CACHED_NAME, record.title);
						values.put(CallLog.Calls.DATE, record.date);
						values.put(CallLog.Calls.DURATION, record.duration);
						// Written as already seen, so the native log does not flag the entry as
						// new.
						values.put(CallLog.Calls.NEW, 0 /* item already seen */);
						values.put(CallLog.Calls.NUMBER, record.number);
						// set call type
						switch (record.direction) {
							case incoming:
								if (record.result == CallHistory.Result.missed)
									values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
								else
									values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
								break;
							case outgoing:
								values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
								break;
							// Other directions leave TYPE unset in the inserted values.
							default:
								break;
						}
						// store now
						app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
					}
				}

				// a busy call is not closed here
				if (state == CallState.Busy)
					break;
			}
			// Terminal states above fall through to here, so Terminated, IncomingMissed and
			// IncomingRejected calls are closed after their history work. Forwarded and
			// answered-elsewhere calls are closed straight away, with no notification and no
			// native log entry.
			case IncomingForwarded:
			case IncomingAnsweredElsewhere: {
				Calls.close(call);
			}
		}
	}

	/**
	 * Triggered when a call changes hold states.
	 */
	@Override
	public void onCallHoldStateChanged(String call) {
		if (sCallHoldListener != null) {
			HoldStates holdState = Softphone.Calls.getHoldStates(call);
			sCallHoldListener.onCallHoldChanged(call, holdState);
		}
	}

	/**
	 * Forwards a call rate report to the call rate listener, if any.
	 */
	@Override
	public void onCallRate(String call) {
		if (sCallRateListener != null)
			sCallRateListener.onCallRate(call);
	}
	
	/**
	 * Not handled.
	 */
	@Override
	public void onDNSQueryDone(long query, DNSSRVRecord[] result) { }
	
	/**
	 * Prints the stack trace of the given throwable.
	 */
	@Override
	public void handleThrowable(Throwable t) {
		t.printStackTrace();
	}
	
	/**
	 * Triggered when a voicemail event is reported for one of the user accounts.
	 */
	@Override
	public void onVoiceMail(String accountId) {
		SoftphoneApplication.sInstance.onVoicemail(accountId);
	}

	/**
	 * Called to offer a transfered call. If transferListener is registered - offer 
	 * a transfer to caller. Otherwise, reject the transfer request.
	 */
	@Override
	public void onTransferOffered(String call) {
		// Without a listener the offered transfer is rejected at once rather than left pending.
		if (sCallTransferListener != null)
			sCallTransferListener.onCallTransferChanged(call);
		else
			Calls.rejectOfferedTransfer(call);
	}

	/**
	 * Not handled.
	 */
	@Override
	public void onTransferResult(String call, boolean succeeded) { }

	/**
	 * Called when an incoming message is received. Calls all the incoming message listeners.
	 * Checks if sms function has been enabled.
	 */
	@Override
	public void onIncomingMessage(int message) {
		// While SMS is disabled, incoming messages reach no listener.
		if (SMSUtil.isEnabled())
			for (IncomingMessageListener listener : sIncomingMessageListeners)
				listener.onIncomingMessage(message);
	}

	/**
	 * Called when the message's state changes.
	 * Checks if sms function has been enabled.
	 * Notifies the application and the message state listener.
	 */
	@Override
	public void onMessageStateChanged(int message) {
		// While SMS is disabled, neither the application nor the listener hears about state
		// changes.
		if (SMSUtil.isEnabled()) {
			SoftphoneApplication.sInstance.onMessageStateChanged(message);
			
			if (sMessageStateListener != null)
				sMessageStateListener.onMessageStateChanged(message);
		}
	}

	/**
	 * Called on change of the user call repository.
	 * Notifies the call repository listener with the number of non-terminal calls.
	 */
	@Override
	public void onCallRepositoryChanged() {
		int activeCalls = Calls.getNonTerminalCallCount();

		// Turn off mute when there is no more calls.
		if (activeCalls == 0)
			Audio.setMute(false);

		if (sCallRepositoryListener != null)
			sCallRepositoryListener.onCallRepositoryChanged(activeCalls);
	}

	/**
	 * Registers a registration change listener.
	 */
	public static void setNotificationListener(RegistrationListener listener) {
		sNotificationListener = listener;
	}

	/**
	 * Registers a registration change listener.
	 */
	public static void setRegistrationListener(RegistrationListener listener) {
		sRegistrationListener = listener;
	}

	/**
	 * Registers a balance event listener.
	 */
	public static void setBalanceListener(BalanceListener listener) {
		sBalanceListener = listener;
	}

	/**
	 * Registers an incoming call listener. Call this method to allow incoming
	 * connections (unless it is explicitly disabled for the given account).
	 * Using NULL to unregister previous listener. Please note that user is responsible to unregister
	 * listener when it's not necessary anymore (when a specific activity finish for example), to
	 * avoid to leak a context (the listener is considered as static and set for the whole Softphone
	 * module).
	 */
	public static void setIncomingCallListener(IncomingCallListener listener) {
		sIncomingCallListener = listener;
	}

	/**
	 * Registers an audio route listener.
	 */
	public static void setAudioRouteListener(AudioRouteListener listener) {
		sAudioRouteListener = listener;
	}

	/**
	 * Registers a call repository listener.
	 */
	public static void setCallRepositoryListener(CallRepositoryListener listener) {
		sCallRepositoryListener = listener;
	}

	/**
	 * Registers a call state listener.
	 */
	public static void setCallStateListener(CallStateListener listener) {
		sCallStateListener = listener;
	}

	/**
	 * Registers a call transfer listener.
	 */
	public static void setCallTransferListener(CallTransferListener listener) {
		sCallTransferListener = listener;
	}

	/**
	 * Registers a call hold listener.
	 */
	public static void setCallHoldListener(CallHoldListener listener) {
		sCallHoldListener = listener;
	}

	/**
	 * Registers a call rate listener.
	 */
	public static void setCallRateListener(CallRateListener listener) {
		sCallRateListener = listener;
	}

	/**
	 * Adds an incoming message listener to the list unless one of the same class is already in there.
	 */
	public static void setIncomingMessageListener(IncomingMessageListener listener) {
		Boolean allow = true;
		// Listeners are compared by class name, so a second instance of a class already present is
		// ignored even if it is a different object.
		for (IncomingMessageListener existing : sIncomingMessageListeners)
			if (existing.getClass().toString().equals(listener.getClass().toString()))
				allow = false;
		if (allow)
			sIncomingMessageListeners.add(listener);
	}

	/**
	 * Removes an incoming message listener of the same class from the list.
	 */
	public static void removeIncomingMessageLister(IncomingMessageListener listener) {
		// Removes the first listener whose class matches, which need not be the instance passed
		// in. The loop stops after one removal, so index shifts cannot skip entries.
		for (int i = 0; i < sIncomingMessageListeners.size(); i++) {
			if (sIncomingMessageListeners.get(i).getClass().toString().equals(listener.getClass().toString())) {
				sIncomingMessageListeners.remove(i);
				break;
			}
		}
	}

	/**
	 * Registers a message state listener.
	 */
	public static void setMessageStateListener(MessageStateListener listener) {
		sMessageStateListener = listener;
	}

	/**
	 * Assigns an observer to receive all library events.
	 */
	public static void setObserver(ObserverEx observerex) {
		// The observer is set on both Instance and InstanceEx, so events from both layers reach
		// it.
		Instance.setObserver(observerex);
		InstanceEx.setObserver(observerex);
	}

	/**
	 * No custom ringtone is provided.
	 */
	@Override
	public RingtoneRecord ringtoneForURI(String uri) {
		return null;
	}

	/**
	 * Shows the registration error message to the user.
	 */
	@Override
	public void onRegistrationErrorMessage(String account, String msg) {
		AndroidUtil.toast(msg, true); // display the error message
	}

	/**
	 * Initiates a GSM call.
	 */
	public static void gsmDirectCall(String number) {
		AndroidUtil.log("gsmDirectDial - dialing", number);

		// The explicit component sends the intent to the system phone app's outgoing call handler
		// rather than letting the user pick a dialer.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		intent.setComponent(new ComponentName("com.android.phone",
				"com.android.phone.OutgoingCallBroadcaster"));
		// Required because the activity is started from the application context, not from an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SoftphoneApplication.sInstance.startActivity(intent);
	}

	/**
	 * Places the call over GSM if the device can place cellular calls.
	 */
	@Override
	public boolean onGsmDirectDial(String accountId, String number) {
		// Returns true only when the GSM call was started.
		boolean gsm = CellularCapabilities.canPlaceCalls(AndroidUtil.getContext());
		if (gsm)
			gsmDirectCall(number);
		return gsm;
	}

	/**
	 * Places the GSM call after a successful call-through, if the device can place cellular calls.
	 */
	@Override
	public boolean onCallThroughResult(String accountId, boolean succeeded, String number) {
		SoftphoneApplication.sInstance.onCallThroughResult(succeeded);
		// The application is told the result first; a GSM call follows only on success and only if
		// the device can place cellular calls.
		if (succeeded && CellularCapabilities.canPlaceCalls(AndroidUtil.getContext())) {
			gsmDirectCall(number);
			return true;
		}
		return false; // no gsm call established.
	}
}
