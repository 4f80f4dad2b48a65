/*
 * Boots the softphone's native library, keeps the status-bar notifications for account state,
 * calls, SMS, voicemail and updates, and turns dial requests into concrete call actions. onCreate
 * does only cheap setup: system services, the wake lock and screen tracking. start() runs the
 * heavy initialization once, behind a loading throbber, and ends by draining push bundles that
 * handlePush queued in the meantime. Library callbacks (incoming call or message, registration,
 * call state, voicemail) feed shared fields: the wake lock, the account notification builder and
 * text, and the call-through dialog. updateAccountNotification renders from that state. Dialing
 * enters through the DialActionSet overload, which picks the account after number rewriting, and
 * then passes to the Action overload, which resolves the final action.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.components.OptionDialog;
import cz.dorvezo.components.SelectAccountOverrideDialog;
import cz.dorvezo.content.URL;
import cz.dorvezo.content.receiver.ConnectivityReceiver;
import cz.dorvezo.content.receiver.IncomingGSMCallReceiver;
import cz.dorvezo.data.call.Action;
import cz.dorvezo.data.call.ActionWithTitle;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Call;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.SMS;
import cz.dorvezo.libsoftphoneEx.Voicemail;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.sms.ui.ListMessageActivity;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.qrcode.QRCodeValidator;
import cz.dorvezo.softphone.services.RunningActivities;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.ErrorDialogActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public final class SoftphoneApplication extends Application implements Softphone.IncomingCallListener, Softphone.IncomingMessageListener, Softphone.RegistrationListener, SettingsObserver, Softphone.VoicemailListener {
	/* *************************************************************** Constants */
	private static final int NOTIFICATION_ID = 0;
	public static final int NOTIFICATION_SMS_ID = 1;
	public static final int NOTIFICATION_NEW_UPDATE_ID = 2;
	public static final int NOTIFICATION_VOICEMAIL_ID = 3;
	public static final int MISSED_CALL_NOTIFICATION_ID = 159753;
	public static final String TAG = "Application";
	public static final String ACTION_SERVICE_STATE_CHANGED = "android.intent.action.SERVICE_STATE";

	/* ********************************************************* Static Members */
	public static SoftphoneApplication sInstance;
	/**
	 * Set to true whenever an SMS notification opens MainTabActivity rather than a conversation.
	 * Nothing in this class resets it.
	 */
	public static boolean sIsSMSNotification = false;
    /**
     * Guards start() so its initialization runs at most once per process. It is set before the
     * throbber task runs, so a second start() that arrives while loading is still in progress
     * returns early.
     */
    private static boolean sRunning;
	/** Set under the sPushBundle lock once start() has drained the queue. */
	private static boolean sInitialized;
	/**
	 * Push bundles waiting for the library. The object is also the lock for sInitialized. The
	 * Vector's own synchronization is not enough, because the emptiness check, remove(0) and the
	 * flag must change together.
	 */
	private static Vector<Bundle> sPushBundle = new Vector<Bundle>();
	public static AppContext sAppContext;

	/**
	 * Notified by triggerSettingsChanged(). Being a HashSet, adding the same observer twice keeps
	 * one entry, and the notification order is not defined.
	 */
	private static Set<SettingsObserver> mSettingsObservers = new HashSet<SettingsObserver>();

	private static BroadcastReceiver mConnectivityReceiver;
	private static BroadcastReceiver mIncomingGSMCallReceiver;

	/**
	 * Kept current by ScreenReceiver, seeded from PowerManager.isScreenOn() in onCreate and
	 * exposed through isScreenOn().
	 */
	private static boolean sScreenOn = true;

	public RunningActivities mRunningActivities;

	/**
	 * The one call-through progress dialog. dial() dismisses any earlier one before showing a new
	 * one, and onCallThroughResult() closes it or turns it into an error.
	 */
	private AlertDialog mCallThroughDialog;
	public NotificationManager mNotificationManager;
	public ConnectivityManager mConnectivityManager;
	/**
	 * Built by onRegistrationStateChanged and rendered by updateAccountNotification; null means
	 * there is no account status to show.
	 */
	private NotificationCompat.Builder mAccountNotificationBuilder;
	private String mAccountNotificationText;
	/**
	 * Turns the screen on for incoming calls. It is acquired in onIncomingCall and released in
	 * onCallStateChanged once no non-terminal call remains.
	 */
	private PowerManager.WakeLock mWakeLock;

	@Override
	public void onCreate() {
		super.onCreate();
		AndroidUtil.log(TAG, "Creating...");
		sInstance = this;
        mRunningActivities = new RunningActivities();
        Translator.init(this);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP makes acquire() switch the screen on, and ON_AFTER_RELEASE keeps
		// it lit briefly after release, so a call screen does not go dark at hang-up.
		mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getPackageName());
		sScreenOn = powerManager.isScreenOn();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(new ScreenReceiver(), filter);

		// Loading LogParameters
		cz.dorvezo.softphone.settings.Settings.loggingEnabled = getSharedPreferences("LOGGING_PREFERENCES", MODE_PRIVATE).getBoolean("logSdcard", false);

		// Writes the package name and device and OS details to the log at process start. The
		// version line follows only when the package lookup succeeds.
		JNI.log3("Program " + getPackageName() + " started\n" +
				" Device:" + Build.BRAND + " " + Build.DEVICE + " " + Build.DISPLAY + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " +
				Build.VERSION.SDK_INT);
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			JNI.log3("Program version " + pi.versionName + " build " + pi.versionCode);
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		// Registers the application itself, so triggerSettingsChanged() refreshes its
		// notifications through onSettingsChanged().
		addSettingsObserver(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Wake locks are reference-counted by default. Acquiring only when the lock is not held keeps
	 * the count at one, so the single release in onCallStateChanged is enough.
	 */
	@Override
	public void onIncomingCall(String callAccountId, String callId) {
		if (!mWakeLock.isHeld())
			mWakeLock.acquire();
		Intent callIntent = new Intent(this, cz.dorvezo.softphone.settings.Settings.callActivity);
		callIntent.putExtra("accountId", callAccountId);
		callIntent.putExtra("callId", callId);
		// FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from an Application
		// context, not an Activity.
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(callIntent);
	}

	@Override
    public void onIncomingMessage(int messageId) {
		// Marks and counts the message first. If a conversation screen is open, it plays the small
		// sound and appends the message there; otherwise it plays the large sound and posts a
		// notification.
		SMS.Message message = InstanceEx.Messaging.fetchMessage(messageId);
		SMSUtil.updateNumberSMSUnread();
		ListMessageActivity conversation = findListMessageActivity();
		if (conversation != null) {
			SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_INCOMING_SMALL);
			conversation.addMessageToList(message);
		} else {
			SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_INCOMING_LARGE);
			doNotification(message);
		}
	}

	/**
	 * With zero unread messages the SMS notification is removed. Otherwise it shows a plural
	 * count, for example "3 messages", posted without vibrate or lights because alert is false.
	 */
	public void updateSMSNotification() {
		int count = InstanceEx.Messaging.getTotalUnreadCount();
		if (count == 0) {
			clearNotification(NOTIFICATION_SMS_ID);
		} else {
			Intent intent = new Intent(this, MainTabActivity.class);
			sIsSMSNotification = true;
			String message = AndroidUtil.getResourceString(R.plurals.messages, count);
			showNotification(intent, message, message, null, false, NOTIFICATION_SMS_ID);
		}
	}

	/**
	 * Registered in onCreate only for SCREEN_ON and SCREEN_OFF, so any other action leaves
	 * sScreenOn unchanged.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				sScreenOn = false;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				sScreenOn = true;
			}
		}
	}

    /**
     * Scans every account with new voicemail and stops at the first one whose pushVoicemail value
     * passes the check, or at the first one when keepAwake2 is "always". If no account qualifies,
     * any existing voicemail notification is cleared.
     */
    public void showVoicemailNotification() {
        boolean enabled = false;
        int count = InstanceEx.Registration.getAccountCount();
        boolean keepawake_always = false;

        if (Instance2.Settings.getOptionValue("keepAwake2").equals("always")) {
            keepawake_always = true;
        }
        
        for (int i = 0; i < count; i++) {
            String accountId = InstanceEx.Registration.getAccountId(i);
            Voicemail.Record voicemail = InstanceEx.Registration.getVoicemail(accountId);
            if (voicemail.newMessages > 0) {
                XMLTree account = InstanceEx.Registration.getAccount(i);
                String xmlValue = account.getChildValue("pushVoicemail");
                if (xmlValue != null  && ("on".equals(xmlValue)) || ("1".equals(xmlValue))) {
                    enabled = true;
                    break;
                }
                if (keepawake_always) {
                    enabled = true;
                    break;
                }
            }
        }

        if (!enabled) {
            clearNotification(NOTIFICATION_VOICEMAIL_ID);
            return;
        }
        
        Intent intent = new Intent(this, MainTabActivity.class);
        // Asks MainTabActivity to show the account dialog when the notification is tapped.
        // Voicemail passes alert = true, unlike updateSMSNotification.
        intent.putExtra("INTENT_EXTRA_SHOW_ACCOUNT_DIALOG", true);
        String message = getResources().getString(R.string.voicemail);
        showNotification(intent, message, message, null, true, NOTIFICATION_VOICEMAIL_ID);
    }

	private void showNotification(Intent intent, String message, String ticker, NotificationCompat.InboxStyle style, boolean alert, int notificationId) {
		// Every notification here uses its own id as request code, so intents that differ only in
		// extras get separate PendingIntents, and FLAG_UPDATE_CURRENT makes the latest extras
		// apply within one notification id.
		PendingIntent pending = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder;
		builder = new NotificationCompat.Builder(this).setContentIntent(pending);
		// Every caller gets the same SMS icons, including the voicemail notification.
		builder.setContentText(message).setContentTitle(getText(R.string.app_name))
			.setLargeIcon(AndroidUtil.getResourceBitmap(R.drawable.sms_unread)).setSmallIcon(R.drawable.ic_sms_incoming).setStyle(style).setTicker(ticker);
		// alert adds only default vibration and lights. Without it the notification is posted
		// silently, and no default sound is set in either case.
		if (alert)
			builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		Notification notification = builder.build();
		// The kind field and KIND_MESSAGE are looked up by reflection. Where they do not exist the
		// exception is swallowed and the notification is posted without a category.
		try {
			// Add message category to notification
			Field kind = Notification.class.getField("kind");
			Field kindMessage = Notification.class.getField("KIND_MESSAGE");
			kind.set(notification, new String[] { (String) kindMessage.get(null) });
		} catch (Throwable t) {
		}
		mNotificationManager.notify(notificationId, notification);
	}

	private void doNotification(SMS.Message message) {
		// Every fetched conversation is scanned, and singleContact becomes false as soon as
		// another recipient also has unread messages. Example: unread from A, new message from B,
		// so the tap opens MainTabActivity instead of B's conversation.
		boolean singleContact = true;
		String recipient = message.getRecipients();
		SMS.FetchResult fetchResult = InstanceEx.Messaging.fetchMessages(new SMS.FetchConstraint());
		for (int i = 0, l = fetchResult.getFetchedCount(); i < l; ++i) {
			SMS.Message chkMessage = fetchResult.getMessage(i);
			if (chkMessage.getUnreadCount() > 0 && !recipient.equals(chkMessage.getRecipients())) {
				singleContact = false;
				break;
			}
		}
		String messageAbbreviated = SMSUtil.getAbbreviatedMessage(message);
		String messageText;
		NotificationCompat.InboxStyle style = null;
		Intent intent;

		// Holds up to five inbox lines. The loop below is bounded by the array length, so with 7
		// unread the title says 7 messages but only five lines are added.
		String[] unreadSMS = new String[5];
		int unreadSMSCount = SMSUtil.countUnreadSMS(unreadSMS);
		if (unreadSMSCount > 1) {
			messageText = AndroidUtil.getResourceString(R.plurals.messages, unreadSMSCount);
			if (singleContact) {
				intent = new Intent(this, ListMessageActivity.class);
				intent.putExtra("recipient", message.getRecipients());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				intent = new Intent(this, MainTabActivity.class);
				sIsSMSNotification = true;
			}
			style = new NotificationCompat.InboxStyle();
			for (int i = 0; i < unreadSMSCount && i < unreadSMS.length; ++i) {
				style.addLine(unreadSMS[i]);
			}
		} else {
			messageText = messageAbbreviated;
			intent = new Intent(this, ListMessageActivity.class);
			intent.putExtra("recipient", message.getRecipients());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		showNotification(intent, messageText, messageAbbreviated, style, true, NOTIFICATION_SMS_ID);

	}

	/**
	 * Initializes the library and everything that depends on it, at most once. A null starter
	 * means a background start, as from handlePush, and also starts the running-activities
	 * watchdog.
	 */
	public static void start(final Activity starter) {
		if (sRunning) {
			// Already running: only the starter becomes AndroidUtil's current context, and nothing
			// is reinitialized.
			if (starter != null)
				AndroidUtil.setContext(starter);
			return;
		}
		sRunning = true;
		final Context context = AndroidUtil.coalesce(starter, AndroidUtil.getContext(), sInstance);
		AndroidUtil.setContext(context);
		
	    // The remaining steps run in order behind a loading throbber. The library is loaded before
	    // Softphone.init, init comes before any Instance or InstanceEx call, and the push queue is
	    // drained last so queued pushes see a fully set-up library.
	    AndroidUtil.runWithThrobber(R.string.loading, new Runnable() { public void run() {

        DialerActivity.saveCurrentNumber("");

        AndroidUtil.log(TAG, "Initializing whitelabel");
        try {
            // Optional whitelabel hook found by class name. If the class or method is absent or
            // fails, the exception is logged and startup continues.
            Class<?> specificSettingsClass = Class.forName("cz.dorvezo.softphone.settings.WhitelableSpecificSettings");
            Method initSettingsMethod = specificSettingsClass.getMethod("initSettings");
            initSettingsMethod.invoke(null);
        } catch (Exception e) {
            JNI.log3(e.toString());
        }

		AndroidUtil.log(TAG, "Initializing library");
		loadLibrary(context);
		Softphone.init(context, new URL("find-first:asset=Provisioning/Provisioning.xml:file.data=provisioning.xml").asXML());
		Softphone.setObserver(new Softphone());
		if (starter == null) {
			sInstance.mRunningActivities.startWatchDog();
		}

		AndroidUtil.log(TAG, "Starting SIP logging");

		// Now that the library is loaded, its logSdcard option replaces the value onCreate read
		// from SharedPreferences.
		cz.dorvezo.softphone.settings.Settings.loggingEnabled =
				PreferencesUtil.string2Boolean(Instance2.Settings.getOptionValue("logSdcard"));
		JNI.setLoggingEnabled();
		Settings.accountManagement.initAfterCppLoaded();

		JNI.trafficLog("Program started\nAndroid version: " + Settings.osVersionCode
				+ "\nSoftphone version: " + cz.dorvezo.softphone.settings.Settings.getAppVersion(sInstance)
				+ "\nApplication: " + Instance2.Settings.getApplicationId() + "\n");

		// A previously stored push token is handed to the library before GCM registration; a null
		// or empty token is skipped.
		String pushToken = sAppContext.pushToken.get();
		if (!TextUtils.isEmpty(pushToken))
			Instance.PushNotifications.setRegistrationId(pushToken);
		synchronized (sPushBundle) {
			registerGCM();
		}
		SharedPreferences settings = context.getSharedPreferences("NETWORK", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("typeOfNetwork", "unknown");
		edit.commit();
		Softphone.manageConnection();
		Softphone.setIncomingCallListener(sInstance);
		Softphone.setIncomingMessageListener(sInstance);
		AndroidUtil.log(TAG, "Starting service");
		sInstance.startService(new Intent(sInstance, SoftphoneService.class));

		AndroidUtil.log(TAG, "Initializing ringtones");
		Settings.accountManagement.initRingtones();

		// Receivers are registered on the application instance, so they stay active for the
		// process's lifetime rather than one activity's.
		mConnectivityReceiver = new ConnectivityReceiver();
		mIncomingGSMCallReceiver = new IncomingGSMCallReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("vpn.connectivity");
		sInstance.registerReceiver(mConnectivityReceiver, filter);

		sInstance.registerReceiver(mIncomingGSMCallReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
		sInstance.registerReceiver(new QRCodeValidator(), new IntentFilter(QRCodeActivity.SCANNED_QR_CODE));

		// Builds the music-on-hold file name from resource name and extension, for example "hold"
		// and "wav" give "hold.wav". It is left untouched when there is no extension.
		if (Settings.mohResourceExtension != null) {
			Instance2.Settings.setOptionValue("mohFile", Settings.mohResource + "." + Settings.mohResourceExtension);
		}

		int accCount = InstanceEx.Registration.getAccountCount();

		// Each account is sanitized before updateAll(false) starts registration with them.
		for (int i = 0; i < accCount; i++) {
			Settings.accountManagement.sanitizeAccount(i);
		}

		InstanceEx.Registration.updateAll(false);

        loadTheme(context);

		// Delivers bundles in arrival order through remove(0). Setting sInitialized inside the
		// same lock means any handlePush task that runs afterwards finds either an empty queue or
		// the flag already set.
		synchronized (sPushBundle) {
			while (!sPushBundle.isEmpty()) {
				AndroidUtil.log(TAG, "Handling push notifications");
				Instance.PushNotifications.handleIncomingMessage(XMLTree.fromBundle("pushMessage", sPushBundle.remove(0)));
			}
			sInitialized = true;
		}}});
	}

    /**
     * Caches the library's currentTheme id and its values in ThemeManager's static fields for the
     * UI to read.
     */
    private static void loadTheme(Context context){
        String currentThemeId = Instance.Settings.getOptionValue("currentTheme");
        ThemeManager.sCurrentThemeId = currentThemeId;
        ThemeManager.theme = ThemeManager.getThemeValues(currentThemeId);
    }

	/**
	 * Compares dot-separated numeric versions part by part and returns a positive, zero or
	 * negative int. Example: "1.10" vs "1.9" gives 10 - 9 = 1. "1.2" vs "1.2.0" ties on the shared
	 * parts and returns the length difference, -1. Every part must parse with Integer.parseInt,
	 * which throws NumberFormatException otherwise.
	 */
	public int compareVersion(String ver1, String ver2) {
		String[] parts1 = ver1.split("\\.");
		String[] parts2 = ver2.split("\\.");
		int common = parts1.length < parts2.length ? parts1.length : parts2.length;
		for (int i = 0; i < common; i++) {
			int part1 = Integer.parseInt(parts1[i]);
			int part2 = Integer.parseInt(parts2[i]);
			if (part1 != part2) {
				return part1 - part2;
			}
		}
		return parts1.length - parts2.length;
	}

	public boolean isScreenOn() {
		return sScreenOn;
	}

	/**
	 * The download runs in doInBackground and the parsing in onPostExecute on the main thread. A
	 * notification is posted only when a "ver" value exists and is newer than the installed
	 * version; a null response or unparsable XML does nothing.
	 */
	public void checkForUpdate(final String requestUrl) {

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = null;
				URL updateUrl = new URL(requestUrl);
				result = updateUrl.asString();
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (null != result) {
					XMLTree tree = XMLTree.parse(result);
					if (tree != null) {
						String ver = tree.getChildValue("ver");
						String apkUrl = tree.getChildValue("url");
						String des = tree.getChildValue("description");
						String currentVer = AndroidUtil.getApplicationVersion();

						if ((null != ver) && compareVersion(ver, currentVer) > 0) {
							doNotificationUpdateAvailable(ver, des, apkUrl);
						}
					}
				}
			}

		}.execute();

	}

	/**
	 * Tapping the notification views apkUrl through ACTION_VIEW. Auto-cancel removes it once
	 * tapped, and setOnlyAlertOnce keeps reposts of the same id quiet.
	 */
	private void doNotificationUpdateAvailable(String newVer, String des, String apkUrl) {
		Intent update = new Intent(Intent.ACTION_VIEW);
		update.setData(Uri.parse(apkUrl));
		mNotificationManager.notify(NOTIFICATION_NEW_UPDATE_ID,
				new NotificationCompat.Builder(this).setAutoCancel(true).
						setContentIntent(PendingIntent.getActivity(this, 0, update, 0)).
						setContentTitle(this.getText(R.string.app_name)).
						setContentText(des).
						setDefaults(Notification.DEFAULT_LIGHTS)
						.setLargeIcon(Assets.Images.statusIcon.asBitmap())
						.setOnlyAlertOnce(true)
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setSmallIcon(R.drawable.icon).setTicker(this.getText(R.string.update_available))
						.setWhen(0).build());
	}

	/**
	 * True from the first start() call onward, including while loading is still under way.
	 */
	public static boolean running() {
		return sRunning;
	}

	/**
	 * Every push bundle is queued first. If the app is already running, a posted task hands the
	 * oldest queued bundle to the library once start() has finished; until then the bundle stays
	 * queued. Otherwise start(null) is posted, and its last step
	 * drains the whole queue.
	 */
	public static void handlePush(final Context context, Bundle message) {
		synchronized (sPushBundle) {
			sPushBundle.add(message);
		}
		if (sRunning) {
			AndroidUtil.handler.post(new Runnable() {
				public void run() {
					synchronized (sPushBundle) {
						if (sInitialized && !sPushBundle.isEmpty())
							Instance.PushNotifications.handleIncomingMessage(XMLTree.fromBundle("pushMessage",
									sPushBundle.remove(0)));
					}
				}
			});
		} else {
			AndroidUtil.handler.post(new Runnable() {
				public void run() {
					SoftphoneApplication.start(null);
				}
			});
		}
	}

	/**
	 * On an UnsatisfiedLinkError whose message ends with "findLibrary returned null" the
	 * broken-install text is chosen, and for any other link failure the crash text. The error
	 * screen is started on the main thread. A starting activity is finished. A nested
	 * Looper.loop() keeps the dialog running until ErrorDialogActivity throws Terminator, at which
	 * point the original link error is rethrown.
	 */
	public static void loadLibrary(final Context context) {
		try {
			Instance.loadLibrary(context);
		} catch (UnsatisfiedLinkError cause) {
			final UnsatisfiedLinkError fCause = cause;
			final String causeMessage = cause.getMessage();
			final int message = causeMessage != null && causeMessage.endsWith(": findLibrary returned null") ?
					R.string.loading_error_broken : R.string.loading_error_crash;
			AndroidUtil.runAsMainThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(context, ErrorDialogActivity.class);
					intent.putExtra("cz.dorvezo.util.ErrorDialogActivity.MESSAGE", message);
					context.startActivity(intent);
					if (context instanceof Activity) {
						((Activity) context).finish();
					}
					try {
						Looper.loop();
					} catch (ErrorDialogActivity.Terminator t) {
						throw fCause;
					}
				}
			});
		}

	}

	/**
	 * Without a sender id this only logs. If checkDevice or checkManifest throws, a toast appears
	 * and the sender id is set to null, so later calls skip GCM registration entirely.
	 */
	public static void registerGCM() {
		Instance.Log.log("GCM register, senderId= " + (Settings.GCM_SENDER_ID != null ? Settings.GCM_SENDER_ID : "null"));
		if (Settings.GCM_SENDER_ID != null) {
			final Context context = AndroidUtil.getApplicationContext();
			try {
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);
			} catch (Throwable t) {
				Toast.makeText(context, Translator.translate("Failed to obtain Google Cloud token"), Toast.LENGTH_LONG).show();
				Instance.Log.log("GCM is not supported on this device, turning push off. Reason: " + t.toString());
				cz.dorvezo.softphone.settings.Settings.GCM_SENDER_ID = null;
				return;
			}
			GCMRegistrar.register(context, cz.dorvezo.softphone.settings.Settings.GCM_SENDER_ID);
		}
	}

	/**
	 * The no-argument variant always refreshes the default account, looking up its tree and
	 * current state.
	 */
	public void onRegistrationStateChanged() {
		String accountId = InstanceEx.Registration.getDefaultAccountId();
		XMLTree account = InstanceEx.Registration.findAccountById(accountId);
		RegistrationState state = Softphone.getRegistrationState(accountId);
		onRegistrationStateChanged(accountId, account, state);
	}

	/**
	 * The wake lock is released only when no non-terminal call remains. The account notification
	 * is redrawn on every call-state change, because an established call changes its text and
	 * priority.
	 */
	public void onCallStateChanged() {
		if (InstanceEx.Calls.getNonTerminalCallCount() == 0) {
			if (mWakeLock.isHeld())
				mWakeLock.release();
		}
		updateAccountNotification();
	}

	public void onMessageStateChanged(int message) {
		ListMessageActivity conversation = findListMessageActivity();
		if (conversation != null) {
			conversation.onMessageStateChanged(message);
		}
	}

	@Override
	public void onRegistrationStateChanged(String accountId, XMLTree account, RegistrationState state) {
		int icon;
		if (!areNotificationsEnabled()) {
			mAccountNotificationText = "";
			mAccountNotificationBuilder = null;
		} else {
			if (account == null) {
				// A missing account forces state None, which falls through to the default case and
				// shows ico_err.
				state = RegistrationState.None;
			}
			boolean isForwardOn = Util.ifForwardOn(account);
			boolean rejectIncoming = false;
			if (account != null) {
				rejectIncoming = Util.incomingDisabledForAccount(account);
			}
			// Incoming calls rejected: only outgoing or forward icons apply, and transitional
			// states show the changing-out icon.
			if (rejectIncoming) {
				switch (state) {
					case NotRegistered:
					case Registered:
						if (isForwardOn)
							icon = R.drawable.ico_forward;
						else
							icon = R.drawable.ico_out;
						break;
					case Unregistering:
					case Registering:
					case Discovering:
						icon = R.drawable.ico_changing_out;
						break;
					default:
						icon = R.drawable.ico_err;
						break;
				}
			} else {
				switch (state) {
					case NotRegistered:
						// Not registered but push-enabled shows the in/out push icon, or the
						// forward icon when forwarding is on; without push it shows outgoing only.
						if (account != null && Util.pushNotificationsEnabledForAccount(account)) {
							if (isForwardOn) {
								icon = R.drawable.ico_forward;
							} else {
								icon = R.drawable.ico_inout_push;
							}
						} else {
							icon = R.drawable.ico_out;
						}
						break;
					case Registered:
						if (isForwardOn)
							icon = R.drawable.ico_forward;
						else
							icon = R.drawable.ico_inout;
						break;
					case Unregistering:
					case Registering:
					case Discovering:
						icon = R.drawable.ico_changing_inout;
						break;
					case PushHandshake:
						icon = R.drawable.ico_changing_inout;
						break;
					default:
						icon = R.drawable.ico_err;
						break;
				}
			}

			String triedAccountTitle;
			// Prefix such as "Office - " from the account title. An empty title, a missing title
			// child or a null account (the exception path) all give an empty prefix.
			try {
				triedAccountTitle = account.getChild("title").getValue() + " - ";
				if (triedAccountTitle.equals(" - "))
					triedAccountTitle = "";
			} catch (Exception e) {
				triedAccountTitle = "";
			}
			mAccountNotificationText = triedAccountTitle + Softphone.getRegistrationStateLabel(state);
			mAccountNotificationBuilder = new NotificationCompat.Builder(this).setContentTitle(this.getText(R.string.app_name))
					.setLargeIcon(Assets.Images.statusIcon.asBitmap()).setOngoing(true).setSmallIcon(icon).setWhen(0);
			if (account != null) {
				ListData data = Util.getData(account);
				// && binds tighter than ||: true when the mode is Off, or when it is Foreground
				// while the app is not in the foreground. Either case switches to the plain app
				// icon and an idle text.
				boolean incomingCallMode = data.mIncomingCallMode == ListData.IncomingCallMode.Off
						|| data.mIncomingCallMode == ListData.IncomingCallMode.Foreground
						&& (!AndroidUtil.isApplicationInForeground());
				if (incomingCallMode) {
					mAccountNotificationBuilder.setSmallIcon(R.drawable.icon);
					mAccountNotificationText = triedAccountTitle + " idle";
				}
			}
			updateAccountNotification();
		}
	}

	public void updateAccountNotification() {
		// Uses the account builder only while notifications are enabled. An established call still
		// forces a notification even when they are disabled, with a fresh builder using ico_out.
		NotificationCompat.Builder builder = null;
		CharSequence callText = null;
		if (areNotificationsEnabled()) {
			builder = mAccountNotificationBuilder;
		}
		if (Softphone.existEstablishedCall()) {
			if (builder == null) {
				builder = new NotificationCompat.Builder(this).setContentTitle(getText(R.string.app_name)).setOngoing(true).setSmallIcon(R.drawable.ico_out).setWhen(0);
			}
			callText = getText(R.string.call_in_progress);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, cz.dorvezo.softphone.settings.Settings.callActivity), 0));
		} else {
			if (builder != null) {
				Intent intent = new Intent(this, MainTabActivity.class).putExtra("INTENT_EXTRA_SHOW_ACCOUNT_DIALOG", false);
				// Each call here sets the same request code 0, and FLAG_UPDATE_CURRENT updates the
				// extras on that existing PendingIntent.
				builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}

		// Without a builder, meaning notifications are off and no call is established, the status
		// notification is cancelled.
		if (builder == null) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		} else {
			if (callText == null) {
				builder.setContentText(mAccountNotificationText).setPriority(NotificationCompat.PRIORITY_DEFAULT);
			} else {
				// During a call the text becomes "<account text> - <call in progress>", or only
				// the call text when the account text is empty, and the priority is raised to MAX.
				builder.setContentText(TextUtils.isEmpty(mAccountNotificationText) ? callText : mAccountNotificationText + " - " + callText)
						.setPriority(NotificationCompat.PRIORITY_MAX);
			}
			Notification notification = builder.build();
			// Before HONEYCOMB, replace the icon shown in the notification's content view
			if (android.os.Build.VERSION.SDK_INT < 11) {
				try {
					Field resIcon = Class.forName("com.android.internal.R$id").getField("icon");
					notification.contentView.setImageViewResource(resIcon.getInt(null), R.drawable.icon);
				} catch (Throwable t) {
				}
			}
			// Add call category to notification
			try {
				if (callText != null) {
					Field kind = Notification.class.getField("kind");
					Field kindMessage = Notification.class.getField("KIND_CALL");
					kind.set(notification, new String[] { (String) kindMessage.get(null) });
				}
			} catch (Throwable t) {
			}
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	public boolean areNotificationsEnabled() {
		return PreferencesUtil.getBooleanPreference("notificationsEnabled");
	}

	/**
	 * Re-applies the stored notificationsEnabled preference through setNotificationEnabled.
	 */
	public void updateNotification() {
		setNotificationEnabled(areNotificationsEnabled());
	}

	public void clearNotification(int notificationId) {
		mNotificationManager.cancel(notificationId);
	}

	/**
	 * Enabling rebuilds the notification from the default account's state and subscribes for
	 * library updates. Disabling unsubscribes and drops the builder. Both paths end in
	 * onCallStateChanged, which can release the wake lock and redraws again.
	 */
	public void setNotificationEnabled(boolean enabled) {
		if (enabled) {
			String accountId = InstanceEx.Registration.getDefaultAccountId();
			XMLTree account = InstanceEx.Registration.findAccountById(accountId);
			RegistrationState state = Softphone.getRegistrationState(accountId);
			onRegistrationStateChanged(accountId, account, state);
			Softphone.setNotificationListener(this);
		} else {
			Softphone.setNotificationListener(null);
			mAccountNotificationBuilder = null;
			updateAccountNotification();
		}
		onCallStateChanged();
	}

	/**
	 * Returns the most recent active conversation screen, or null when none is open. The
	 * incoming-message handlers use this to decide between in-list updates and notifications.
	 */
	public ListMessageActivity findListMessageActivity() {
		return (ListMessageActivity) mRunningActivities.getActiveLastOf(ListMessageActivity.class);
	}

	/**
	 * Shows the contact's phone numbers; the picked one is dialed with the single-tap action set.
	 * A row with an empty number is ignored.
	 */
	public final AlertDialog createCallDialog(final Context context, final Cursor cursor) {
        return Contact.Phone.getDefault(context, cursor, new Contact.Phone.OnPickListener() {
				public void onPick(int position) {
					cursor.moveToPosition(position);
					String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if (!TextUtils.isEmpty(number)) {
						dial(context, QuickdialCallEntry.createFromNumber(number),
								DialActionSet.dialActionSetForSingleTap());
					}
				}
			});
	}

	/**
	 * Entry point for dialing with a per-account-type action set. A pending transfer or forward
	 * consumes the number first. Otherwise the number is rewritten, a dial-out account is chosen
	 * (asking the user if an override applies and confirmation is on), and the Action overload
	 * makes the call.
	 */
	public void dial(final Context context, final CallEntry call, final DialActionSet dialAction) {

		if (dialAction.get("") == Action.Off &&
			dialAction.get("gsm") == Action.Off) {
			// nothing to do
			return;
		}

	    /* Starting SMS if necessary */
		if (dialAction.get("") == Action.Text) {
			if (SMSUtil.isEnabled()) {
				SMSUtil.startActivityForMessage(sInstance, call);
				return;
			} else {
	    		/* SMS is not available */
				dialAction.put("", Action.ShowOptions);
				dialAction.put("gsm", Action.ShowGsmOptions);
			}
		}

		// Finish transfer...
		String call2Id = Util.getFirstCallBeeingTransfered();
		if (call2Id != null) {
			Softphone.Calls.finishTransfer(call2Id, call.getNumber(), "");
			return;
		}

		// Finish forward...
		call2Id = Util.getFirstCallBeeingForwarded();
		if (call2Id != null) {
			Softphone.Calls.finishForward(call2Id, call.getNumber(), "");
			return;
		}
		NRewriting mNRewriting = new NRewriting(InstanceEx.NumberRewriting.getRewriterRules(null));
		final String defaultAccountId = InstanceEx.Registration.getDefaultAccountId();
		if (TextUtils.isEmpty(defaultAccountId)) {
			Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_NO_ACCOUNT);
			return;
		}
		
		// getOverrideAccount also overwrites the call's number with the version rewritten for the
		// default account.
		final ListData overrideAccount = getOverrideAccount(call, mNRewriting);
		if (overrideAccount != null && sAppContext.confirmRewriterOverride.get()) {
			
			List<String> items = new ArrayList<String>();
			// The override account's title is listed first and the default account's title second.
			// A selected title equal to the override's chooses the override id, so identical
			// titles resolve to the override.
			items.add(overrideAccount.mTitle == null ? "" : overrideAccount.mTitle);
			if (defaultAccountId != null && defaultAccountId.length() > 0) {
				XMLTree defaultAccount = InstanceEx.Registration.findAccountById(defaultAccountId);
				String title = defaultAccount.getChildValue("title");
				if (title == null) {
					title = "";
				}
				items.add(title);
			}
			new SelectAccountOverrideDialog<String>(
					mRunningActivities.getLast(),
					false,
					getResources().getString(R.string.select_account),
					items,
					new OptionDialog.OnOptionSelectedListener<String>(){
						public void onSingleOptionSelected(String option) {
							String accountDialId = defaultAccountId;
							if (option.equals(overrideAccount.mTitle)) {
								accountDialId = overrideAccount.mId;
							}
							
							// Applies the global rewrite rules first, then the chosen account's
							// rules to that result, before looking up the action for the account's
							// type.
							InstanceEx.NumberRewriting.Result resultMain = InstanceEx.NumberRewriting.rewriteNumber(null, call.getNumber());
							InstanceEx.NumberRewriting.Result resultAccount = InstanceEx.NumberRewriting.rewriteNumber(accountDialId, resultMain.number);
							call.setNumber(resultAccount.number);
						
							XMLTree account = InstanceEx.Registration.findAccountById(accountDialId);
							String type = Util.getAccountType(account);
							Action action = dialAction.dialActionForAccountType(type);
							sAppContext.callHandler().dial(context, call, action, accountDialId);
						}
						public void onMultiOptionSelected(List<String> options) {}
					}).show();
		} else {
			final String dialAccountId;
			if (overrideAccount == null) {
				dialAccountId = defaultAccountId;
			} else {
				dialAccountId = overrideAccount.mId;
			}
			String type = Util.getAccountType(InstanceEx.Registration.findAccountById(dialAccountId));
			Action action = dialAction.dialActionForAccountType(type);
			sAppContext.callHandler().dial(context, call, action, dialAccountId);
		}
	}

	/**
	 * Returns whether the action can run on the current network. AutoCall, VoiceCall and VideoCall
	 * need a network for calls, Text needs any network plus SMS, and call-through and web callback
	 * ask the library. Every other action counts as available.
	 */
	private boolean checkIfDialActionIsValid(Context context, CallEntry call, Action action, String accountId) {
		boolean currentAvailability = true;
		switch (action) {
			case AutoCall:
			case VoiceCall:
			case VideoCall:
				currentAvailability = Softphone.hasNetworkForCalls();
				break;
			case Text:
				currentAvailability = Softphone.hasAnyNetwork() && SMSUtil.isEnabled();
				break;
			case CallThrough:
				// currentAvailability included in JNI call
				currentAvailability = Softphone.Calls.isReadyForCallThrough(accountId, Softphone.hasAnyNetwork());
				break;
			case WebCallback:
				currentAvailability = Softphone.hasAnyNetwork() && Softphone.Calls.isReadyForWebCallback(accountId);
				break;
			default:
				break;
		}
		return currentAvailability;
	}

	public void dial(final Context context, CallEntry call, Action action, String accountId) {
		// The number is stored as lastDialedUri before any check, even when the action is Off or
		// the account is missing.
		Instance2.Settings.setOptionValue("lastDialedUri", call.getNumber());
		if (action == Action.Off) return;

		XMLTree account = InstanceEx.Registration.findAccountById(accountId);
		// A null account, or one whose string form is empty, shows the no-account dialog.
		if (account == null || account.toString().equals("")) {
			Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_NO_ACCOUNT);
			return;
		}

		switch (action) {
			case Text :
				// Text is handled immediately; when SMS is disabled nothing further happens.
				if (SMSUtil.isEnabled()) {
					SMSUtil.startActivityForMessage(sInstance, call);
				}
				return;
			default :
				break;
		}

		// action not possible now, let the user choose from the available ones
		if (!checkIfDialActionIsValid(context,  call, action, accountId)) {
			action = Action.ShowOptions;
		}

		boolean withData = Softphone.hasAnyNetwork();

		// ShowGsmOptions becomes a direct GSM call when call-through is not ready, web callback is
		// not ready or there is no data, and the device can place cellular calls, so the chooser
		// would only offer GSM.
		if (action == Action.ShowGsmOptions && !Softphone.Calls.isReadyForCallThrough(accountId, withData) &&
			(!Softphone.Calls.isReadyForWebCallback(accountId) || !withData)
			&& CellularCapabilities.canPlaceCalls(context)) {
			// no alternative to a GSM call, skip the chooser
			action = Action.GsmCall;
		}

		String type = Util.getAccountType(account);

		if (type.equals("gsm") && action == Action.ShowOptions) {
			// GSM account: offer only GSM, call-through and web callback options
			action = Action.ShowGsmOptions;
		}
		// On a GSM account, every SIP call kind becomes a cellular call.
		if (type.equals("gsm") && (action == Action.AutoCall || action == Action.VoiceCall || action == Action.VideoCall)) {
			action = Action.GsmCall;
		}

		// GsmCall is checked before the account type, and any gv account then goes through gvCall
		// regardless of the resolved action.
		if (action == Action.GsmCall) {
			gsmCall(call, accountId);
		} else if (type.equals("gv")) {
			gvCall(context, call, accountId);
		} else if (action == Action.CallThrough) {
			// The progress dialog appears only if the library accepted the call-through request.
			// Its outcome arrives later through onCallThroughResult.
			boolean ret = Softphone.Calls.callThrough(accountId, call.getNumber());
			if (ret) {
				if (mCallThroughDialog != null) {
					mCallThroughDialog.dismiss();
				}
				Context ctx = mRunningActivities.getLast();
				LayoutInflater factory = LayoutInflater.from(ctx);
				final View textEntryView = factory.inflate(R.layout.callthrough_alert, null);
				TextView title = (TextView) textEntryView.findViewById(R.id.callthrough_dlg_title);
				TextView msg = (TextView) textEntryView.findViewById(R.id.callthrough_dlg_message);
				title.setText(R.string.call_through);
				msg.setText(R.string.call_state_trying);
				mCallThroughDialog = new AlertDialog.Builder(ctx)
						.setView(textEntryView)
						.create();
				mCallThroughDialog.show();
			}
		} else if (action == Action.WebCallback) {
			Softphone.Calls.webCallback(accountId, call.getNumber());
		} else if (action == Action.ShowOptions || action == Action.ShowGsmOptions) {
			showDialOptions(context, call, action, accountId);
		} else {
			
			// AutoCall always sends audio and sends video only when the autoSendVideo preference
			// is set. Actions without a case here fall back to voice only.
			boolean autoSendVideo = PreferencesUtil.getBooleanPreference("autoSendVideo");
			Call.DesiredMedia media;
			switch (action) {
			case AutoCall:
				media = new Call.DesiredMedia(true, autoSendVideo);
				break;
			case VoiceCall:
				media = Call.DesiredMedia.voiceOnly();
				break;
			case VideoCall:
				media = Call.DesiredMedia.videoBothWays();
				break;
			default:
				media = Call.DesiredMedia.voiceOnly();
				break;
			}
			
			 sAppContext.callHandler().sipCallWithMedia(context, call, accountId, media);
		}
	}

	/**
	 * Offers only the actions usable now. ShowGsmOptions hides voice, video and text, and cellular
	 * and call-through options need a device that can place calls. The chosen action re-enters
	 * dial() with the same account, so it is validated again.
	 */
	private void showDialOptions(final Context context, final CallEntry call, Action action, final String accountId) {
		final boolean videoEnabled = InstanceEx.Registration.accountReadyForVideo(accountId, Softphone.getCurrentNetwork());
		final boolean existsAgentWithMessagingCapability = Util.existsAgentWithMessagingCapability();

		boolean justGsmCall = action == Action.ShowGsmOptions ? true : false;

		boolean hasNetworkForCalls = Softphone.hasNetworkForCalls();
		boolean withData = Softphone.hasAnyNetwork();

		Resources res = sInstance.getResources();
		List<ActionWithTitle> dialActions = new ArrayList<ActionWithTitle>();
		if (!justGsmCall && hasNetworkForCalls) {
			dialActions.add(new ActionWithTitle(Action.VoiceCall, res.getString(R.string.call)));
		}
		if (!justGsmCall && hasNetworkForCalls && videoEnabled) {
			dialActions.add(new ActionWithTitle(Action.VideoCall, res.getString(R.string.video_call)));
		}
		if (CellularCapabilities.canPlaceCalls(context)
				&& PreferencesUtil.getBooleanPreference("showGsmCallOption")) {
			dialActions.add(new ActionWithTitle(Action.GsmCall, res.getString(R.string.gsm_call)));
		}
		if (withData && Softphone.Calls.isReadyForWebCallback(accountId)) {
			dialActions.add(new ActionWithTitle(Action.WebCallback, res.getString(R.string.web_callback)));
		}
		if (CellularCapabilities.canPlaceCalls(context)
				&& Softphone.Calls.isReadyForCallThrough(accountId, withData)) {
			dialActions.add(new ActionWithTitle(Action.CallThrough, res.getString(R.string.call_through)));
		}
		if (!justGsmCall && withData && existsAgentWithMessagingCapability) {
			dialActions.add(new ActionWithTitle(Action.Text, res.getString(R.string.send_a_message)));
		}
		// The dialog is attached to the last running activity, because the passed context may not
		// be able to host a dialog.
		Context ctx = sInstance.mRunningActivities.getLast();

        OptionDialog<ActionWithTitle> selectAction = new OptionDialog<ActionWithTitle>(ctx, false,
				res.getString(R.string.please_choose_an_action), dialActions,
				new OptionDialog.OnOptionSelectedListener<ActionWithTitle>() {
					public void onSingleOptionSelected(ActionWithTitle option) {
						dial(context, call, option.action(), accountId);
			}
					public void onMultiOptionSelected(List<ActionWithTitle> options) {}
				});

		selectAction.show();

	}

	/**
	 * Rewrites the number globally and then for the default account, and stores that result in
	 * call. It returns the first enabled account, other than the default (ids compared ignoring
	 * case), whose rules set overrideDialOutAccount, or null, including when there is no account
	 * list.
	 */
	private ListData getOverrideAccount(CallEntry call, NRewriting mNRewriting) {
		InstanceEx.NumberRewriting.Result resultMain = null;
		resultMain = InstanceEx.NumberRewriting.rewriteNumber(null, call.getNumber());
		String accountDialId = InstanceEx.Registration.getDefaultAccountId();
		
		InstanceEx.NumberRewriting.Result resultAccount = InstanceEx.NumberRewriting.rewriteNumber(accountDialId, resultMain.number);
		call.setNumber(resultAccount.number);

		List<ListData> accounts = Util.getEnabledAccounts();
		if (accounts == null) {
			return null;
		}

		for (int i = 0; i < accounts.size(); i++) {
			final ListData acc = accounts.get(i);
			resultAccount = InstanceEx.NumberRewriting.rewriteNumber(acc.mId, resultMain.number);
			if (!acc.mId.equalsIgnoreCase(accountDialId) && resultAccount.overrideDialOutAccount) {
				return acc;
			}
		}

		return null;
	}

	private void gsmCall(CallEntry call, String accountId) {
		Softphone.gsmDirectCall(call.getNumber());
	}

	/**
	 * Google Voice calls need a data network; without one the network-failure dialog is shown
	 * instead.
	 */
	private void gvCall(Context context, CallEntry call, String accountId) {
		if (!Softphone.hasAnyNetwork()) {
			Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_FAILED_NETWORK);
			return;
		} else {
            sAppContext.callHandler().gvCall(call, accountId);  
		}
	}

	/**
	 * Calls onSettingsChanged on every registered observer. Observers must not add or remove
	 * themselves from inside that callback, because the HashSet is being iterated.
	 */
	public static void triggerSettingsChanged() {
		for (SettingsObserver o : mSettingsObservers) {
			o.onSettingsChanged();
		}
	}

	@Override
	public void onSettingsChanged() {
		updateNotification();
	}

	public static void addSettingsObserver(SettingsObserver o) {
		mSettingsObservers.add(o);
	}

	public static void removeSettingsObserver(SettingsObserver o) {
		mSettingsObservers.remove(o);
	}

	/**
	 * Success, or a dialog the user already closed, dismisses and forgets it. A failure while it
	 * is still showing replaces its text with an error and leaves it open.
	 */
	public void onCallThroughResult(boolean success) {
		if (mCallThroughDialog != null) {
			if (!mCallThroughDialog.isShowing() || success) {
				mCallThroughDialog.dismiss();
				mCallThroughDialog = null;
			} else {
				mCallThroughDialog.setMessage(getResources().getString(R.string.error));
			}
		}
	}

    /**
     * One optional extra voicemail listener. setVoicemailListener replaces it, and passing null
     * removes it.
     */
    private Softphone.VoicemailListener mVoicemailListener = null;

    public void setVoicemailListener(Softphone.VoicemailListener voicemailListener) {
    	mVoicemailListener = voicemailListener;
	}

    @Override
    public void onVoicemail(String accountId) {
    	if (sAppContext.applicationIsInBackground()) {
    		showVoicemailNotification();	
    	}
    	if (mVoicemailListener != null) {
    		mVoicemailListener.onVoicemail(accountId);
    	}
    }
}
