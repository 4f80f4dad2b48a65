/*
 * Posts a status-bar notification showing the alert text under the given title and icon; tapping
 * it opens the given activity class and dismisses the notification.
 */
package cz.dorvezo.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class PushUtil
{
	public static void showAlert(Context ctx, Class<?> activity, int icon, String title, String alert)
	{
		if (alert.startsWith("@"))
		{
		}
		// An empty alert posts nothing. Every call uses notification id 0 and request code 0, so a
		// new alert replaces the previous one.
		if (!alert.equals(""))
		{
			// Setup the notification to show the user
	        long when = System.currentTimeMillis();
	        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	        @SuppressWarnings("deprecation")
			Notification notification = new Notification(icon, alert, when);
	        Intent notificationIntent = new Intent(ctx, activity);
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
	        notification.setLatestEventInfo(ctx, title, alert, pendingIntent);
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notificationManager.notify(0, notification);
		}
	}	
}
