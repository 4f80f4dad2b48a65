/*
 * Records the app's active and background flags in Engine and reports the host JVM's os.arch as
 * the CPU version.
 */
package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: the application state the app reports (Instance.System). */
@Implements(Instance.System.class)
public class ShadowInstanceSystem {
	@Implementation
	protected static void applicationDidBecomeActive() {
		Engine.setActive(true);
	}

	@Implementation
	protected static void applicationWillResignActive() {
		Engine.setActive(false);
	}

	@Implementation
	protected static void applicationDidEnterBackground() {
		Engine.setBackground(true);
	}

	@Implementation
	protected static void applicationWillEnterForeground() {
		Engine.setBackground(false);
	}

	@Implementation
	protected static boolean applicationIsInBackground() {
		return Engine.background();
	}

	@Implementation
	protected static boolean applicationIsActive() {
		return Engine.active();
	}

	@Implementation
	protected static String getCpuVersion() {
		return java.lang.System.getProperty("os.arch");
	}
}
