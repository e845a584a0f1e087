/*
 * Logs a take-off with the app's package instead of starting an SDK, and keeps a
 * started-from-notification flag in a private SharedPreferences file. The flag is read and written
 * whether or not the module is initialized.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Singleton;

/**
 * Urban Airship push (module "UrbanAirship"), and the persisted flag that the app was started
 * from a push notification.
 */
@Singleton
public class UrbanAirshipHelper extends ApplicationModule {

	private static final String PREFERENCES_NAME = "UrbanAirshipHelper";

	private static final String STARTED_FROM_NOTIFICATION = "started_from_notification";

	public UrbanAirshipHelper() {
		super("UrbanAirship");
	}

	/**
	 * Arguments: (Context, Application).
	 */
	@Override
	protected void onInitialize(Object... args) {
		// A first argument that is not a Context throws ClassCastException, so initialize leaves
		// the module off.
		Context context = (Context) args[0];
		log("take off, package=" + context.getPackageName());
	}

	public boolean isStartedFromNotification(Context context) {
		return getPreferences(context).getBoolean(STARTED_FROM_NOTIFICATION, false);
	}

	public void setStartefFromNotification(Context context, boolean started) {
		// commit writes synchronously, so a read straight afterwards sees the new value.
		getPreferences(context).edit().putBoolean(STARTED_FROM_NOTIFICATION, started).commit();
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
