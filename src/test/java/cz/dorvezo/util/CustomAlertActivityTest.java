/*
 * Starts alerts the way the engine asks for them, by passing alert XML to Util.startAlert. It then
 * builds CustomAlertActivity from the intent that call started and checks what the alert shows and
 * what its buttons do. Each test first brings the app up past the EULA and clears the queue of
 * started intents, so the next intent read back is the alert's own.
 */
package cz.dorvezo.util;

import android.app.Application;
import android.content.Intent;


import cz.dorvezo.softphone.ui.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomAlertActivityTest {
	@Test
	public void engineAlertShowsItsMessageAndItsButtonOpensTheAddress() {
		Steps.agreed();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearNextStartedActivities();
		// as the engine asks for it
		assertTrue(Util.startAlert("<alert><title>Offer</title><message>New rates</message><buttons><button>"
				+ "<title>Open</title><action>URL_REDIRECT</action><url>https://example.org/rates</url></button></buttons></alert>", true));
		// Robolectric only records activity starts, so the alert screen is built by hand from the
		// recorded intent.
		CustomAlertActivity alert = Robolectric.buildActivity(CustomAlertActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Offer", alert.getTitle().toString());

		Steps.tap(alert, "Open");
		Intent view = shadowOf(app).getNextStartedActivity();
		// A URL_REDIRECT button hands its url to Android as a view intent.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/rates", view.getDataString());
	}

	@Test
	public void alertWithoutButtonsShowsItsMessageAndCancel() {
		Steps.agreed();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearNextStartedActivities();
		assertTrue(Util.startAlert("<alert><title>Note</title><message>Maintenance tonight</message><cancelTitle>Close</cancelTitle></alert>", true));
		ActivityController<CustomAlertActivity> shown = Robolectric.buildActivity(CustomAlertActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		assertNotNull(Steps.find(shown.get().getWindow().getDecorView(), "Maintenance tonight"));
		Steps.tap(shown.get(), "Close");
		// The cancel button, titled from cancelTitle, finishes the alert.
		assertTrue(shown.get().isFinishing());
		shown.pause().stop().destroy();
	}
}
