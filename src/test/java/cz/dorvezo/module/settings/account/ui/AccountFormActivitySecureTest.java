/*
 * Tests the security sub-form of an account's edit form. Each test opens the sub-form for a stored
 * account with a given transport and ZRTP set to 1. It then chooses values in the spinners and
 * reads either the dialogs they raise or what the saved account holds.
 */
package cz.dorvezo.module.settings.account.ui;

import android.app.Activity;
import android.widget.Spinner;

import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static cz.dorvezo.softphone.ui.Steps.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account's security sub-form: ZRTP needs its add-on, SDES needs TLS. */
@RunWith(RobolectricTestRunner.class)
public class AccountFormActivitySecureTest {
	private FleaAccountFormActivity mForm;

	private Activity security(String transport) {
		// The stored account asks for ZRTP (1) and uses the given transport; mForm is kept so the
		// TLS test can pass results back to the form and save it.
		mForm = AccountFormActivityTest.editFromSettings("transport", transport, "zrtpOutgoing", "1");
		Steps.tap(mForm, "Security");
		return Steps.nextForResult(mForm);
	}

	private static void choose(Activity form, String key, int position) {
		Spinner spinner = field(form, key);
		spinner.setSelection(position);
		// Idling lets the selection listener run before the test looks for a dialog.
		shadowOf(getMainLooper()).idle();
	}

	private static boolean dialogShows(String text) {
		// Returns false when no dialog has been shown at all.
		return ShadowAlertDialog.getLatestAlertDialog() != null
				&& Steps.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text) != null;
	}

	@Test
	public void zrtpIsLockedWithoutItsAddon() {
		Spinner zrtp = field(security("udp"), "zrtpOutgoing");
		assertFalse(zrtp.isEnabled());
		// Though stored as 1, ZRTP shows position 0 and cannot be changed.
		assertEquals(0, zrtp.getSelectedItemPosition());
	}

	@Test
	public void sdesOverUdpWarnsOrIsRefused() {
		Activity security = security("udp");
		choose(security, "sdesOutgoing", 1);
		assertTrue(dialogShows("Without TLS transport the SDES keys are sent readable."));
		// Position 2 is refused over UDP, and the spinner falls back to 0.
		choose(security, "sdesOutgoing", 2);
		assertTrue(dialogShows("SDES cannot be required without TLS transport."));
		assertEquals(0, ((Spinner) field(security, "sdesOutgoing")).getSelectedItemPosition());
	}

	@Test
	public void sdesOverTlsIsSaved() {
		Activity security = security("tls");
		choose(security, "sdesOutgoing", 2);
		// Over TLS, choosing position 2 raises no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Steps.tap(security, "OK");
		// The sub-form's result goes to the account form, and the form's back then saves the
		// account.
		Steps.back(mForm, security);
		mForm.onBackPressed();
		assertEquals("2", Engine.accountById("acc1").getChildValue("sdesOutgoing"));
		// ZRTP is saved as 0, although the account was opened with 1.
		assertEquals("0", Engine.accountById("acc1").getChildValue("zrtpOutgoing"));
	}
}
