/*
 * Defines the call-placing operations returned by AppContext.callHandler(); each takes a call
 * entry and an account argument, and DefaultCallHandler implements them.
 */
package cz.dorvezo.appcontext;

import android.content.Context;

import cz.dorvezo.data.call.Action;
import cz.dorvezo.libsoftphone.Call;
import cz.dorvezo.libsoftphone.CallEntry;

public interface CallHandler
{
    public void dial(Context context, CallEntry callEntry, Action action, String accountId);
	public void gvCall(CallEntry callEntry, String accountName);
    public void sipCallWithMedia(Context context, CallEntry callEntry, String accountId, Call.DesiredMedia desiredMedia);
}
