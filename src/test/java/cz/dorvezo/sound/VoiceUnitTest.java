/*
 * Drives VoiceUnit's audio routing and silencing under Robolectric, through broadcasts and real
 * audio threads. The first test sends a headset connection broadcast and then an SCO audio state
 * broadcast, idling the main looper after each so the receivers run. It checks that the Bluetooth
 * route first becomes available and only later becomes the active route. The second test starts
 * the Java implementation at 8000 Hz, asks for silence with a callback, and polls both silence
 * flags until the audio threads report them.
 */
package cz.dorvezo.sound;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.AudioRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceUnitTest {
	@Test
	public void routesFollowTheHeadsetAndTheScoLink() {
		Context context = RuntimeEnvironment.getApplication();
		AndroidUtil.setContext(context);
		VoiceUnit.init();
		BluetoothSCO.Receiver.init();
		assertFalse(Arrays.asList(VoiceUnit.getAvailableRoutes()).contains(AudioRoute.BluetoothSCO));

		context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Arrays.asList(VoiceUnit.getAvailableRoutes()).contains(AudioRoute.BluetoothSCO));
		// A connected headset only adds the route; the call stays on the receiver until the SCO
		// link itself is up.
		assertEquals(AudioRoute.Receiver, VoiceUnit.getRoute());

		context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioRoute.BluetoothSCO, VoiceUnit.getRoute());
	}

	@Test
	public void silenceWaitsForBothAudioThreads() throws InterruptedException {
		AndroidUtil.setContext(RuntimeEnvironment.getApplication());
		VoiceUnit.init();
		// Selects the Java path so real speaker and microphone threads run in the test; it is set
		// back to null at the end.
		VoiceUnit.implementation = VoiceUnit.Implementation.Java;
		VoiceUnit.setSampleRate(8000);
		VoiceUnit.start();
		await(() -> !VoiceUnit.sSpeakerSilent && !VoiceUnit.sMicrophoneSilent);
		// A one-element array lets the lambda count its calls.
		final int[] silent = { 0 };
		VoiceUnit.silence(() -> silent[0]++);
		// The callback does not run at once, only after both threads have gone silent.
		assertEquals(0, silent[0]);
		await(() -> VoiceUnit.sSpeakerSilent && VoiceUnit.sMicrophoneSilent);
		shadowOf(Looper.getMainLooper()).idle();
		// After idling the main looper the callback must have run exactly once.
		assertEquals(1, silent[0]);
		VoiceUnit.restore();
		await(() -> !VoiceUnit.sSpeakerSilent && !VoiceUnit.sMicrophoneSilent);
		VoiceUnit.stop();
		VoiceUnit.implementation = null;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 200 tries, about two seconds, then checks once more so that
		// a timeout fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}
}
