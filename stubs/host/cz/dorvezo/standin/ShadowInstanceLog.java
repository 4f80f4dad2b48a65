package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: the engine log (Instance.Log). */
@Implements(Instance.Log.class)
public class ShadowInstanceLog {
	@Implementation
	protected static void log(String line) {
		Engine.log(line);
	}

	@Implementation
	protected static void clearLog() {
		Engine.clearLog();
	}

	@Implementation
	protected static String getLog() {
		return Engine.getLog();
	}
}
