/*
 * Turns tap, double tap and long press on a view into a dial request through the application
 * singleton, each with its own DialActionSet. Double tap is left out of the event mask when that
 * setting is off. The call entry is either fixed in the constructor or supplied per view by a
 * subclass overriding getCallEntry, and subclasses can also override the three action-set getters.
 */
package cz.dorvezo.softphone.ui;

import android.content.Context;
import android.view.View;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.softphone.SoftphoneApplication;

public class DialOnTouchListener extends RichOnTouchListener {
	
	protected Context mContext = null;
	protected CallEntry mCallEntry = null;
	
	public DialOnTouchListener(Context context) {
		// The setting is read once, here, so a listener keeps its event mask if the setting
		// changes later.
		super( DialActionSet.doubleTapIsOff() ? TouchEventMask.tapAndLongPress() : TouchEventMask.allEvents());
		mContext = context;
	}
	
	public DialOnTouchListener(Context context, CallEntry callEntry) {
		super( DialActionSet.doubleTapIsOff() ? TouchEventMask.tapAndLongPress() : TouchEventMask.allEvents());
		mContext = context;
		mCallEntry = callEntry;
	}

	protected CallEntry getCallEntry(View touchedView) {
		// The one-argument constructor leaves the entry null, so subclasses built with it must
		// override this method or every gesture throws.
		if (mCallEntry == null)
			throw new RuntimeException("In case CallEntry is not provided in constructor, getCallEntry needs to be overridden");
		return mCallEntry;
	}
	
	protected DialActionSet dialActionSetForSingleTap() { return DialActionSet.dialActionSetForSingleTap(); }
	protected DialActionSet dialActionSetForLongPress() { return DialActionSet.dialActionSetForLongPress(); }
	protected DialActionSet dialActionSetForDoubleTap() { return DialActionSet.dialActionSetForDoubleTap(); }
	
	@Override
	protected void onTap(View v) {
		// Each gesture passes the same context and call entry; only the action set differs.
		SoftphoneApplication.sInstance.dial(mContext, getCallEntry(v), dialActionSetForSingleTap());
	}

	@Override
	protected void onDoubleTap(View v) {
		SoftphoneApplication.sInstance.dial(mContext, getCallEntry(v), dialActionSetForDoubleTap());
	}

	@Override
	protected void onLongPress(View v) {
		SoftphoneApplication.sInstance.dial(mContext, getCallEntry(v), dialActionSetForLongPress());
	}
}
