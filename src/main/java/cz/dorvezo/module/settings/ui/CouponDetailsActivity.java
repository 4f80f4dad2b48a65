/*
 * Shows an addon's title, HTML description and locked or unlocked state, taken from intent extras,
 * and lets the user activate the addon with a coupon code. The entered code is posted together
 * with the device id, application id and coupon id. The first three characters of the reply select
 * which managed dialog appears, and a reply of 200 enables the G.729 addon and switches the screen
 * to its unlocked state. onResume repeats that switch whenever the addon is found enabled, and an
 * optional button hands coupon requests to account management.
 */
package cz.dorvezo.module.settings.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.SoftphoneActivity;

public class CouponDetailsActivity extends SoftphoneActivity {
	/**
	 * Ids of the managed dialogs; showDialog passes them to onCreateDialog.
	 */
	private static final int DIALOG_ENTER_CODE = 1;
	private static final int DIALOG_INVALID_CODE = 2;
	private static final int DIALOG_OK_CODE = 3;
	private static final int DIALOG_CODE_USED = 4;
	private static final int DIALOG_UNKNOWN_ERROR = 5;

	
	/**
	 * Hides the purchase controls and shows the unlocked image; used after a successful activation
	 * and on resume.
	 */
	private void enableInGui() {
		LinearLayout buyLayout = (LinearLayout)findViewById(R.id.coupondetails_buy_layout);
		buyLayout.setVisibility(View.GONE);
		ImageView enabledImg = (ImageView)findViewById(R.id.coupondetails_enabled);
		enabledImg.setImageDrawable(Assets.Images.unlocked.asDrawable());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checks the G.729 addon id directly, not the addon named in the intent, so the screen
		// unlocks if activation happened while it was in the background.
		if(Instance2.Settings.isAddonEnabled(Instance2.Settings.getG729AddonId()))
			enableInGui();

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupondetails);
		TextView titleTextView = (TextView)findViewById(R.id.coupondetails_title);
		TextView descriptionTextView = (TextView)findViewById(R.id.coupondetails_description);
		ImageView enabledImageView = (ImageView)findViewById(R.id.coupondetails_enabled);
		
		String title = getIntent().getStringExtra("INTENT_EXTRA_TITLE");
		titleTextView.setText( TextUtils.isEmpty(title) ? "" : title );
		
		String description = getIntent().getStringExtra("DESCRIPTION");
		// The description is rendered as HTML; a missing or empty description becomes empty text.
		descriptionTextView.setText( TextUtils.isEmpty(description) ? "" : Html.fromHtml(description));

		// A missing extra counts as locked.
		boolean bEnabled = getIntent().getBooleanExtra("ENABLED", false);
		enabledImageView.setImageDrawable(bEnabled ? Assets.Images.unlocked.asDrawable() : Assets.Images.locked.asDrawable());
		
		LinearLayout buyLayout = (LinearLayout)findViewById(R.id.coupondetails_buy_layout);
		if(bEnabled){
			buyLayout.setVisibility(View.GONE);
		}

		Button button = (Button)findViewById(R.id.coupondetails_buy_android);
		// When the addon is already enabled, the buy layout is hidden and this button gets no
		// listener.
		if(!bEnabled){
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(DIALOG_ENTER_CODE);
				}
			});
		}
		
		// The request button is made visible here, and only when coupon requests are turned on in
		// Settings.
		if(Settings.requestCoupon) {
			button = (Button)findViewById(R.id.coupondetails_request);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Settings.accountManagement.couponRequest(CouponDetailsActivity.this);
				}
			});
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id){
		case DIALOG_ENTER_CODE:
				{
					// The positive button's listener captures this field and reads it at click
					// time; managed dialogs are kept after their first creation, so reopening
					// shows the same field.
					final EditText e = new EditText(this);
					dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.coupon_code)
						.setMessage(R.string.enter_coupon_code)
						.setView(e)
						.setPositiveButton(R.string.activate, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Form-encoded body; only the user-typed code is URI-encoded.
								String params = "device=" + AndroidUtil.getUniqueId() 
									+ "&app=" + Instance2.Settings.getApplicationId() 
									+ "&item=" + Settings.couponId
									+ "&code=" + Uri.encode(e.getText().toString());

								JNI.postHttps("https://licensing.example/api/code/check", params, new HttpsCallback() {
									@Override
									public void onResponse(int httpCode, String response) {
										// Any HTTP status other than 200, or a reply shorter than
										// three characters, is reported as an unknown error.
										if (httpCode != 200 || response.length() < 3){
											showDialog(DIALOG_UNKNOWN_ERROR);
											return;
										}
										// The service's own status is the reply's first three
										// characters; for example, "410 used" parses to 410 and
										// shows the code-used dialog. A non-numeric prefix lands
										// in the catch, and other numeric statuses show no dialog.
										String codestr = response.substring(0, 3);
										try {
											int code = Integer.parseInt(codestr);
											switch (code) {
											case 200: // OK, enabled now
												// Stores the enabled state before the dialog and
												// screen update.
												SoftphoneApplication.sAppContext.setAddonEnabled(Instance2.Settings.getG729AddonId(), true);
												showDialog(DIALOG_OK_CODE);
												enableInGui();
												break;
												
											case 404: // invalid
												showDialog(DIALOG_INVALID_CODE);
												break;
												
											case 410:// was already used
												showDialog(DIALOG_CODE_USED);
												break;
											}
										} catch (NumberFormatException nfe){
											showDialog(DIALOG_UNKNOWN_ERROR);
										}
									}
								});
							}
						}).
						setNegativeButton(R.string.cancel, null)
						.create();
				}
				break;
				
			case DIALOG_INVALID_CODE:
				dialog = new AlertDialog.Builder(this).setTitle(R.string.invalid_coupon_code)
				.setMessage(R.string.invalid_coupon_code)
				.setPositiveButton(R.string.ok, null)
				.create();
				break;
			case DIALOG_OK_CODE:
				dialog = new AlertDialog.Builder(this).setTitle(R.string.coupon_activated)
				.setMessage(R.string.coupon_activated)
				.setPositiveButton(R.string.ok, null)
				.create();
				break;
			case DIALOG_CODE_USED:
				dialog = new AlertDialog.Builder(this).setTitle(R.string.coupon_in_use)
				.setMessage(R.string.coupon_in_use)
				.setPositiveButton(R.string.ok, null)
				.create();
				break;
			case DIALOG_UNKNOWN_ERROR:
				dialog = new AlertDialog.Builder(this).setTitle(R.string.unknown_error)
				.setMessage(R.string.unknown_error)
				.setPositiveButton(R.string.ok, null)
				.create();
				break;
				
			default:
				// Ids not handled here fall through to the base implementation.
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
}
