package cz.dorvezo.softphone.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * Started with the engine, it keeps the application running in the background. Stopping it
 * ends the application.
 */
public class SoftphoneService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sticky, so the system brings the service back after killing the process; the engine is
	 * then started again (start does nothing while it runs).
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SoftphoneApplication.start(null);
		return START_STICKY;
	}

	/**
	 * Saves the engine data, closes all screens, removes the notifications and ends the process.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		SoftphoneApplication app = SoftphoneApplication.sInstance;
		Instance2.System.savePersistentData();
		app.mRunningActivities.finishAll();
		app.mNotificationManager.cancelAll();
		Process.killProcess(Process.myPid());
	}
}
