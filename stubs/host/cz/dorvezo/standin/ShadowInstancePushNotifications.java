package cz.dorvezo.standin;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: push messages and the push id (Instance.PushNotifications). */
@Implements(Instance.PushNotifications.class)
public class ShadowInstancePushNotifications {
	@Implementation
	protected static void handleIncomingMessage(XMLTree header) {
		Engine.pushMessage(header);
	}

	@Implementation
	protected static void setRegistrationId(String newRegistrationId) {
		Engine.setPushRegistrationId(newRegistrationId);
	}
}
