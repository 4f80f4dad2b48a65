/*
 * Asks the user, through the system's add-device-admin screen, to make this receiver a device
 * administrator, and revokes that status directly through DevicePolicyManager.
 */
package cz.dorvezo.content.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.softphone.R;

/**
 * Device administrator receiver.
 * Activation asks the user to grant device admin rights.
 */

public final class DeviceAdmin extends DeviceAdminReceiver {
	public static void activate(Context context) {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(context, DeviceAdmin.class));
		// The system confirmation screen shows this text next to the request.
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.lock_admin_explanation));
		context.startActivity(intent);
	}


	public static void deactivate(Context context) {
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Unlike activation, removal needs no user confirmation and takes effect at once.
		dpm.removeActiveAdmin(new ComponentName(context, DeviceAdmin.class));
	}
}
