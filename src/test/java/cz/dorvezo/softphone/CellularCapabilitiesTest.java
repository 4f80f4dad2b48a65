/*
 * Checks two separate questions about the device. canPlaceCalls depends on the telephony feature
 * and the phone type, and hasCellularNetwork on a network operator being set. With telephony on
 * and a GSM phone type, an empty operator still allows calls but reports no network, and a
 * non-empty operator code makes the network count as present.
 */
package cz.dorvezo.softphone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CellularCapabilitiesTest {
	@Test
	public void cellularCallsNeedAPhoneRadioAndANetwork() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		assertFalse(CellularCapabilities.canPlaceCalls(context));
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		phone.setNetworkOperator("");
		assertTrue(CellularCapabilities.canPlaceCalls(context));
		assertFalse(CellularCapabilities.hasCellularNetwork(context));
		phone.setNetworkOperator("23001");
		assertTrue(CellularCapabilities.hasCellularNetwork(context));
	}
}
