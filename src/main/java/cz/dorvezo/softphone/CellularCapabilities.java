package cz.dorvezo.softphone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * What the device's cellular side can do.
 */
public class CellularCapabilities {
	/**
	 * True when the device has a phone radio that places calls.
	 */
	public static boolean canPlaceCalls(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
				&& getTelephonyManager(context).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True when the device is registered on a cellular network (it reports an operator).
	 */
	public static boolean hasCellularNetwork(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
				&& !TextUtils.isEmpty(getTelephonyManager(context).getNetworkOperator());
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
