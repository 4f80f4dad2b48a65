/*
 * Runs the dial pad screen. Keypad buttons append characters to the shared dial text field and
 * play DTMF feedback, either through a platform ToneGenerator or through the softphone audio
 * layer, depending on Settings.dialingDTMFNative. The call buttons use DialOnTouchListener
 * subclasses that turn the typed text into a call entry and mark the field to be cleared on the
 * next onResume. Registration, balance and voicemail listeners are set in onResume and cleared in
 * onPause; their callbacks redraw the account title, the call button state and the voicemail
 * badge. The typed number is kept in a preference written in onDestroy and read in onCreate, and a
 * code ending in '#' can trigger a special action instead of staying in the field.
 */
package cz.dorvezo.module.dial.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.components.AccountsSelectionDialog;
import cz.dorvezo.components.TextWithSwKeyboardLayout;
import cz.dorvezo.data.call.Action;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.Voicemail;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.module.quickdial.ui.QuickDialEditActivity;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.ui.BadgeView;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

/**
 * The activity is used on several occasions to display dialog for dialing
 * number.
 */
public class DialerActivity extends SoftphoneActivity implements View.OnClickListener, View.OnTouchListener, Softphone.RegistrationListener, Softphone.VoicemailListener, Softphone.BalanceListener,
		SettingsObserver {
	/**
	 * Request id for the country-name dialog shown while the flag area is touched; showDialog and
	 * removeDialog pass it to onCreateDialog.
	 */
	private static final int DIALOG_COUNTRY_INFOR = 1;
	/**
	 * Lower bound in milliseconds on the pause between repeated deletions while the delete button
	 * is held down.
	 */
	private static final long MIN_DELETE_REPEAT_TIME = 80;
	/**
	 * Button to delete single character
	 */
	View mButtonDelete;
	View mButtonAdd;


	/**
	 * Title and general cross button
	 */
	View mBackgroundLayout;
	View mTopBar;
	ImageView mCrossImage;

	/**
	 * Country flag and country name
	 */
	LinearLayout mCountryLayout;
	ImageView mFlagImage;
	TextView mCountryText;

	/**
	 * Account name and balance
	 */
	TextView mAccountText;
	TextView mBalanceText;

	/**
	 * Button for numbers 0-9, *, #, delete and call and separately for VoiceMail and Address Book dialog
	 */
	View mButton0;
	View mButton1;
	View mButton2;
	View mButton3;
	View mButton4;
	View mButton5;
	View mButton6;
	View mButton7;
	View mButton8;
	View mButton9;
	View mButtonAsta;
	View mButtonHash;
	View mButtonCall;
	View mButtonCallGsm;
	View mButtonVoiceMail;

	TextWithSwKeyboardLayout mTextDial;

	/**
	 * Top bar click listeners for switching accounts and creating a new one
	 */
	View.OnClickListener mNewProviderListener;
	View.OnClickListener mSelectProviderListener;

	/**
	 * Set by the delete worker thread while it loops and cleared in its finally block, so a new
	 * press starts a worker only when none is active.
	 */
	private boolean mDeleteThreadRunning = false;
	/**
	 * Set when the delete button is released; the worker checks it before each deletion and resets
	 * it when it exits.
	 */
	private boolean mCancelDeleteThread = false;
	/**
	 * Carries deletions from the worker thread to the UI thread; created in onCreate and set to
	 * null in onDestroy.
	 */
	private Handler mHandler;
	/**
	 * true => number was dialed, the dial text is cleared on the next resume
	 */
	private boolean isCalled = false;

	/**
	 * instance of tone generator
	 */
	private ToneGenerator mToneGenerator;

	/**
	 * Built by updateOnTouchListeners, once in onCreate and again on each settings change.
	 */
	private DialOnTouchListener mDialOnTouchListener = null;
	private DialOnTouchListener mGsmDialOnTouchListener = null;

	/**
	 * Last state passed to onRegistrationStateChanged; setupVoicemailButtonForAccount shows the
	 * voicemail button only when this is Registered.
	 */
	private RegistrationState mRegistrationState = RegistrationState.None;

	/**
	 * Opens the settings screen
	 */
	private void startSettingsFromPlist() {
		// Resets the shared MainTabActivity flag before opening settings, as the account listeners
		// set up in onCreate also do.
		MainTabActivity.showNewAccountDialog = false;
		// The intent is built from the parent activity and names the settings plist that the form
		// loads.
		Intent intent = new Intent(this.getParent(), SettingsFormActivity.class);
		intent.putExtra("INTENT_EXTRA_PLIST_ASSETS", "settings.plist");
		startActivity(intent);
	}

	/* Methods to set and retrieve number so it doesn't dissapear from dialer after user click on another tab */
	private void loadLastCalledNumber() {
		// Used only by the call buttons when the field is empty: the stored last dialed number
		// replaces the field text, so a tap on an empty dialer refills it instead of calling.
		String dialedUri = Instance2.Settings.getOptionValue("lastDialedUri");
		mTextDial.setText(dialedUri);
	}

	private void loadCurrentNumber() {
		// Reads the text stored by saveCurrentNumber; an empty field results when nothing was
		// stored yet.
		SharedPreferences pref = SoftphoneApplication.sInstance.getSharedPreferences("CALL_PREFERENCES", Context.MODE_PRIVATE);
		mTextDial.setText(pref.getString("DIALER_CURRENT_NUMBER", ""));
	}

	/**
	 * Static so that code outside this activity can also store the dial text; onDestroy calls it
	 * with the current field text.
	 */
	public static void saveCurrentNumber(String text) {
		SharedPreferences pref = SoftphoneApplication.sInstance.getSharedPreferences("CALL_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("DIALER_CURRENT_NUMBER", text);
		// commit writes synchronously, so the value is stored before the caller continues.
		editor.commit();
	}

	/**
	 * Recreates the touch listeners of the call buttons, since settings may have changed
	 */
	void updateOnTouchListeners() {
		// Fresh instances replace the old ones so the call buttons follow changed settings; both
		// listeners are created even when a button is missing from the layout.
		mDialOnTouchListener = new SipButtonTouchListener();
		mGsmDialOnTouchListener = new GsmButtonTouchListener();
		if (mButtonCall != null) {
			mButtonCall.setOnTouchListener(this.mDialOnTouchListener);
		}
		if (mButtonCallGsm != null) {
			mButtonCallGsm.setOnTouchListener(mGsmDialOnTouchListener);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Pairs with removeSettingsObserver in onDestroy; onSettingsChanged is called through this
		// registration.
		SoftphoneApplication.addSettingsObserver(this);

		// Created on the UI thread so that runnables posted by the delete worker run there.
		mHandler = new Handler();

		setContentView(R.layout.dialer);

		try {
			mButtonDelete = findViewById(R.id.dial_button_delete);
			mButtonAdd = findViewById(R.id.dial_button_add);
		} catch (ClassCastException e) {
			// We cannot do anything. A user provided dial_button_delete which is of invalid type
		}

		mBackgroundLayout = findViewById(R.id.dial_layout);

		mTopBar = findViewById(R.id.dial_top_bar);
		mCrossImage = (ImageView) findViewById(R.id.dial_cross);
		mCountryLayout = (LinearLayout) findViewById(R.id.dial_country_layout);
		mFlagImage = (ImageView) findViewById(R.id.dial_flag);
		mCountryText = (TextView) findViewById(R.id.dial_country);
		mAccountText = (TextView) findViewById(R.id.account);
		mBalanceText = (TextView) findViewById(R.id.balance);
		mButtonCall = findViewById(R.id.dial_button_call);
		mButtonCallGsm = findViewById(R.id.dial_button_gsm);
		mButtonVoiceMail = findViewById(R.id.dial_button_vm);
		mTextDial = (TextWithSwKeyboardLayout) findViewById(R.id.dial_text);
		// Each text change updates the flag, the clear cross and the delete button visibility, and
		// passes the text on to account management.
		mTextDial.setChangeListener(new TextWithSwKeyboardLayout.ChangeInterface() {
			public void changed(boolean edit, String text, String flag) {
				updateScrossAndFlag(flag, text.length() == 0);
				Settings.accountManagement.dialerTextChanged(text);
			}
		});

		// The stored number is loaded first; a non-empty number from the launching intent then
		// replaces it, while an empty or missing extra keeps the stored one.
		loadCurrentNumber();

		String number = getIntent().getStringExtra("INTENT_EXTRA_CALL_NUMBER");
		if (!TextUtils.isEmpty(number)) {
			mTextDial.setText(number);
		}

		/**
		 * Set up the listener on key entry
		 */
		Util.setOnKeyListenerToAll(mBackgroundLayout, new View.OnKeyListener() {
			// getUnicodeChar returns 0 for keys without a character and control characters sort
			// below the space, so only printable characters are appended; other keys return false
			// and keep their default handling.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				/* We will catch only keydown */
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					char ch = (char) event.getUnicodeChar();
					if (ch >= ' ') {
						mTextDial.addChar(ch);
						result = true;
					}
				}
				return result;
			}}, mTextDial.getEditText()
		);

		/**
		 * Initializes all buttons for numbers from 0-9 etc. and register onTouch listeners for them
		 */
		mButton0 = findViewById(R.id.dial_button_0);
		mButton1 = findViewById(R.id.dial_button_1);
		mButton2 = findViewById(R.id.dial_button_2);
		mButton3 = findViewById(R.id.dial_button_3);
		mButton4 = findViewById(R.id.dial_button_4);
		mButton5 = findViewById(R.id.dial_button_5);
		mButton6 = findViewById(R.id.dial_button_6);
		mButton7 = findViewById(R.id.dial_button_7);
		mButton8 = findViewById(R.id.dial_button_8);
		mButton9 = findViewById(R.id.dial_button_9);
		mButtonAsta = findViewById(R.id.dial_button_asta);
		mButtonHash = findViewById(R.id.dial_button_hash);

		/* Voicemail and Address Book listener */
		if (mButtonVoiceMail != null) {
			// The voicemail button dials the voicemail number of the default account, as found by
			// callVoiceMail.
			mButtonVoiceMail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					callVoiceMail();
				}
			});
		}
		if (mButtonAdd != null ) {
			mButtonAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The current field text, possibly empty, becomes the number of the new
					// contact or quick dial entry.
					String number = mTextDial.getText();

					// With native contacts removed, the quick dial editor opens and
					// onActivityResult saves its result; otherwise the system insert-contact
					// screen is asked to prefill the number, with a toast when no activity handles
					// it.
					if (Settings.removeNativeContacts) {
						Intent intent = new Intent(DialerActivity.this, QuickDialEditActivity.class);
						QuickDialItem qitem = new QuickDialItem(0);
						qitem.setNumber(number);
						qitem.putToIntent(intent);
						startActivityForResult(intent, 0);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI).putExtra(
									"phone", number));
						} catch (ActivityNotFoundException e) {
							Toast.makeText(DialerActivity.this, R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}

		/*
		 * Initializes click listener and enables sound effects
		 */
		mButton0.setOnClickListener(this);
		// Long-pressing 0 appends '+'; returning true consumes the press, so no '0' is added as
		// well.
		mButton0.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				addNumberChar('+');
				return true;
			}
		});
		// Runs the configurable long-click action for 1 when one is set; with none it returns
		// false, and the press then ends as an ordinary click that appends '1'.
		mButton1.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				boolean consumed = false;
				if (Settings.dialer1LongClick != null) {
					Settings.dialer1LongClick.run();
					consumed = true;
				}
				return consumed;
			}
		});
		// System click sounds are off for the keypad so they don't mix with the DTMF tones started
		// in onTouch.
		mButton0.setSoundEffectsEnabled(false);
		mButton1.setSoundEffectsEnabled(false);
		mButton2.setSoundEffectsEnabled(false);
		mButton3.setSoundEffectsEnabled(false);
		mButton4.setSoundEffectsEnabled(false);
		mButton5.setSoundEffectsEnabled(false);
		mButton6.setSoundEffectsEnabled(false);
		mButton7.setSoundEffectsEnabled(false);
		mButton8.setSoundEffectsEnabled(false);
		mButton9.setSoundEffectsEnabled(false);
		mButtonAsta.setSoundEffectsEnabled(false);
		mButtonHash.setSoundEffectsEnabled(false);

		mButton1.setOnClickListener(this);
		mButton2.setOnClickListener(this);
		mButton3.setOnClickListener(this);
		mButton4.setOnClickListener(this);
		mButton5.setOnClickListener(this);
		mButton6.setOnClickListener(this);
		mButton7.setOnClickListener(this);
		mButton8.setOnClickListener(this);
		mButton9.setOnClickListener(this);
		mButtonAsta.setOnClickListener(this);
		mButtonHash.setOnClickListener(this);
		/*
		 * Initialize onTouch listener for number button for DTMFs
		 */
		mButton0.setOnTouchListener(this);
		mButton1.setOnTouchListener(this);
		mButton2.setOnTouchListener(this);
		mButton3.setOnTouchListener(this);
		mButton4.setOnTouchListener(this);
		mButton5.setOnTouchListener(this);
		mButton6.setOnTouchListener(this);
		mButton7.setOnTouchListener(this);
		mButton8.setOnTouchListener(this);
		mButton9.setOnTouchListener(this);
		mButtonAsta.setOnTouchListener(this);
		mButtonHash.setOnTouchListener(this);

		// Switching is offered only when account management allows it; onRegistrationStateChanged
		// attaches this listener to the top bar.
		mSelectProviderListener = new View.OnClickListener() {
			public void onClick(View v) {
				MainTabActivity.showNewAccountDialog = false;
				if (Settings.accountManagement.allowSwitchAccounts()) {
					new AccountsSelectionDialog(DialerActivity.this, DialerActivity.this.getString(R.string.select_account));
				}
			}
		};
		// A listener already assigned is kept; this one is used on the top bar when no account is
		// enabled.
		if (mNewProviderListener == null) {
			mNewProviderListener = new View.OnClickListener() {
				public void onClick(View v) {
					MainTabActivity.showNewAccountDialog = false;
					if (Settings.whitelabel) {
						Util.startWhitelabelAccountDialog(DialerActivity.this, false);
					} else {
						Intent intent = new Intent(DialerActivity.this.getParent(), SettingsFormActivity.class);
						intent.putExtra("INTENT_EXTRA_PLIST_ASSETS", "settings.plist");
						intent.putExtra("CreateProvidersActivity", true);
						startActivity(intent);
					}
				}
			};
		}
		// When changeCallButtons is set, visibility is left to onRegistrationStateChanged, which
		// shows or hides the button by registration state.
		if (mButtonCall != null && !Settings.changeCallButtons) {
			mButtonCall.setVisibility(View.VISIBLE);
		}
		if (mButtonCallGsm != null) {
			// The GSM call button follows the showGSMButton preference; onSettingsChanged repeats
			// this so a change applies without recreating the activity.
			boolean show = PreferencesUtil.getBooleanPreference("showGSMButton");
			mButtonCallGsm.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		updateOnTouchListeners();
		/*
		 * Special handling for delete button because user could hold that
		 * button and delete character by character
		 */
		if (mButtonDelete != null) {
			// Touch down starts a worker that keeps deleting until touch up, so holding the button
			// removes characters one after another.
			mButtonDelete.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							handleDeleteDown();
							return true;
						case MotionEvent.ACTION_UP:
							handleDeleteUp();
							return true;
					}
					return false;
				}

				/* Behaves diffrently when button is pressed or released */
				private void handleDeleteDown() {
					// Clearing the cancel flag first lets a worker still running from an earlier
					// press continue, since a new worker starts only when none is running.
					mCancelDeleteThread = false;
					if (!mDeleteThreadRunning) {
						startDeleteThread();
					}
					mButtonDelete.setPressed(true);
				}

				/* Starting thread which deletes digit char by char */
				private void startDeleteThread() {
					// The worker runs off the UI thread and only posts deletions, so its sleeps
					// never block the screen.
					Thread deleteThread = new Thread() {
						final long sleepTime = 250;
						final int startTimeReduce = 15;

						public void run() {
							try {
								mDeleteThreadRunning = true;
								// Each pass posts one deletion and then sleeps until the cancel
								// flag is seen.
								for(int cnt=1; !mCancelDeleteThread; cnt++) {
									mHandler.post(new Runnable() {
										public void run() {
											mTextDial.deleteChar();
										}
									});

									try {
										// Sleep slowly, starting on 250 ms going to min
										long waitTime = sleepTime;
										// The first pause is 250 ms. From the second pass on, 15 /
										// cnt is at most 7 (15 / 2 in integer division), below
										// MIN_DELETE_REPEAT_TIME, so every later pause is 80 ms.
										if( cnt > 1 ) {
											waitTime = startTimeReduce / cnt;
										}
										if( MIN_DELETE_REPEAT_TIME > waitTime ) {
											waitTime = MIN_DELETE_REPEAT_TIME;
										}
										Thread.sleep(waitTime);
									} catch (InterruptedException e) {
										// An interrupt ends the loop by throwing; the finally
										// block still resets both flags.
										throw new RuntimeException("Could not wait between char delete.", e);
									}
								}
							} finally {
								// Resetting both flags on exit lets the next press start a new
								// worker.
								mDeleteThreadRunning = false;
								mCancelDeleteThread = false;
							}
						}
					};
					deleteThread.start();
				}
			});
		}
		// The cross clears the whole number in one step.
		mCrossImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTextDial.setText("");
			}
		});

		mTextDial.requestFocus();
		// The dialog is shown on touch down and removed on touch up, so it is visible only while
		// the finger rests on the flag area; removeDialog makes onCreateDialog build it again with
		// the current number.
		mCountryLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showDialog(DIALOG_COUNTRY_INFOR);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					removeDialog(DIALOG_COUNTRY_INFOR);
				}
				return true;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		ViewGroup.LayoutParams params = mCountryText.getLayoutParams();
		// Sets the country label height as a share of the application height; for 1000 px, 1000 *
		// 0.16 * 0.72 / 3 = 38.4, cast to 38 px. The existing params object is changed in place.
		params.height = (int) (Util.getApplicationHeight() * 0.16 * 0.72 / 3);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Call error dialogs from Util come first; only ids it returns null for reach the switch.
		Dialog tmp = Util.createCallErrorDialog(id, this);
		if (tmp != null) {
			return tmp;
		}
		switch (id) {
			case DIALOG_COUNTRY_INFOR:
				tmp = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
				View countryView = LayoutInflater.from(this).inflate(R.layout.dialog_country_information, null);
				TextView countryName = (TextView) countryView.findViewById(R.id.country_name);
				// Sizes come from SCREEN_WIDTH; for 720 px the text is 576 px wide with a 72 px
				// height budget, and padding is 57 px left and right and 7 px top and bottom,
				// leaving 58 px for fitting the font.
				int countryInforWidth = (int) (SCREEN_WIDTH * 0.8);
				int countryInforHeight = (int) (SCREEN_WIDTH * 0.1);
				android.widget.LinearLayout.LayoutParams countryLayoutParams = new android.widget.LinearLayout.LayoutParams(countryInforWidth,
																									LinearLayout.LayoutParams.WRAP_CONTENT);
				countryName.setLayoutParams(countryLayoutParams);
				countryName.setPadding(countryInforWidth / 10, countryInforHeight / 10, countryInforWidth / 10, countryInforHeight / 10);
				// The country title comes from parsing the current dial text into a Callee.
				Callee callee = new Callee(mTextDial.getText());
				countryName.setText(callee.getCountryRecord().mTitle);
				TextUtil.adjustTextViewFontSize(countryName,  countryName.getText().toString(), countryInforHeight - countryName.getPaddingBottom()
													- countryName.getPaddingTop());
				tmp.setContentView(countryView);
				break;
			default:
				tmp = null;
				break;
		}
		return tmp;
	}

	/**
	 * Called from the delete touch listener on release; the worker stops before its next deletion.
	 */
	private void handleDeleteUp() {
		mCancelDeleteThread = true;
		mButtonDelete.setPressed(false);
	}

	private void callVoiceMail() {
		String number = null;
		String account = null;
		{
			try {
				// An empty default account is turned into an exception, so the catch logs it and
				// the fallback below is tried.
				account = InstanceEx.Registration.getDefaultAccountId();
				if (TextUtils.isEmpty(account)) {
					throw new Exception("empty account");
				}
				InstanceEx.Registration.findAccountById(account).getChildValue("voiceMailNumber");
				String accId = account;
				number = InstanceEx.Registration.findAccountById(accId).getChildValue("voiceMailNumber");
			} catch (Exception ex) {
				JNI.log2("Voice mail " + ex.toString());
				/* Do nothing because we would like to try other algorithms to get voicemailnumber */
			}
		}
		// Fallback: when the account holds no voicemail number, the message account of the
		// account's voicemail record, if there is one, is used.
		if (TextUtils.isEmpty(number)) {
			Voicemail.Record record = InstanceEx.Registration.getVoicemail(account);
			if (record != null) {
				number = record.messageAccount;
			}
		}
		if (!TextUtils.isEmpty(number)) {
			// Marks the number as called so onResume clears the dial field after the call.
			this.isCalled = true;
			SoftphoneApplication.sInstance.dial(this, QuickdialCallEntry.createFromNumber(number), Action.AutoCall, account);
		} else {
			// With no voicemail number from either source, the parent activity shows its dialog.
			this.getParent().showDialog(MainTabActivity.DIALOG_VOICEMAIL_FAILED);
		}
	}
	/**
	 * Function for first shot refreshing registration gui
	 */
	private String changeRegistrationGui(boolean changeNotification) {
		// Reads the default account and its registration state and passes them to this activity's
		// own handler; with changeNotification the application handler is told as well. onResume
		// passes true and onBalance passes false.
		String accountId = InstanceEx.Registration.getDefaultAccountId();
		XMLTree account= InstanceEx.Registration.findAccountById(accountId);
		RegistrationState state = Softphone.getRegistrationState(accountId);
		onRegistrationStateChanged(accountId, account, state);
		if (changeNotification) {
			SoftphoneApplication.sInstance.onRegistrationStateChanged(accountId, account, state);
		}
		return accountId;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the screen from the current registration state before subscribing to further
		// changes.
		String accountId = changeRegistrationGui(true);
		// These listeners are removed in onPause, so callbacks arrive only while the dialer is
		// resumed.
		Softphone.setRegistrationListener(this);
		Softphone.setBalanceListener(this);
		// The voicemail button and listener are set up only when the vmcheck option is true.
		if (PreferencesUtil.string2Boolean(Instance2.Settings.getOptionValue("vmcheck"))) { 
			setupVoicemailButtonForAccount(accountId);
			SoftphoneApplication.sInstance.setVoicemailListener(this);
		}
		updateExtraButton();
		if (Settings.dialingDTMFNative) {
			// An earlier generator is released before a new one is made, since onResume also runs
			// from onWindowFocusChanged. The keypadVolume option must hold an integer string for
			// Integer.valueOf.
			if (mToneGenerator != null) {
				mToneGenerator.release();
			}
			mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, Integer.valueOf(Instance2.Settings.getOptionValue("keypadVolume")));
		}
		// clear the dialed number after a call was placed
		if (this.isCalled) {
			// A call placed from this screen leaves isCalled set, so the number is cleared once
			// the screen comes back.
			mTextDial.setText("");
			isCalled = false;
		}
		mTextDial.refresh();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Gaining window focus reruns the whole resume path, refreshing registration display,
			// listeners and the tone generator.
			onResume();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/*
	 * This function will choose correct button and chosen to right number
	 * string
	 */
	public void onClick(View dialButton) {
		// '?' is kept only for a view that matches none of the keypad buttons, and it is still
		// passed to addNumberChar.
		char addChar = '?' ;

		/* Find out which button has been clicked and convert to proper char */
		if (dialButton == mButton0) {
			addChar = '0';
		} else if (dialButton == mButton1) {
			addChar = '1';
		} else if (dialButton == mButton2) {
			addChar = '2';
		} else if (dialButton == mButton3) {
			addChar = '3';
		} else if (dialButton == mButton4) {
			addChar = '4';
		} else if (dialButton == mButton5) {
			addChar = '5';
		} else if (dialButton == mButton6) {
			addChar = '6';
		} else if (dialButton == mButton7) {
			addChar = '7';
		} else if (dialButton == mButton8) {
			addChar = '8';
		} else if (dialButton == mButton9) {
			addChar = '9';
		} else if (dialButton == mButtonAsta) {
			addChar = '*';
		} else if (dialButton == mButtonHash) {
			addChar = '#';
		}

		addNumberChar(addChar);
	}

	/* Handle touch events */
	public boolean onTouch(View v, MotionEvent event) {

        // Turn off tones if picked-up
        if (event.getAction() == MotionEvent.ACTION_UP) {
			// On release the tone is stopped through the same path that started it.
			if (Settings.dialingDTMFNative) {
				if (mToneGenerator != null) {
					mToneGenerator.stopTone();
				}
			} else {
				Instance.Audio.dtmfOff();
			}
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) { // Turn on function

			// See which tone was pressed
			int num = -1;
			// In native mode ToneGenerator codes are used, where TONE_DTMF_0 to TONE_DTMF_9 are 0
			// to 9, star is 10 and pound is 11; otherwise the character itself goes to the
			// softphone audio layer.
			if (v == mButton0) {
				num = Settings.dialingDTMFNative ? 0 : '0';
			} else if (v == mButton1) {
				num = Settings.dialingDTMFNative ? 1 : '1';
			} else if (v == mButton2) {
				num = Settings.dialingDTMFNative ? 2 : '2';
			} else if (v == mButton3) {
				num = Settings.dialingDTMFNative ? 3 : '3';
			} else if (v == mButton4) {
				num = Settings.dialingDTMFNative ? 4 : '4';
			} else if (v == mButton5) {
				num = Settings.dialingDTMFNative ? 5 : '5';
			} else if (v == mButton6) {
				num = Settings.dialingDTMFNative ? 6 : '6';
			} else if (v == mButton7) {
				num = Settings.dialingDTMFNative ? 7 : '7';
			} else if (v == mButton8) {
				num = Settings.dialingDTMFNative ? 8 : '8';
			} else if (v == mButton9) {
				num = Settings.dialingDTMFNative ? 9 : '9';
			} else if (v == mButtonAsta) {
				num = Settings.dialingDTMFNative ? 10 : '*';
			} else if (v == mButtonHash) {
				num = Settings.dialingDTMFNative ? 11 : '#';
			}

			// and play it
			if (num != -1 && PreferencesUtil.string2Boolean(Instance2.Settings.getOptionValue("keyTones"))) {
				if (Settings.dialingDTMFNative) {
					if (mToneGenerator != null) {
						mToneGenerator.startTone(num);
					}
				} else {
					Instance.Audio.dtmfOn((byte)num, false);
				}
			}
		}

		// Returning false leaves the event unconsumed so the click and long-click listeners still
		// run.
		return false;
	}

	public void updateExtraButton() {
		View btnExtra = findViewById(R.id.dial_button_extra);
		View btnDelete = findViewById(R.id.dial_button_delete);
		// Account management decides how the extra and delete buttons look.
		Settings.accountManagement.adaptImageButton(btnExtra, btnDelete);
	}

	public void onRegistrationStateChanged(String accountId, XMLTree account, RegistrationState state) {
		// A missing account configuration is treated as Error, so the call button is shown as
		// unavailable.
		mRegistrationState = state;
		if (account == null) {
			mRegistrationState = RegistrationState.Error;
		}
		if (mButtonCall != null) {
			// With changeCallButtons the button is shown or hidden; with changeCallButtonTextColor
			// only its text color changes, and a call button that is not a TextView keeps its
			// look.
			if (DialerActivity.canCallOutInState(mRegistrationState)) {
				if (Settings.changeCallButtons) {
					mButtonCall.setVisibility(View.VISIBLE);
				}
				if (Settings.changeCallButtonTextColor) {
					try {
						((TextView) mButtonCall).setTextColor(getResources().getColor(R.color.dialer_call_text_active));
					} catch (ClassCastException e) {
						// Do no color change, it should be a icon
					}
				}
			} else {
				if (Settings.changeCallButtons) {
					mButtonCall.setVisibility(View.GONE);
				}
				if (Settings.changeCallButtonTextColor) {
					try {
						((TextView) mButtonCall).setTextColor(getResources().getColor(R.color.dialer_call_text_inactive));
					} catch (ClassCastException e) {
						// Do no color change, it should be a icon
					}
				}
			}
		}
		/* Fix voicemail button */
		setupVoicemailButtonForAccount(accountId);

		/* If user preference canges and so is setting that update */
		if (Settings.clickableDialerTopBar) {
			// With more than one enabled account the top bar opens account selection, with exactly
			// one it gets no click action, and with none it starts account creation.
			int totalEnabledAccounts = InstanceEx.Registration.getEnabledAccounts().length;
			mTopBar.setOnClickListener(totalEnabledAccounts > 0 ?
					(totalEnabledAccounts > 1? mSelectProviderListener : null) : mNewProviderListener);
		}

		// For a registered account titled "Work", the text becomes "Work - " followed by the state
		// label. With state None, or with no account, the state label alone becomes the title and
		// no suffix follows.
		String title, status = null, balance = null;
		if (account == null) {
			title = Softphone.getRegistrationStateLabel(RegistrationState.None).toString();
		} else {
			status = Softphone.getRegistrationStateLabel(state).toString();
			if (state == RegistrationState.None) {
				title = status;
				status = null;
			} else {
				title = "";
				XMLTree titleNode = account.getChild("title");
				if (titleNode != null) {
					title = titleNode.getValue();
				}

				if (state == RegistrationState.Registered || state == RegistrationState.NotRegistered) {
					if (Settings.addBalance) {
						balance = Settings.accountManagement.getBalance(accountId);
					}
				}
			}
		}

		if (getResources().getDisplayMetrics().density > 1.4f) {
		}
		// The " - " separator is added only when both a title and a status exist.
		if (status == null) {
			status = "";
		} else if (!title.equals("")){
			status = " - " + status;
		}

		/* If user has set up forwarding show it */
		XMLTree newFwd = (account == null ? null : account.getChild("forwardingNumber"));
		if (  (SoftphoneApplication.sAppContext.checkForForwarding.get() ||
						(newFwd != null))	
				&& !title.equals("no network") && status.equals(" - registered")) {

			status = " - " + Softphone.getRegistrationStateLabel(RegistrationState.Forwarding).toString();
		}

		if (mAccountText != null ) {

			mAccountText.setText(title + status);
		}
		// balance stays null unless addBalance is set and the state is Registered or
		// NotRegistered.
		if (mBalanceText != null) {
			mBalanceText.setText(balance);
		}
	}

	/*
	 * Check if we can call something out at this moment because of registration state
	 */
	public static boolean canCallOutInState(RegistrationState state) {
		// Only Discovering, None, Error and Unauthorized block calls; every other state allows
		// them.
		boolean result = true;
		switch (state) {

			case Discovering:
			case None:
			case Error:
			case Unauthorized:
				result = false;
				break;
		}
		return result;
	}

	/*
	 * Fix voice mail according to account, this fix text and visibility
	 */
	private void setupVoicemailButtonForAccount(String accountId) {
		if (mButtonVoiceMail != null) {
			/* If button is available then we will fix it */
			Voicemail.Record voicemail = InstanceEx.Registration.getVoicemail(accountId);
			boolean hasNewVoiceMessages = (voicemail != null && voicemail.newMessages > 0);
			if (hasNewVoiceMessages && mRegistrationState == RegistrationState.Registered) {
				BadgeView newVoiceCounter = (BadgeView) this.findViewById(R.id.new_voice_messages);
				newVoiceCounter.setText(Integer.toString(voicemail.newMessages));

				mButtonVoiceMail.setVisibility(View.VISIBLE);
			} else {
				((TextView) this.findViewById(R.id.new_voice_messages)).setText("");
				mButtonVoiceMail.setVisibility(View.GONE);
			}
		}
	}

	public void onVoicemail(String accountId) {
		/* Fix voice mail button if it is refreshed on defaultAccount */
		if (accountId.equals(InstanceEx.Registration.getDefaultAccountId())) {
			setupVoicemailButtonForAccount(accountId);
		}
	}

	/*
	 * Update falg corespoding with country calling code, and layout of dialer
	 */
	private void updateScrossAndFlag(String flag, boolean empty) {
		// The country label and flag appear only when a flag was derived and the globe option is
		// true; a missing flag image keeps its space as INVISIBLE.
		if (flag != null && PreferencesUtil.string2Boolean(Instance2.Settings.getOptionValue("globe"))) {
			mCountryText.setText(flag);
			Drawable image = Assets.Images.Flags.get(flag).asDrawable();
			if (image != null) {
				mFlagImage.setVisibility(View.VISIBLE);
				mFlagImage.setImageDrawable(image);
			} else {
				mFlagImage.setVisibility(View.INVISIBLE);
			}
			mCountryLayout.setVisibility(View.VISIBLE);
		} else {
			mCountryLayout.setVisibility(View.INVISIBLE);
		}
		if (Settings.hideDeleteScross) {
			mCrossImage.setVisibility(View.GONE);
		} else {
			if (empty) {
				// The cross is resized only when it turns visible: its width and the country
				// layout's width are set to the cross's current height, with full parent height.
				if (mCrossImage.getVisibility() == View.VISIBLE) {
					mCrossImage.setVisibility(View.INVISIBLE);
				}
			} else {
				if (mCrossImage.getVisibility() != View.VISIBLE) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mCrossImage.getHeight(), ViewGroup.LayoutParams.FILL_PARENT);
					mCrossImage.setLayoutParams(params);
					mCountryLayout.setLayoutParams(params);
					mCrossImage.setVisibility(View.VISIBLE);
				}
			}
		}
		if (Settings.backspaceRightofNumber) {
			// With backspaceRightofNumber the delete button is hidden whenever the field is empty.
			mButtonDelete.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/** Add a character to number string */
	private void addNumberChar(char numberChar) {
		// Every keypad character is written to the traffic log.
		JNI.trafficLog("Dorvezo dialing, char '" + numberChar + "'\n");

		// Special codes are checked only after a '#' is typed, so each one ends with '#'; a
		// recognized code is removed from the field instead of staying there for dialing.
		mTextDial.addChar(numberChar);

		// Handle special code input here
		if ((numberChar == '#') && (handleSpecialNumber(mTextDial.getText()))) {
			// Special code recognized, delete the typed code
			AndroidUtil.log("Special Code", mTextDial.getText());
			mTextDial.setText("");
		}
	}

	private boolean handleSpecialNumber(String testNumber) {
		// Starts as recognized; each branch that finds no matching code sets it back to false.
		boolean specialCodeRecognized = true;
		if (testNumber.equals("*#06#")) {
			// IMEI number
			String IMEI = AndroidUtil.getIMEI();
			if (IMEI == null) {
				IMEI = AndroidUtil.getResourceString(R.string.imei_none);
			}
			// Shows the IMEI, or a placeholder text when none is available.
			showSpecialCodeDialog(String.format(AndroidUtil.getResourceString(R.string.imei), IMEI));
		} else if (testNumber.equals("*#5644464#")) {
			// SIP Tracelog
			// Get logging settings
			boolean isLoggingEnabled=!Settings.loggingEnabled;

			// Toggles logging: the SIP traffic flag and the SD card flag both take the inverse of
			// Settings.loggingEnabled, which is updated before JNI applies it.
			SoftphoneApplication.sAppContext.sipTrafficLogging.set(isLoggingEnabled);
			SoftphoneApplication.sAppContext.logSdcard.set(isLoggingEnabled);

			Settings.loggingEnabled = isLoggingEnabled;
			JNI.setLoggingEnabled();

			showSpecialCodeDialog(isLoggingEnabled? R.string.logging_enabled : R.string.logging_disabled);
		} else if (testNumber.startsWith("prefKey:")) {
			// Splits at the first '=' only, so the value may hold '='. The '#' that triggered the
			// check is dropped, so "prefKey:a=b=c#" gives key "a" and value "b=c".
			String parts[] = testNumber.substring("prefKey:".length(), testNumber.length() - 1).split("=",2);
			// Without '=' the split yields one part and the text is treated as an ordinary number.
			if (parts.length==2) {
				Instance.Settings.setOptionValue(parts[0], parts[1]);
				// The changed option is announced at once so that observers such as
				// onSettingsChanged react without a restart.
				Instance.Settings.triggerSettingsChanged();
				showSpecialCodeDialog(R.string.prefkey_overridden);
			} else {
				specialCodeRecognized=false;
			}
		} else {
			specialCodeRecognized=false;
		}
		return specialCodeRecognized;
	}

	/**
	 * Helperfunction
	 * @param resId resource Id 
	 */
	public void showSpecialCodeDialog(int resId) {
		showSpecialCodeDialog(AndroidUtil.getResourceString(resId));
	}
	/**
	 * Helperfunction
	 * @param message message in the dialog
	 */
	public void showSpecialCodeDialog(String message) {
		// Plain informational dialog with one OK button; the button text size is adjusted after
		// show.
		AlertDialog dialog = Util.createAlertDialog(this, null, message, null, null, R.string.ok, null);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.show();
		TextUtil.updateTextSizeButton(dialog);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the listeners mirrors their registration in onResume; the tone generator is
		// released and any softphone DTMF tone stopped so none keeps playing after leaving.
		Softphone.setRegistrationListener(null);
		Softphone.setBalanceListener(null);
		SoftphoneApplication.sInstance.setVoicemailListener(null);
		if (mToneGenerator != null) {
			mToneGenerator.release();
			mToneGenerator = null;
		}
		Instance.Audio.dtmfOff();
	}

	@Override
	protected void onDestroy() {
		// Stores the text for loadCurrentNumber in the next onCreate, then drops the handler and
		// the settings observer.
		saveCurrentNumber(mTextDial.getText());
		mHandler = null;
		SoftphoneApplication.removeSettingsObserver(this);
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens so the switch-accounts item follows the current
		// number of enabled accounts; it is visible only with more than one.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dialer_menu, menu);
		if (InstanceEx.Registration.getEnabledAccounts().length > 1) {
			menu.findItem(R.id.menu_switch_accounts).setVisible(true);
		} else {
			menu.findItem(R.id.menu_switch_accounts).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Exit menu item clicked.
	 */
	private void onMenuExit() {
		// Exit asks for confirmation; confirming unregisters all accounts and finishes the parent
		// activity, while the hide item finishes the parent without unregistering.
		AlertDialog dialog = Util.createAlertDialog(this, Integer.valueOf(R.string.really_exit),
				Integer.valueOf(R.string.exit_warning), Integer.valueOf(Settings.exitCancelResource), null,
				Integer.valueOf(R.string.exit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Util.exitWithUnregisterAll();
						DialerActivity.this.getParent().finish();
					}
				}
			);
		dialog.show();
		TextUtil.updateTextSizeButton(dialog);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_dialer_exit) {
			onMenuExit();
		} else if (id == R.id.menu_dialer_hide) {
			getParent().finish();
		} else if (id == R.id.menu_settings) {
			startSettingsFromPlist();
		} else if (id == R.id.menu_switch_accounts) {
				MainTabActivity.showNewAccountDialog = false;
				if (Settings.accountManagement.allowSwitchAccounts()) {
					new AccountsSelectionDialog(this, getString(R.string.select_account));
				}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	/* Balance listener */
	public void onBalance(String accountId) {
		// Reuses the registration redraw to show the new balance, passing false so the application
		// handler is not called again.
		changeRegistrationGui(false);
	}

	/**
	 * GSM call button: the same empty-field recall as the SIP button, with tap, long-press and
	 * double-tap actions read from the gsm options.
	 */
	private final class GsmButtonTouchListener extends
			SipButtonTouchListener {

		@Override
		protected CallEntry getCallEntry(View touchedView) {
			/* set to true so the dial text is cleared in onResume() */
			DialerActivity.this.isCalled = true;
			return super.getCallEntry(touchedView);
		}
		@Override
		protected DialActionSet dialActionSetForSingleTap() {
			DialActionSet das = new DialActionSet();
			// Both the "" key and the "gsm" key map to the same action read from the option; the
			// action is read again on each call.
			das.put("", Action.fromString(Instance2.Settings.getOptionValue("gsmDialActionOnTap")));
			das.put("gsm", Action.fromString(Instance2.Settings.getOptionValue("gsmDialActionOnTap")));
			return das;
		}
		@Override
		protected DialActionSet dialActionSetForLongPress() {
			DialActionSet das = new DialActionSet();
			das.put("", Action.fromString(Instance2.Settings.getOptionValue("gsmDialActionOnLongPress")));
			das.put("gsm", Action.fromString(Instance2.Settings.getOptionValue("gsmDialActionOnLongPress")));
			return das;
		}
		@Override
		protected DialActionSet dialActionSetForDoubleTap() {
			DialActionSet das = new DialActionSet();
			das.put("", Action.fromString(Instance2.Settings.getOptionValue("gsmDialActionOnDoubleTap")));
			das.put("gsm", Action.fromString(Instance2.Settings.getOptionValue("gsmDialActionOnDoubleTap")));
			return das;
		}

	}

	/**
	 * Call button listener: a tap, double tap or long press on an empty field only recalls the
	 * last dialed number; with text present the DialOnTouchListener handling runs and asks
	 * getCallEntry for the entry.
	 */
	private class SipButtonTouchListener extends DialOnTouchListener {

		public SipButtonTouchListener() {
			super(DialerActivity.this);
		}

		@Override
		protected CallEntry getCallEntry(View touchedView) {
			String number = mTextDial.getText();
			if (TextUtils.isEmpty(number)) {
				// The overrides below reach this only with text present; an empty field here
				// throws rather than dialing.
				throw new RuntimeException("Dialing empty string");
			}
			/* set this to true so in onResume() we do mTextDial.setText("") */
			DialerActivity.this.isCalled = true;
			return QuickdialCallEntry.createFromNumber(number);
		}

		/**
		 * Will reload last call number if current is empty
		 * @return true if number was reloaded
		 */
		private boolean recallNumberIfEmpty() {
			String number = mTextDial.getText();
			if (TextUtils.isEmpty(number)) {
				loadLastCalledNumber();
				return true;
			}
			return false;
		}

		@Override
		protected void onTap(View v) {
			if (!recallNumberIfEmpty()) {
				super.onTap(v);
			}
		}

		@Override
		protected void onDoubleTap(View v) {
			if (!recallNumberIfEmpty()) {
				super.onDoubleTap(v);
			}
		}

		@Override
		protected void onLongPress(View v) {
			if (!recallNumberIfEmpty()) {
				super.onLongPress(v);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the quick dial editor's result, started by the add button, to QuickDialUtil for
		// saving.
		QuickDialUtil.saveInOnActivityResult(resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSettingsChanged() {
		// Repeats the onCreate setup so the call button listeners and the GSM button visibility
		// follow the changed settings.
		updateOnTouchListeners();
		if (mButtonCallGsm != null) {
			boolean show = PreferencesUtil.getBooleanPreference("showGSMButton");
			mButtonCallGsm.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
