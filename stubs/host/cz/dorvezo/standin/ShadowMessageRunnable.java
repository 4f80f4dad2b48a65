package cz.dorvezo.standin;

import cz.dorvezo.ali.MessageRunnable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: its pump's wake-up (MessageRunnable.wakeUp) runs the due engine events. */
@Implements(MessageRunnable.class)
public class ShadowMessageRunnable {
	@Implementation
	protected void wakeUp() {
		Engine.wakeUp();
	}
}
