/*
 * Shows or hides the activity's "back to call" views according to how many calls are not yet
 * terminated, and relabels them while a transfer or forward is under way. Views are registered
 * through addBackToCallView. onResume syncs them with the current call count and then subscribes
 * to repository changes, and onPause unsubscribes. A click cancels all transfers and opens the
 * configured call activity, and lifecycle events are passed on to SoftphoneActivity's shared
 * handlers.
 */
package cz.dorvezo.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BackToCallTabActivity extends TabActivity implements View.OnClickListener,Softphone.CallRepositoryListener {

	private List<View> mBackToCallViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SoftphoneActivity.handleCreate(this);

		if(mBackToCallViews == null){
			mBackToCallViews = new ArrayList<View>();
		}

	}


	@Override
	protected void onStart() {
		super.onStart();
		addBackToCallView(findViewById(R.id.back_to_call));
	}


	public void addBackToCallView(View button) {
		if(button != null){
			mBackToCallViews.add(button);
			button.setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SoftphoneActivity.handleResume(this);

		// Syncs the views before subscribing, so they are correct even if no change event arrives
		// while the activity is resumed.
		int count = Softphone.Calls.getNonTerminalCallCount();
		onCallRepositoryChanged(count);

		Softphone.setCallRepositoryListener(this);
	}

	@Override
	protected void onPause() {
		// Unsubscribing first means no repository callback reaches this activity once it has
		// paused.
		Softphone.setCallRepositoryListener(null);
		SoftphoneActivity.handlePause(this);
		super.onPause();
	}


	public void onClick(View view) {
		switch (view.getId()){
		case  R.id.back_to_call:
			Util.cancelAllTransfers();

			Intent intent = new Intent(this,Settings.callActivity);
			startActivity(intent);
			
		default:
			break;
		}
	}


	public void onCallRepositoryChanged(int nonTerminalCalls) {
		int active = View.GONE;
		if (nonTerminalCalls > 0) {
			active =View.VISIBLE;
		}
		// Transfer takes precedence over forward: with both running the label reads
		// cancel_transfer, and the forward lookup is skipped.
		boolean isTransferStarted = Util.getFirstCallBeeingTransfered() != null;
		boolean isForwardStarted = false;
		if (!isTransferStarted) isForwardStarted = Util.getFirstCallBeeingForwarded() != null;

		for (View v : mBackToCallViews) {
			try{
				// Views that are not TextViews throw here, so only their visibility is changed.
				TextView t = (TextView) v;
				if (isTransferStarted) t.setText(R.string.cancel_transfer);
				else if (isForwardStarted) t.setText(R.string.cancel_forward);
				else t.setText(R.string.back_to_call);
			}catch(ClassCastException e){

			}
			v.setVisibility(active);
		}
	}

	@Override
	protected void onDestroy() {

		mBackToCallViews = null;

		SoftphoneActivity.handleDestroy(this);
		super.onDestroy();
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if(dialog instanceof AlertDialog)
			TextUtil.updateTextSizeButton((AlertDialog)dialog);
	};
}
