/*
 * Keeps one Robolectric activity controller per tab id; starting an id pauses the current tab,
 * then creates or resumes the requested one, and dispatch calls reach the current tab (resume,
 * pause) or every tab (stop, destroy).
 */
package cz.dorvezo.standin.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in: the real LocalActivityManager needs the system's ActivityThread, which Robolectric lacks.
 * This one starts each tab's activity as a child of the tab host through Robolectric's activity controller.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	private Activity mParent;
	private final Map<String, ActivityController<? extends Activity>> mActivities = new LinkedHashMap<>();
	private String mCurrentId;

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
		mParent = parent;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> current = mCurrentId == null ? null : mActivities.get(mCurrentId);
		ActivityController<? extends Activity> controller = mActivities.get(id);
		if (current != null && current != controller) {
			current.pause();
		}
		if (controller == null) {
			Class<? extends Activity> cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			controller = Robolectric.buildActivity(cls, intent);
			((ShadowActivity) Shadow.extract(controller.get())).setParent(mParent);
			mActivities.put(id, controller);
			controller.create().start().postCreate(null).resume();
		} else if (controller != current) {
			controller.resume();
		}
		mCurrentId = id;
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return mCurrentId == null ? null : mActivities.get(mCurrentId).get();
	}

	@Implementation
	protected String getCurrentId() {
		return mCurrentId;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = mActivities.get(id);
		return controller == null ? null : controller.get();
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	/**
	 * Keeps and restores no state, unlike LocalActivityManager, which saves its activities' states
	 * in this bundle.
	 */
	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		if (mCurrentId != null) {
			mActivities.get(mCurrentId).resume();
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (mCurrentId != null) {
			mActivities.get(mCurrentId).pause();
		}
	}

	@Implementation
	protected void dispatchStop() {
		for (ActivityController<? extends Activity> controller : mActivities.values()) {
			controller.stop();
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> controller : mActivities.values()) {
			controller.destroy();
		}
		mActivities.clear();
		mCurrentId = null;
	}
}
