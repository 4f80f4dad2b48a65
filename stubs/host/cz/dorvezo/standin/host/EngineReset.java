package cz.dorvezo.standin.host;

import cz.dorvezo.standin.Engine;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/** Host stand-in: clears the engine stand-in's state between tests (Robolectric calls no @Resetter of listed shadows). */
@DoNotInstrument
public class EngineReset implements ShadowProvider {
	@Override
	public void reset(ClassTracker classTracker) {
		Engine.reset();
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.emptyList();
	}
}
