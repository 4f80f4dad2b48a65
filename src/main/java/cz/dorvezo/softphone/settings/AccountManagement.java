/*
 * Default per-build behaviour that the rest of the app calls into. Many hooks simply return their
 * input or do nothing, and subclasses override the ones they need; BusinessAccountManagement, for
 * one, adds a second height fix. The class also handles balance lookup, the dial pad's look,
 * ringtone setup, account registration and the About screen. The two nested listeners take a
 * height reported by a SizeChangerLayout and, on a later message-loop pass, fix another view,
 * found by id, to that height.
 */
package cz.dorvezo.softphone.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.method.DialerKeyListener;
import android.text.method.KeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.components.SizeChangerLayout;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.module.settings.ui.AboutActivity;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SoftphoneActivity;

public class AccountManagement {
	/**
	 * Callback type for getNumberRate. The base getNumberRate never calls it and returns false.
	 */
	public interface RateCallback {
		void onRate(String number, String rate);
	}

	/**
	 * Returns newValue unchanged; key is not read here.
	 */
	public String saveValue(String key, String newValue) {
		return newValue;
	}

	/**
	 * Returns currentValue unchanged; key, window and windowId are not read here.
	 */
	public String loadValue(String key, String currentValue, View window, int windowId) {
		return currentValue;
	}
	
	/** 
	 * Override this to allow logging in with more than one account.
	  * Return -1 to allow as many accounts as user wants to login.
	 * @return number of allowed accounts
	 */
	public int getMaxAccountCount() {
		// Whitelabel builds allow a single account; otherwise -1 means no limit.
		return Settings.whitelabel ? 1 : -1;
	}

	public boolean allowSwitchAccounts() {
		// True for any limit other than 1, so the unlimited -1 also allows switching.
		return getMaxAccountCount() != 1;
	}
	
	public String getBalance(String accountId) {
		Balance.Record record = InstanceEx.Registration.getBalance(accountId);
		// A missing balance record yields null rather than a string.
		return record == null ? null : record.balanceString;
	}

	public String getInCallBalance(final String accountId, String number, RateCache.RateQueryCallcack rateCallback, RateCache rateCache) {
		// The base ignores number, rateCallback and rateCache and returns the same value as
		// getBalance.
		return getBalance(accountId);
	}

	public void handleContactButton(SoftphoneActivity activity) {

	}


	public boolean getNumberRate(String number, RateCallback callback) {
		return false;
	}

	public String changeStringBeforeFormatting(String currentValue) {
		return currentValue;

	}
	
	public String changeOpenWebButtonUrl(View buttonBuy, String ulr) {
		return ulr;
	}

	public void couponRequest(Context context) {
		
	}

	public void adaptImageButton(View extraButton, View buttonSpecial) {
	
	}

	public void addEditTextToForm(TableRow row, EditText button, TextView text) {
		// The label gets a 5-pixel right margin. The field spans two columns with weight 1, so it
		// takes the row's remaining width.
		TableRow.LayoutParams lpt = new TableRow.LayoutParams();
		lpt.rightMargin = 5;
		row.addView(text, lpt);
		
		TableRow.LayoutParams lpe = new TableRow.LayoutParams();
		lpe.span = 2;
		lpe.weight = 1f;
		row.addView(button, lpe);
	}

	public boolean isUsernameEmpty(String username) {
		// Treats null and the empty string alike; a string of spaces counts as non-empty.
		return username == null || username.equals("");
	}
	
	protected void addDefaultRingtones() {
		final Resources res = SoftphoneApplication.sInstance.getResources();
		
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_bb, ".caf", res.getString(R.string.ringtone_bb), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_bl, ".caf", res.getString(R.string.ringtone_bl), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_br, ".caf", res.getString(R.string.ringtone_br), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_cy, ".caf", res.getString(R.string.ringtone_cy), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_dd, ".caf", res.getString(R.string.ringtone_dd), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_dm, ".caf", res.getString(R.string.ringtone_dm), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_dr, ".wav", res.getString(R.string.ringtone_dr), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_hc, ".caf", res.getString(R.string.ringtone_hc), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_jz1, ".caf", res.getString(R.string.ringtone_jz1), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_jz2, ".caf", res.getString(R.string.ringtone_jz2), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_jz3, ".caf", res.getString(R.string.ringtone_jz3), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_op, ".caf", res.getString(R.string.ringtone_op), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_ra, ".caf", res.getString(R.string.ringtone_ra), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_rp, ".wav", res.getString(R.string.ringtone_rp), 0, 0);
		Instance2.Ringtones.registerGeneratedRingtone(R.raw.ringtone_sb, ".caf", res.getString(R.string.ringtone_sb), 0, 0);

	}

	public void initRingtones() {
		addDefaultRingtones();
		// Only a handle still set to the literal "default" is replaced by ringtone_jz1 and saved,
		// so an earlier user choice is kept. addDefaultRingtones runs first, so jz1 is already
		// registered when it is chosen.
		if (Instance2.Ringtones.getDefaultHandle().equals("default")) {
			Instance2.Ringtones.setDefaultHandle(R.raw.ringtone_jz1);
			Instance2.Ringtones.save();
		}
	}

	public KeyListener getDialerKeyListener() {
		// A new listener per call, limiting typed input to dial-pad characters.
		return new DialerKeyListener();
	}

	public void fixBusinessLayout(CallActivity callActivity) {
		// Needs R.id.actions in the call layout to be a SizeChangerLayout. Its size changes pin
		// R.id.inflatable_layout_bottom to the smallest height seen.
		SizeChangerLayout sizeChangerBottom = (SizeChangerLayout) callActivity.findViewById(R.id.actions);
		sizeChangerBottom.setOnSizeChangedListener(new ChangeLayoutListenerStatic(callActivity, R.id.inflatable_layout_bottom));
	}

	public void dialerTextChanged(String number) {
	}

	public void registerNewAccount(Activity startingActivity) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(Settings.registrationUrl));
		intent.setClass(startingActivity, EmbededBrowserActivity.class);
		// The browser's result comes back to the starting activity with this request code.
		startingActivity.startActivityForResult(intent, MainTabActivity.REQUEST_CODE_CUSTOM_REGISTER);
	}
	
	private StateListDrawable getSelector() {
		// Builds a fresh drawable on each call, so every key gets its own instance. Only the
		// pressed state has an image, so an unpressed key shows none.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int [] {android.R.attr.state_pressed}, ThemeManager.theme.images.keyHighlighter.load());
		return states;
	}
	
	/**
	 * Each of the twelve views must be an ImageView, or the cast throws ClassCastException.
	 */
	public void setDialerButtonsLook(View button0, View button1, View button2, View button3, View button4, View button5, View button6, View button7, View button8, View button9, View buttonStar, View buttonHash) {
		((ImageView)button0).setImageDrawable(getSelector());
		((ImageView)button1).setImageDrawable(getSelector());
		((ImageView)button2).setImageDrawable(getSelector());
		((ImageView)button3).setImageDrawable(getSelector());
		((ImageView)button4).setImageDrawable(getSelector());
		((ImageView)button5).setImageDrawable(getSelector());
		((ImageView)button6).setImageDrawable(getSelector());
		((ImageView)button7).setImageDrawable(getSelector());
		((ImageView)button8).setImageDrawable(getSelector());
		((ImageView)button9).setImageDrawable(getSelector());
		((ImageView)buttonStar).setImageDrawable(getSelector());
		((ImageView)buttonHash).setImageDrawable(getSelector());
	}

	public void sanitizeAccount(int accountId) {
	}

	public void initAfterCppLoaded() {
	}

	public void setExpanded(CallActivity activity, boolean expanded) {
	}

	public class ChangeLayoutListenerStatic extends ChangeLayoutListener {

		public ChangeLayoutListenerStatic(Activity a, int resourceId) {
			super(a, resourceId);
		}

		// keeps the layout at the smallest height seen so far
		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The stored minimum is static on CallActivity, so it outlives this listener, and a
			// negative value means unset. Example, starting unset: a first layout at h=300 stores
			// and applies 300. A shrink to 250 stores and applies 250. Growing to 400 is ignored,
			// and a later first layout at 400 still applies 250.
			if ((oldw == 0 && oldh == 0) || CallActivity.sMinBottomLayoutHeight > h) {
				if (CallActivity.sMinBottomLayoutHeight < 0 || CallActivity.sMinBottomLayoutHeight > h) {
					CallActivity.sMinBottomLayoutHeight = h;
				}
				fixLayout(CallActivity.sMinBottomLayoutHeight);
			}
		}
	}

	public class ChangeLayoutListener implements SizeChangerLayout.OnSizeChangedListener {

		Activity mActivity;
		int mLayout;
		public ChangeLayoutListener(Activity a, int resourceId) {
			mActivity = a;
			mLayout = resourceId;
		}

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Only the first layout, reported with an old size of 0x0, fixes the height; later
			// size changes leave it alone.
			if (oldw == 0 & oldh == 0) {
				fixLayout(h);
			}
		}

		protected void fixLayout(final int h) {
			// Posting delays the change until after the current size callback returns, instead of
			// altering layout params from inside it. The Handler is bound to the calling thread's
			// Looper.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// The view resized is the one found by mLayout in the activity, not the
					// SizeChangerLayout that reported the size. If findViewById does not find it,
					// the getLayoutParams call fails.
					final View inflatableLayout = mActivity.findViewById(mLayout);
					ViewGroup.LayoutParams vl = inflatableLayout.getLayoutParams();
					vl.height = h;
					inflatableLayout.setLayoutParams(vl);
				}
			});

		}
	}

    public void createAboutScreen(AboutActivity aboutActivity) {
        aboutActivity.setContentView(R.layout.about);

        // A negative build number selects the development-version text; otherwise both the version
        // and the build number are shown.
        int build = AndroidUtil.getApplicationBuild();

        String version = String.format(AndroidUtil.getResourceString(R.string.version) , AndroidUtil.getApplicationVersion() );

        aboutActivity.setTextViewString(R.id.about_line1, build < 0 ?
                String.format(AndroidUtil.getResourceString(R.string.version_development), version) :
                String.format(AndroidUtil.getResourceString(R.string.version_build), version, build ));

        // The second line fills the architecture format string with the Android release and the
        // native library type.
        aboutActivity.setTextViewString(R.id.about_line2, String.format(AndroidUtil.getResourceString(R.string.version_architecture),
                String.format(AndroidUtil.getResourceString(R.string.version_android), Build.VERSION.RELEASE),
                Softphone.getLibraryType()));
    }


}
