/*
 * Maps the JNI natives onto Engine, EngineHttp and EngineAudio; HTTP requests wrap the app's
 * HttpsCallback in an EngineHttp.Answer so replies arrive as onResponse(status, body), and
 * sha1HexaString hashes with the JDK's SHA-1, two lowercase hex digits per byte.
 */
package cz.dorvezo.standin;

import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Stands in for the native engine: JNI's natives (log, HTTP, paths, hashes), one delegation each. */
@Implements(JNI.class)
public class ShadowJNI {
	@Implementation
	protected static void log2(String line) {
		Engine.log(line);
	}

	@Implementation
	protected static void setLoggingEnabled() {
		Engine.setLoggingEnabled();
	}

	/** The log and the text are posted to the URL the app passes first (the SIP log server). */
	@Implementation
	protected static boolean postSipLog(String subject, String text, final HttpsCallback aCallback) {
		return EngineHttp.request("POST", subject, text + "\n\n" + Engine.getLog(), "text/plain; charset=utf-8", answer(aCallback));
	}

	@Implementation
	protected static boolean saveSipLog(String filepath) {
		return Engine.saveLog(filepath);
	}

	@Implementation
	protected static boolean getHttps(String url, HttpsCallback aCallback) {
		return EngineHttp.request("GET", url, null, null, answer(aCallback));
	}

	@Implementation
	protected static boolean postHttps(String url, String body, HttpsCallback aCallback) {
		return EngineHttp.request("POST", url, body, "application/x-www-form-urlencoded", answer(aCallback));
	}

	private static EngineHttp.Answer answer(final HttpsCallback callback) {
		return new EngineHttp.Answer() {
			public void onAnswer(int status, String body) {
				callback.onResponse(status, body);
			}
		};
	}

	/** The file of that name in the engine's data dir. */
	@Implementation
	protected static String makePath(String extension) {
		return new File(Engine.context().getFilesDir(), extension).getPath();
	}

	@Implementation
	protected static String sha1HexaString(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected static void trafficLog(String line) {
		Engine.log(line);
	}

	@Implementation
	protected static int[] getWavFileInfo(String filepath) {
		return EngineAudio.wavInfo(filepath);
	}

	@Implementation
	protected static boolean playWavFile(String filepath, int samplesPerChannel) {
		return EngineAudio.play(filepath, samplesPerChannel);
	}

	@Implementation
	protected static void stopPlayback() {
		EngineAudio.stop();
	}

	@Implementation
	protected static int getCurrentPlaybackPosition() {
		return EngineAudio.position();
	}

	@Implementation
	protected static boolean isPlaybackFile() {
		return EngineAudio.isPlaying();
	}

	@Implementation
	protected static void setCurrentPlaybackPosition(int position) {
		EngineAudio.seek(position);
	}
}
