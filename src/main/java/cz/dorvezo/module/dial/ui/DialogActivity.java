package cz.dorvezo.module.dial.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.dorvezo.softphone.R;

/**
 * Tells the user about a call placed from outside a screen. Extra "dialog": 1 = the limit of
 * concurrent calls is reached, 2 = the call goes out through a Google Voice account.
 */
public class DialogActivity extends Activity {

	public static final int DIALOG_CALL_LIMIT = 1;
	public static final int DIALOG_GOOGLE_VOICE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(R.string.ok, null);
		if (getIntent().getIntExtra("dialog", 0) == DIALOG_GOOGLE_VOICE) {
			builder.setTitle(R.string.google_voice).setMessage(R.string.starting_google_voice_call);
		} else {
			builder.setTitle(R.string.error).setMessage(R.string.only_one_call);
		}
		// The activity only carries the dialog, so it ends with it.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		}).show();
	}
}
