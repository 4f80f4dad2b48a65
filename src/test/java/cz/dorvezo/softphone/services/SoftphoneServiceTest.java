/*
 * Checks that destroying SoftphoneService tears down the app: it finishes the screen held in the
 * application's running list, cancels its notifications and kills its own process. The test first
 * puts one plain activity on that list and posts one notification, so each of the three effects
 * has something to act on.
 */
package cz.dorvezo.softphone.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Process;

import cz.dorvezo.softphone.SoftphoneApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoftphoneServiceTest {
	@Test
	public void stoppingTheServiceEndsTheApplication() {
		Activity screen = Robolectric.buildActivity(Activity.class).create().get();
		SoftphoneApplication.sInstance.mRunningActivities.push(screen);
		NotificationManager notifications = SoftphoneApplication.sInstance.mNotificationManager;
		notifications.notify(0, new Notification());
		Robolectric.buildService(SoftphoneService.class).create().destroy();
		assertTrue(screen.isFinishing());
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
