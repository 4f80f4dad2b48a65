/*
 * Tracks each pushed activity with an active flag, in insertion order. After a delay it brings the
 * SDK's foreground/background state in line with whether any tracked activity is active. push,
 * remove and activityChanged each reschedule one shared watchdog, so a burst of changes collapses
 * into a single check after the last one. An activity must be pushed before remove or
 * activityChanged is called for it, or a RuntimeException is thrown. The watchdog is a Handler, so
 * this object must be created on a thread with a Looper, and the checks run on that thread.
 */
package cz.dorvezo.softphone.services;

import android.app.Activity;
import android.os.Handler;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * This class keeps a list of all the running activities in the application.
 * For this list to work correctly, the activities need to inform this class when they are changing the active or inactive state.
 * The class also keeps a watchdog that moves the SDK to the background or to the foreground (using the callbacks from the activities).
 *
 */
public class RunningActivities {

	/**
	 * One entry per pushed activity. mActive stays false until activityChanged reports otherwise.
	 */
	static class ActivityRecord {
		public Activity mActivity = null;
		public boolean mActive    = false;

		public ActivityRecord() {
			this.mActive = false;
		}

		public ActivityRecord(Activity activity) {
			this.mActivity = activity;
			this.mActive = false;
		}

	}

	private class WatchDog extends Handler implements Runnable {

		public WatchDog() {
		}

		/**
		 * Cancelling first keeps at most one check pending. For example, push schedules a check in
		 * 1 s; an activityChanged(true) 50 ms later replaces it with a check 50 ms after that.
		 */
		public void start(int millisInFuture) {
			cancel();
			postDelayed(this, millisInFuture);
		}

		public void run() {
			boolean isActive = isAnyActivityActive();
			// The SDK counts as foreground only when it is both not in background and active. Any
			// other combination sets bkg.
			boolean bkg = !(!Instance2.System.applicationIsInBackground() && Instance2.System.applicationIsActive());
			AndroidUtil.log("RunningActivities watchdog, java=" + isActive + ", sdk=" + !bkg, "start");
			// The SDK is moved only when the activity list and the SDK disagree. When they already
			// agree, the run just logs.
			if (isActive && bkg)
			{
				AndroidUtil.log("RunningActivities watchdog","FOREGROUND");
				Instance2.System.applicationWillEnterForeground();
				Instance2.System.applicationDidBecomeActive();
			}
			else if (!isActive && !bkg) {
				AndroidUtil.log("RunningActivities watchdog","BACKGROUND");
				Instance2.System.applicationDidEnterBackground();
				Instance2.System.applicationWillResignActive();
			}
		}

		public void cancel() {
			removeCallbacks(this);
		}
	}

	private WatchDog mWatchDog              = new WatchDog();

	protected List<ActivityRecord> mActivityList    = new ArrayList<ActivityRecord>();

	public void startWatchDog() {
		mWatchDog.start(5 * 1000);
	}

	public RunningActivities() {
	}

	public void push(Activity activity) {
		for (ActivityRecord ar : mActivityList) {
			if (ar.mActivity == activity) {
				throw new RuntimeException("activity may be added only once");
			}
		}
		mActivityList.add(new ActivityRecord(activity));
		mWatchDog.start(1 * 1000);
	}

	public Activity getLastOf(Class<? extends Activity> activityClass) {
		for (int i = mActivityList.size() - 1; i >= 0; --i) {
			ActivityRecord ar = mActivityList.get(i);
			// Matches the exact runtime class, so subclasses of activityClass are not found.
			// Searching from the end returns the most recently pushed match.
			if (ar.mActivity.getClass().equals(activityClass)) {
				return ar.mActivity;
			}
		}
		return null;
	}
	
	public Activity getActiveLastOf(Class<? extends Activity> activityClass) {
		for (int i = mActivityList.size() - 1; i >= 0; --i) {
			ActivityRecord ar = mActivityList.get(i);
			if (ar.mActivity.getClass().equals(activityClass) && ar.mActive) {
				return ar.mActivity;
			}
		}
		return null;
	}

	public Activity getLast() {
		return mActivityList.isEmpty() ? null : this.mActivityList.get(this.mActivityList.size() - 1).mActivity;
	}

	public void remove(Activity activity) {
		for (ActivityRecord ar : mActivityList) {
			if (ar.mActivity == activity) {
				// The list is changed inside the for-each, but return follows at once, so the
				// iterator is never advanced over the modified list.
				mActivityList.remove(ar);
				mWatchDog.start(4 * 1000);
				return;
			}
		}
		throw new RuntimeException("removing activity " + activity.getClass().getName() + " which has not been added");
	}

	public void finishAll() {
		// Walks from the newest record to the oldest.
		for (ListIterator<ActivityRecord> iter = mActivityList.listIterator(mActivityList.size()); iter.hasPrevious();) {
			iter.previous().mActivity.finish();
		}
	}

	public void reThemeAll() {
		for (ListIterator<ActivityRecord> iter = mActivityList.listIterator(mActivityList.size()); iter.hasPrevious();) {
			ActivityRecord ar = iter.previous();
			ThemeManager.applyTheme(ar.mActivity);
		}
	}

	public boolean isAnyActivityActive() {
		if (!mActivityList.isEmpty()) {
			for (ActivityRecord ar : mActivityList) {
				if (ar.mActive)
					return true;
			}
		}
		return false;
	}

	public void activityChanged(Activity activity, boolean active) {
		for (ActivityRecord ar : mActivityList) {
			if (ar.mActivity == activity) {
				// Reporting the same state again does not reschedule the watchdog.
				boolean changed = (ar.mActive != active);
				ar.mActive = active;
				if (changed) {
					// Becoming active is checked after 50 ms, while deactivating waits 4 s like
					// removal, so a quick switch between screens does not send the SDK to
					// background and back.
					mWatchDog.start(active ? 50 : 4 * 1000);
				}
				return;
			}
		}
		throw new RuntimeException("unknown activity " + activity.getClass().getName());
	}

}
