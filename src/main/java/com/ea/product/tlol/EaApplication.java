/*
 * Keeps the application's one instance and the activity in front: onCreate stores the instance and
 * registers it for every activity's lifecycle callbacks. A resumed activity becomes the current
 * one, and a destroyed activity is forgotten. The remaining callbacks do nothing.
 */
package com.ea.product.tlol;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application: keeps its one instance and the activity in front.
 */
public class EaApplication extends Application implements Application.ActivityLifecycleCallbacks {

	private static Application instance;

	private Activity currentActivity;

	public static Application getInstance() {
		return instance;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(this);
	}

	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	public void onActivityDestroyed(Activity activity) {
		// Checking identity keeps a newer resumed activity when an older one is destroyed after
		// it.
		if (currentActivity == activity)
			currentActivity = null;
	}

	public void onActivityCreated(Activity activity, Bundle state) {
	}

	public void onActivityStarted(Activity activity) {
	}

	public void onActivityPaused(Activity activity) {
	}

	public void onActivityStopped(Activity activity) {
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle state) {
	}
}
