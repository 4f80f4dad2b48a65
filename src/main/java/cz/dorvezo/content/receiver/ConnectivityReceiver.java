/*
 * While the softphone is running, each connectivity broadcast makes the library re-evaluate its
 * connection through Softphone.manageConnection. VPN broadcasts are filtered first, against a
 * static field that remembers the last accepted VPN state.
 */
package cz.dorvezo.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;

/** Detects all changes in network connectivity. */

public final class ConnectivityReceiver extends BroadcastReceiver {

	/**
	 * Static because each broadcast may be delivered to a new receiver object. It stays null until
	 * the first CONNECTED or DISCONNECTING state arrives.
	 */
	private static String lastVPNState;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!SoftphoneApplication.running())
			return;

		AndroidUtil.log("Connectivity", "Received intent " + intent.toString());
		// VPN broadcasts: only changes to 'CONNECTED' or 'DISCONNECTING' are handled, repeated states are ignored
		if (intent.getAction().equals("vpn.connectivity")) {
			// For example, CONNECTED followed by CONNECTED stops at the equality check. Any other
			// state is dropped without updating lastVPNState.
			String vpnState = intent.getSerializableExtra("connection_state").toString();
			if (vpnState.equals(lastVPNState)) {
				AndroidUtil.log("Connectivity", "VPN state not changed");
				return;
			} else if (vpnState.equals("CONNECTED") || vpnState.equals("DISCONNECTING")) {
				lastVPNState = vpnState;
			} else {
				return;
			}
		}

		Softphone.manageConnection();
	}
}
