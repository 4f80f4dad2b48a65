package cz.dorvezo.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: Normalizer's native canonical decomposition (NFD). */
@Implements(className = "cz.dorvezo.util.Normalizer$Native")
public class ShadowNormalizerNative {
	@Implementation
	protected static String normalize(String accented) {
		return java.text.Normalizer.normalize(accented, java.text.Normalizer.Form.NFD);
	}
}
