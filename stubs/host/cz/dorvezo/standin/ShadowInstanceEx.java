/*
 * Keeps the app's ObserverEx in Engine.observerEx.
 */
package cz.dorvezo.standin;

import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.ObserverEx;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: InstanceEx's observer. */
@Implements(InstanceEx.class)
public class ShadowInstanceEx {
	@Implementation
	protected static void setObserver(ObserverEx impl) {
		Engine.observerEx = impl;
	}
}
