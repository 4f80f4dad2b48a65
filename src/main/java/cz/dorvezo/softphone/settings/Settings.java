package cz.dorvezo.softphone.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.webkit.WebViewClient;

import cz.dorvezo.module.contact.ui.ContactDetailActivity;
import cz.dorvezo.module.contact.ui.NfcContactDetailActivity;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.settings.account.ui.AccountFormActivity;
import cz.dorvezo.softphone.R;

/**
 * Static holders of default values for the whole app. Every field is mutable and read directly, so
 * edition overrides such as WhitelableSpecificSettings.initSettings must run before the screens
 * that read them start.
 */
public class Settings {

	//SDK version of the operating system
	public static String osVersionCode =  Build.VERSION.SDK;
	
	/**
	 * Returns the manifest versionCode of the running package. If the package manager cannot find
	 * the package, it returns -1, so callers can tell a failed lookup from any real version.
	 */
	public static int getAppVersion(Context context)
	{
		String thisPackage = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		int versionCode = -1;
		try {
			PackageInfo packInfo = pm.getPackageInfo(thisPackage, 0);
			versionCode = packInfo.versionCode; 
		} catch(PackageManager.NameNotFoundException e) {
		}	
		return versionCode;
	}
	
	/**
	 * Same lookup as getAppVersion, but for versionName. A failed lookup gives the empty string
	 * instead of throwing.
	 */
	public static String getAppVersionName(Context context)
	{
		String thisPackage = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		String versionName = "";
		try {
			PackageInfo packInfo = pm.getPackageInfo(thisPackage, 0);
			versionName = packInfo.versionName; 
		} catch(PackageManager.NameNotFoundException e) {
		}	
		return versionName;
	}

	/**
	 * Stays 0 until initSettings runs. After that it holds the value from getAppVersion, which is
	 * -1 if the lookup failed.
	 */
	public static int appVersionCode;
	
	/**
	 * Call this before anything reads appVersionCode. It queries the package manager once and
	 * stores the result.
	 */
	public static void initSettings(Context context)
	{
		appVersionCode = getAppVersion(context);
	}
	
	
	// messaging
	public static String GCM_SENDER_ID = null;
	
	
	/**
	 * Per-codec add-on flags. WhitelableSpecificSettings switches off addon for both G729 and Zrtp
	 * and leaves the coupon flags false.
	 */
	public static final class Addons {
		public final static class G729 
		{
			public static boolean addon = true;
			public static boolean coupon = false;
		}
		public final static class Zrtp
		{
			public static boolean addon = true;
			public static boolean coupon = false;
		}
	}
	
	//update check
	public static boolean isCheckUpdate = false;
	public static String checkUpdateUrl = "";
	
	//these values can be changed in whitelabel settings
	public static boolean whitelabel; //if we use business product. This should be false by default
	/**
	 * Null unless an edition sets it. WhitelableSpecificSettings sets it together with whitelabel.
	 */
	public static String addonCode;
	public static String couponId;
	
	/**
	 * 2 × 7 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms. The product is computed in int and only then
	 * widened to long, so it must stay below 2,147,483,647 ms (about 24.8 days). A longer period
	 * needs an L suffix on the first factor.
	 */
	public static final long WHITELABLE_CALL_REGISTRATION_PERIOD_MS = 2 * 7 * 24 * 60 * 60 * 1000; //2 weeks
	// New account
	public static final String NEW_ACCOUNT_URL = "http://providers.vendor.example/api/accounts";

	// Shop
	public static boolean useShop = true;
	public static boolean dontBuyAlien = false; 
	public static final String SHOP_PC_ROOT_URL = "https://shop.vendor.example/";
	public static final String SHOP_HAS_BOUGHT_URL = SHOP_PC_ROOT_URL+"api/apps";
	public static final String SHOP_BROWSER_SHOPPING_URL = SHOP_PC_ROOT_URL+"purchase";
	// ringtone file
	public static final String RINGTONE_WAV_FILE = "rp.wav";
	
	
	public static boolean requestCoupon = false; // ask for a coupon when buying something
	public static boolean payedMain = false; // only authorized user will be able to use this app
	
	// **** Application 
	//the app is in a beta state so we ask the user for suggestions and crash reports
	public static boolean beta = false; 
	//application is in demo state and will popup "get full version" screen on each launch
	public static boolean demo = false;
	//the logging module of this app is always stored on sd card if possible
	public static boolean loggingEnabled = false;
		
	/**
	 * If true in the application settings any adds menu option will be shown, such as "Manage register",
	 * "Pop3" etc.
	 */
	public static boolean addonsInSettings = true;
	//**** Add Balance screen
	/*true, if we show Add balance in options menu*/
	public static boolean addBalance = true;
	/*true, if we show share with friends in options menu*/
	public static boolean shareWithFriends = false;
	public static String shareWithFriendsFacebookURL = null;
	public static String facebookAppId = null;
	
	//**** Accounts
	/**
	 * If true, applications allows registering GSM account in emulator only.
	 */
	public static boolean showGSMAccount = false;
	/**
	 * If true, in the list of accounts SIP accounts are labeled
	 * by their type, both in account activity list and spinner.
	 */
	public static boolean showSipAccountsListLegend = true;
	
	/**
	 * If non-null, the browser is embedded in registration dialog.
	 */
	public static WebViewClient embededBrowserClient = null;
		
	
	//** Accounts
	/**
	 * If true, the New Account dialog box will be shown to user on Account List activity start, if 
	 * there are no accounts registered.
	 * This settings must be always false for single-account business editions.
	 */
	public static boolean showNewAccountDialog = true;
	
	/**
	 * If true, the New Account dialog box will be shown to user once in application lifecycle.
	 * Requires showNewAccountDialog to be set.
	 */
	public static boolean showNewAccountDialogOnce = false;
	
	/**
	 * Activity to show instead of Account List on application launch. If this variable is set,
	 * nor New Account dialog is shown neither Account List acvitity.
	 */
	public static Class<?> customNewAccountActivity = null;
	
	//** DialerActivity
	/**
	 * If true, left dial button is interpreted an CONNECT and right call button becomes a HANGUP on
	 * active call.
	 */
	public static boolean changeCallButtons = true;
	
	/**
	 * Default text in quickdial description. If this option is nil, the default value is taken
	 * from the description. 
	 */
	public static String defaultQuickdialDescription = null;
	
	/**
	 * If true, left dial button is interpreted as HANGUP on active call and right call button becomes CONNECT.
	 */
	public static boolean quickdialSwitchActions = false;
	
	/**
	 * If true, long click actions on quickdial button are ignored and the call is
	 * performed always.
	 */
	public static boolean ignoreQuickdialLongClick = false;
	
	/**
	 * If true, "Edit" button is also shown when image is set. If false, "Edit" is
	 * displayed instead of image when the image is not set yet.
	 */
	public static boolean quickDialShowEditWhenEmpty = true;
	
	/**
	 * If true, description line is always editable. If false, on long click description turns into
	 * textbox.
	 */
	public static boolean quickDialDescriptionEditText = true;
	
	/**
	 * Set picture stretch mode
	 */
	public static boolean quickDialTableVerticalAlignCenter = false;
	
	/**
	 * Add constant bottom margin 
	 */
	public static boolean quickDialTableMarginBottom = false;
	
	/**
	 * If false, dialer edit mode is not supported.
	 */
	public static boolean enableDialerEditMode = true;
	
	//***** GSM calls ****
	/**
	 * If true, the transition between dialing and established call indicates status in call button
	 */
	public static boolean showCallEstablishedState = true;
	
	//** History
	/**
	 * If false, second line of a history list item (number line) is not displayed.
	 */
	public static boolean showHistoryListResult = true;
	/**
	 * If false, second line of a history list item is taken by contact name, not the number
	 * (the number is not typically displayed). 
	 */
	public static boolean showHistoryListNumber = true;
	
	/**
	 * If false, call type (incoming/outgoing) isn't shown along with call time.
	 */
	public static boolean showHistoryListTypeGroup = true;
	
	public static int historyListCallTypeImageResource = R.id.icon;
    
    /**
     * Use g729 codec if it is possible
     */    
    public static boolean g729ToFront = false;

	public static final class Show {
        
        //Show callQuality information
        public final static class Calls {
            public static boolean codec = true;
        }
    }
	
	/*
	 * If true, the background in Call History is green-red .
	 */
	public static boolean historyListBackgroundColorDT = false;
	
	/**
	 * Hide SDCard from logging.
	 */
	public static boolean hideSdcardLog = false;
	
	/**
	 * Hide logging to SD card and SIP log.
	 */
	public static boolean hideSipLog = false;
	
	/**
	 * Forces hiding logging settings completely.
	 */
	public static boolean forceHideLoggingSettings = false;
	
	/**
	 * If true, the SIP log is hidden in expert settings.
	 */
	public static boolean hideSipLogSendToDorvezo = false;
	
	/**
	 * If not nil, register button is shown and the url address
	 * is loaded in web view on the button click. 
	 */
	public static String registrationUrl = null;
	
	//**** Dial activity
	/**
	 * If true, dialer will display lock screen and hardware lock options.
	 */
	public static boolean showScreenHardwareLockOptions = true;
	
	/**
	 * If true, the call screen shows blue rectangle with contact default image. Otherwise,
	 * no image is shown. 
	 */
	public static boolean showPhotoOnCallIfNoContact = false;
	
	
	/**
	 * Behaviour of account management (the activity and its widgets) can be customized here
	 */
	public static AccountManagement accountManagement = new AccountManagement();
			
	/**
	 * What new to write to quickdial card description field by default.
	 * If zero ( @string/quickdial_new_configure_added == 0), no default
	 * text is appended. If non-zero (like @string/quickdial_new_created),
	 * a text indicating newly created card is appended to the card description,
	 * serving as a notice to user.
	 */
	public static int quickdialNewCaption = 0;
	
	/**
	 * If false, bluetooth settings become disabled in audio settings tab.
	 */
	public static boolean bluetoothSettingsEnabled = true;
	
	/**
	 * If true, non-empty deleted account's settings are saved and used when
	 * the account is created again.
	 */
	public static boolean reCreateDeletedAccount = false;
	
	/**
	 * If true, the number accepts digits only.
	 */
	public static boolean dialingNumberOnly = false;
	
	/**
	 * During call, Transfer, Add call and Split buttons turn disabled If certain conditions are met,
	 * because they don't make sense. These values set the visibility of such buttons.
	 */
	public static int call6ButtonsHiddenStateTopLine = View.GONE;
	/**
	 * Both lines take View visibility constants. GONE frees the button's space in the layout,
	 * while INVISIBLE keeps the space and leaves it empty.
	 */
	public static int call6ButtonsHiddenStateBottomLine = View.GONE;
	
	/**
	 * if false, the core lets the phone be rotated and turns black on rotation.
	 */
	public static boolean forcePortraitMode = false;
	
	/**
	 * If True, the native DTMF dialer is used while dialing digits. If `sip_tone_dialing` in
	 * preferences is on, the DTMF is send to server.
	 */
	public static boolean dialingDTMFNative = false;
	
	public static int simulatedMicrophoneResource = R.raw.gsminterruption;
	
	/**
	 * Show "Record all calls" checkbox in settings
	 */
	public static boolean showRecordAllCallsCheckbox = true;

	/**
	 *  If true, the call button text color is changed from the default. Only applicable on right call button.
	 */
	public static boolean changeCallButtonTextColor = false;
	
	/**
 	 *  If true, the country can be configured in preferences and its flag is shown next to its name.
     */
	public static boolean configurableCountryFlag = true;
	
	/**
 	 *  Help activity class if any. Should be derived from TabbedHelpActivity.
     */
	public static Class<?> helpActivityClass = null;

	/*
	 * Clickable white strip above the dialer grid
	 */
	public static boolean clickableDialerTopBar = true;

	/*
	 * Unhold first other account's call after hangup instead of second call
	 */
	public static boolean unholdFisrtOtherCallAfrerHangup = false;
	
	/**
	 * If true, the call speaker button background is set in incall.xml
	 * manually with this icon. Otherwise, it's taken from main theme.
	 */
	public static boolean callSpeakerButtonBackgroundImage = true;
	
	/**
	 * If non-null, defines an action that should happen when the user long-clicks on dialer in position 1.
	 */
	public static Runnable dialer1LongClick = null;
	
	/**
	 * If non-null, this string is used instead of "\n" when appending a build (revision)
	 * number to version string.
	 */
	public static String aboutVersionBuildSeparator = "\n";
	
	/**
	 * If false, the build string is not shown at all.
	 */
	public static boolean showVersionBuild = true;
	
	/**
	 * If true, the help text at the top of settings activity is shown.
	 * Otherwise, it is hidden.
	 */
	public static boolean showSettingsInformationText = true;
	
	/**
	 * Cleans up contact list from android data and dictionary entries.
	 * Add-on has to be turned on in coupons.
	 */
	public static boolean removeNativeContacts = false;
	
	/**
	 * String resource ids used as keys of extra strings.
	 */
	public static int[] extraStringKeys = new int[]{};
	/**
	 * #extraStringKeys are mapped to android string resources listed in this array.
	 */
	public static int[] extraStrings = new int[0];
	
	/**
	 * Non-zero resource id to be looped when on HOLD. The raw resource must be available in resources/res/raw directory
	 */
	public static int mohResource = 0;
	
	/**
	 * Extension of the MOH resource file WITHOUT the '.'
	 */
	public static String mohResourceExtension = null;
	
	/**
	 * String resource used for the cancel option of the exit dialog.
	 */
	public static int exitCancelResource = R.string.cancel;
	
	/**
	 * History list limit. 
	 */
	public static int historyListLimit = -1;
	
	/** URL the SIP log is uploaded to
	 */
	public static String SIP_LOG_URL = "http://www.vendor.example/SIPLog/upload.php";
		
	/**
	 * Set an initial value of a contact default view.
	 */
	public static Class<?> contactDetailActivity;
	static {
		// Chosen once when the class loads. API level 14 and later get the NFC contact detail
		// screen, and older releases get the plain one. Any later assignment to
		// contactDetailActivity replaces this choice.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			contactDetailActivity = NfcContactDetailActivity.class;
		} else {
			contactDetailActivity = ContactDetailActivity.class;
		}
	}
	
	/**
	 * Calling activity, default is CallActivity
	 */
	public static Class<?> callActivity = CallActivity.class;
	/**
	 * Dialer activity, default is DialerActivity
	 */
	public static Class<?> dialerActivity = DialerActivity.class;
	/**
	 * Form activity, default is AccountFormActivity
	 */
	public static Class<?> formActivity = AccountFormActivity.class;
	
	/**
	 * If true the background option in the exit confirmation dialog is visible.
	 * 
	 * If false the background option is not visible.
	 */
	public static boolean backgroundOptionInExitConfirmation = true;
	
	public static boolean useFormBackgroundResource = false;
	
	public static boolean ignoreBackKeyInForm = false;
	
	public static boolean voiceMailButtonHidden = false;
	
	public static boolean hideDeleteScross = false;
	
	/**
	 * If nonzero, the leftmost history entry column (normally holding
	 * the call direction icon) changes its background, depending on the
	 * call direction. Switch this off to leave the column background untouched.
	 */
	public static int historyContactBackground = 0;
	
	public static boolean backspaceRightofNumber=false;
}
