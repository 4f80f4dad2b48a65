/*
 * On a broadcast, starts the softphone application only when the REBOOT_START flag in the
 * BOOT_RECEIVER_PREFERENCES store has been set to true.
 */
package cz.dorvezo.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.softphone.SoftphoneApplication;

public final class BootReceiver extends BroadcastReceiver {
	public final static String BOOT_RECEIVER_PREFERENCES = "BOOT_RECEIVER_PREFERENCES";
	public final static String REBOOT_START = "rebootStart";
	public final static String TOP_BAR_NOTIFY = "rebootNotify";
	
	public void onReceive(Context context, Intent intent) {
		// Mode 0 is Context.MODE_PRIVATE, and a flag that was never stored reads as false, so
		// nothing starts by default.
		if (context.getSharedPreferences(BOOT_RECEIVER_PREFERENCES, 0).getBoolean(REBOOT_START, false))
			SoftphoneApplication.start(null);
	}
}
