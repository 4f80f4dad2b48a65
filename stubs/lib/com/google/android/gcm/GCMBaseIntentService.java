// Stand-in for the cloud-push client library (com.google.android.gcm): the base of the app's push
// service. It turns the push service's broadcasts into calls of onRegistered, onUnregistered,
// onMessage and onError.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	/** The push service's broadcasts to the app, and the extra of a registration's token. */
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION", MESSAGE = "com.google.android.c2dm.intent.RECEIVE",
			TOKEN = "registration_id";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds == null ? "" : String.join(",", senderIds)));
	}

	static void runIntentInService(Context context, Intent intent, String className) {
		intent.setClassName(context, className);
		context.startService(intent);
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra(TOKEN);
			String unregistered = intent.getStringExtra("unregistered");
			if (registrationId != null) {
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
			} else {
				onError(context, intent.getStringExtra("error"));
			}
		} else if (MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/** Whether a recoverable error should be retried; the library's default is yes. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
