// Stand-in for the cloud-push client library (com.google.android.gcm), with what the app calls: the
// device and manifest checks before registering, and the registration. The push service cannot be
// reached from here, so register() plays its part: it hands a new token to the app's push receiver.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
	private GCMRegistrar() {
	}

	/** Cloud push needs API level 8 or later. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Cloud push is not available on API level " + Build.VERSION.SDK_INT);
	}

	/** The manifest must declare the app's push permission and a receiver for both push broadcasts. */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		try {
			pm.getPermissionInfo(packageName + ".permission.C2D_MESSAGE", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("The push permission is missing from the manifest: " + e.getMessage());
		}
		for (String action : new String[] { GCMBaseIntentService.REGISTRATION, GCMBaseIntentService.MESSAGE })
			if (pm.queryBroadcastReceivers(new Intent(action).addCategory(packageName).setPackage(packageName), 0).isEmpty())
				throw new IllegalStateException("The manifest has no push receiver for " + action);
	}

	/** The token arrives in the push service's onRegistered. */
	public static void register(Context context, String... senderIds) {
		String packageName = context.getPackageName();
		context.sendBroadcast(new Intent(GCMBaseIntentService.REGISTRATION).addCategory(packageName).setPackage(packageName)
				.putExtra(GCMBaseIntentService.TOKEN, UUID.randomUUID().toString()));
	}
}
