package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.mirabex.tunekast3.R;
import com.norvazo.logging.LogFactory;

import roboguice.RoboGuice;

/**
 * The app's Google Analytics helper: screen tracking and events. It is on only when the config
 * key "supportGoogleAnalytics" is "true"; what it would hand the analytics SDK goes to the app
 * log.
 */
public class GoogleAnalytics {

	public static final String CONFIG_KEY = "supportGoogleAnalytics";

	private GoogleAnalytics() {
	}

	/**
	 * Starts tracking the screen.
	 */
	public static void start(Activity activity) {
		if (isEnabled(activity)) {
			send(activity, "start screen=" + activity.getClass().getSimpleName());
		}
	}

	/**
	 * Stops tracking the screen.
	 */
	public static void stop(Activity activity) {
		if (isEnabled(activity)) {
			send(activity, "stop screen=" + activity.getClass().getSimpleName());
		}
	}

	/**
	 * Sends an event such as "appStart_android" or "radioOn_android".
	 */
	public static void sendEvent(Context context, String event) {
		if (isEnabled(context)) {
			send(context, "event=" + event);
		}
	}

	/**
	 * The config is read on every call, so nothing is cached here. A null context counts as off.
	 */
	private static boolean isEnabled(Context context) {
		if (context == null) {
			return false;
		}
		Config config = RoboGuice.getBaseApplicationInjector(
				(Application) context.getApplicationContext()).getInstance(Config.class);
		// Only "true" (in any case) turns tracking on; a missing key counts as off.
		return Boolean.parseBoolean(config.getProperty(CONFIG_KEY));
	}

	private static void send(Context context, String hit) {
		String trackingId;
		try {
			// A build without the resource still logs the hit, just with no tracking id.
			trackingId = context.getString(R.string.ga_trackingId);
		} catch (Resources.NotFoundException e) {
			trackingId = "";
		}
		LogFactory.get().i(GoogleAnalytics.class, "trackingId=" + trackingId + ", " + hit);
	}
}
