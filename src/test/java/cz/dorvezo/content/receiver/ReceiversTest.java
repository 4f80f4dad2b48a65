/*
 * Exercises the app's receivers through real broadcasts sent on the Robolectric application: boot,
 * network changes reported through EngineNetwork, VPN state broadcasts and cellular call states.
 * It also covers the device admin request behind the call screen lock setting. Each helper sends
 * or triggers a broadcast and then idles the main looper, so receivers and the work they post run
 * before the assertions. The network type the app last saw is read back from the shared
 * preferences the app writes. Registration and hold states come from the Instance APIs.
 */
package cz.dorvezo.content.receiver;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Call;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.EngineNetwork;
import cz.dorvezo.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The system's broadcasts: boot, network changes, cellular calls; and device admin for the call screen lock. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Broadcasts are delivered on the main looper, so idling it for a second runs the receiver,
	 * plus whatever it posts to run within that second, before the caller checks results.
	 */
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** An account saved as the account form saves it; its id. */
	private static String account() {
		// Util.saveAccount takes the account XML and returns the new account's id; title, username
		// and host are the only fields given.
		return Util.saveAccount(XMLTree.parse("<account><title>Work</title><username>u</username><host>h</host></account>"));
	}

	private String savedNetwork() {
		// An empty string means the app has stored no network type yet.
		return app.getSharedPreferences(Softphone.NETWORK, Context.MODE_PRIVATE).getString(Softphone.TYPE_OF_NETWORK, "");
	}

	private void cellularCall(int state) {
		// The shadow TelephonyManager must hold the new call state before PHONE_STATE is
		// broadcast, because the receiver reads the state from the manager, not from the intent.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		broadcast(new Intent("android.intent.action.PHONE_STATE"));
	}

	@Test
	public void bootStartsTheAppOnlyWhenAskedTo() {
		// Without the stored start flag, a boot broadcast must leave the application not running.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse(SoftphoneApplication.running());

		// what the "start when the device starts" setting left from an earlier run
		app.getSharedPreferences(BootReceiver.BOOT_RECEIVER_PREFERENCES, 0).edit().putBoolean(BootReceiver.REBOOT_START, true).commit();
		// commit writes synchronously, so REBOOT_START is true in BootReceiver's preferences
		// before this second boot broadcast, which is expected to start the app.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(SoftphoneApplication.running());
	}

	@Test
	public void networkChangesEndAndRenewTheRegistration() {
		Steps.agreed();
		String id = account();

		// Losing every network is expected to be saved as NoneAvailable and to leave the account
		// not registered; the Wi-Fi change that follows is expected to save Wifi and register the
		// same account again.
		EngineNetwork.change(Network.NoneAvailable);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("NoneAvailable", savedNetwork());
		assertEquals(RegistrationState.NotRegistered, Instance2.Registration.getRegistrationState(id));

		EngineNetwork.change(Network.Wifi);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Wifi", savedNetwork());
		assertEquals(RegistrationState.Registered, Instance2.Registration.getRegistrationState(id));
	}

	@Test
	public void vpnCountsOnlyWhenItConnectsOrDisconnects() {
		Steps.agreed();
		EngineNetwork.change(Network.Wifi);
		shadowOf(getMainLooper()).idle();
		// the data network goes, and only the VPN client tells
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		// With no active network, a CONNECTING state is expected to change nothing, so Wifi stays
		// saved, while DISCONNECTING makes the app record NoneAvailable.
		broadcast(new Intent("vpn.connectivity").putExtra("connection_state", "CONNECTING"));
		assertEquals("Wifi", savedNetwork());
		broadcast(new Intent("vpn.connectivity").putExtra("connection_state", "DISCONNECTING"));
		assertEquals("NoneAvailable", savedNetwork());

		// the same VPN state again counts for nothing
		EngineNetwork.change(Network.Wifi);
		// Wi-Fi comes back and the active network is cleared again, so the setup matches the first
		// round except that the last VPN state seen is already DISCONNECTING.
		shadowOf(getMainLooper()).idle();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		broadcast(new Intent("vpn.connectivity").putExtra("connection_state", "DISCONNECTING"));
		// A repeated DISCONNECTING is ignored and Wifi stays saved; only a change of VPN state is
		// acted on.
		assertEquals("Wifi", savedNetwork());
	}

	@Test
	public void cellularCallPutsSipCallsOnHold() {
		Steps.agreed();
		EngineNetwork.change(Network.Wifi);
		String id = account();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// An incoming call on the saved account is answered with voice only; idling after each
		// step lets the engine's call updates run before the cellular call rings.
		String call = EngineNetwork.incomingCall(id, "+420555123456");
		shadowOf(getMainLooper()).idle();
		Instance.Calls.answerIncomingCall(call, Call.DesiredMedia.voiceOnly());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

		// A ringing cellular call is expected to leave no active conference group and to put the
		// SIP call on hold locally.
		cellularCall(TelephonyManager.CALL_STATE_RINGING);

		assertEquals("", InstanceEx.Calls.getActiveGroup());
		assertEquals(HoldState.Held, Instance.Calls.getHoldStates(call).local);
	}

	@Test
	public void cellularCallPlaysTheMessageChosenInSettingsUntilItEnds() {
		Activity settings = Steps.settings();
		Activity controls = Steps.open(settings, settings.getString(R.string.controls));
		((Spinner) Steps.field(controls, "gsmCallInterruptionBehavior")).setSelection(1); // play a message
		// Idling runs the spinner's selection listener before the screen is left.
		shadowOf(getMainLooper()).idle();
		// Leaving the screen and opening it again shows that the choice was stored, not only held
		// by the spinner.
		controls.onBackPressed();
		Steps.close(controls);
		controls = Steps.open(settings, settings.getString(R.string.controls));
		assertEquals(settings.getString(R.string.gsm_play_message),
				((Spinner) Steps.field(controls, "gsmCallInterruptionBehavior")).getSelectedItem().toString());

		// Off-hook means a cellular call is in progress; with play-a-message chosen, the simulated
		// microphone is expected to be on, and it goes off once the state returns to idle.
		cellularCall(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(Instance.Calls.isSimulatedMicrophone());

		cellularCall(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(Instance.Calls.isSimulatedMicrophone());
	}

	@Test
	public void callScreenLockAsksForDeviceAdminAndGivesItBack() {
		Activity settings = Steps.settings();
		Activity other = Steps.open(settings, settings.getString(R.string.advanced));
		// The hardware lock checkbox is the second child of the row whose label is the hardware
		// lock string.
		CheckBox lock = (CheckBox) ((ViewGroup) Steps.find(other.getWindow().getDecorView(),
				other.getString(R.string.hardware_lock)).getParent()).getChildAt(1);
		ComponentName admin = new ComponentName(app, DeviceAdmin.class);

		// Turning the lock on while the app is not a device admin starts the system's add-admin
		// screen, naming DeviceAdmin and carrying the explanation string.
		lock.performClick();
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(app.getString(R.string.lock_admin_explanation), ask.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

		// The shadow grants the admin as if the user had accepted; the second click turns the lock
		// off and is expected to remove the admin again.
		DevicePolicyManager policies = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(policies).setActiveAdmin(admin); // the user grants it
		assertTrue(Util.isCurrentAppDeviceAdmin(app));
		lock.performClick();
		assertFalse(Util.isCurrentAppDeviceAdmin(app));
	}
}
