/*
 * Checks that each preference page reached from the settings page writes its choice straight into
 * the engine options, which the tests read back through Engine.option. Pages are opened with Steps
 * and driven through their widgets. choose and toggle idle the main looper so the change listeners
 * have run before anything is asserted. all gathers widgets of one type in depth-first,
 * parent-before-child order, and several tests rely on that order to pick the nth slider or the
 * first spinner. The last test plays a whole call before reading the usage page.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.module.dial.ui.CallSetup;
import cz.dorvezo.module.settings.ui.components.FormDialogSpinner;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static cz.dorvezo.softphone.ui.Steps.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preference pages behind the settings page: each row saves its engine option. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesFormActivityTest {
	/**
	 * Opens the named row from a fresh settings page.
	 */
	private static Activity page(String row) {
		return Steps.open(Steps.settings(), row);
	}

	/**
	 * field finds the control bound to an option key; the position is an index into the spinner's
	 * entries, not a stored value.
	 */
	private static void choose(Activity page, String key, int position) {
		((Spinner) field(page, key)).setSelection(position);
		shadowOf(getMainLooper()).idle();
	}

	private static void toggle(Activity page, String key) {
		((CheckBox) field(page, key)).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * The view itself is tested before its children, so a matching ViewGroup comes ahead of
	 * anything inside it; the same list is filled and returned.
	 */
	private static <V extends View> List<V> all(View view, Class<V> type, List<V> found) {
		if (type.isInstance(view))
			found.add(type.cast(view));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			all(((ViewGroup) view).getChildAt(i), type, found);
		return found;
	}

	@Test
	public void controlsAreSavedAtOnce() {
		Activity controls = page("Controls");
		assertEquals(ControlsFormActivity.class, controls.getClass());
		// Entry 5 of this spinner is stored as "off".
		choose(controls, "dialActionOnDoubleTap", 5);
		toggle(controls, "showContactsWithoutNumber");

		assertEquals("off", Engine.option("dialActionOnDoubleTap"));
		assertEquals("1", Engine.option("showContactsWithoutNumber"));
		// Changing which contacts are listed flags the contact list for a refresh.
		assertTrue(ContactListActivity.sRefreshNeeded);
	}

	@Test
	public void advancedPageKeepsAwakeStartsAtBootAndAsksForTheLock() {
		Activity other = page("Advanced");
		// Picking icm entry 1 also sets keepAwake2 to always, and entry 2 clears it again, so the
		// two options change together.
		choose(other, "icm", 1);
		assertEquals("fg", Engine.option("icm"));
		assertEquals("always", Engine.option("keepAwake2"));
		choose(other, "icm", 2);
		assertEquals("push", Engine.option("icm"));
		assertEquals("", Engine.option("keepAwake2"));

		toggle(other, "rebootStart");
		// This switch is kept in an app shared-preferences file, not only as an engine option.
		assertTrue(other.getSharedPreferences("BOOT_RECEIVER_PREFERENCES", Context.MODE_PRIVATE).getBoolean("rebootStart", false));

		toggle(other, "hardwareLock");
		// Turning the lock on asks the system for device admin rights by starting the
		// add-device-admin activity.
		Intent admin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		// back without the admin rights granted: the lock is off again
		((OtherSettingsFormActivity) other).onResume();
		assertFalse(((CheckBox) field(other, "hardwareLock")).isChecked());
	}

	@Test
	public void soundSlidersSetVolumeAndBoost() {
		Activity sound = page("Sound");
		List<SeekBar> bars = all(sound.getWindow().getDecorView(), SeekBar.class, new ArrayList<SeekBar>());
		// The page has three sliders; in depth-first order the second and third carry the playback
		// and microphone boosts.
		assertEquals(3, bars.size());
		// The stored boost is the progress minus 7, so the starting progress of 7 means a boost of
		// 0. Setting 15 gives 8, and 0 on the third bar gives -7.
		assertEquals(7, bars.get(1).getProgress());
		bars.get(1).setProgress(15);
		bars.get(2).setProgress(0);

		assertEquals("8", Engine.option("volumeBoostPlayback"));
		assertEquals("-7", Engine.option("volumeBoostMicrophone"));
	}

	@Test
	public void chosenRingtoneIsPreviewedAndSaved() {
		Activity ringtones = page("Ringtones");
		FormDialogSpinner<?> spinner = all(ringtones.getWindow().getDecorView(), FormDialogSpinner.class,
				new ArrayList<FormDialogSpinner>()).get(0);
		// The initial label is the current default ringtone.
		assertEquals("Ringtone JZ1", spinner.getSelectedItem().toString());
		spinner.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking an entry in the dialog only previews it; the choice is saved once the positive
		// button is pressed.
		shadowOf(dialog).clickOnItem(0);
		String first = Engine.ringtonePreview();
		assertNotNull(first);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		// The saved default is exactly the handle that was previewed, and entry 0 of the list is
		// labelled "Ringtone BB".
		assertEquals(first, Instance2.Ringtones.getDefaultHandle());
		assertEquals("Ringtone BB", spinner.getSelectedItem().toString());
	}

	@Test
	public void forwardingIsSavedOnBack() {
		Activity forwarding = page("Call forwarding");
		// The number field's layout stays hidden until forwarding is enabled.
		assertFalse(Steps.shown(forwarding.findViewById(R.id.forwarding_forward_to_layout)));
		((CheckBox) forwarding.findViewById(R.id.forwarding_enabled)).setChecked(true);
		((EditText) forwarding.findViewById(R.id.forwarding_forward_to)).setText("+420123456789");
		assertFalse(Steps.shown(forwarding.findViewById(R.id.forwarding_button_layout)));
		// Back both saves the page and finishes it; adhocForwarding is written as "off" even
		// though the test never touched it.
		forwarding.onBackPressed();

		assertTrue(forwarding.isFinishing());
		assertEquals("on", Engine.option("forwardingEnabled"));
		assertEquals("+420123456789", Engine.option("forwardingNumber"));
		assertEquals("off", Engine.option("adhocForwarding"));
	}

	@Test
	public void answeredCallsAddToTheTalkTimesUntilReset() {
		CallActivity call = CallSetup.established("600100200");
		// 65 seconds of simulated time pass on the established call, which the usage page shows as
		// "1 minute".
		Steps.idle(65000);
		call.findViewById(R.id.hangup).performClick();
		Steps.closeAll();
		CallSetup.backToTabs();
		Activity usage = Steps.open(Steps.settings(Steps.main()), "Usage");
		List<String> times = new ArrayList<String>();
		// Only texts made of one number and one word count as times. Two of them count the call,
		// and one is still at zero.
		for (TextView text : all(usage.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
			if (text.getText().toString().matches("\\d+ \\w+"))
				times.add(text.getText().toString());
		assertEquals(Arrays.asList("1 minute", "1 minute", "0 seconds"), times);

		// Reset clears the stored total and redraws every time text, so each one must then read "0
		// seconds".
		Steps.tap(usage, "Reset");
		assertEquals("0", Engine.option("totalTalkTimeInSeconds"));
		for (TextView text : all(usage.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
			if (text.getText().toString().endsWith("seconds") || text.getText().toString().endsWith("minute"))
				assertEquals("0 seconds", text.getText().toString());
	}
}
