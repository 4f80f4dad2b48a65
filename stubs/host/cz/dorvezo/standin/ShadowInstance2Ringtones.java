package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone2.Instance2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/** Stands in for the native engine: ringtones (Instance2.Ringtones); handles are raw resource ids as text. */
@Implements(Instance2.Ringtones.class)
public class ShadowInstance2Ringtones {
	@Implementation
	protected static void getRingtoneHandles(List<String> output) {
		output.addAll(Engine.ringtoneHandles());
	}

	@Implementation
	protected static String getRingtoneTitle(String handle) {
		return Engine.ringtoneTitle(handle);
	}

	@Implementation
	protected static String getDefaultHandle() {
		return Engine.defaultRingtone();
	}

	@Implementation
	protected static void setDefaultHandle(String handle) {
		Engine.setDefaultRingtone(handle);
	}

	@Implementation
	protected static void save() {
		Engine.save();
	}

	@Implementation
	protected static boolean playRingtonePreview(String ident) {
		return Engine.previewRingtone(ident);
	}

	@Implementation
	protected static void stopRingtonePreview() {
		Engine.stopRingtonePreview();
	}

	/** A ringtone generated from the raw resource (its id as text), listed under the title. */
	@Implementation
	protected static void registerGeneratedRingtone(String resourceName, String extension, String title, int ringLength, int pauseLength) {
		Engine.registerRingtone(resourceName, title);
	}
}
