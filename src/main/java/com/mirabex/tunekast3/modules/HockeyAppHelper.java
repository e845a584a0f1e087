/*
 * Logs HockeyApp actions instead of calling an SDK. onInitialize stores the app id from the first
 * argument. Each lifecycle hook writes one log line only after initialize has finished, so hooks
 * called before then, or after the factory removes the module, do nothing.
 */
package com.mirabex.tunekast3.modules;

import android.app.Activity;

import com.google.inject.Singleton;

/**
 * HockeyApp crash reports, updates and usage tracking (module "HockeyApp"); what it would hand
 * the SDK goes to the app log.
 */
@Singleton
public class HockeyAppHelper extends ApplicationModule {

	private String appId;

	public HockeyAppHelper() {
		super("HockeyApp");
	}

	/**
	 * Arguments: (String hockeyAppId, Application).
	 */
	@Override
	protected void onInitialize(Object... args) {
		// Only the first argument is read; a non-String there throws ClassCastException, so
		// initialize leaves the module switched off.
		appId = (String) args[0];
		log("initialize appId=" + appId);
	}

	public void doOnCreate(Activity activity) {
		if (isInitialized()) {
			log("check for crashes and updates, appId=" + appId + ", screen=" + activity.getClass().getSimpleName());
		}
	}

	public void doStartUsageTracking(Activity activity) {
		if (isInitialized()) {
			log("start usage, screen=" + activity.getClass().getSimpleName());
		}
	}

	public void doStopUsageTracking(Activity activity) {
		if (isInitialized()) {
			log("stop usage, screen=" + activity.getClass().getSimpleName());
		}
	}

	public void onResume(Activity activity) {
		if (isInitialized()) {
			log("register crash manager, appId=" + appId + ", screen=" + activity.getClass().getSimpleName());
		}
	}

	public void onPause(Activity activity) {
		if (isInitialized()) {
			log("unregister update manager, screen=" + activity.getClass().getSimpleName());
		}
	}
}
