package cz.dorvezo.module.settings.account.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.Engine;
import cz.dorvezo.standin.EngineHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static cz.dorvezo.softphone.ui.Steps.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account form: the first account, editing, rewriting, provisioning, deleting. */
@RunWith(RobolectricTestRunner.class)
public class AccountFormActivityTest {
	/** The edit form of the first account, opened from the settings' account row (with two accounts). */
	static FleaAccountFormActivity editFromSettings(String... fields) {
		Activity settings = Steps.settings();
		// Alice is saved first and gets the extra fields; the tests expect her as acc1 and Bob,
		// saved second, as acc2.
		Steps.saveAccount(Steps.account("alice", "sip.example.net", fields));
		Steps.saveAccount(Steps.account("bob", "sip.example.org"));
		Steps.tap(settings, "SIP accounts");
		// The form is the activity the settings screen started for a result after the tap.
		return (FleaAccountFormActivity) Steps.nextForResult(settings);
	}

	/** The new-account form the app opens on its first start, behind the EULA. */
	private static FleaAccountFormActivity firstRunForm() {
		return (FleaAccountFormActivity) Steps.nextForResult(Steps.agreed());
	}

	private static void type(Activity form, String key, String text) {
		EditText edit = field(form, key);
		// field looks the view up by key; the cast to EditText fails for other kinds of field.
		edit.setText(text);
	}

	/** Whether the last dialog shows this text. */
	private static boolean dialogShows(String text) {
		// Unlike the security test's helper, this one needs a dialog to exist; with none shown it
		// throws NullPointerException.
		return Steps.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text) != null;
	}

	@Test
	public void firstStartCreatesTheAccount() {
		FleaAccountFormActivity form = firstRunForm();
		type(form, "username", "alice");
		type(form, "password", "secret");
		// Only the username and password are typed; the host and title come from the form.
		Steps.tap(form, "OK");

		assertTrue(form.isFinishing());
		String id = Engine.defaultAccountId();
		XMLTree account = Engine.accountById(id);
		assertEquals("sipali.provider.example:5070", account.getChildValue("host"));
		assertEquals("alice@sipali.provider.example", account.getChildValue("title"));
		// Registration follows the save, and a second of looper time lets it reach Registered.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(RegistrationState.Registered, Engine.registrationState(id));
	}

	@Test
	public void dialersTopBarOpensTheFormWhileNoAccountExists() {
		MainTabActivity main = Steps.agreed();
		// Starting the app already launched the first-run form; clearing that record makes the
		// next read return what the top bar starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.dial_top_bar).performClick();

		Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FleaAccountFormActivity.class.getName(), form.getComponent().getClassName());
		// The form is opened to create a new account.
		assertEquals("newaccount", form.getStringExtra("INTENT_EXTRA_PLIST_TAG"));
	}

	@Test
	public void missingPasswordKeepsTheFormOpen() {
		FleaAccountFormActivity form = firstRunForm();
		type(form, "username", "alice");
		Steps.tap(form, "OK");

		assertTrue(dialogShows("Please fill in all the required fields."));
		assertFalse(form.isFinishing());
		// The refused save leaves no default account.
		assertEquals("", Engine.defaultAccountId());
	}

	@Test
	public void backOnAnEmptyNewFormLeavesWithoutAccount() {
		FleaAccountFormActivity form = firstRunForm();
		type(form, "password", "secret");
		// Back with an empty username leaves without creating an account, even though a password
		// was typed.
		form.onBackPressed();

		assertTrue(form.isFinishing());
		assertNull(Engine.accountById("acc1"));
	}

	@Test
	public void editedAccountIsSavedOnBack() {
		FleaAccountFormActivity form = editFromSettings();
		assertEquals("alice", ((TextView) field(form, "username")).getText().toString());
		type(form, "title", "Office");
		((Spinner) field(form, "temp_incomingMode")).setSelection(3);
		// Idling lets the spinner's selection be handled before back saves the form.
		shadowOf(getMainLooper()).idle();
		form.onBackPressed();

		XMLTree account = Engine.accountById("acc1");
		assertEquals("Office", account.getChildValue("title"));
		// the incoming-calls choice is spread over the account's fields
		assertEquals("1", account.getChildValue("incomingDisabled"));
		assertEquals("0", account.getChildValue("icm_auto"));
		// Choice 3 gives incomingDisabled 1 and icm_auto 0 and leaves no temp_incomingMode child.
		assertNull(account.getChild("temp_incomingMode"));
		// Although the account was stored with sip.example.net, saving writes the provider's host
		// with port 5070.
		assertEquals("sipali.provider.example:5070", account.getChildValue("host"));
	}

	@Test
	public void deleteFromTheMenuMovesTheDefault() {
		FleaAccountFormActivity form = editFromSettings();
		// The menu is built into a RoboMenu only to check that no disable item is offered for this
		// account.
		RoboMenu menu = new RoboMenu(form);
		form.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.menu_account_disable));
		shadowOf(form).clickMenuItem(R.id.menu_account_delete);
		// The delete must be confirmed in a dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		assertTrue(form.isFinishing());
		assertNull(Engine.accountById("acc1"));
		// With acc1 gone the default moves to acc2, which is why editFromSettings stores two
		// accounts.
		assertEquals("acc2", Engine.defaultAccountId());
	}

	@Test
	public void accountRewritingRulesAreSaved() {
		FleaAccountFormActivity form = editFromSettings();
		Steps.tap(form, "Number rewriting");
		Activity rewriting = Steps.nextForResult(form);
		// Three screens deep: the form, the rewriting list, and the new rule opened by "+".
		Steps.tap(rewriting, "+");
		Activity rule = Steps.nextForResult(rewriting);
		rule.findViewById(R.id.add_actions).performClick();
		AlertDialog action = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) action.findViewById(R.id.prepend)).setChecked(true);
		((EditText) action.findViewById(R.id.param)).setText("0");
		// Adds a prepend action with parameter 0 to the rule.
		action.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// Screens close from the innermost out, and each hands its result to its parent before the
		// parent closes, so the rule reaches the account before the form saves.
		rule.onBackPressed();
		Steps.back(rewriting, rule);
		rewriting.onBackPressed();
		Steps.back(form, rewriting);
		form.onBackPressed();

		// The saved rule has no conditions and one action; prepend with 0 is stored as type 2 with
		// param 0.
		assertEquals("<rewriting><rule><conditions/><actions><action type=\"2\" param=\"0\"/></actions></rule></rewriting>",
				Engine.accountById("acc1").getChild("rewriting").toString());
	}

	@Test
	public void provisioningUrlFillsTheAccountOnSave() throws Exception {
		// Port 0 lets the system pick a free loopback port; the server is stopped in finally.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A one-element array lets the handler lambda record the request URI.
		final String[] asked = new String[1];
		server.createContext("/", exchange -> {
			asked[0] = exchange.getRequestURI().toString();
			byte[] body = "<account><password>provisioned</password><voiceMailNumber>*97</voiceMailNumber></account>"
					.getBytes(StandardCharsets.UTF_8);
			// Only the path /acc answers 200; any other path gets 404 with the same body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/acc") ? 200 : 404, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		// Requests to the https provisioning address go to the local server instead.
		EngineHttp.route("https://prov.provider.example/", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			FleaAccountFormActivity form = editFromSettings();
			type(form, "extProvUrl", "https://prov.provider.example/missing");
			Steps.tap(form, "OK");
			// A 404 is reported in a dialog, and the form stays open.
			assertTrue(dialogShows("HTTP 404"));
			assertFalse(form.isFinishing());

			// %username% is replaced with the account's username before the request, giving
			// /acc?user=alice.
			type(form, "extProvUrl", "https://prov.provider.example/acc?user=%username%");
			Steps.tap(form, "OK");

			assertEquals("/acc?user=alice", asked[0]);
			assertTrue(form.isFinishing());
			XMLTree account = Engine.accountById("acc1");
			// The provisioned values are merged into acc1 on save.
			assertEquals("provisioned", account.getChildValue("password"));
			assertEquals("*97", account.getChildValue("voiceMailNumber"));
		} finally {
			server.stop(0);
		}
	}
}
