package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: Instance.Audio over {@link EngineAudio}. */
@Implements(Instance.Audio.class)
public class ShadowInstanceAudio {
	@Implementation
	protected static void dtmfOn(byte tone, boolean inSip) {
		EngineAudio.dtmfOn(tone, inSip);
	}

	/** The tone stops; the stand-in plays none, and its digit went out when it started. */
	@Implementation
	protected static void dtmfOff() {
	}

	@Implementation
	protected static void setMute(boolean mute) {
		EngineAudio.setMute(mute);
	}

	@Implementation
	protected static boolean isMute() {
		return EngineAudio.isMute();
	}

	@Implementation
	protected static boolean isDeviceMuted() {
		return EngineAudio.isDeviceMuted();
	}

	@Implementation
	protected static void setAudioRoute(AudioRoute route) {
		EngineAudio.setRoute(route);
	}

	@Implementation
	protected static AudioRoute getAudioRoute() {
		return EngineAudio.route();
	}

	@Implementation
	protected static String getAvailableAudioRoutes() {
		return EngineAudio.availableRoutes();
	}
}
