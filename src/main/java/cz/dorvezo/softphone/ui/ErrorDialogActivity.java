/*
 * Shows an alert whose message is the string resource id passed in the intent, and throws
 * Terminator from the OK button handler.
 */
package cz.dorvezo.softphone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.dorvezo.softphone.R;

/**
 * Displays an error message and terminates the application when OK is clicked.
 */
public class ErrorDialogActivity extends Activity {

	/**
	 * The extra holds an int string resource id, not text; it is read with a default of 0.
	 */
	public static final String MESSAGE = "cz.dorvezo.util.ErrorDialogActivity.MESSAGE";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    new AlertDialog.Builder(this)
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setMessage(getIntent().getIntExtra(MESSAGE, 0))
	    	.setTitle(R.string.loading_error_title)
	    	.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// Thrown on the UI thread, this exception is not caught here, so unless an
	            	// uncaught-exception handler intercepts it the process ends.
	            	throw new Terminator();
				}
	    	}).create().show();
	}
	
	public static class Terminator extends RuntimeException {
		private static final long serialVersionUID = 1l;
	}
}
