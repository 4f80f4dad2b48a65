/*
 * Drives the Logging settings page and the SIP log screen opened from it. toggle clicks a row's
 * checkbox, and sipLog switches traffic logging on, since the SIP log row only shows while it is
 * on. confirm completes the dialog last shown. Each test writes lines with Instance.Log.log and
 * then checks a different output: the web view's HTML, the clipboard, the log uploaded to
 * VendorServers, a file in external storage, a Bluetooth transfer row, or the scroll position set
 * through the jumper screen.
 */
package cz.dorvezo.module.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import cz.dorvezo.components.ScrollableWebView;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.VendorServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging: the logging page and the SIP log screen (view, clear, copy, send, save, Bluetooth, jump). */
@RunWith(RobolectricTestRunner.class)
public class SipLogActivityTest {
	/** Settings → Logging. */
	private static Activity logging() {
		return Steps.open(Steps.settings(), "Logging");
	}

	private static void toggle(Activity page, String title) {
		((CheckBox) ((ViewGroup) Steps.find(page.getWindow().getDecorView(), title).getParent()).getChildAt(1)).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Settings → Logging → Log SIP traffic on → SIP log. */
	private static Activity sipLog() {
		Activity page = logging();
		// Turned on first, because the SIP log row is not on the page until traffic logging is on.
		toggle(page, "Log SIP traffic");
		return Steps.open(page, "SIP log");
	}

	/** The text of the dialog last shown, with the text typed into its field, confirmed with its positive button. */
	private static AlertDialog confirm(String typed) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// With null, the dialog's prefilled text is kept. The dialog is returned so its field can
		// still be read after it closes.
		if (typed != null)
			((EditText) shadowOf(dialog).getView()).setText(typed);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void loggingPageSwitchesLoggingAndShowsTheSipLogWhileTrafficIsLogged() {
		Activity page = logging();
		assertNull(Steps.find(page.getWindow().getDecorView(), "SIP log"));

		toggle(page, "Log to SD card");
		toggle(page, "Log SIP traffic");

		// Both switches are stored as the option value "1".
		assertEquals("1", Instance2.Settings.getOptionValue("logSdcard"));
		assertEquals("1", Instance2.Settings.getOptionValue("sipTrafficLogging"));
		assertNotNull(Steps.find(page.getWindow().getDecorView(), "SIP log"));
	}

	@Test
	public void logIsShownEscapedCopiedAndCleared() {
		// The line contains <, > and % to show how each is escaped.
		Instance.Log.log("INVITE <sip:200@example.org> 100%");
		Activity log = sipLog();
		WebView view = (WebView) log.findViewById(R.id.sip_log_log);
		// The web view gets HTML, with < and > as entities, % as &#37;, and each line ending in
		// <br>.
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("INVITE &lt;sip:200@example.org&gt; 100&#37;<br>"));

		Steps.tap(log, "Copy all");
		ClipboardManager clipboard = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy all puts the raw text on the clipboard, with plain newlines and no escaping.
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("INVITE <sip:200@example.org> 100%\n"));

		Steps.tap(log, "Clear");
		// Clear empties both the engine's log and the page shown.
		assertEquals("", Instance.Log.getLog());
		assertEquals("", shadowOf(view).getLastLoadData().data);
	}

	@Test
	public void logIsSentToSupportWithADescription() throws IOException {
		// Only this test needs the upload server.
		VendorServers.start();
		Instance.Log.log("REGISTER sip:example.org");
		Activity log = sipLog();

		Steps.tap(log, "Send to support");
		confirm("Calls drop after a minute");

		assertNotNull(Steps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Log sent"));
		// The uploaded log starts with the typed description and a newline, followed by the log
		// lines.
		assertTrue(VendorServers.sipLog().startsWith("Calls drop after a minute\n"));
		assertTrue(VendorServers.sipLog().contains("REGISTER sip:example.org\n"));
	}

	@Test
	public void logIsSavedToTheFileNamed() throws IOException {
		Instance.Log.log("BYE sip:example.org");
		Activity log = sipLog();

		shadowOf(log).clickMenuItem(R.id.menu_sip_log_save);
		// Confirmed with the prefilled path. The assertion below then reads the path the dialog
		// offered.
		AlertDialog save = confirm(null);

		File file = new File(Environment.getExternalStorageDirectory(), "siplog.txt");
		assertEquals(file.getPath(), ((EditText) shadowOf(save).getView()).getText().toString());
		// The saved file is read back as UTF-8 and must hold the logged line.
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("BYE sip:example.org\n"));
	}

	@Test
	public void logIsSentToAPairedBluetoothDevice() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice laptop = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(laptop).setName("Laptop");
		// The adapter is enabled with this one bonded device, so the chooser below has exactly one
		// entry.
		shadowOf(adapter).setBondedDevices(Collections.singleton(laptop));
		Activity log = sipLog();

		shadowOf(log).clickMenuItem(R.id.menu_sip_log_bluetooth);
		// Item 0 is the only bonded device.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

		ShadowContentResolver.InsertStatement sent = shadowOf(log.getContentResolver()).getInsertStatements().get(0);
		assertEquals("content://com.android.bluetooth.opp/btopp", sent.getUri().toString());
		assertEquals("00:11:22:33:44:55", sent.getContentValues().getAsString("destination"));
		File file = new File(sent.getContentValues().getAsString("uri").substring("file://".length()));
		assertTrue(file.exists());
	}

	@Test
	public void jumperMovesTheLogToTheChosenPlace() {
		Activity log = sipLog();
		ScrollableWebView view = (ScrollableWebView) log.findViewById(R.id.sip_log_log);

		shadowOf(log).clickMenuItem(R.id.menu_sip_log_jump_to);
		Activity jumper = Steps.next(Activity.class);
		SeekBar bar = (SeekBar) jumper.findViewById(R.id.sip_log_mover_seek_bar);
		// The jumper's seek bar starts with the web view's scroll range as its maximum and the
		// current offset as its progress.
		assertEquals(view.getVScrollSize(), bar.getMax());
		assertEquals(view.getVScrollOffset(), bar.getProgress());
		// the host's web view lays out no page, so its range is 0: the place is chosen as on a longer log
		bar.setMax(400);
		bar.setProgress(120);
		jumper.findViewById(R.id.sip_log_mover_ok).performClick();
		// Going back delivers the chosen place to the log screen, which scrolls to progress 120 of
		// the 400 range.
		Steps.back(log, jumper);

		assertEquals(120, view.getScrollY());
	}
}
