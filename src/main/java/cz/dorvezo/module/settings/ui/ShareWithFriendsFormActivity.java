/*
 * Handles three extra settings entries: "Review" opens the app's market page, "ShareMail" opens a
 * send chooser with subject and HTML text from resources, and "Facebook" posts to the user's wall.
 * For Facebook, a session is built from a token and expiry stored in SharedPreferences; if it is
 * not valid, authorize runs and LoginDialogListener saves the new token and then calls postToWall.
 * Results of the wall dialog and of login are reported as toasts, and failed or cancelled logins
 * close the activity. onActivityResult forwards results to the Facebook object so an authorize
 * that went through another activity can complete.
 */
package cz.dorvezo.module.settings.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.module.settings.preferences.ui.PreferencesFormActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;

public class ShareWithFriendsFormActivity extends PreferencesFormActivity {

	private static final String FACEBOOK_KEY = "FACEBOOK_KEY";
	private static final String FACEBOOK_TOKEN = "FACEBOOK_TOKEN";
	private static final String FACEBOOK_EXPIRES = "FACEBOOK_EXPIRES";
	private static final String[] FACEBOOK_PERMISSIONS = new String[] {"publish_stream"};
	
	/**
	 * Null until the "Facebook" entry is handled; onActivityResult checks for this.
	 */
	private Facebook mFacebook;
	
	class WallPostDialogListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
			// A returned post_id marks a published post; its absence is reported the same way as a
			// cancel.
			final String postId = values.getString("post_id");
			if (postId != null) {
				showToast(getResources().getString(R.string.message_written_to_facebook_wall));
			} else {
				showToast(getResources().getString(R.string.facebook_post_cancelled));
			}
		}

		@Override
		public void onFacebookError(FacebookError e) {
			showToast(getResources().getString(R.string.facebook_post_failed));
		}

		@Override
		public void onError(DialogError e) {
			showToast(getResources().getString(R.string.facebook_post_failed));
		}

		@Override
		public void onCancel() {
			showToast(getResources().getString(R.string.facebook_post_cancelled));
		}

	}
	
	class LoginDialogListener implements Facebook.DialogListener {
	
		@Override
		public void onComplete(Bundle values) {
			// Token is stored before posting so the next visit can skip login while the session
			// stays valid.
			saveFacebookPreferences(mFacebook);
			postToWall(getResources().getString(R.string.default_facebook_post));
		}

		@Override
		public void onFacebookError(FacebookError error) {
			showToast(getResources().getString(R.string.facebook_authentication_failed));
			finish();
		}

		@Override
		public void onError(DialogError error) {
			showToast(getResources().getString(R.string.facebook_authentication_failed));
			finish();
		}

		@Override
		public void onCancel() {
			showToast(getResources().getString(R.string.facebook_authentication_cancelled));
			finish();
		}
	}

	public void postToWall(String message) {
		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		// The link is attached only when a share URL is configured; the message is always sent.
		if (Settings.shareWithFriendsFacebookURL != null) {
			parameters.putString("link", Settings.shareWithFriendsFacebookURL);
		}
		mFacebook.dialog(this, "stream.publish", parameters, new WallPostDialogListener());
	}

	public void loginAndPostToWall() {
		mFacebook.authorize(this, FACEBOOK_PERMISSIONS, 0, new LoginDialogListener());
	}

	public boolean saveFacebookPreferences(Facebook facebook) {
		SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(FACEBOOK_KEY, 0).edit();
		editor.putString(FACEBOOK_TOKEN, facebook.getAccessToken());
		editor.putLong(FACEBOOK_EXPIRES, facebook.getAccessExpires());
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	public boolean loadFacebookPreferences(Facebook facebook) {
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(FACEBOOK_KEY ,0);
		// With nothing stored the token is null and the expiry 0, and isSessionValid then decides
		// that login is needed.
		facebook.setAccessToken(sharedPreferences.getString(FACEBOOK_TOKEN, null));
		facebook.setAccessExpires(sharedPreferences.getLong(FACEBOOK_EXPIRES, 0));
		return facebook.isSessionValid();
	}

	@Override
	protected boolean handleExtraSubtypes(String settingsName) {
		// Stays false for the three handled names and becomes true only for any other name.
		boolean unknownSetting = false;
		Intent intent = new Intent();
		if (settingsName.equals("Review")) { // Review mode opens the store page of this app
			final String myPackage = getPackageName();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + myPackage));

			try {
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				Toast.makeText(this, R.string.cannot_start_google_play, Toast.LENGTH_LONG).show();
			}

		} else if (settingsName.equals("ShareMail")) { // E-mail mode
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The recipient list holds one empty address, leaving the recipient to be chosen in
			// the mail app.
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "" });
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getResources().getString(R.string.share_mail_value)));
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_mail)));
		} else if (settingsName.equals("Facebook")) { // Facebook mode
			try {
				mFacebook = new Facebook(Settings.facebookAppId);
				loadFacebookPreferences(mFacebook);

				if (!mFacebook.isSessionValid()) {
					loginAndPostToWall();
				} else {
					postToWall(getResources().getString(R.string.default_facebook_post));
				}
			} catch (Exception e) {
				JNI.log2("Facebook error " + e.toString());
			}
		} else {
			unknownSetting = true;
		}
		
		return unknownSetting;
	}

	private void showToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (mFacebook != null) {
	    	mFacebook.authorizeCallback(requestCode, resultCode, data);
	    }
	}
}
