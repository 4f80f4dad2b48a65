package cz.dorvezo.standin;

import cz.dorvezo.appcontext.AppContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: writable typed keys (AppContext.Key) over the option store. */
@Implements(AppContext.Key.class)
public class ShadowAppContextKey extends ShadowAppContextROKey {
	@Implementation
	protected void set(Object val) {
		Engine.setOption(key.name, text(key, val));
	}
}
