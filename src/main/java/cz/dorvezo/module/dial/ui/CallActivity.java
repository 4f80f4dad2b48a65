/*
 * Runs the in-call screen: a static list of call items (single calls and conference groups) and a
 * selected item are kept in step with libsoftphone's call repository. onCreate wires the views and
 * passes the launch intent to onNewIntent, which either places an outgoing call or adopts an
 * incoming one and puts it at the head of sList; onResume then registers the Softphone listeners,
 * whose callbacks rebind list rows and call updateControls to show only the buttons that fit the
 * selected item's state. A one-second Timer posts run() to the UI thread, which refreshes row
 * timers, jitter and packet-loss text, the inactivity screen lock and the ZRTP panel. Button and
 * list clicks become Softphone.Calls operations (answer, hold, join, split, switch, transfer), and
 * most of them also reorder sList so the chosen item moves to the top. The screen is locked either
 * by the proximity sensor or, when no sensor is in use, after a timeout measured from
 * sLastButtonClick.
 */
package cz.dorvezo.module.dial.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.components.InCallButton;
import cz.dorvezo.content.URL;
import cz.dorvezo.content.receiver.DeviceAdmin;
import cz.dorvezo.data.call.Call;
import cz.dorvezo.data.call.CallItem;
import cz.dorvezo.data.call.CallStates;
import cz.dorvezo.data.call.Group;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.HoldStates;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.sound.VoiceUnit;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for buttons, keypad touches, the workspace radio group, the
 * pager, the proximity sensor and every libsoftphone callback. It also implements
 * IWhitelabelCallActivity, so it can be its own source of button-state decisions when no
 * whitelabel class is found.
 */
public class CallActivity extends SoftphoneListActivity implements View.OnClickListener,
        InCallButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener,
        View.OnTouchListener, SensorEventListener, Softphone.CallRepositoryListener, Softphone.CallStateListener,
        Softphone.CallTransferListener, Softphone.CallHoldListener, Softphone.CallRateListener, Softphone.AudioRouteListener, Runnable, IWhitelabelCallActivity {
    // Constants
    public static final int DIALOG_ATT_TRANSFER_GROUP_CALL = 1003;
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog; the audio route chooser uses
     * the separate literal id 5001.
     */
    public static final int DIALOG_ATT_TRANSFER_SINGLE_CALL = 1002;
    public static final int DIALOG_CALLER_ID = 1001;
    public static final int DIALOG_SECURE_INFO = 1000;
    public static final int QUERY_TOKEN = 1;
    public static final int RING_TOKEN = 2;
    public static final String TAG = "CallActivity";
    /**
     * Static, so it outlives any one activity instance. It holds both Group entries and Call
     * entries; join and list clicks place a group's member calls right behind the group entry.
     * onCallRepositoryChanged drops calls that libsoftphone no longer reports, and finish() is
     * called once the list is empty.
     */
    public static final ArrayList<CallItem> sList = new ArrayList<CallItem>();
    public static final String INTENT_EXTRA_CALL_FROM_SOFTPHONE = "callFromSoftphone";
    public static final String INTENT_EXTRA_CALL_ENTRY = "callEntry";
    public static final String INTENT_EXTRA_CALL_ID = "callId";
    public static final String INTENT_EXTRA_ACCOUNT_ID = "accountId";

    /**
     * Read by run() when no proximity sensor is in use: an established call locks the screen once
     * more than LOCK_TIMEOUT * 1000 = 10000 ms have passed since the last logButtonPressed.
     */
    private static final int LOCK_TIMEOUT = 10; // seconds

    /**
     * The item that every control acts on. After onNewIntent, onCreate finishes the activity if
     * this is still null, because onResume, updateControls and the click handlers dereference it
     * without checks.
     */
    public static CallItem sSelectedItem;
    /**
     * Read only by the DIALOG_SECURE_INFO case of onCreateDialog, so it and sZrtpCallerId must be
     * set before that dialog is shown.
     */
    public static InstanceEx.Calls.RTPSecurity sSecurity; // for zrtp
    public static String sZrtpCallerId;

    // Data members
    public final Handler mHandler = new Handler();


    // Options menu stuff
    private boolean mPartyVerified = false;

    /**
     * Chosen in onCreate: an instance of the whitelabel class when it loads by reflection,
     * otherwise this activity. updateControls asks it for the CallStates of the selected item.
     */
    public IWhitelabelCallActivity mWhitelabelCallActivity;

    /**
     * The keypad view under the finger. Set on ACTION_DOWN and cleared on ACTION_UP, ACTION_CANCEL
     * and any pager scroll-state change, so that a delayed DTMF message finding null plays
     * nothing.
     */
    private View mPressedButton;

    // Plays the DTMF tone of the pressed keypad button after a short delay.
    private Handler mDTFHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Null when the finger lifted or the pager started scrolling within the 55 ms delay,
            // in which case no tone starts. The key's tag string supplies the DTMF digit as its
            // first byte.
            if (mPressedButton != null) {
                Instance.Audio.dtmfOn(((String) mPressedButton.getTag()).getBytes()[0], true);
                mPressedButton.setPressed(true);
            }
        }
    };

    /**
     * Wall-clock milliseconds of the last user interaction, written by logButtonPressed. Being
     * static, it is shared by every instance.
     */
    private static long sLastButtonClick = 0;

    /**
     * Every list row's tag is a ViewCall. The state, hold, rate and timer callbacks use this to
     * match visible rows to call ids.
     */
    private ViewCall getViewCall(View view) {
        return (ViewCall) view.getTag();
    }

    /**
     * Places an outgoing call on the account named in the latest outgoing call intent, or on the
     * default account when the intent names none. Returns null when there is no default account id,
     * the account is not found, the account type is "gv", or libsoftphone returns no call id.
     */
    public Call call(CallEntry entry, boolean fromIntent) {
        String callId = null;
        String accountId = null;

        // The default account acts as a gate: when its id is null or empty, no call is placed,
        // even if the intent names another account.
        accountId = InstanceEx.Registration.getDefaultAccountId();

        Call call = null;
        XMLTree account = null;

        if (accountId != null && accountId.length() > 0) {
            // A non-empty accountId extra on the current intent overrides the default account; an
            // empty string is ignored.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String accId = extras.getString(INTENT_EXTRA_ACCOUNT_ID);
                if (accId != null && !accId.equalsIgnoreCase(""))
                    accountId = accId;
            }

            // An unknown account leaves callId null, so the failure branch below runs.
            account = InstanceEx.Registration.findAccountById(accountId);

            if (account != null) {
                // For "gv" accounts the call is started but not tracked here. DialogActivity is
                // shown with DIALOG_GOOGLE_VOICE and null is returned, so onNewIntent closes this
                // activity.
                if (Util.getAccountType(account).equals("gv")) {
                    Softphone.Calls.callWithAccountId(accountId, entry, cz.dorvezo.libsoftphone.Call.DesiredMedia.voiceOnly());
                    Intent it = new Intent(this, DialogActivity.class);
                    it.putExtra("dialog", DialogActivity.DIALOG_GOOGLE_VOICE);
                    startActivity(it);
                    return call;
                }

                // Create new call.
                callId = Softphone.Calls.callWithAccountId(accountId, entry, cz.dorvezo.libsoftphone.Call.DesiredMedia.voiceOnly());
            }
        }

        // On failure, when the call came from an intent that does not carry the callFromSoftphone
        // flag, the number is handed to MainTabActivity as INTENT_EXTRA_CALL_NUMBER. Retries pass
        // fromIntent as false and skip this.
        if (callId != null && !callId.equals("")) {
            call = new Call(accountId, callId, account);
        } else {
            Bundle extras = getIntent().getExtras();
            if (fromIntent && (extras == null || !extras.getBoolean(INTENT_EXTRA_CALL_FROM_SOFTPHONE))) {
                Intent i = new Intent(SoftphoneApplication.sInstance, MainTabActivity.class);
                i.putExtra("INTENT_EXTRA_CALL_NUMBER", entry.getNumber());
                startActivity(i);
            }
        }

        return call;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents with a data URI are outgoing calls built from a serialized CallEntry. Intents
        // without one name an existing incoming call by account and call id. Any early return
        // leaves sSelectedItem as it was.
        if (intent != null) {

            if (intent.getData() != null) {
                // Relies on the extras being present whenever data is set; a missing CallEntry
                // leaves the activity unchanged.
                CallEntry entry = (CallEntry) intent.getExtras().getSerializable(INTENT_EXTRA_CALL_ENTRY);
                if (entry == null) {
                    return;
                }

                // setIntent must come before call(), because call() reads the account id and the
                // callFromSoftphone flag from getIntent().
                setIntent(intent);
                Call call = call(entry, true);
                // A failed outgoing call has nothing to show, so the activity closes.
                if (call == null) {
                    finish();
                    return;
                }
                sSelectedItem = call;
            } else {
                String accountId = intent.getStringExtra(INTENT_EXTRA_ACCOUNT_ID);
                if (accountId == null) {
                    return;
                }
                String callId = intent.getStringExtra(INTENT_EXTRA_CALL_ID);
                if (callId == null) {
                    return;
                }
                // The Call here is built from ids alone, without the account tree that the
                // outgoing path passes.
                Call call = new Call(accountId, callId);

                // The call may already be terminal; just close it in that case.
                if (CallState.isTerminal(Softphone.Calls.getCallState(callId))) {
                    Softphone.Calls.close(callId);
                    return;
                }

                // Set selected item.
                sSelectedItem = call;

                // After this branch, both paths fall through to insert the new selection at index
                // 0 of sList.
                Softphone.Calls.notifyIncomingRinging(callId);
            }

            // Insert at the beginning.
            sList.add(0, sSelectedItem);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Clears the data URI and the id extras, so that when onCreate runs
        // onNewIntent(getIntent()) again after recreation, it neither redials nor re-adopts the
        // call. The else branch then returns at the missing accountId, and the static
        // sSelectedItem carries on.
        super.onSaveInstanceState(outState);
        Intent intent = getIntent();
        intent.setData(null);
        // Remove extras.
        intent.removeExtra(INTENT_EXTRA_CALL_ID);
        intent.removeExtra(INTENT_EXTRA_ACCOUNT_ID);
    }


    public void initSpeakerView() {
        AudioRoute[] routes = Util.getKnownAvailableAudioRoutes();
        int[] backgroundResources = new int[routes.length];
        int[] textResources = new int[routes.length];

        boolean bluetoothAvailable = false;
        for (int index = 0; index < routes.length; index++) {
            switch (routes[index]) {
                case Speaker:
                    backgroundResources[index] = R.drawable.call_speaker;
                    textResources[index] = R.string.speaker;
                    break;

                case Receiver:
                    backgroundResources[index] = R.drawable.call_receiver;
                    textResources[index] = R.string.receiver;
                    break;

                case BluetoothSCO:
                    backgroundResources[index] = R.drawable.call_bluetooth;
                    textResources[index] = R.string.bluetooth;
                    bluetoothAvailable = true;
                    break;
            }
        }

        AudioRoute current = Instance.Audio.getAudioRoute();
        if (!bluetoothAvailable) {
            // Without Bluetooth the receiver stands in for the Bluetooth route.
            if (current.equals(AudioRoute.BluetoothSCO)) {
                current = AudioRoute.Receiver;
            }
        }
    }

    public static int sMinBottomLayoutHeight = -1;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turn the proximity sensor option off when the device has no such sensor.
        if (PreferencesUtil.getBooleanPreference("proximitySensor") && !Util.isProximitySensor()) {
            // Turns the stored proximitySensor option off when the device reports no such sensor,
            // so the sensor branch below is skipped.
            Instance2.Settings.setOptionValue("proximitySensor", PreferencesUtil.boolean2String(false));
        }

        // The whitelabel class is optional. Any failure to load or instantiate it, including a
        // ClassCastException, falls back to this activity.
        try {
            Class cl = Class.forName("cz.dorvezo.softphone.ui.WhitelabelCallActivity");
            mWhitelabelCallActivity = (IWhitelabelCallActivity) cl.newInstance();
        } catch (Exception e) {
            mWhitelabelCallActivity = this;
        }

        // Show this window above the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The keyguard lock is disabled in onStart and re-enabled in onStop, so the call screen
        // stays usable while the activity is visible.
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        mKeyguardLock = km.newKeyguardLock(getPackageName());

        // The business and standard layouts differ, and later code follows the same split, for
        // example the LayoutParams type in changeLayoutWhenExpanded.
        if (Util.isBusiness()) {
            setContentView(R.layout.business_call_list);
        } else {
            setContentView(R.layout.call_list);
        }

        mPressMenuView = findViewById(R.id.call_locked_press_menu);

        mSwLockLayout = findViewById(R.id.call_locked_layout);

        // The empty click listener makes the lock overlay clickable, so it takes taps that would
        // otherwise reach the buttons beneath it. The touch listener returns false, so normal
        // click handling still runs.
        if (mSwLockLayout != null) {
            mSwLockLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            mSwLockLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }

        // Initialize screen lock
        if (PreferencesUtil.getBooleanPreference("lockCallScreen")) {
            // The sensor is fetched only when both lockCallScreen and proximitySensor are on.
            // Otherwise mSensorManager and mProximitySensor stay null, and null mProximitySensor
            // selects the timeout lock in run().
            if (PreferencesUtil.getBooleanPreference("proximitySensor"))

            {
                mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }

            // With lockCallScreen off, mScreenLock stays null, and every lock and unlock call site
            // checks for that.
            if (PreferencesUtil.getBooleanPreference("hardwareLock")) {
                mScreenLock = new ScreenLockHardware(this);
            } else {
                mScreenLock = new ScreenLockSoftware(this);
            }
        }

        // Margins are percentages of the application height. At 800 px the pager's top margin is
        // 800 * 33 / 100 = 264 for business and 800 * 25 / 100 = 200 otherwise, and its bottom
        // margin is 144.
        int appHeight = Util.getApplicationHeight();

        mActionLayout = findViewById(R.id.actions);
        mActionLayout.setBackgroundDrawable(Assets.Images.inCallBottomBg.asDrawable());

        mActionBackgroundLayout = findViewById(R.id.actions_background);

        mListView = getListView();

        mPager = (ViewPager) findViewById(R.id.pager);

        LinearLayout.LayoutParams mPagerLP = (LinearLayout.LayoutParams) mPager.getLayoutParams();

        if (Util.isBusiness()) {
            mPagerLP.topMargin = appHeight * (27 + 6) / 100;
        } else {
            mPagerLP.topMargin = appHeight * 25 / 100;
        }

        mPagerLP.bottomMargin = appHeight * 18 / 100;

        // WorkspaceAdapter takes the pager's existing child views as its pages, so it must be
        // built after setContentView has inflated them.
        mPager.setAdapter(new WorkspaceAdapter(mPager));
        mPager.setOnPageChangeListener(this);

        mWorkspace = (RadioGroup) findViewById(R.id.workspace);
        mWorkspaceKeypad = (RadioButton) mWorkspace.findViewById(R.id.workspace_keypad);
        mWorkspaceFunctions = (RadioButton) mWorkspace.findViewById(R.id.workspace_functions);
        // The functions page is checked before the listener is attached, so this initial selection
        // does not trigger onCheckedChanged.
        mWorkspaceFunctions.setChecked(true);
        mWorkspace.setOnCheckedChangeListener(this);

        mMainView = (InCallButton) findViewById(R.id.main);
        mMuteView = (InCallButton) findViewById(R.id.mute);
        mSpeakerView = (InCallButton) findViewById(R.id.speaker);
        mKeypadView = (InCallButton) findViewById(R.id.keypad);
        mHoldView = (InCallButton) findViewById(R.id.hold);
        mRecordView = (InCallButton) findViewById(R.id.record);
        mGroupView = (ViewSwitcher) findViewById(R.id.group);
        mJoinView = (InCallButton) findViewById(R.id.join);
        mSplitView = (InCallButton) findViewById(R.id.split);
        mTransferView = (InCallButton) findViewById(R.id.transfer);
        mAttendedTransferView = (InCallButton) findViewById(R.id.attended_transfer);
        mAnswerView = findViewById(R.id.answer);

        // Forward button.
        mForwardView = findViewById(R.id.forward);

        mIgnoreView = findViewById(R.id.ignore);
        mRejectView = findViewById(R.id.reject);
        mRetryView = findViewById(R.id.retry);
        mCloseView = findViewById(R.id.close);
        mHangupView = findViewById(R.id.hangup);
        mSwitchView = findViewById(R.id.switchbutton);
        mHangupCall = (Button) findViewById(R.id.hangup_call);
        mSwitchButton = (Button) findViewById(R.id.switch_button);
        mListLayout = (LinearLayout) findViewById(R.id.list_layout);

        // zrtp gui widgets
        mDismissView = findViewById(R.id.dismiss);
        mTrustView = findViewById(R.id.trust);
        mDontTrustView = findViewById(R.id.dont_trust);
        mVerified = findViewById(R.id.verified);
        mMessageTitle = (TextView) findViewById(R.id.message_title);
        mMessageText = (TextView) findViewById(R.id.message_text);
        mMessageCallerId = (TextView) findViewById(R.id.message_caller_id);

        initSpeakerView();

        // Text heights are 9% and 7% of the application height, for example 72 and 56 at 800 px,
        // passed to TextUtil.adjustTextView.
        int heightMiddleSizeText = Util.getApplicationHeight() * 9 / 100;
        int heightSmallText = Util.getApplicationHeight() * 7 / 100;

        TextUtil.adjustTextView(mMessageTitle, heightMiddleSizeText);
        mMessageTitle.setTypeface(null, Typeface.BOLD);
        TextUtil.adjustTextView(mMessageText, heightSmallText);
        TextUtil.adjustTextView(mMessageCallerId, heightSmallText);

        // Shared by the trust and don't-trust buttons; both toggle acceptance. showZrtpGui makes
        // at most one of the two visible, depending on the cache entry flags.
        View.OnClickListener toggleTrust = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Call call = sSelectedItem.call();
                String callId = call.callId;
                if (callId != null) {
                    Softphone.Calls.toggleZrtpEnrollmentAccepted(callId);
                }
            }
        };

        mTrustView.setOnClickListener(toggleTrust);
        mDontTrustView.setOnClickListener(toggleTrust);
        // Opens the caller-id dialog, where confirming a name marks the SAS as verified.
        mVerified.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Call call = sSelectedItem.call();
                String callId = call.callId;
                if (callId != null) {
                    showDialog(DIALOG_CALLER_ID);
                }
            }
        });

        // Hides the key-exchange or SAS notice for this call; showZrtpGui checks
        // isZrtpSasDismissed on the next refresh.
        mDismissView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Call call = sSelectedItem.call();
                String callId = call.callId;
                if (callId != null) {
                    Softphone.Calls.dismissZrtpSas(callId);
                }
            }
        });

        mContentResolver = getContentResolver();

        // The conference TextView from the layout is handed to the adapter along with the
        // collapsed group, expanded group and single-call row layouts.
        mAdapter = new CallAdapter(this, R.layout.call_group_collapsed, R.layout.call_group_expanded, R.layout.call_item, (TextView) findViewById(R.id.conference));

        // Set list adapter
        setListAdapter(mAdapter);

        // The launch intent goes through the same path as later intents and sets sSelectedItem. It
        // must run before the null check below.
        onNewIntent(getIntent());

        if (sSelectedItem == null) {
            finish();
            return;
        }

        // init listeners
        mMainView.setOnClickListener(this);

        // The click listener on mute only records the press time through onClick. Muting itself
        // happens in the checked-change callback.
        mMuteView.setOnCheckedChangeListener(this);
        mMuteView.setOnClickListener(this);

        mKeypadView.setOnClickListener(this);

        // Hold and record use only checked-change listeners; updateControls detaches them while it
        // syncs their state from libsoftphone.
        mHoldView.setOnCheckedChangeListener(this);

        mRecordView.setOnCheckedChangeListener(this);

        mJoinView.setOnClickListener(this);
        mSplitView.setOnClickListener(this);
        mSpeakerView.setOnClickListener(this);
        mAnswerView.setOnClickListener(this);
        mForwardView.setOnClickListener(this);
        mIgnoreView.setOnClickListener(this);
        mRejectView.setOnClickListener(this);
        mRetryView.setOnClickListener(this);
        mCloseView.setOnClickListener(this);
        mHangupView.setOnClickListener(this);
        mSwitchView.setOnClickListener(this);
        mTransferView.setOnClickListener(this);
        mAttendedTransferView.setOnClickListener(this);

        // Keypad buttons play DTMF tones while touched.
        findViewById(R.id.keypad_1).setOnTouchListener(this);
        // All twelve keypad keys go through onTouch, which starts a DTMF tone on press and stops
        // it on release.
        findViewById(R.id.keypad_2).setOnTouchListener(this);
        findViewById(R.id.keypad_3).setOnTouchListener(this);
        findViewById(R.id.keypad_4).setOnTouchListener(this);
        findViewById(R.id.keypad_5).setOnTouchListener(this);
        findViewById(R.id.keypad_6).setOnTouchListener(this);
        findViewById(R.id.keypad_7).setOnTouchListener(this);
        findViewById(R.id.keypad_8).setOnTouchListener(this);
        findViewById(R.id.keypad_9).setOnTouchListener(this);
        findViewById(R.id.keypad_0).setOnTouchListener(this);
        findViewById(R.id.keypad_star).setOnTouchListener(this);
        findViewById(R.id.keypad_hash).setOnTouchListener(this);

        setUpSeekBars();
        addStateForCallButton();
        JNI.log3(getClass() + ".onCreate() - finished without crash");
    }

    /**
     * Builds two drawable sets per InCallButton: index 0 from the idle background with the icon
     * and a plain LED, index 1 from the active background with a green LED (red for record).
     * Buttons set non-checkable act as plain push buttons. Mute, speaker, hold and record stay
     * checkable, and updateControls sets their checked state.
     */
    public void addStateForCallButton() {
        Resources res = this.getResources();

        // In business builds only main, mute and speaker use the top-row button art.
        URL buttonUpUrl = Util.isBusiness() ? Assets.Images.callTopButton : Assets.Images.callButton;
        URL buttonDownUrl = Util.isBusiness() ? Assets.Images.callTopButtonActive : Assets.Images.callButtonActive;

        Drawable[] main_state_up = Util.getInCallButtonStateDrawable(buttonUpUrl, Util.isBusiness() ? Assets.Images.business_callIconAddCall : Assets.Images.callIconAddCall, null);
        Drawable[] main_state_down = Util.getInCallButtonStateDrawable(buttonDownUrl, null, null);

        // Main has no LED and uses the business add-call icon in business builds.
        mMainView.addState(0, main_state_up);
        mMainView.addState(1, main_state_down);
        mMainView.setText(R.string.main);
        mMainView.setStateDrawable(false);
        mMainView.setCheckable(false);

        Drawable[] mute_state_up = Util.getInCallButtonStateDrawable(buttonUpUrl, Assets.Images.callIconMute, Assets.Images.led);
        Drawable[] mute_state_down = Util.getInCallButtonStateDrawable(buttonDownUrl, null, Assets.Images.ledGreen);
        mMuteView.addState(0, mute_state_up);
        mMuteView.addState(1, mute_state_down);

        mMuteView.setText(R.string.mute);
        mMuteView.setStateDrawable(false);

        Drawable[] speaker_state_up = Util.getInCallButtonStateDrawable(buttonUpUrl, Assets.Images.callIconSpeaker, Assets.Images.led);
        Drawable[] speaker_state_down = Util.getInCallButtonStateDrawable(buttonDownUrl, null, Assets.Images.ledGreen);

        mSpeakerView.addState(0, speaker_state_up);
        mSpeakerView.addState(1, speaker_state_down);
        mSpeakerView.setText(R.string.speaker);
        mSpeakerView.setStateDrawable(false);

        // The remaining buttons always use the regular background.
        buttonUpUrl = Assets.Images.callButton;
        // The buttons below always use the standard button background, whatever the build.
        buttonDownUrl = Assets.Images.callButtonActive;

        Drawable[] keypad_state_up = Util.getInCallButtonStateDrawable(buttonUpUrl, Assets.Images.callIconKeypad, null);
        Drawable[] keypad_state_down = Util.getInCallButtonStateDrawable(buttonDownUrl, null, null);

        mKeypadView.addState(0, keypad_state_up);
        mKeypadView.addState(1, keypad_state_down);
        mKeypadView.setText(R.string.keypad);
        mKeypadView.setStateDrawable(false);
        mKeypadView.setCheckable(false);

        // Hold stays checkable; its checked state reflects local hold, or, for a group, whether
        // the group is not the active one.
        Drawable[] hold_state_up = Util.getInCallButtonStateDrawable(buttonUpUrl, Assets.Images.callIconHold, Assets.Images.led);
        Drawable[] hold_state_down = Util.getInCallButtonStateDrawable(buttonDownUrl, null, Assets.Images.ledGreen);

        mHoldView.addState(0, hold_state_up);
        mHoldView.addState(1, hold_state_down);
        mHoldView.setText(R.string.hold);
        mHoldView.setStateDrawable(false);

        // Record's active LED is red, unlike the green LEDs on mute, speaker and hold.
        Drawable[] record_state_up = Util.getInCallButtonStateDrawable(buttonUpUrl, Assets.Images.callIconRecord, Assets.Images.led);
        Drawable[] record_state_down = Util.getInCallButtonStateDrawable(buttonDownUrl, null, Assets.Images.ledRed);

        mRecordView.addState(0, record_state_up);
        mRecordView.addState(1, record_state_down);
        mRecordView.setText(R.string.record_small);
        mRecordView.setStateDrawable(false);

        // Join and split share the mGroupView switcher, and updateControls shows whichever one
        // fits the selection.
        Drawable[] join_state_up = Util.getInCallButtonStateDrawable(buttonUpUrl, Assets.Images.callIconJoin, null);
        Drawable[] join_state_down = Util.getInCallButtonStateDrawable(buttonDownUrl, null, null);

        mJoinView.addState(0, join_state_up);
        mJoinView.addState(1, join_state_down);
        mJoinView.setText(R.string.join);
        mJoinView.setStateDrawable(false);
        mJoinView.setCheckable(false);

        Drawable[] split_state_up = Util.getInCallButtonStateDrawable(buttonUpUrl, Assets.Images.callIconSplit, null);
        Drawable[] split_state_down = Util.getInCallButtonStateDrawable(buttonDownUrl, null, null);

        mSplitView.addState(0, split_state_up);
        mSplitView.addState(1, split_state_down);
        mSplitView.setText(R.string.split);
        mSplitView.setStateDrawable(false);
        mSplitView.setCheckable(false);

        // Both transfer buttons are plain push buttons labelled from string resources.
        Drawable[] transfer_state_up = Util.getInCallButtonStateDrawable(buttonUpUrl, Assets.Images.callIconXfr, null);
        Drawable[] transfer_state_down = Util.getInCallButtonStateDrawable(buttonDownUrl, null, null);

        mTransferView.addState(0, transfer_state_up);
        mTransferView.addState(1, transfer_state_down);
        mTransferView.setText(res.getString(R.string.transfer));
        mTransferView.setStateDrawable(false);
        mTransferView.setCheckable(false);

        Drawable[] attended_transfer_state_up = Util.getInCallButtonStateDrawable(buttonUpUrl, Assets.Images.callIconAttXfr, null);
        Drawable[] attended_transfer_state_down = Util.getInCallButtonStateDrawable(buttonDownUrl, null, null);

        mAttendedTransferView.addState(0, attended_transfer_state_up);
        mAttendedTransferView.addState(1, attended_transfer_state_down);
        mAttendedTransferView.setText(res.getString(R.string.attended_transfer));
        mAttendedTransferView.setStateDrawable(false);
        mAttendedTransferView.setCheckable(false);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Paired with onStop: keyguard re-enabled, sensor unregistered, timer cancelled.
        mKeyguardLock.disableKeyguard();
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // A new Timer is made on every start, because a cancelled Timer cannot be scheduled again.
        // The task only posts this activity to mHandler, so run() touches views on the UI thread;
        // the first tick comes after 1000 ms.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                mHandler.post(CallActivity.this);
            }
        }, 1000, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AndroidUtil.setContext(this);
        // Restarts the inactivity clock, so the timeout lock cannot fire right after resuming.
        logButtonPressed();

        // Needs sSelectedItem, which onCreate guarantees by finishing when it is null.
        updateControls(sSelectedItem.call().callId, null);

        // Every resume starts with the call list collapsed and the action area shown.
        mAdapter.setExpanded(false);
        changeLayoutWhenExpanded(false);
        // Prunes calls that ended while the activity was in the background before the listeners
        // are attached; this may call finish() when none remain.
        onCallRepositoryChanged(0);

        // Listeners are set again on every resume, replacing whatever was set while this activity
        // was away.
        Softphone.setCallRepositoryListener(this);
        Softphone.setCallStateListener(this);
        Softphone.setCallTransferListener(this);
        Softphone.setCallHoldListener(this);
        Softphone.setCallRateListener(this);
        Softphone.setAudioRouteListener(this);
    }

    @Override
    protected void onPause() {
        // Unregister listeners when the activity is finishing.

        if (!isFinishing()) {
            super.onPause();
        } else {
            Softphone.setCallRepositoryListener(null);
            Softphone.setCallHoldListener(null);
            Softphone.setCallRateListener(null);
            super.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the one-second refresh; onStart creates a fresh Timer.
        mTimer.cancel();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mKeyguardLock.reenableKeyguard();
        // Unlocks so that the overlay and the fullscreen flag are not left behind when the screen
        // comes back.
        if (mScreenLock != null) {
            mScreenLock.unlock();
        }
    }

    @Override
    protected void onDestroy() {
        // Close all terminal calls when the activity is finishing.
        if (!isFinishing()) {
            super.onDestroy();
        } else {
            int nGroup = Softphone.Calls.getGroupCount();

            for (int iGroup = 0; iGroup < nGroup; iGroup++) {
                String groupId = Softphone.Calls.getGroup(iGroup);
                int nCall = Softphone.Calls.getGroupSize(groupId);

                for (int iCall = 0; iCall < nCall; iCall++) {
                    String callId = Softphone.Calls.getCallFromGroup(groupId, iCall);
                    if (CallState.isTerminal(Softphone.Calls.getCallState(callId)))

                        Softphone.Calls.close(callId);
                }
            }

            super.onDestroy();
        }
    }

    /**
     * Transfers the selected call to the picked one. Nothing happens when the pick is the selected
     * item itself, a group entry, or a call that has already ended. onClick blocks groups and
     * member calls as the selected item before this pick mode starts.
     */
    private void attended(int position) {
        CallItem item = sList.get(position);

        if (item != sSelectedItem && !item.isGroup() && !CallState.isTerminal(Softphone.Calls.getCallState(item.call().callId))) {

            Softphone.Calls.attendedTransfer(sSelectedItem.call().callId, item.call().callId);
        }
    }

    /**
     * Selects the picked item and makes its libsoftphone group active. When
     * unholdFisrtOtherCallAfrerHangup is on, every other call is put on hold first. The list order
     * is not changed.
     */
    private void makeSwitch(int position) {
        CallItem item = sList.get(position);
        Call call = item.call();
        String callId = call.callId;

        if (Settings.unholdFisrtOtherCallAfrerHangup) {
            Util.holdAllButThis(callId);
        }

        String groupId = Softphone.Calls.getGroupIdForCall(callId);
        Softphone.Calls.setActiveGroup(groupId);

        sSelectedItem = item;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Merges the selected call into the picked item's conference. For example, with sList [A, B]
     * and A selected, picking B at index 1 makes a new Group holding B. The loop moves B to index
     * 0, the group goes in front to give [G, B, A], and A joins G. If B was already in group G
     * with list [A, G, g1, g2], position becomes G's index 1, G is removed, g1 and g2 move to the
     * front, and G is reinserted: [G, g1, g2, A].
     */
    private void join(int position) {
        CallItem item = sList.get(position);
        Call call = item.call();
        String groupId = Softphone.Calls.getGroupIdForCall(call.callId);
        String id = sSelectedItem.call().callId;

        // Move the selected call first
        Softphone.Calls.moveCall(id, groupId);
        Softphone.Calls.setActiveGroup(groupId);

        // Join to group
        Group group;

        // Initialize a new group or use existing group?
        if (item.isGroup() || call.isChild()) {
            // An existing conference is reused. Its list entry is removed here and put back at
            // index 0 below, with its members moved right behind it.
            group = item.group();

            if (!item.isGroup()) {
                // Find out group position in the list
                position = sList.indexOf(group);
            }

            sList.remove(position);
        } else {
            group = new Group();
            group.add(call);
        }

        // Move the rest of calls in the group
        for (int i = 0; i < group.size(); i++) {
            // Each pass removes the member at position + i and inserts it at i. Because the group
            // entry was removed before the loop, the members sit contiguously from position.
            sList.add(i, sList.remove(position + i));
        }

        sList.add(0, group);

        // Join to group
        group.add(sSelectedItem.call());

        // Unhold moved call
        Softphone.Calls.hold(id, false);

        // Unhold call from group if only two calls exist
        if (Util.getNonTerminalGroupSize(groupId) <= 2) {
            Softphone.Calls.hold(call.callId, false);
        }

        sSelectedItem = group;
        updateControls(sSelectedItem.call().callId, null);
    }

    @Override
    protected void onListItemClick(ListView l, View view, int position, long id) {
        // With a single-call limit, the list never expands and rows do nothing.
        if (Util.getMaxAllowedCalls() == 1) {
            return;
        }

        if (mAdapter.isExpanded()) {
            // While picking, the row position is converted through the adapter's fixPosition
            // before it indexes sList, and the pick type set by onClick chooses the operation.
            if (mAdapter.isPickingAnotherCall()) {
                position = mAdapter.fixPosition(position);

                switch (mAdapter.getPickType()) {
                    case CallAdapter.PICK_TYPE_CONFERENCE:
                        join(position);
                        break;

                    case CallAdapter.PICK_TYPE_ATTENDED_TRANSFER:
                        attended(position);
                        break;

                    case CallAdapter.PICK_TYPE_SWITCH:
                        makeSwitch(position);
                        break;
                }
            } else {
                // is there something to flip?
                CallItem item = mAdapter.getItem(position);

                // Tapping the already selected item only collapses the list.
                if (item != sSelectedItem) {
                    // yes, there is something to swap
                    Call call = item.call();

                    if (Settings.unholdFisrtOtherCallAfrerHangup) {
                        Util.holdAllFromOtherGroupsUnholdThis(call.callId);
                    }

                    // A group entry or any of its members brings the whole group to the top. The
                    // loop runs group.size() + 1 times to move the entry and its members. For
                    // example, with [A, G, g1, g2] and G tapped at index 1, the passes give [G, A,
                    // g1, g2], then [G, g1, A, g2], then [G, g1, g2, A].
                    if (item.isGroup() || call.isChild()) {
                        Group group = item.group();

                        if (!item.isGroup()) {
                            // Find out parent group position in the list
                            position = sList.indexOf(group);
                        }

                        for (int i = 0; i <= group.size(); i++) {
                            sList.add(i, sList.remove(position + i));
                        }
                    } else {
                        sList.add(0, sList.remove(position));
                    }

                    // update selected item and views
                    sSelectedItem = item;
                    updateControls(call.callId, null);
                }
            }

            // done, render the data
            mAdapter.setExpanded(false);
            changeLayoutWhenExpanded(false);
        } else {
            mAdapter.setExpanded(true);
            changeLayoutWhenExpanded(true);
        }
    }

    /**
     * Resumes at most one call: the first established, locally held call found when walking
     * libsoftphone's groups in order.
     */
    private static void unholdFirst() {
        int nGroup = Softphone.Calls.getGroupCount();
        for (int iGroup = 0; iGroup < nGroup; iGroup++) {
            String groupId = Softphone.Calls.getGroup(iGroup);

            int nCall = Softphone.Calls.getGroupSize(groupId);
            for (int iCall = 0; iCall < nCall; iCall++) {
                String callId = Softphone.Calls.getCallFromGroup(groupId, iCall);
                if (Softphone.Calls.getCallState(callId) == CallState.Established && Softphone.Calls.getHoldStates(callId).local == HoldState.Held) {
                    Softphone.Calls.hold(callId, false);
                    return;
                }
            }
        }
    }

    /**
     * With exactly two groups holding live calls, switches straight to the other group's first list
     * entry. With more, lets the user pick (PICK_TYPE_SWITCH). Fewer than two is logged and ignored.
     */
    private void switchCall() {
        // Counts only groups that still have non-terminal calls, so finished calls do not make the
        // switch target ambiguous.
        int cnt = Util.getGroupsWithNonTerminalCallsCount();

        if (cnt < 2) {
            JNI.log2("In call switch click, but cnt == " + cnt + ". Error? ");
            return;
        }

        if (cnt == 2) {
            // Select the next call
            CallItem next = null;
            for (CallItem item : sList) {
                // Takes the first list entry outside the selected item's group; it may be a group
                // entry or a single call.
                if (item.equals(sSelectedItem) || sSelectedItem.group() != null && item.group() == sSelectedItem.group())
                    continue;

                next = item;
                break;
            }

            if (next == null) {
                return;
            }

            // Selection moves without reordering sList. When unholdFisrtOtherCallAfrerHangup is
            // on, everything except the new call is held.
            sSelectedItem = next;

            // Process the selected call.
            String callId = sSelectedItem.call().callId;
            if (Settings.unholdFisrtOtherCallAfrerHangup) {
                Util.holdAllButThis(callId);
            }

            // Activate call group.
            String groupId = Softphone.Calls.getGroupIdForCall(callId);
            // Activating the new call's group is what switches the audio over.
            Softphone.Calls.setActiveGroup(groupId);

            mAdapter.notifyDataSetChanged();
            updateControls(callId, null);
        } else {
            // Three or more candidate groups: the list expands in switch pick mode, and
            // onListItemClick finishes through makeSwitch.
            mAdapter.setExpanded(true);
            changeLayoutWhenExpanded(true);
            mAdapter.pickAnotherCall(CallAdapter.PICK_TYPE_SWITCH);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click counts as activity for the inactivity lock. The first if/else chain handles
        // the call-state buttons; join and split are handled by the second chain below, since
        // their ids match none of the first.
        logButtonPressed();

        if (v.getId() == R.id.answer) {
            Softphone.Calls.answerIncomingCall(sSelectedItem.call().callId, cz.dorvezo.libsoftphone.Call.DesiredMedia.voiceOnly());
        } else if (v.getId() == R.id.ignore) {
            Softphone.Calls.ignoreIncomingCall(sSelectedItem.call().callId);
        } else if (v.getId() == R.id.forward) {
            // Ignore the call.
            Softphone.Calls.ignoreIncomingCall(sSelectedItem.call().callId);

            // Forward
            Softphone.Calls.beginForward(sSelectedItem.call().callId);

            // Finish the CallActivity and go to tab activity.
            Intent intent = new Intent(this, MainTabActivity.class);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.reject) {
            Softphone.Calls.rejectIncomingCall(sSelectedItem.call().callId);
        } else if (v.getId() == R.id.retry) {
            // Find out call position
            int position = sList.indexOf(sSelectedItem);

            // Retry closes the failed call and places a new one to the same entry in the same list
            // slot. fromIntent is false, so a failed retry does not open MainTabActivity; it only
            // drops the closed call, as when a call ends.
            Softphone.Calls.close(sSelectedItem.call().callId);

            sSelectedItem = call(sSelectedItem.call().entry, false);
            if (sSelectedItem == null) {
                sList.remove(position);
                onCallRepositoryChanged(0);
                return;
            }

            // The new call takes the failed call's list slot, so the list order is unchanged.
            sList.set(position, sSelectedItem);

            updateControls(sSelectedItem.call().callId, null);
            mAdapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.hangup || v.getId() == R.id.close) {
            // Hangup and close only ask libsoftphone to close the calls; the list entries go when
            // libsoftphone reports the repository change. Only single-call hangups may resume a
            // held call through unholdFirst.
            if (sSelectedItem.isGroup()) {
                Group group = sSelectedItem.group();

                for (Call groupCall : group) {
                    Softphone.Calls.close(groupCall.callId);
                }
            } else {
                Softphone.Calls.close(sSelectedItem.call().callId);
                // resume the first held call.
                if (Settings.unholdFisrtOtherCallAfrerHangup) {
                    unholdFirst();
                }
            }

        } else if (v.getId() == R.id.switchbutton) {
            switchCall();
        } else if (v.getId() == R.id.main) {
            Intent intent = new Intent(this, MainTabActivity.class);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.keypad) {
            mWorkspaceKeypad.setChecked(true);
        } else if (v.getId() == R.id.speaker) {
            AudioRoute[] available = Util.getKnownAvailableAudioRoutes();

            // With no route or one route there is nothing to choose, so a toast explains. Two
            // routes toggle directly, and three or more open the chooser dialog.
            if (available.length <= 1) {
                int messageId = (available.length == 0) ? R.string.no_audio_route : R.string.one_audio_route;

                AndroidUtil.toast(messageId, true);
            } else if (available.length == 2) {
                // Picks the first route that differs from the current one; Receiver is the default
                // if none differs.
                final AudioRoute current = Instance.Audio.getAudioRoute();
                AudioRoute theOther = AudioRoute.Receiver;
                for (final AudioRoute route : available) {
                    if (route != current) {
                        theOther = route;
                        break;
                    }
                }
                Instance.Audio.setAudioRoute(theOther);
            } else {
                // Removing the dialog first makes onCreateDialog rebuild the list, since a dialog
                // shown once through showDialog is otherwise reused with its old route entries.
                removeDialog(5001);
                showDialog(5001);
            }
        } else if (v.getId() == R.id.transfer) {
            // The transfer is started in libsoftphone and the target is then chosen from
            // MainTabActivity, so this screen closes.
            Softphone.Calls.beginTransfer(sSelectedItem.call().callId);

            // Finish the CallActivity and go to tab activity.
            Intent intent = new Intent(this, MainTabActivity.class);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.attended_transfer) {
            if (mAdapter.isExpanded())
                return;

            // Attended transfer works only from a single call, so groups and their members get an
            // explanation dialog instead.
            if (sSelectedItem.isGroup() || sSelectedItem.call().isChild()) {
                showDialog(DIALOG_ATT_TRANSFER_GROUP_CALL);
                return;
            }

            int callsCount = Softphone.Calls.getNonTerminalCallCount();

            // Needs at least two non-terminal calls; otherwise DIALOG_ATT_TRANSFER_SINGLE_CALL
            // explains why.
            if (callsCount < 2) {
                // explain that another call is needed
                showDialog(DIALOG_ATT_TRANSFER_SINGLE_CALL);
                return;
            }

            // display pick another call
            mAdapter.setExpanded(true);
            changeLayoutWhenExpanded(true);
            mAdapter.pickAnotherCall(CallAdapter.PICK_TYPE_ATTENDED_TRANSFER);
        }

        if (v.getId() == R.id.join) {
            // Joining is ignored while the list is expanded, and when the selection is already a
            // group or one of its members.
            if (mAdapter.isExpanded() || sSelectedItem.isGroup() || sSelectedItem.call().isChild()) {
                return;
            }

            final int nCallsAvailableForJoin = Softphone.Calls.getNonTerminalCallCount();

            // No algorithms needed.
            if (nCallsAvailableForJoin <= 2) {
                // Choose the next call.
                for (int i = 0; i < sList.size(); i++) {
                    CallItem item = sList.get(i);
                    if (item == sSelectedItem || item.isGroup())
                        continue;
                    if (!CallState.isTerminal(Softphone.Calls.getCallState(item.call().callId))) {
                        join(i);
                        mAdapter.notifyDataSetChanged();
                        return;
                    }
                }
                return;
            }

            // Let the user pick the call.
            mAdapter.setExpanded(true);
            changeLayoutWhenExpanded(true);
            mAdapter.pickAnotherCall(CallAdapter.PICK_TYPE_CONFERENCE);
        } else if (v.getId() == R.id.split) {
            // Splitting a whole group breaks out, holds and detaches every member, drops the group
            // entry, and selects the last member. Splitting one member removes only that call, and
            // the group is dissolved once one call remains. Other selections return unchanged.
            Group group = sSelectedItem.group();

            if (sSelectedItem.isGroup()) {
                for (Call call : group) {
                    // Actually split the call.
                    Softphone.Calls.splitCall(call.callId);

                    // Hold the call.
                    Softphone.Calls.hold(call.callId, true);

                    call.group = null;
                }

                sList.remove(sSelectedItem);

                sSelectedItem = group.get(group.size() - 1);
            } else if (sSelectedItem.call().isChild()) {
                Call call = sSelectedItem.call();
                String groupId = Softphone.Calls.getGroupIdForCall(call.callId);

                // Actually split the call.
                Softphone.Calls.splitCall(call.callId);

                // Hold the call.
                Softphone.Calls.hold(call.callId, true);

                // Hold the remaining single call.
                if (Softphone.Calls.getGroupSize(groupId) == 1 && !Softphone.Calls.getActiveGroup().equals(groupId)) {
                    String remainingCallId = Softphone.Calls.getCallFromGroup(groupId, 0);
                    Softphone.Calls.hold(remainingCallId, true);
                }

                group.remove(sSelectedItem);

                // revert the group?
                if (group.size() == 1) {
                    group.remove(0);
                    sList.remove(group);
                }
            } else {
                return;
            }

            // The split-off selection moves to the top of the list.
            sList.remove(sSelectedItem);
            sList.add(0, sSelectedItem);

            updateControls(sSelectedItem.call().callId, null);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCheckedChanged(InCallButton view, boolean isChecked) {
        logButtonPressed();

        if (view.getId() == R.id.mute) {
            Instance.Audio.setMute(isChecked);
        } else if (view.getId() == R.id.hold) {
            // For a group, hold is applied through the group's call, and the group's active status
            // is flipped: the active group becomes the empty id, and an inactive one becomes
            // active. updateControls reads a group as held exactly when it is not the active
            // group, so both places must keep this meaning.
            if (sSelectedItem.isGroup()) {
                String callId = sSelectedItem.group().call().callId;
                Softphone.Calls.hold(callId, isChecked);

                // The call group was selected.
                String groupId = Softphone.Calls.getGroupIdForCall(callId);
                boolean active = Softphone.Calls.getActiveGroup().equals(groupId);

                // Toggle the active call group.
                if (active) {
                    Softphone.Calls.setActiveGroup("");
                } else {
                    Softphone.Calls.setActiveGroup(groupId);
                }
            } else {
                Softphone.Calls.hold(sSelectedItem.call().callId, isChecked);

                // Resuming a single call also makes its group active, but only when that group
                // contains just this call.
                if (!isChecked) {
                    // Activate group of the selected call if
                    // the selected call is a single one.
                    String groupId = Softphone.Calls.getGroupIdForCall(sSelectedItem.call().callId);
                    if (Softphone.Calls.getGroupSize(groupId) == 1) {
                        Softphone.Calls.setActiveGroup(groupId);
                    }
                }
            }
        } else if (view.getId() == R.id.record) {
            String callId = sSelectedItem.call().callId;

            // Recording is started or paused per libsoftphone group of the selected call. Repeated
            // checks are guarded by the current record state, and a failed start shows a toast.
            if (isChecked) {
                if (Softphone.Calls.getRecordState(callId) != RecordState.Recording) {
                    String groupId = Softphone.Calls.getGroupIdForCall(callId);

                    if (!Softphone.Calls.startRecord(groupId)) {
                        Toast.makeText(getApplicationContext(), R.string.call_recording_failed, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (Softphone.Calls.getRecordState(callId) == RecordState.Recording) {
                    String groupId = Softphone.Calls.getGroupIdForCall(callId);

                    Softphone.Calls.pauseRecord(groupId);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        logButtonPressed();

        // Maps the checked radio to a pager page by counting only the enabled radios before it,
        // because WorkspaceAdapter drops the pages of disabled ones. For example, if the first
        // radio is disabled and the second is checked, page 0 is chosen.
        int positition = 0;

        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);

            if (group.getChildAt(i).getId() == checkedId) {
                mPager.setCurrentItem(positition);
                break;
            }

            if (child.isEnabled())
                positition++;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        logButtonPressed();

        // When the workspace radios are hidden there is nothing to sync.
        if (mWorkspace.getVisibility() != View.VISIBLE)
            return;

        // The inverse of the radio-to-page mapping: the page index is counted down across enabled
        // radios only. Page 1 passes the first enabled radio (1 is not 0) and checks the second.
        for (int i = 0; i < mWorkspace.getChildCount(); i++) {
            RadioButton radio = (RadioButton) mWorkspace.getChildAt(i);

            if (radio.isEnabled()) {
                if (position-- == 0) {
                    radio.setChecked(true);
                    break;
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Any pager scroll cancels the pending keypad press, so the delayed DTMF message finds
        // null and plays nothing.
        mPressedButton = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        logButtonPressed();

        boolean consumed = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPressedButton = view;

                // The tone starts 55 ms after touch-down, in mDTFHandler. A lift within that time
                // has already cleared mPressedButton, so no tone plays.
                mDTFHandler.sendMessageDelayed(new Message(), 55);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Log.d("CallActivity", "ontouch - MotionEvent.ACTION_CANCEL");

                // dtmfOff runs on every release or cancel, whether or not a tone started.
                Instance.Audio.dtmfOff();

                view.setPressed(false);

                mPressedButton = null;
                break;

            default:
                // Moves and other actions are not consumed, so the view's own handling still
                // applies.
                consumed = false;
                break;
        }

        return consumed;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses made while the software lock overlay is up do not reset the inactivity
        // clock.
        if (mSwLockLayout.getVisibility() != View.VISIBLE) {
            logButtonPressed();
        }

        boolean consumed = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys are always consumed here and go to VoiceUnit instead of the system
                // handler.
                VoiceUnit.volumeUp(0);
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                VoiceUnit.volumeDown(0);
                break;

            case KeyEvent.KEYCODE_BACK:
                // While the lock overlay is visible, Back is consumed and ignored. Otherwise it
                // deliberately falls through to the default case.
                if (mSwLockLayout.getVisibility() == View.VISIBLE)
                    break;

            default:
                consumed = super.onKeyDown(keyCode, event);
                break;
        }

        return consumed;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values.length == 0)
            return;

        // A reading above 3, or equal to the sensor's maximum range, counts as far and unlocks.
        // Anything else locks, but only when VoiceUnit.isProximity() returns true. For a sensor
        // with a maximum range of 5, a reading of 5 unlocks and a reading of 0 locks.
        float value = event.values[0];
        if (value > 3 || value == mProximitySensor.getMaximumRange()) {
            if (mScreenLock != null) {
                mScreenLock.unlock();
            }
        } else if (VoiceUnit.isProximity() && mScreenLock != null) {
            mScreenLock.lock();
        }
    }

    /**
     * Also called directly from onResume and from a failed retry; the action argument is not read.
     * Items are dropped in three passes: collect the single calls by id, strike every id
     * libsoftphone still lists, then remove what is left from sList.
     */
    @Override
    public void onCallRepositoryChanged(int action) {
        // Remove the calls that libsoftphone does not know about anymore.

        int nGroup;

        Iterator<CallItem> it;
        HashMap<String, Call> calls = new HashMap<String, Call>(sList.size());

        // start with every single call item
        it = sList.iterator();
        while (it.hasNext()) {
            CallItem item = it.next();

            // Group entries are skipped; they are removed only when they fall to one member below.
            if (item.isGroup())
                continue;

            Call call = (Call) item;
            calls.put(call.callId, call);
        }

        // remove the callIds still present in libsoftphone from the map
        nGroup = Softphone.Calls.getGroupCount();
        for (int iGroup = 0; iGroup < nGroup; iGroup++) {
            String groupId = Softphone.Calls.getGroup(iGroup);

            int nCall = Softphone.Calls.getGroupSize(groupId);
            for (int iCall = 0; iCall < nCall; iCall++) {
                String callId = Softphone.Calls.getCallFromGroup(groupId, iCall);
                calls.remove(callId);
            }
        }

        // remove from the list all call items left in the map
        for (Call call : calls.values()) {
            // A vanished member call is also removed from its Group, and a group left with one
            // member is dissolved. The survivor is detached and keeps its own entry.
            if (call.isChild()) {
                Group group = call.group;

                group.remove(call);

                // revert the group?
                if (group.size() == 1) {
                    group.remove(0);
                    sList.remove(group);
                }
            }

            sList.remove(call);
        }

        // No calls left: the screen closes, and nothing below runs.
        if (sList.isEmpty()) {
            finish();
            return;
        }

        if (sList.size() == 1) {
            Settings.accountManagement.setExpanded(this, false);
        }

        // removed selected item => select the first item of the list
        if (!sList.contains(sSelectedItem)) {
            if (mAdapter.isPickingAnotherCall()) {
                mAdapter.setExpanded(false);
            }

            changeLayoutWhenExpanded(false);

            sSelectedItem = sList.get(0);
            updateControls(sSelectedItem.call().callId, null);

            mAdapter.notifyDataSetChanged();
        } else if (sList.size() == 1) {
            if (mAdapter.isPickingAnotherCall()) {
                mAdapter.setExpanded(false);
            }

            changeLayoutWhenExpanded(false);
            mGroupView.setVisibility(Settings.call6ButtonsHiddenStateBottomLine);
        }
    }

    /**
     * Resets every ZRTP widget and clears the action background; showZrtpGui then shows only the
     * pieces that apply. Both run on every timer tick and on every updateControls.
     */
    protected void hideZrtpGui() {
        // hide zrtp widgets
        mDismissView.setVisibility(View.GONE);
        mTrustView.setVisibility(View.GONE);
        mDontTrustView.setVisibility(View.GONE);
        mVerified.setVisibility(View.GONE);
        mMessageTitle.setVisibility(View.GONE);
        mMessageText.setVisibility(View.GONE);
        mMessageCallerId.setVisibility(View.GONE);
        mActionBackgroundLayout.setBackgroundColor(0);
    }

    public void setZrtpTextsVisible() {
        mActionBackgroundLayout.setBackgroundColor(Color.BLACK);
        mMessageText.setVisibility(View.VISIBLE);
        mMessageTitle.setVisibility(View.VISIBLE);
    }

    protected void showZrtpGui(String callId, CallState state) {
        // check if libsoftphone says enrollment or sas verification is needed
        // then show corresponding ui

        if (state == CallState.Established || state == CallState.Trying || state == CallState.Ringing) {
            int sasLength;
            String title;
            mMessageTitle.setTypeface(Typeface.DEFAULT);
            InstanceEx.Calls.RTPSecurity security = Softphone.Calls.getSecurity(callId);
            if (security.keyExchange == InstanceEx.Calls.RTPSecurity.KeyExchange.Zrtp) {
                // While keys are still being exchanged, and the notice was not dismissed, only a
                // waiting message and the dismiss button are shown.
                if (security.state == InstanceEx.Calls.RTPSecurity.State.KeyExchange && !Softphone.Calls.isZrtpSasDismissed(callId)) {
                    mMessageTitle.setText(R.string.key_exchange);
                    mMessageText.setText(R.string.hold_on_keys);
                    mDismissView.setVisibility(View.VISIBLE);
                    setZrtpTextsVisible();
                } else {
                    sasLength = security.zrtp.sas.length();

                    title = security.zrtp.sas;

                    mMessageTitle.setText(title);

                    // Monospace applies only to 4- or 6-character SAS strings.
                    if (sasLength == 4 || sasLength == 6) {
                        mMessageTitle.setTypeface(Typeface.MONOSPACE);
                    }
                    // The PBX enrollment path takes priority over plain SAS verification. It needs
                    // a non-empty SAS and an enrollment that was not dismissed.
                    if (security.zrtp.pbxEnrollment && sasLength > 0 && !Softphone.Calls.isZrtpEnrollmentDismissed(callId)) {
                        String callerId = Softphone.Calls.getZrtpCallerId(callId);

                        if (callerId.length() > 0) {
                            mMessageCallerId.setText(callerId);
                            mMessageCallerId.setVisibility(View.VISIBLE);
                        }

                        // When both bits 8 and 0x10 of cacheEntryFlags are set, the don't-trust
                        // button is offered; otherwise the trust button is. Both toggle the same
                        // setting.
                        if ((security.zrtp.cacheEntryFlags & 8) != 0 && (security.zrtp.cacheEntryFlags & 0x10) != 0) {
                            mMessageText.setText(R.string.offering_enrollment);
                            mDontTrustView.setVisibility(View.VISIBLE);
                        } else {
                            mMessageText.setText(R.string.enrolled_offering_enrollment);
                            mTrustView.setVisibility(View.VISIBLE);
                        }

                        setZrtpTextsVisible();
                    } else if (sasLength > 0 && !Softphone.Calls.isZrtpSasDismissed(callId)) {
                        mDismissView.setVisibility(View.VISIBLE);

                        if ((security.zrtp.cacheEntryFlags & 0x20) != 0 && !security.zrtp.cacheMismatch) {
                            String label = Softphone.Calls.getZrtpCallerId(callId);
                            if (label.length() == 0) {
                                mMessageText.setText(R.string.unknown_party);
                            } else {
                                mMessageText.setText(label);
                            }
                            mPartyVerified = true;
                            mMessageText.setVisibility(View.VISIBLE);
                        } else {
                            // A cache mismatch turns the text red. Otherwise the user is asked to
                            // compare, and the verified button opens the naming dialog.
                            if (security.zrtp.cacheMismatch) {
                                mMessageText.setTextColor(Color.RED);
                                mMessageText.setText(R.string.cache_mismatch);
                            } else {
                                mMessageText.setText(R.string.please_compare);
                            }
                            mVerified.setVisibility(View.VISIBLE);
                        }

                        setZrtpTextsVisible();
                    }
                }
            }
        }
    }

    protected void updateZrtpGui() {
        hideZrtpGui();
        // Group selections never get the ZRTP panel.
        if (!sSelectedItem.isGroup()) {
            Call call = sSelectedItem.call();
            String callId = call.callId;
            CallState state = Softphone.Calls.getCallState(callId);
            showZrtpGui(callId, state);
        }
    }

    @Override
    public void onCallStateChanged(String callId, CallState state) {
        // Only rows currently visible in the ListView are rebound; off-screen rows are bound when
        // the adapter next builds them.
        for (int viewIndex = 0; viewIndex < mListView.getChildCount(); viewIndex++) {
            View view = mListView.getChildAt(viewIndex);
            ViewCall call = getViewCall(view);
            if (callId.equals(call.callId)) {
                mAdapter.bindState(view, callId, state);
            }
        }

        // For a group selection, the row rebinding above is the whole update.
        if (sSelectedItem.isGroup())
            return;

        if (callId.equals(sSelectedItem.call().callId)) {
            // The reported state is passed on, so updateControls does not query libsoftphone
            // again.
            updateControls(callId, state);

            switch (state) {
                case Terminated:
                    // With no proximity sensor, the timeout lock is lifted when the call ends, and
                    // the press time is reset so the lock does not re-engage at once.
                    if (mScreenLock != null && mProximitySensor == null) {
                        mScreenLock.unlock();
                    }
                    logButtonPressed();
                    break;

                default:
                    // ignore other call states.
                    break;
            }
        } else {
            // A change to another call can still alter the selected call's controls, such as the
            // switch button that depends on the number of live groups, so the controls are
            // recomputed.
            updateControls(sSelectedItem.call().callId, Softphone.Calls.getCallState(sSelectedItem.call().callId));
        }
    }

    @Override
    public void onCallHoldChanged(String callId, HoldStates hold) {

        for (int index = 0; index < mListView.getChildCount(); index++) {
            View callView = mListView.getChildAt(index);
            ViewCall callTag = getViewCall(callView);
            String callTagId = callTag.callId;
            // Rows whose tag has no call id are rebound in full against sSelectedItem; call rows
            // only get their hold state refreshed.
            if (callTagId == null) {
                mAdapter.bindView(callView, sSelectedItem);
            } else {
                if (callId.equals(callTagId)) {
                    mAdapter.bindState(callView, callId, hold);
                }
            }
        }
    }

    @Override
    public void onCallRate(String callId) {
        for (int index = 0; index < mListView.getChildCount(); index++) {
            View callView = mListView.getChildAt(index);
            ViewCall callTag = getViewCall(callView);
            // Matches rows by call id and uses the account id stored in the row tag to bind the
            // balance.
            if (callId.equals(callTag.callId)) {
                mAdapter.bindBalance(callView, callId, callTag.accountId);
            }
        }
    }

    @Override
    public void run() {
        // A tick posted just before finish() can still arrive, so it is dropped.
        if (isFinishing())
            return;

        // update list view timers
        for (int viewIndex = 0; viewIndex < mListView.getChildCount(); viewIndex++) {
            View view = mListView.getChildAt(viewIndex);
            ViewCall viewCall = getViewCall(view);

            // Rows without a call id have no timer to update.
            if (viewCall.callId == null) {
                continue;
            }

            mAdapter.bindTimer(view, viewCall.callId, Softphone.Calls.getCallState(viewCall.callId));
        }

        int packetLoss = 0, jitter = 0;
        String callId = sSelectedItem.call().callId;

        if (callId != null) {
            cz.dorvezo.libsoftphone.Call.Statistics stat = Softphone.Calls.getStatistics(callId);
            packetLoss = stat.jitterBufferPacketLossPercentage;
            // maxJitter is divided by 8 and rounded half up. For example, maxJitter 100 gives
            // (int)(12.5 + 0.5) = 13, shown as "13 ms".
            jitter = (int) ((stat.maxJitter / 8.0) + 0.5);
        }

        TextView jitterView = (TextView) findViewById(R.id.jitter);
        TextView packetLossView = (TextView) findViewById(R.id.packet_loss);
        TextView output_boost = (TextView) findViewById(R.id.output_boost);
        TextView input_boost = (TextView) findViewById(R.id.input_boost);

        jitterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
        packetLossView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
        output_boost.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
        input_boost.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

        if (jitterView != null) {
            String value = getResources().getString(R.string.jitter);
            value += ": " + jitter + " ms";

            jitterView.setText(value);
        }

        if (packetLossView != null) {
            String value = getResources().getString(R.string.packet_loss);
            value += ": " + packetLoss + "%";

            packetLossView.setText(value);
        }

        // The timeout lock applies only without a proximity sensor and only to established calls.
        // Once 10000 ms pass without a press, lock() is called again on every tick.
        if (mScreenLock != null && mProximitySensor == null && isEstablished()) {
            long current = Calendar.getInstance().getTimeInMillis();

            if (current - sLastButtonClick > LOCK_TIMEOUT * 1000) {
                mScreenLock.lock();
            }
        }

        // Refreshed every second, so ZRTP state changes appear without a separate callback.
        updateZrtpGui();
    }

    @Override
    public CallStates getGroupStateFunctions() {
        CallStates state = new CallStates();

        state.main = true;
        state.mute = true;
        state.speaker = true;
        state.keypad = true;
        state.hold = true;
        state.record = !SoftphoneApplication.sAppContext.recordingDisabled.get().booleanValue();
        state.group = true;
        // Transfer needs a business build and a non-group selection.
        state.transfer = Util.isBusiness() && !sSelectedItem.isGroup();
        state.close = false;
        state.hangup = true;
        state.workspace = true;
        state.switchbutton = Util.getGroupsWithNonTerminalCallsCount() <= 1 ? false : true;

        return state;
    }

    @Override
    public CallStates getCallStateFunctions(CallState callState, List<?> entries) {
        CallStates state = new CallStates();

        switch (callState) {
            // Incoming trying and ringing deliberately fall through into IncomingIgnored: they add
            // the ignore button to the answer, reject and optional forward buttons.
            case IncomingTrying:
            case IncomingRinging:
                state.ignore = true;

            case IncomingIgnored:
                state.main = true;
                state.mute = true;
                state.speaker = true;
                state.answer = true;
                state.reject = true;
                state.forward = PreferencesUtil.getBooleanPreference("adhocForwarding");
                break;

            // Outgoing setup offers no hold, transfer or group controls yet.
            case Trying:
            case Ringing:
                state.main = true;
                state.mute = true;
                state.speaker = true;
                state.keypad = true;
                state.record = !SoftphoneApplication.sAppContext.recordingDisabled.get().booleanValue();
                state.hangup = true;

                break;

            case Established:
                state.main = true;
                state.mute = true;
                state.speaker = true;
                state.keypad = true;
                state.hold = true;
                state.record = !SoftphoneApplication.sAppContext.recordingDisabled.get().booleanValue();
                state.transfer = Util.isBusiness();
                // The join/split switcher appears only in business builds and only when more than
                // one group has live calls.
                state.group = Util.isBusiness() && Util.getGroupsWithNonTerminalCallsCount() > 1;
                state.hangup = true;

                break;

            // Failed calls offer retry, which redials in place, and close.
            case Busy:
            case Error:
            case Unauthorized:
                state.main = true;
                state.mute = true;
                state.speaker = true;
                state.retry = true;
                state.close = true;

                break;

            // Any other state, such as a terminated call, yields null, and updateControls then
            // leaves every control as it was.
            default:
                return null;
        }

        state.workspace = true;
        // Switch needs the hangup button shown and at least two groups with live calls.
        state.switchbutton = Util.getGroupsWithNonTerminalCallsCount() <= 1 || !state.hangup ? false : true;

        return state;
    }

    /**
     * When callState is null, the selected call's state is read from libsoftphone; callers that
     * just received a state pass it in.
     */
    public void updateControls(String callId, CallState callState) {
        CallStates state;

        if (sSelectedItem.isGroup()) {
            state = mWhitelabelCallActivity.getGroupStateFunctions();
        } else {
            CallState _callState = (callState == null) ? Softphone.Calls.getCallState(callId) : callState;
            state = mWhitelabelCallActivity.getCallStateFunctions(_callState, sList);
        }

        if (state == null) {
            return;
        }

        if (state.mute) {
            mMuteView.setChecked(Instance.Audio.isMute());
        }

        if (state.speaker) {
            mSpeakerView.setChecked(Instance.Audio.getAudioRoute() == AudioRoute.Speaker);
        }

        if (state.hold) {
            boolean hold;

            // The checked-change listener is removed while the state is synced, so setChecked does
            // not send a hold command back to libsoftphone.
            mHoldView.setOnCheckedChangeListener(null);

            if (sSelectedItem.isGroup()) {
                String groupId = Softphone.Calls.getGroupIdForCall(sSelectedItem.call().callId);
                // A group counts as held whenever it is not the active group; this matches how
                // onCheckedChanged toggles the active group.
                hold = !Softphone.Calls.getActiveGroup().equals(groupId);
            } else {
                hold = Softphone.Calls.getHoldStates(callId).local == HoldState.Held;
            }

            mHoldView.setChecked(hold);
            mHoldView.setOnCheckedChangeListener(this);
        }

        if (state.record) {
            // The same detach and reattach as for hold, so syncing cannot start or pause a
            // recording.
            mRecordView.setOnCheckedChangeListener(null);
            mRecordView.setChecked(Softphone.Calls.getRecordState(callId) == RecordState.Recording);
            mRecordView.setOnCheckedChangeListener(this);
        }

        if (state.group) {
            // Show split for groups and their calls, join otherwise.
            InCallButton groupView = (sSelectedItem.isGroup()
                    || sSelectedItem.call().isChild())
                    ? mSplitView : mJoinView;
            mGroupView.setDisplayedChild(mGroupView.indexOfChild(groupView));
        }

        // Top-row and bottom-row buttons use separate hidden states from Settings.
        mMainView.setVisibility(state.main ? View.VISIBLE : Settings.call6ButtonsHiddenStateTopLine);
        mMuteView.setVisibility(state.mute ? View.VISIBLE : Settings.call6ButtonsHiddenStateTopLine);
        mSpeakerView.setVisibility(state.speaker ? View.VISIBLE : Settings.call6ButtonsHiddenStateTopLine);

        mKeypadView.setVisibility(state.keypad ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);
        mHoldView.setVisibility(state.hold ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);
        mRecordView.setVisibility(state.record ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);
        mGroupView.setVisibility(state.group ? View.VISIBLE : Settings.call6ButtonsHiddenStateBottomLine);

        // Transfer buttons become INVISIBLE rather than the configured hidden state when the group
        // switcher is shown, so they keep their layout space.
        mTransferView.setVisibility(state.transfer ? View.VISIBLE : state.group ? View.INVISIBLE : Settings.call6ButtonsHiddenStateBottomLine);

        mAttendedTransferView.setVisibility(state.transfer ? View.VISIBLE : state.group ? View.INVISIBLE : Settings.call6ButtonsHiddenStateBottomLine);

        mAnswerView.setVisibility(state.answer ? View.VISIBLE : View.GONE);
        mForwardView.setVisibility(state.forward ? View.VISIBLE : View.GONE);
        mIgnoreView.setVisibility(state.ignore ? View.VISIBLE : View.GONE);
        mRejectView.setVisibility(state.reject ? View.VISIBLE : View.GONE);
        mRetryView.setVisibility(state.retry ? View.VISIBLE : View.GONE);
        mCloseView.setVisibility(state.close ? View.VISIBLE : View.GONE);
        mHangupView.setVisibility(state.hangup ? View.VISIBLE : View.GONE);
        mSwitchView.setVisibility(state.switchbutton ? View.VISIBLE : View.GONE);

        mHangupCall.setCompoundDrawablesWithIntrinsicBounds(Assets.Images.hangupIcon.asDrawable(), null, null, null);
        // When both hangup and switch are shown, both become icon-only with a spacer between them;
        // otherwise they show text and no spacer.
        if (state.switchbutton && state.hangup) {
            mHangupCall.setText("");
            mHangupCall.setCompoundDrawablePadding(0);
            mSwitchButton.setText("");
            mSwitchButton.setCompoundDrawablesWithIntrinsicBounds(Assets.Images.switchIcon.asDrawable(), null, null, null);
            findViewById(R.id.space).setVisibility(View.VISIBLE);
        } else {
            mHangupCall.setText(R.string.hangup);
            mHangupCall.setCompoundDrawablePadding(5);
            mSwitchButton.setText(R.string.switchtext);
            mSwitchButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            findViewById(R.id.space).setVisibility(View.GONE);
        }
        // The keypad radio is disabled and hidden along with the keypad function, and setEnabled
        // then drops the matching pager page.
        mWorkspaceKeypad.setEnabled(state.keypad);

        if (!state.keypad) {
            mWorkspaceKeypad.setVisibility(View.GONE);
        } else {
            mWorkspaceKeypad.setVisibility(View.VISIBLE);
        }

        ((WorkspaceAdapter) mPager.getAdapter()).setEnabled(mPager, state);

        if (state.workspace) {
            // If the keypad page was showing but is no longer allowed, the view moves to
            // functions. Otherwise the radio-to-page mapping is re-run, because page indices may
            // have shifted.
            if (mWorkspaceKeypad.isChecked() && !state.keypad) {
                mWorkspaceFunctions.setChecked(true);
            } else {
                onCheckedChanged(mWorkspace, mWorkspace.getCheckedRadioButtonId());
            }

            mWorkspace.setVisibility(View.VISIBLE);
        } else {
            mWorkspaceFunctions.setChecked(true);
            mWorkspace.setVisibility(View.GONE);
        }

        updateZrtpGui();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        logButtonPressed();

        if (mSwLockLayout != null) {
            // If proximity sensor is not enabled handle unlocking
            if (!PreferencesUtil.getBooleanPreference("proximitySensor")) {
                if (mScreenLock != null) {
                    mScreenLock.unlock();
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Static, so the adapter or other code can reset the inactivity clock without an activity
     * reference.
     */
    public static void logButtonPressed() {
        sLastButtonClick = Calendar.getInstance().getTimeInMillis();
    }

    private boolean isEstablished() {
        boolean established = false;
        // A group counts as established when any one of its members is.
        if (sSelectedItem != null) {
            if (sSelectedItem.isGroup()) {
                Group group = sSelectedItem.group();
                for (Call call : group) {
                    CallState state = Softphone.Calls.getCallState(call.callId);
                    if (state == CallState.Established) {
                        established = true;
                        break;
                    }
                }
            } else {
                Call call = sSelectedItem.call();
                CallState state = Softphone.Calls.getCallState(call.callId);
                if (state == CallState.Established) {
                    established = true;
                }
            }
        }
        return established;
    }

    public void setUpSeekBars() {
        SeekBar inBoostBar = (SeekBar) findViewById(R.id.input_boost_seek_bar);
        SeekBar outBoostBar = (SeekBar) findViewById(R.id.output_boost_seek_bar);

        if (inBoostBar != null) {
            // Each bar runs from 0 to 15 and maps to a boost of -7 to +8 through an offset of 7. A
            // stored "-2" shows as progress 5, and progress 10 stores "3". The stored options must
            // parse as integers.
            inBoostBar.setMax(15);

            int inboost = Integer.valueOf(Instance.Settings.getOptionValue("volumeBoostMicrophone"));
            // Progress is set before the listener is attached, so the initial value is not written
            // back.
            inBoostBar.setProgress(inboost + 7);

            inBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Each change is stored, announced to libsoftphone and saved to persistent
                    // data at once.
                    Instance.Settings.setOptionValue("volumeBoostMicrophone", Integer.valueOf(progress - 7).toString());
                    Instance2.Settings.triggerSettingsChanged();
                    Instance2.System.savePersistentData();
                }
            });
        }

        if (outBoostBar != null) {
            outBoostBar.setMax(15);

            int outboost = Integer.valueOf(Instance.Settings.getOptionValue("volumeBoostPlayback"));
            outBoostBar.setProgress(outboost + 7);

            outBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    Instance.Settings.setOptionValue("volumeBoostPlayback", Integer.valueOf(progress - 7).toString());
                    Instance2.Settings.triggerSettingsChanged();
                    Instance2.System.savePersistentData();
                }
            });
        }
    }


    /**
     * Gives other code the base class's onCreateDialog, bypassing the override below.
     */
    public Dialog superOnCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SECURE_INFO: {
                String title = "";
                String message = "";

                // The title stays empty unless a SAS exists. The message is built in order: the
                // caller id or "unknown party" for ZRTP, a PBX trust line when mitm is set
                // (trusted when bit 0x10 of cacheEntryFlags is set), and then the long
                // cipher-suite description.
                if (sSecurity.zrtp.sas != null && sSecurity.zrtp.sas.length() > 0) {
                    title = "SAS " + sSecurity.zrtp.sas;
                }

                if (sSecurity.keyExchange == InstanceEx.Calls.RTPSecurity.KeyExchange.Zrtp) {
                    if (sZrtpCallerId.length() == 0) {
                        message = "unknown party";
                    } else {
                        message = sZrtpCallerId;
                    }

                    message += "\n";
                }

                if (sSecurity.zrtp.mitm) {
                    if ((sSecurity.zrtp.cacheEntryFlags & 0x10) != 0) {
                        message += "PBX: trusted";
                    } else {
                        message += "PBX: untrusted";
                    }
                    message += "\n";
                }

                message += sSecurity.cipherSuiteDescrLong;

                return Util.createAlertDialog(this, title, message, null, null, Integer.valueOf(R.string.ok), null);
            }

            case DIALOG_CALLER_ID: {
                final Call call = sSelectedItem.call();
                Dialog dialog;
                boolean pbx = true;
                final EditText editText = new EditText(this);
                // The field is prefilled with the stored ZRTP caller id. When that is empty, it
                // falls back to the call record's number for a direct peer or "PBX" for a PBX.
                // Because showDialog reuses the dialog once built, this prefill happens only on
                // first creation.
                if (call != null && call.callId != null) {
                    pbx = Softphone.Calls.getSecurity(call.callId).zrtp.mitm;
                    String oldZrtpCallerId = Softphone.Calls.getZrtpCallerId(call.callId);

                    if (!pbx && oldZrtpCallerId.length() == 0) {
                        oldZrtpCallerId = Softphone.Calls.getCallRecord(call.callId).number;
                    } else if (pbx && oldZrtpCallerId.length() == 0) {
                        oldZrtpCallerId = "PBX";
                    }

                    editText.setText(oldZrtpCallerId);
                }

                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
                editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                dialog = Util.createAlertDialog(this, Integer.valueOf(pbx ? R.string.pbx_name : R.string.party_name), editText, Integer.valueOf(R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Call call = sSelectedItem.call();
                                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                if (call == null || call.callId == null) {
                                    return;
                                }

                                // Cancelling marks the SAS unverified unless the party was already
                                // verified, for example through the cached-label branch of
                                // showZrtpGui.
                                if (!mPartyVerified) {
                                    Softphone.Calls.setZrtpSasVerified(call.callId, false);
                                }
                            }
                        }, Integer.valueOf(R.string.confirm), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Call call = sSelectedItem.call();
                                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                if (call == null || call.callId == null) {
                                    return;
                                }

                                // Confirming stores the name, marks the SAS verified and shows the
                                // name in the ZRTP message text.
                                Softphone.Calls.setZrtpCallerId(call.callId, editText.getText().toString());
                                mPartyVerified = true;
                                mMessageText.setText(editText.getText().toString());
                                Softphone.Calls.setZrtpSasVerified(call.callId, true);
                            }
                        });


                // The dialog cannot be dismissed with Back; one of the two buttons must be chosen.
                dialog.setCancelable(false);
                return dialog;
            }

            case DIALOG_ATT_TRANSFER_SINGLE_CALL:
                return Util.createAlertDialog(this, Integer.valueOf(R.string.no_suitable_calls), Integer.valueOf(R.string.att_transfer_one_call), null, null, Integer.valueOf(R.string.ok), null);

            case DIALOG_ATT_TRANSFER_GROUP_CALL:
                return Util.createAlertDialog(this, Integer.valueOf(R.string.no_suitable_calls), Integer.valueOf(R.string.att_transfer_group_call), null, null, Integer.valueOf(R.string.ok), null);

            case 5001:
                // audio route selection
                mSelectedRoute = Instance.Audio.getAudioRoute();
                mAudioRoutes = Util.getKnownAvailableAudioRoutes();

                AudioRoute current = Instance.Audio.getAudioRoute();

                int selected = 0;

                // Labels come from the comma-separated route names, while the click picks from
                // mAudioRoutes by the same index, so the two lists must line up. For example,
                // "Receiver,Speaker" with Speaker current preselects index 1.
                String unparsedstr = Instance.Audio.getAvailableAudioRoutes();
                CharSequence[] items = unparsedstr.split(",");

                for (int i = 0; i < items.length; i++) {
                    if (items[i].equals(AudioRoute.BluetoothSCO.name())) {
                        items[i] = getResources().getText(R.string.bluetooth);
                        if (current == AudioRoute.BluetoothSCO) {
                            selected = i;
                        }
                    } else if (items[i].equals(AudioRoute.Speaker.name())) {
                        items[i] = getResources().getText(R.string.speaker);
                        if (current == AudioRoute.Speaker) {
                            selected = i;
                        }
                    } else if (items[i].equals(AudioRoute.Receiver.name())) {
                        items[i] = getResources().getText(R.string.receiver);
                        if (current == AudioRoute.Receiver) {
                            selected = i;
                        }
                    }
                }

                return new AlertDialog.Builder(this).setCustomTitle(Util.createDialogTitle(this, getString(R.string.select_audio_route)))
                        .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen route is applied at once and the dialog closes.
                                mSelectedRoute = mAudioRoutes[which];
                                Instance.Audio.setAudioRoute(mSelectedRoute);
                                dialog.dismiss();
                            }
                        }).create();

        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onAudioRouteChanged() {
        initSpeakerView();
    }

    public void changeLayoutWhenExpanded(boolean expand) {
        if (expand) {
            if (Util.isBusiness()) {
                // The business layout takes FrameLayout params and the standard layout
                // RelativeLayout params. Expanded, the list fills the screen over a
                // half-transparent background and the action area is hidden; collapsed, it wraps
                // its content and the actions return.
                mListLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            } else {
                mListLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
            }
            mListLayout.setBackgroundResource(R.drawable.call_half_alpha);
            mActionLayout.setVisibility(View.GONE);
        } else {
            if (Util.isBusiness()) {
                mListLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            } else {
                mListLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            }
            mListLayout.setBackgroundColor(0);
            mActionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        String callId = sSelectedItem.call().callId;
        InstanceEx.Calls.RTPSecurity security = Softphone.Calls.getSecurity(callId);

        logButtonPressed();

        // The only item, "Rename party", is added just for ZRTP calls. Returning true lets the
        // menu key work, which onPrepareOptionsMenu also uses to unlock.
        if (security.keyExchange == InstanceEx.Calls.RTPSecurity.KeyExchange.Zrtp) {

            menu.add("Rename party");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item opens the caller-id dialog, but only after the party has been verified.
        if (!mPartyVerified) {
            return false;
        }


        if (sSelectedItem.call().callId != null) {
            showDialog(DIALOG_CALLER_ID);
        }

        return true;
    }


    public void superOnCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Only the field changes; the ListView keeps the adapter set in onCreate unless setListAdapter
     * is also called.
     */
    public void setCustomCallAdapter(CallAdapter customAdapter) {
        this.mAdapter = customAdapter;
    }

    @Override
    public void onCallTransferChanged(String callId) {
        // An offered transfer is accepted at once with voice only and appended to the end of sList
        // on the default account; the selection stays the same.
        String transferCallId = InstanceEx.Calls.acceptOfferedTransfer(callId, cz.dorvezo.libsoftphone.Call.DesiredMedia.voiceOnly());
        Call callToAdd = new Call(InstanceEx.Registration.getDefaultAccountId(), transferCallId);
        sList.add(callToAdd);
    }

    /**
     * Serves the pager's own child views as pages instead of inflating new ones. Each view is
     * tagged with its original index so the order can be restored. setEnabled rebuilds the enabled
     * set from the current CallStates, and getItemPosition reports dropped views as POSITION_NONE
     * so the pager removes them.
     */
    public static final class WorkspaceAdapter extends PagerAdapter {

        private final ArrayList<View> mDisabled;
        private final ArrayList<View> mEnabled;

        public WorkspaceAdapter(ViewPager pager) {
            int count = pager.getChildCount();

            mDisabled = new ArrayList<View>(count);
            mEnabled = new ArrayList<View>(count);

            for (int index = 0; index < count; index++) {
                View view = pager.getChildAt(index);
                // The index tag is the sort key in setEnabled, and tag 0 marks the page dropped
                // when the keypad is not allowed.
                view.setTag(Integer.valueOf(index));
                mEnabled.add(view);
            }
        }

        public void setEnabled(ViewPager pager, CallStates state) {
            int oldSize = mEnabled.size();

            // All pages are merged back and sorted by tag, and then the keypad page is removed if
            // needed. For example, pages 0 and 1 with keypad off give enabled [1] and disabled
            // [0]; when the keypad returns, both merge into [0, 1].
            mEnabled.addAll(mDisabled);
            mDisabled.clear();

            Collections.sort(mEnabled, new Comparator<View>() {
                @Override
                public int compare(View v1, View v2) {
                    return ((Integer) v1.getTag()).intValue() - ((Integer) v2.getTag()).intValue();
                }
            });

            if (!state.keypad) {
                int i = 0;
                for (View view : mEnabled) {
                    if (view.getTag().toString().equals("0")) {
                        mDisabled.add(mEnabled.remove(i));
                        break;
                    }
                    i++;
                }
            }

            // The pager is notified only when the page count changed, which avoids needless
            // relayouts on every updateControls.
            if (oldSize != mEnabled.size()) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mEnabled.size();
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // The view is already a child of the pager, so it is only made visible and is not
            // added to the container; destroyItem hides it again.
            View view = mEnabled.get(position);
            view.setVisibility(View.VISIBLE);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((View) object).setVisibility(View.GONE);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public int getItemPosition(Object object) {
            int position = mEnabled.indexOf(object);
            return (position == -1) ? POSITION_NONE : position;
        }
    }

    /**
     * Inner class that works on the activity's lock overlay; the Context argument is not used.
     * lock() shows the overlay over the controls and hides the status bar, and unlock() reverses
     * both.
     */
    public class ScreenLockSoftware {

        public ScreenLockSoftware(Context context) {
        }

        public void lock() {
            if (mSwLockLayout != null) {
                mSwLockLayout.setVisibility(View.VISIBLE);
                if (mPressMenuView != null) {
                    // The press-menu hint appears only without the proximity sensor, since only
                    // then does the menu key unlock in onPrepareOptionsMenu.
                    mPressMenuView.setVisibility(PreferencesUtil.getBooleanPreference("proximitySensor") ? View.GONE : View.VISIBLE);
                }

                // Hide the android status bar
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        public void unlock() {
            if (mSwLockLayout != null) {
                mSwLockLayout.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Used when the hardwareLock preference is on. With the device admin active, the real screen
     * is turned off and back on; without it, both calls fall back to the software overlay.
     */
    public final class ScreenLockHardware extends ScreenLockSoftware {

        private final ComponentName mDeviceAdmin;
        private final DevicePolicyManager mDevicePolicyManager;
        private final PowerManager.WakeLock mWakeLock;

        public ScreenLockHardware(Context context) {
            super(context);

            mDeviceAdmin = new ComponentName(context, DeviceAdmin.class);
            mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            String tag = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, tag);
        }

        @TargetApi(Build.VERSION_CODES.FROYO)
        @Override
        public void lock() {
            if (mDevicePolicyManager.isAdminActive(mDeviceAdmin)) {
                // lockNow turns the screen off and locks the device, which needs the DeviceAdmin
                // receiver to be active.
                mDevicePolicyManager.lockNow();
            } else {
                super.lock();
            }
        }

        @TargetApi(Build.VERSION_CODES.FROYO)
        @Override
        public void unlock() {
            if (mDevicePolicyManager.isAdminActive(mDeviceAdmin)) {
                // Acquiring a wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. Releasing
                // it straight away with ON_AFTER_RELEASE leaves it on for the normal user-activity
                // timeout.
                mWakeLock.acquire();
                mWakeLock.release();
            } else {
                super.unlock();
            }
        }
    }

    /**
     * List of members
     */
    public KeyguardManager.KeyguardLock mKeyguardLock;
    /**
     * Null when the lockCallScreen preference is off; every lock and unlock call site checks for
     * this.
     */
    public ScreenLockSoftware mScreenLock;
    public View mSwLockLayout;
    public View mPressMenuView;
    /**
     * Non-null only when both the lockCallScreen and proximitySensor preferences are on; onStart
     * and onStop register and unregister only then.
     */
    public SensorManager mSensorManager;
    /**
     * Null also marks timeout mode: run() locks after inactivity, and onCallStateChanged unlocks
     * on termination, only when this is null.
     */
    public Sensor mProximitySensor;
    /**
     * Route chooser state: set when dialog 5001 is built, and indexed by the chooser's click
     * handler.
     */
    public AudioRoute mSelectedRoute;
    public AudioRoute[] mAudioRoutes;
    public View mActionBackgroundLayout;
    public RadioGroup mWorkspace;
    public RadioButton mWorkspaceKeypad;
    public RadioButton mWorkspaceFunctions;
    public InCallButton mMainView;
    public InCallButton mMuteView;
    public InCallButton mSpeakerView;
    public InCallButton mKeypadView;
    public InCallButton mHoldView;
    public InCallButton mRecordView;
    public ViewSwitcher mGroupView;
    public InCallButton mJoinView;
    public InCallButton mSplitView;
    public InCallButton mTransferView;
    public InCallButton mAttendedTransferView;
    public View mAnswerView;
    public View mForwardView;
    public View mIgnoreView;
    public View mRejectView;
    public View mRetryView;
    public View mCloseView;
    public View mHangupView;
    public View mSwitchView;
    public ListView mListView;
    public Button mHangupCall;
    public Button mSwitchButton;
    public LinearLayout mListLayout;
    public View mVerified;
    public View mDismissView;
    public View mTrustView;
    public View mDontTrustView;
    public TextView mMessageTitle;
    public TextView mMessageCallerId;
    public TextView mMessageText;
    public ViewPager mPager;
    public ContentResolver mContentResolver;
    public Timer mTimer;
    public View mActionLayout;
    /**
     * Set in onCreate and indexed through fixPosition when picking; every row it binds is tagged
     * with a ViewCall.
     */
    public CallAdapter mAdapter;
}
