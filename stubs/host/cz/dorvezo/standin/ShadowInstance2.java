package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone2.Instance2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: Instance2's natives (the persisted data, the library type). */
@Implements(Instance2.class)
public class ShadowInstance2 {
	/** Loads what savePersistentData kept and the added themes, over the provisioning. */
	@Implementation
	protected static void init() {
		Engine.load();
		EngineThemes.load();
	}

	@Implementation
	protected static String getLibraryType() {
		return "stand-in";
	}
}
