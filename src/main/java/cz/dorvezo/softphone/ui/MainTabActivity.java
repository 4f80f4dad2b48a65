/*
 * Hosts the main tabbed screen and runs the start-up sequence of the softphone. onCreate starts
 * the application, builds five tabs and stores the visible screen size. It then either opens a
 * history detail from a notification or runs showFirstDialogs, which chains EULA, demo, shop check
 * and new-account prompts through dialogs and activity results. Static flags carry state across
 * instances and resumes: exitApp, showNewAccountDialog, showNewAccountDialogInOnResume, mHasTheme
 * and sDemoDialogShown. onResume applies those flags, shows or hides the contacts and SMS tabs and
 * refreshes missed calls.
 */
package cz.dorvezo.softphone.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.appcontext.EulaManagement;
import cz.dorvezo.components.AccountsSelectionDialog;
import cz.dorvezo.components.BackToCallTabActivity;
import cz.dorvezo.components.TabCaptionViewLayout;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.module.history.ui.HistoryDetailActivity;
import cz.dorvezo.module.history.ui.HistoryListActivity;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.module.settings.shop.Shop;
import cz.dorvezo.module.settings.shop.ShopListener;
import cz.dorvezo.module.settings.ui.BuyWithPCActivity;
import cz.dorvezo.module.sms.ui.SMSListActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainTabActivity extends BackToCallTabActivity {

	public static final String TAG = "MainTab";

	// Constants for the button tabs
	public static final String TAB_ID_QUICK_DIAL = "QuickDial";
	public static final String TAB_ID_HISTORY = "History";
	public static final String TAB_ID_DIALER = "Dialer";
	public static final String TAB_ID_CONTACTS = "Contacts";
	public static final String TAB_ID_SMS = "SMS";

	// Indexes of tabs used for comparing which tab is currently selected
	public static final int TAB_INDEX_QUICK_DIAL = 0;
	/**
	 * Each index must match the position at which createTabs adds the tab, because setTab and
	 * getTabView address tabs by position.
	 */
	public static final int TAB_INDEX_HISTORY = 1;
	public static final int TAB_INDEX_DIALER = 2;
	public static final int TAB_INDEX_CONTACTS = 3;
	public static final int TAB_INDEX_SMS = 4;

	/**
	 * Carries a number to pre-fill in the dialer. createTabs reads it from this activity's intent
	 * and addTab forwards it to the dialer tab.
	 */
	public static final String INTENT_EXTRA_CALL_NUMBER = "INTENT_EXTRA_CALL_NUMBER";
	public static final String INTENT_EXTRA_SHOW_ACCOUNT_DIALOG = "INTENT_EXTRA_SHOW_ACCOUNT_DIALOG";
	public static final int TAB_HEIGHT_PERCENT = 13;
	// activity result for EULA
	private static final int REQUEST_CODE_EULA = 1;

	/**
	 * Both request codes are handled in onActivityResult, where a custom new-account activity may
	 * answer with RESULT_LOGIN or RESULT_REGISTER.
	 */
	private static final int REQUEST_CODE_CUSTOM_NEW_ACCOUNT = 2;
	public static final int REQUEST_CODE_CUSTOM_REGISTER = 3;

	public static final int RESULT_DISAGREE = 5;

	public static final int RESULT_LOGIN = 1000;
	public static final int RESULT_REGISTER = 1001;
	public static final int RESULT_LOGIN_AFTER_REGISTER = 1002;

	// dialogs
	private static final int DIALOG_DEMO = 5000;
	private static final int DIALOG_BUY = 5001;
	public static final int DIALOG_VOICEMAIL_FAILED = 5002;
	public static final int DIALOG_CALL_FAILED = 5003;
	public static final int DIALOG_CALL_FAILED_NETWORK = 5004;
	public static final int DIALOG_APPLY_THEME_FAILED = 5005;
	public static final int DIALOG_CALL_NO_ACCOUNT = 5006;
	public static final int DIALOG_CALL_FAILED_WIFI = 5007;
	public static final int DIALOG_CALL_MAX_COUNT = 5008;

	// preferences dialog shown only for first account
	public static boolean showNewAccountDialog = true;

	/**
	 * One-shot request read in onResume: when set, it is cleared, showNewAccountDialog is re-armed
	 * and the new-account check runs again.
	 */
	public static boolean showNewAccountDialogInOnResume = false;

	// preferences dialog shown only once (used if Settings.showNewAccountDialogOnce == true)
	private static final String NEW_ACCOUNT_PREFERENCES_STARTED = "NEW_ACCOUNT_PREFERENCES_STARTED";

	/**
	 * Set by the buy buttons in the DIALOG_BUY dialog. On the next onResume it stops
	 * SoftphoneService and finishes this activity.
	 */
	private static boolean exitApp = false;

	public void createTabs() {
		addTab(TAB_ID_QUICK_DIAL, AndroidUtil.getResourceString(R.string.quick_dial), QuickDialActivity.class, null);
		addTab(TAB_ID_HISTORY, AndroidUtil.getResourceString(R.string.history), HistoryListActivity.class, null);
		String number = getIntent().getStringExtra(INTENT_EXTRA_CALL_NUMBER);
		addTab(TAB_ID_DIALER, AndroidUtil.getResourceString(R.string.dialer), Settings.dialerActivity, number);
		addTab(TAB_ID_CONTACTS, AndroidUtil.getResourceString(R.string.contacts), ContactListActivity.class, null);
		addTab(TAB_ID_SMS, AndroidUtil.getResourceString(R.string.sms), SMSListActivity.class, null);
		// Selects the dialer tab as the start tab, then attaches the listeners, which are set up
		// only after all five tabs exist.
		setTabHome();
		processClickOnTab();
	}

	/**
	 * -1 marks the height as not yet measured. It is filled lazily on the first tab click and then
	 * kept.
	 */
	private int mSavedNotificationBarHeight = -1;

	/**
	 * Sets up the tab change listener and the click listeners of the tabs.
	 */
	private void processClickOnTab() {
		final TabHost tabHost = getTabHost();
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateTabStatus();
			}
		});

		// The click listener replaces the default tab switching, so each tab is switched
		// explicitly through setTab.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			final int index = i;
			View tabView = getTabView(i);
			tabView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (mSavedNotificationBarHeight < 0) {
						mSavedNotificationBarHeight = Util.getNotificationBarHeight(MainTabActivity.this);
					}

					// A click on another tab switches to it. A repeated click on the current tab
					// opens account selection instead, but only with more than one enabled account
					// and if switching is allowed.
					if (index != tabHost.getCurrentTab()) {
						setTab(index);
					} else if (InstanceEx.Registration.getEnabledAccounts().length > 1) {
						// Clears the first-account flag, so a later showNewAccountIfNotExists call
						// does nothing after the user has picked an account here.
						showNewAccountDialog = false;
						if (Settings.accountManagement.allowSwitchAccounts())
							new AccountsSelectionDialog(MainTabActivity.this, getString(R.string.select_account));
					}
				}
			});
		}
	}

	/**
	 * Static, so it stays true for the rest of the process once any instance has resumed. Before
	 * that, updateTabStatus does nothing.
	 */
	private static boolean mHasTheme = false;

	public void updateTabStatus() {
		if (mHasTheme) {
			for (int i = 0; i < getTabWidget().getChildCount(); i++) {
				// The cast holds because addTab installs a TabCaptionViewLayout as the indicator
				// of every tab.
				TabCaptionViewLayout caption = (TabCaptionViewLayout) getTabView(i);
				if (i == getTabHost().getCurrentTab()) {
					caption.setTabSelected();
				} else {
					caption.setTabDeselected();
				}
			}
		}
	}

	/**
	 * Check if activity was created from notification, if yes then returns id (non negative value), else returns -1
	 * 
	 * @param intent The intent
	 * @return history id or -1 if activity was not created from notification
	 */
	protected long getHistoryId(Intent intent) {
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			// A notification intent carries the history id under "id". Any intent without that
			// long extra gives -1.
			return extras.getLong("id", -1);
		}
		return -1;
	}

	/**
	 * If some activity was created from notification if yes then open detail activity, else nothing.
	 * 
	 * @param id Non negative value if activity was created from notification
	 */
	protected void handleHistoryId(long id) {
		if (id != -1) {
			Intent intent;

			// check if is there a missed call
			int missed_count = Integer.valueOf(Instance.Settings.getOptionValue("missedCount")).intValue();
			// With missed calls pending, the detail for the id is opened and the counter and
			// notification are reset. Otherwise the tab activity is simply brought up again.
			if (missed_count > 0) {
				// there is a missed call so open detail activity
				intent = new Intent(this, HistoryDetailActivity.class);
				intent.putExtra("id", id);
				// and clear missed count
				Instance.Settings.setOptionValue("missedCount", "0");
				SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID);

			} else {
				// no missed call - just start tab activity
				intent = new Intent(this, MainTabActivity.class);
			}
			startActivity(intent);
		}
	}

	/**
	 * If there is a flag in intent to show voicemail account dialog, show the dialog.
	 * 
	 * @param intent The intent
	 */
	protected void handleVoicemailAccountDialog(Intent intent) {
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			boolean showAccountDialog = extras.getBoolean(INTENT_EXTRA_SHOW_ACCOUNT_DIALOG, false);
			if (showAccountDialog) {
				// The account selection opens only when more than two accounts exist. With fewer,
				// the extra has no effect.
				if (InstanceEx.Registration.getAccountCount() > 2) {
					new AccountsSelectionDialog(this, getString(R.string.select_account));
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Repeats for a reused instance what onCreate does for a new one: history id from a
		// notification first, then the voicemail account flag.
		handleHistoryId(getHistoryId(intent));
		handleVoicemailAccountDialog(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		AndroidUtil.setContext(this);

		// Everything, including super.onCreate, runs inside the loading throbber, so the start-up
		// work happens while the loading indicator is shown.
		AndroidUtil.runWithThrobber(R.string.loading, new Runnable() {
			public void run() {
				MainTabActivity.super.onCreate(savedInstanceState);

				AndroidUtil.log(TAG, "Trying to start the application...");
				SoftphoneApplication.start(MainTabActivity.this);

				if (Settings.isCheckUpdate) {
					AndroidUtil.log(TAG, "Trying to check update ...");
					SoftphoneApplication.sInstance.checkForUpdate(Settings.checkUpdateUrl);
				}

				AndroidUtil.log(TAG, "Initializing settings");
				Settings.initSettings(MainTabActivity.this);
				// Pushed onto the application's activity stack here and removed again in
				// onDestroy.
				SoftphoneApplication.sInstance.mRunningActivities.push(MainTabActivity.this);

				AndroidUtil.log(TAG, "Application started, preparing view...");
				AndroidUtil.runAsMainThread(new Runnable() {
					@Override
					public void run() {
						setContentView(R.layout.main_tab);
						createTabs();
					}
				});
				// Measures the visible window frame as right minus left and bottom minus top, and
				// stores both values under fixed keys in the "screenSizeName" preferences.
				Rect rectgle = new Rect(0, 0, 0, 0);
				Window window = getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

				int width = (rectgle.right - rectgle.left);
				int height = (rectgle.bottom - rectgle.top);
				setBackToCallButtonDrawable();
				SharedPreferences sp = getSharedPreferences("screenSizeName", 0);
				SharedPreferences.Editor spe = sp.edit();
				spe.putInt("screenWidthKey", width);
				spe.putInt("screenHeightKey", height);
				spe.commit();

				AndroidUtil.log(TAG, "Service started");

				long id = getHistoryId(getIntent());
				// A notification launch skips the first-run dialogs entirely and goes straight to
				// the history handling.
				if (id == -1) {
					showFirstDialogs();
				} else {
					handleHistoryId(id);
				}
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AndroidUtil.setContext(this);
		Util.cancelExitWhenNotificationIsPressed();
		mHasTheme = true;
		updateTabStatus();

		// A purchase started from the buy dialog makes the next resume stop the service and close
		// the screen instead of refreshing it.
		if (exitApp) {
			stopService(new Intent(this, SoftphoneService.class));
			this.finish();
		} else {
			if (showNewAccountDialogInOnResume) {
				showNewAccountDialogInOnResume = false;
				showNewAccountDialog = true;
				// Runs the new-account check again even if it already ran once in this process.
				showNewAccountIfNotExists();
			}
			if (Settings.removeNativeContacts) {
				View tab = getTabView(TAB_INDEX_CONTACTS);
				if (tab.getVisibility() == View.VISIBLE) {
					tab.setVisibility(View.GONE);
				}
			}
			// The SMS tab follows SMSUtil.isEnabled on every resume, so it can reappear after
			// having been hidden.
			View tabSMS = getTabView(TAB_INDEX_SMS);
			if (!SMSUtil.isEnabled()) {
				if (tabSMS.getVisibility() == View.VISIBLE)
					tabSMS.setVisibility(View.GONE);
			} else {
				if (tabSMS.getVisibility() == View.GONE)
					tabSMS.setVisibility(View.VISIBLE);
				SMSUtil.updateNumberSMSUnread();

				// An SMS notification, signalled by the static flag or the "SMS" extra, switches
				// to the SMS tab once. The flag is cleared, but the extra stays on the intent.
				if (SoftphoneApplication.sIsSMSNotification || getIntent().getBooleanExtra("SMS", false)) {
					SoftphoneApplication.sIsSMSNotification = false;
					setTab(TAB_INDEX_SMS);
				}
			}

			HistoryListActivity.updateMissedCalls();
		}
	}

	@Override
	protected void onDestroy() {
		Instance2.System.savePersistentData();
		SoftphoneApplication.sInstance.mRunningActivities.remove(this);
		super.onDestroy();
	}

	/**
	 * Returns width (in pixel) of each tab
	 * 
	 * @return Width in pixel
	 */
	public int getTabWidth() {
		// Counts the tabs that are not GONE and divides the screen width by that count. Example: a
		// width of 1080 with the contacts and SMS tabs hidden gives 1080 / 3 = 360. With no
		// visible tab it returns 0 and so avoids dividing by zero.
		int tabWithoutShopsCount = 0;
		for (int i = 0; i < getTabWidget().getChildCount(); i++) {
			View tab = getTabView(i);
			if (!(tab.getVisibility() == View.GONE)) {
				tabWithoutShopsCount++;
			}
		}
		if (tabWithoutShopsCount == 0) {
			return 0;
		}
		return Util.getScreenWidth() / tabWithoutShopsCount;
	}

	public String getWidestTabsText() {
		// "Widest" means the most characters, not measured pixels. Example: "History" (7) loses to
		// "Contacts" (8). An empty widget returns the empty string.
		String widest = "";
		int count = getTabWidget().getChildCount();
		if (count > 0) {
			// Finds the first visible tab to seed the comparison. The second loop then continues
			// with the tabs after it and skips GONE ones.
			int i = 0;
			for (i = 0; i < count; i++) {
				View tab = getTabView(i);
				if (tab.getVisibility() != View.GONE) {
					break;
				}
			}
			widest = ((TextView) getTabView(i).findViewById(R.id.text)).getText().toString();
			for (i++; i < count; i++) {
				View tab = getTabView(i);
				if (tab.getVisibility() != View.GONE) {
					String text = ((TextView) getTabView(i).findViewById(R.id.text)).getText().toString();
					if (text.length() > widest.length()) {
						widest = text;
					}
				}
			}
		}

		return widest;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		// Call-error ids are built by Util first. Only ids it does not handle reach the switch
		// below.
		Dialog dlg = Util.createCallErrorDialog(id, this);
		if (dlg != null) {
			return dlg;
		}

		switch (id) {
		case DIALOG_VOICEMAIL_FAILED:
			result = Util.createAlertDialog(this, R.string.failed_to_dial_vm, R.string.please_make_sure_vm, null, null,
					R.string.ok, null);
			break;
		case DIALOG_APPLY_THEME_FAILED:
			AlertDialog dlga = Util.createAlertDialog(this, R.string.apply_theme_error, R.string.error, null, null,
					R.string.ok, null);
			dlga.setIcon(android.R.drawable.ic_dialog_alert);
			result = dlga;
			break;
		case DIALOG_DEMO:
			AlertDialog dlgd = Util.createAlertDialog(this, R.string.demo_version, R.string.will_not_work, null, null,
					R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Pressing OK on the demo notice may end the app, depending on the
							// current date.
							maybeTerminate();
						}
					});
			// Not cancelable, so the dialog can only be left through its button.
			dlgd.setCancelable(false);
			result = dlgd;
			break;
		case DIALOG_BUY:
			AlertDialog dlg2;
			// In beta builds the message appends the device unique id and offers only an exit
			// button. Otherwise the user can exit, buy in the phone browser, or buy through a PC
			// browser.
			if (Settings.beta) {
				String m = getString(R.string.dialog_buy_message) + " " + AndroidUtil.getUniqueId();
				dlg2 = Util.createAlertDialog(this, R.string.dialog_buy_title, m, null, null, R.string.exit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								AndroidUtil.log(TAG, "Application was not bought, exiting");
								stopService(new Intent(MainTabActivity.this, SoftphoneService.class));
								MainTabActivity.this.finish();
							}
						});
			} else {
				dlg2 = Util.createAlertDialog(this, R.string.please_buy, R.string.must_buy_softphone, R.string.exit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								JNI.log3("Not bought exit");
								stopService(new Intent(MainTabActivity.this, SoftphoneService.class));
								MainTabActivity.this.finish();
							}
						}, R.string.buy_with_android_browser, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Shop.buyWithBrowser(Shop.SOFTPHONE, MainTabActivity.this);
								// The browser purchase leaves this activity, so the flag makes the
								// next onResume stop the service and finish.
								exitApp = true;
							}
						}, R.string.buy_with_pc_browser, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent(MainTabActivity.this, BuyWithPCActivity.class);
								intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.buy_with_pc_browser));
								startActivity(intent);
								exitApp = true;
							}
						});
			}
			// The buy dialog cannot be dismissed without choosing one of its buttons.
			dlg2.setCancelable(false);
			result = dlg2;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	/**
	 * Adds tab to tabhost according to parameters
	 * 
	 * @param tag Id of tab
	 * @param caption Tab caption
	 * @param className Name of tab class
	 * @param number Number to be dialed in dialer tab
	 */
	private void addTab(final String tag, String caption, final Class<?> className, final String number) {
		TabHost tabHost = getTabHost();
		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		spec.setIndicator(new TabCaptionViewLayout(tag, this, caption));
		Intent intent = new Intent().setClass(this, className);
		// Only a non-empty number is attached. Null or "" leaves the tab intent without the extra.
		if (!TextUtils.isEmpty(number)) {
			intent.putExtra(MainTabActivity.INTENT_EXTRA_CALL_NUMBER, number);
		}
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	/**
	 * Static, so the demo notice appears at most once per process even if the activity is
	 * recreated.
	 */
	private static boolean sDemoDialogShown = false;

	/**
	 * Terminates the application once the demo period (after July 2013) is over
	 */
	private void maybeTerminate() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		// Calendar.MONTH counts from zero, so the month test uses zero-based months. Once past the
		// cutoff, the service is stopped and the activity finished.
		if (year > 2013 || (year == 2013 && month > 6)) {
			this.stopService(new Intent(MainTabActivity.this, SoftphoneService.class));
			this.finish();
		}
	}

	private boolean showNewAccountIfNotExists() {
		// Both the configuration switch and the static flag must allow the prompt. The static flag
		// is cleared right away, so the check runs at most once until it is re-armed.
		if (Settings.showNewAccountDialog && showNewAccountDialog) {
			showNewAccountDialog = false;

			// In show-once mode the started flag is stored in this activity's private preferences
			// as soon as the gate passes, before the account count is checked.
			if (Settings.showNewAccountDialogOnce) {
				SharedPreferences prefs;
				prefs = getPreferences(MODE_PRIVATE);

				// finish if show once and was started
				boolean started = prefs.getBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, false);
				if (started) {
					return false;
				} else {
					// dialog will be shown, store started flag
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, true);
					editor.commit();
				}
			}
			// A count of one or less starts the new-account flow. The custom activity takes
			// priority, then the whitelabel dialog, then the provider settings form.
			if (InstanceEx.Registration.getAccountCount() <= 1) {

				if (Settings.customNewAccountActivity != null) {
					startActivityForResult(new Intent(this, Settings.customNewAccountActivity),
							REQUEST_CODE_CUSTOM_NEW_ACCOUNT);
				} else if (Settings.whitelabel) {
					Util.startWhitelabelAccountDialog(this, false);
				} else {
					Intent intent = new Intent(this, SettingsFormActivity.class);
					intent.putExtra("CreateProvidersActivity", true);
					intent.putExtra("INTENT_EXTRA_PLIST_ASSETS", "settings.plist");
					startActivity(intent);
				}

				// Returns true only when a new-account screen was started.
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A EULA result runs the inner switch and then falls through to the later cases. The EULA
		// codes do not equal 1000–1002, so those later switches do nothing for it.
		case REQUEST_CODE_EULA:
			// EULA activity
			switch (resultCode) {
			case RESULT_OK:
				// check dialog
				showNewAccountIfNotExists();
				break;
			case RESULT_CANCELED:
				// A cancelled EULA restarts the first-dialog chain, which shows the EULA again
				// while it is still needed.
				showFirstDialogs();
				break;
			case RESULT_DISAGREE:
				stopService(new Intent(this, SoftphoneService.class));
				finish();
				break;
			default:
				break;
			}
			// fall through
		case REQUEST_CODE_CUSTOM_NEW_ACCOUNT:
			// create new account dialog
			switch (resultCode) {
			case RESULT_LOGIN:
				// start whitelabel dialog to enter credentials
				Util.startWhitelabelAccountDialog(this, false);
				break;
			case RESULT_REGISTER:
				Settings.accountManagement.registerNewAccount(this);
				break;
			default:
				break;
			}
			// fall through
		case REQUEST_CODE_CUSTOM_REGISTER:
			switch (resultCode) {
			case RESULT_LOGIN_AFTER_REGISTER:
				Util.startWhitelabelAccountDialog(this, false);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private boolean showEulaIfNeeded() {
		EulaManagement eulaMan = SoftphoneApplication.sAppContext.eulaManagement();
		// No EULA management, or no EULA required, means nothing is started and the chain
		// continues.
		if (eulaMan == null || !eulaMan.showEula())
			return false;

		Intent intent = SoftphoneApplication.sAppContext.eulaManagement().getEulaActivityIntent(this);
		startActivityForResult(intent, REQUEST_CODE_EULA);
		return true;
	}

	/**
	 * Should the shop be posted?
	 */
	private boolean shouldPostShop() {
		boolean result = false;
		// The shop check runs only with the shop enabled. Non-whitelabel apps without dontBuyAlien
		// always check. Otherwise a check is needed only when a G729 or ZRTP addon is not yet
		// enabled and at least one of them is configured. Example: whitelabel, G729 enabled, ZRTP
		// disabled and the Zrtp addon configured gives true.
		if (Settings.useShop) {
			if (!Settings.whitelabel && !Settings.dontBuyAlien)
				result = true;
			else {
				boolean g729Addon = Instance2.Settings.isAddonEnabled(Instance2.Settings.getG729AddonId());
				boolean zrtpAddon = Instance2.Settings.isAddonEnabled(Instance2.Settings.getZrtpAddonId());
				if (!g729Addon || !zrtpAddon) {
					if (Settings.Addons.G729.addon || Settings.Addons.Zrtp.addon)
						result = true;
				}
			}
		}
		return result;
	}

	private void doPostShop(final boolean showDialog) {
		String appId = Instance2.Settings.getApplicationId();
		List<String> addons = new ArrayList<String>();
		// Addon ids are queried in the form application id, dot, addon id.
		addons.add(appId + "." + Instance2.Settings.getG729AddonId());
		addons.add(appId + "." + Instance2.Settings.getZrtpAddonId());
		Shop.hasBought(appId, addons, new ShopListener() {
			protected boolean throbber = true;

			public void onServerCheckStart() {
			}

			public void onServerResult(boolean success, List<String> boughtAddons, List<String> failedAddons) {
				// Server and local checks both enable whatever addons they report as bought.
				Util.enableAddonsInList(boughtAddons);
			}

			public void onLocalCheckStart() {
			}

			public void onLocalResult(boolean success, List<String> boughtAddons, List<String> failedAddons) {
				Util.enableAddonsInList(boughtAddons);
			}

			public void onResult(boolean bought) {
				// Bought, demo, whitelabel or paid-main builds go on to the new-account prompt
				// when requested. Any other case shows the buy dialog, and only while an embedded
				// tab activity is current.
				if (bought || Settings.demo || Settings.whitelabel || Settings.payedMain) {
					if (showDialog)
						showNewAccountIfNotExists();
				} else {
					if (getLocalActivityManager().getCurrentActivity() != null)
						showDialog(DIALOG_BUY);
				}

				if (throbber) {
					throbber = false;
				}
			}
		});
	}

	private void showFirstDialogs() {
		// Order matters: the EULA comes first, then the one-time demo notice. If either was shown,
		// the new-account prompt is held back and comes later, from the EULA result or not at all.
		boolean showed = showEulaIfNeeded();
		if (!showed && Settings.demo) {
			if (!sDemoDialogShown) {
				sDemoDialogShown = true;
				showDialog(DIALOG_DEMO);
				showed = true;
			}
		}
		if (shouldPostShop()) {
			// The shop result triggers the new-account prompt only when no earlier dialog was
			// shown.
			doPostShop(showed ? false : true);
		} else {
			if (!showed)
				showNewAccountIfNotExists();
		}
	}

	private void setBackToCallButtonDrawable() {
		Button backToCallButton = (Button) findViewById(R.id.back_to_call);
		// Reads the back-to-call button from the content view, so it needs setContentView to have
		// run.
		Util.setBackgroundDrawable(backToCallButton, Assets.Images.themeBackToCall.asDrawable());
	}

	private void setTab(int index) {
		getTabHost().setCurrentTab(index);
	}

	public void setTabHome() {
		setTab(TAB_INDEX_DIALER);
	}

	public View getTabView(int index) {
		TabWidget tabWidget = getTabWidget();
		// Returns the indicator view at that position, which addTab created as a
		// TabCaptionViewLayout.
		return tabWidget.getChildTabViewAt(index);
	}

}
