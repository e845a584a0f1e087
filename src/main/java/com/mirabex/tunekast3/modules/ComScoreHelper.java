package com.mirabex.tunekast3.modules;

import android.app.Activity;

import com.google.inject.Singleton;

/**
 * comScore audience measurement of the screens (module "ComScore"); what it would hand the SDK
 * goes to the app log.
 */
@Singleton
public class ComScoreHelper extends ApplicationModule {

	private String customerC2;

	public ComScoreHelper() {
		super("ComScore");
	}

	/**
	 * Arguments: (Context, String customerC2, String publisherSecret).
	 */
	@Override
	protected void onInitialize(Object... args) {
		// The Context in args[0] is not read; a missing or non-String argument throws and keeps
		// the module off.
		customerC2 = (String) args[1];
		String publisherSecret = (String) args[2];
		// Only whether a secret is set is logged, never its value.
		log("initialize customerC2=" + customerC2 + ", publisher secret set=" + (publisherSecret != null && publisherSecret.length() > 0));
	}

	public void onResume(Activity activity) {
		if (isInitialized()) {
			log("enter foreground, customerC2=" + customerC2 + ", screen=" + activity.getClass().getSimpleName());
		}
	}

	public void onPause(Activity activity) {
		if (isInitialized()) {
			log("exit foreground, customerC2=" + customerC2 + ", screen=" + activity.getClass().getSimpleName());
		}
	}
}
