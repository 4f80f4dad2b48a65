/*
 * Base list activity that shows a view with id back_to_call while any non-terminal call exists.
 * Its label depends on whether a call is being transferred or forwarded. It listens for call-count
 * changes only between onResume and onPause, and refreshes the view once on each resume.
 */
package cz.dorvezo.components;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.Util;

public class BackToCallListActivity extends SoftphoneListActivity implements View.OnClickListener, Softphone.CallRepositoryListener {

	private View mBackToCallView;

	@Override
	protected void onStart() {
		super.onStart();

		// The lookup and click wiring happen once; later restarts reuse the cached view.
		if (mBackToCallView == null) {
			mBackToCallView = findViewById(R.id.back_to_call);
			mBackToCallView.setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Changes that happened while paused were not delivered, so the current count is applied
		// before the listener is registered again.
		int callCount = Softphone.Calls.getNonTerminalCallCount();
		onCallRepositoryChanged(callCount);
		Softphone.setCallRepositoryListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Passes null in place of this activity, so it is no longer registered once it leaves the
		// foreground.
		Softphone.setCallRepositoryListener(null);
	}

	@Override
	public void onClick(View v) {		
		if (v.getId() == R.id.back_to_call) {
			// Pending transfers are cancelled before switching to the call screen.
			Util.cancelAllTransfers();
			startActivity(new Intent(this, Settings.callActivity));
		}
	}

	@Override
	public void onCallRepositoryChanged(final int nonTerminalCallCount) {

		try {
			// Visibility is set before the cast below, so a view that is not a TextView still
			// shows or hides but keeps its label.
			mBackToCallView.setVisibility(nonTerminalCallCount > 0 ? View.VISIBLE : View.GONE);
			// A transfer in progress takes precedence over forwarding, which in turn takes
			// precedence over the plain back-to-call label.
			boolean isTransfering = (Util.getFirstCallBeeingTransfered() != null) ? true : false;
			((TextView) mBackToCallView).setText(isTransfering ? R.string.cancel_transfer : ((Util.getFirstCallBeeingForwarded() != null) ? R.string.cancel_forward : R.string.back_to_call));
		} catch (ClassCastException e) {
			return;
		}	
	}
}
