package cz.dorvezo.standin;

import cz.dorvezo.libsoftphone2.Instance2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: Instance2.System (saving the engine's data). */
@Implements(Instance2.System.class)
public class ShadowInstance2System {
	@Implementation
	protected static void savePersistentData() {
		Engine.save();
	}
}
