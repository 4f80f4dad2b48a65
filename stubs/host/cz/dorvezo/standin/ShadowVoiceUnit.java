package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.sound.VoiceUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine's side of the app's voice unit: it takes audio threads only
 * when VoiceUnit uses the Java implementation, hears silence, and has no network to carry the
 * microphone's samples.
 */
@Implements(VoiceUnit.class)
public class ShadowVoiceUnit {
	/** The microphone's samples are dropped: the stand-in has no remote side to send them to. */
	@Implementation
	protected static void send(int size, short[] frame) {
	}

	@Implementation
	protected static void recv(int size, short[] frame) {
		EngineAudio.receive(size, frame);
	}

	@Implementation
	protected static boolean hasRecorderMode() {
		return VoiceUnit.implementation == VoiceUnit.Implementation.Java;
	}

	@Implementation
	protected static boolean hasPlaybackMode() {
		return VoiceUnit.implementation == VoiceUnit.Implementation.Java;
	}

	@Implementation
	protected static void onRouteChanged(AudioRoute route) {
		EngineAudio.routeChanged();
	}

	/** Voice runs while an established call is not held. */
	@Implementation
	protected static boolean isActive() {
		return EngineAudio.isVoiceActive();
	}
}
