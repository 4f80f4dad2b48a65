package cz.dorvezo.standin;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.sound.VoiceUnit;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for the native engine's audio part: microphone mute, the audio route (switched
 * through the app's VoiceUnit), DTMF tones, the voice unit driven while a call has audio, and
 * WAV files: the recordings it writes and their playback, whose position follows the clock.
 */
public final class EngineAudio {
	/** Recordings are 16-bit mono at this rate. */
	static final int RECORDING_RATE = 8000;

	private static boolean sMute;
	private static AudioRoute sRoute = AudioRoute.Receiver;
	private static boolean sVoiceActive;

	private static String sPlaying;
	private static int sPlayRate;
	private static int sPlayFrames;
	private static int sPlayStart;
	private static long sPlayStartTime;
	private static int sLastPosition;

	private EngineAudio() {
	}

	public static void reset() {
		sMute = false;
		sRoute = AudioRoute.Receiver;
		sVoiceActive = false;
		sPlaying = null;
		sLastPosition = 0;
	}

	static boolean isMute() {
		return sMute;
	}

	static void setMute(boolean mute) {
		sMute = mute;
	}

	static boolean isDeviceMuted() {
		AudioManager am = (AudioManager) Engine.context().getSystemService(Context.AUDIO_SERVICE);
		return am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
	}

	/** The routes the device offers now, as the engine lists them: "Receiver,Speaker[,BluetoothSCO]". */
	static String availableRoutes() {
		StringBuilder sb = new StringBuilder();
		for (AudioRoute route : VoiceUnit.getAvailableRoutes())
			sb.append(sb.length() == 0 ? "" : ",").append(route.name());
		return sb.toString();
	}

	static AudioRoute route() {
		return sRoute;
	}

	/** Switches to an available route through the voice unit; a change fires onAudioRouteChanged. */
	static void setRoute(AudioRoute route) {
		if (route == sRoute || !("," + availableRoutes() + ",").contains("," + route.name() + ","))
			return;
		sRoute = route;
		VoiceUnit.setRoute(route);
		routeChanged();
	}

	/** The voice unit reports that it switched the device's route. */
	static void routeChanged() {
		Engine.post(() -> {
			if (Engine.observer != null)
				Engine.observer.onAudioRouteChanged();
		});
	}

	/** A DTMF tone starts; with inSip its digit is sent on the active group's established calls (the stand-in plays no tone). */
	static void dtmfOn(byte tone, boolean inSip) {
		if (inSip)
			EngineCalls.sendDtmf(tone >= 0 && tone <= 9 ? (char) ('0' + tone) : tone == 10 ? '*' : tone == 11 ? '#' : (char) tone);
	}

	/** Starts or stops the app's voice unit as calls gain or lose audio. */
	static void voice(boolean active) {
		if (active == sVoiceActive)
			return;
		sVoiceActive = active;
		if (active) {
			VoiceUnit.setSampleRate(RECORDING_RATE);
			VoiceUnit.start();
		} else {
			VoiceUnit.stop();
		}
		VoiceUnit.setProximity(active);
	}

	static boolean isVoiceActive() {
		return sVoiceActive;
	}

	/** The voice unit asks for speaker samples: the stand-in has no remote audio, so it hears silence. */
	static void receive(int size, short[] frame) {
		java.util.Arrays.fill(frame, 0, Math.min(size, frame.length), (short) 0);
	}

	/** Writes a 16-bit mono WAV file of the given number of samples of silence (the stand-in records no sound). */
	public static void writeSilence(File file, int samples) {
		file.getParentFile().mkdirs();
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(RECORDING_RATE).putInt(RECORDING_RATE * 2).putShort((short) 2).putShort((short) 16);
		header.put("data".getBytes()).putInt(samples * 2);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(header.array());
			out.write(new byte[samples * 2]);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + file, e);
		}
	}

	/**
	 * Reads a WAV file's RIFF header: {samples of all channels, samples per second of all
	 * channels, channels}, or null when the file is not a PCM WAV file.
	 */
	static int[] wavInfo(String path) {
		try (InputStream in = new FileInputStream(path)) {
			DataInputStream data = new DataInputStream(in);
			byte[] riff = new byte[12];
			data.readFully(riff);
			if (!new String(riff, 0, 4).equals("RIFF") || !new String(riff, 8, 4).equals("WAVE"))
				return null;
			int channels = 0, rate = 0, bits = 0;
			byte[] head = new byte[8];
			while (true) {
				data.readFully(head);
				ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				String id = new String(head, 0, 4);
				int size = h.getInt(4);
				if (id.equals("fmt ")) {
					byte[] fmt = new byte[size];
					data.readFully(fmt);
					ByteBuffer f = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
					channels = f.getShort(2);
					rate = f.getInt(4);
					bits = f.getShort(14);
				} else if (id.equals("data")) {
					if (channels <= 0 || bits <= 0)
						return null;
					return new int[] { size / (bits / 8), rate * channels, channels };
				} else {
					data.skipBytes(size);
				}
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Plays a WAV file from a position in samples per channel; false when it cannot be read. */
	static boolean play(String path, int fromSample) {
		int[] info = wavInfo(path);
		if (info == null)
			return false;
		sPlaying = path;
		sPlayRate = info[1] / info[2];
		sPlayFrames = info[0] / info[2];
		seek(fromSample);
		return true;
	}

	static void seek(int sample) {
		sPlayStart = Math.max(0, Math.min(sample, sPlayFrames));
		sPlayStartTime = SystemClock.uptimeMillis();
		sLastPosition = sPlayStart;
	}

	static void stop() {
		position();
		sPlaying = null;
	}

	/** The playback position in samples per channel; playback ends by itself at the end of the file. */
	static int position() {
		if (sPlaying != null) {
			long played = (SystemClock.uptimeMillis() - sPlayStartTime) * sPlayRate / 1000;
			sLastPosition = (int) Math.min(sPlayFrames, sPlayStart + played);
			if (sLastPosition >= sPlayFrames)
				sPlaying = null;
		}
		return sLastPosition;
	}

	static boolean isPlaying() {
		position();
		return sPlaying != null;
	}
}
