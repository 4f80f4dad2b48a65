/*
 * Drives the add-ons and coupon screens through the Steps helpers while VendorServers records
 * every request the app sends and can mark an add-on as paid. The @Before method starts those
 * servers and fixes the device id before each test. Checks run against three things: the recorded
 * request lines, the latest toast or dialog, and the add-on flags kept in Instance2.Settings.
 * Covered are the silent first start, a restore that follows the shop's list, and a coupon code
 * that the licence check refuses.
 */
package cz.dorvezo.module.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.EditText;

import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.VendorServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The purchase check at start, the add-ons screen with its restore, and coupons, against the vendor's server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AddOnsActivityTest {
	/** The vendor's servers, and this device's id (the shop's customer). */
	@Before
	public void servers() throws IOException {
		// Started before every test, because the assertions read requests().get(0) and expect it
		// to be the request sent by that test's own action.
		VendorServers.start();
		// Written into the secure settings so the customer value sent in the restore query is the
		// same in every run.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e12d4b678");
	}

	/**
	 * Joins the application id and the G.729 add-on id with a dot, as the product name the servers
	 * are told was paid; for example, ids "a.b" and "g" give "a.b.g".
	 */
	private static String g729() {
		return Instance2.Settings.getApplicationId() + "." + Instance2.Settings.getG729AddonId();
	}

	@Test
	public void startDoesNotAskTheShopInThisEdition() {
		// No recorded request and no dialog after the first start show that no purchase check ran.
		Steps.agreed();

		assertTrue(VendorServers.requests().isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void addOnsOfferOnlyRestoringInThisEditionAndRestoreFindsNothingBought() {
		// The add-on is switched on first, so the final assertion can show that restoring against
		// an empty shop list turns it off.
		Instance2.Settings.setAddonEnabled(Instance2.Settings.getG729AddonId(), true);
		Activity addOns = Steps.open(Steps.settings(), "Add-ons");
		assertNull(Steps.find(addOns.getWindow().getDecorView(), "G.729"));
		assertNull(Steps.find(addOns.getWindow().getDecorView(), "ZRTP for outgoing calls"));

		Steps.tap(addOns, "Restore purchases");

		assertEquals("Purchases restored", ShadowToast.getTextOfLatestToast());
		// The restore asks the shop's apps list for this customer; get(0) is the first request
		// recorded in this test.
		assertTrue(VendorServers.requests().get(0).startsWith("GET /shop/api/apps?customer="));
		// the shop's list rules: an add-on it does not list is turned off
		assertFalse(Instance2.Settings.isAddonEnabled(Instance2.Settings.getG729AddonId()));
	}

	@Test
	public void addOnBoughtEarlierIsRestoredWhenTheScreenCloses() {
		Activity settings = Steps.settings();
		// The purchase is marked before the screen opens, so the shop already lists it when the
		// restore runs.
		VendorServers.setPaid(g729());
		Activity addOns = Steps.open(settings, "Add-ons");

		// Back press and then close finish the screen, and the restore runs as it closes. Only the
		// add-on marked paid is enabled, so ZRTP stays off.
		addOns.onBackPressed();
		Steps.close(addOns);

		assertTrue(Instance2.Settings.isAddonEnabled(Instance2.Settings.getG729AddonId()));
		assertFalse(Instance2.Settings.isAddonEnabled(Instance2.Settings.getZrtpAddonId()));
	}

	@Test
	public void couponCodeIsCheckedByTheLicenceServerWhichRefusesIt() {
		Activity coupons = Steps.open(Steps.settings(), "Coupons");
		Activity details = Steps.open(coupons, "G.729");
		// With nothing bought, the details screen shows the buy layout and hides the request
		// button.
		assertTrue(Steps.shown(details.findViewById(R.id.coupondetails_buy_layout)));
		assertFalse(Steps.shown(details.findViewById(R.id.coupondetails_request)));

		Steps.tap(details, "Coupon code");
		// The latest dialog is the code entry, and its view is the EditText the code is typed
		// into.
		AlertDialog enter = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(enter).getView()).setText("ABC 123");
		enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the server's answer arrive and the refusal dialog appear
		// before the assertions.
		shadowOf(getMainLooper()).idle();

		assertTrue(VendorServers.requests().get(0).startsWith("POST /licensing/api/code/check"));
		assertEquals("Invalid coupon code", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertFalse(Instance2.Settings.isAddonEnabled(Instance2.Settings.getG729AddonId()));
		// The coupon code row is still shown, so the code can be entered again after a refusal.
		assertNotNull(Steps.find(details.getWindow().getDecorView(), "Coupon code"));
	}
}
