package com.mirabex.tunekast3.modules;

import android.app.Activity;
import android.content.Context;

import com.google.inject.Singleton;

/**
 * Omniture (Adobe) analytics: screen lifecycle, app start, call and share events (module
 * "Omniture"); what it would hand the SDK goes to the app log.
 */
@Singleton
public class OmnitureHelper extends ApplicationModule {

	private String rsid;

	private String server;

	public OmnitureHelper() {
		super("Omniture");
	}

	/**
	 * Arguments: (Context, String rsid, String trackingServer).
	 */
	@Override
	protected void onInitialize(Object... args) {
		// The Context in args[0] is not read; both strings are logged as they are, null included.
		rsid = (String) args[1];
		server = (String) args[2];
		log("initialize rsid=" + rsid + ", trackingServer=" + server);
	}

	public void onResume(Activity activity) {
		track("collect lifecycle data, screen=" + activity.getClass().getSimpleName());
	}

	public void onPause(Activity activity) {
		track("pause collecting lifecycle data, screen=" + activity.getClass().getSimpleName());
	}

	/**
	 * The context is not used; only the call sign is reported.
	 */
	public void onAppStart(Context context, String callSign) {
		track("track action appStart, callSign=" + callSign);
	}

	public void onCall(Activity activity) {
		track("track action call, screen=" + activity.getClass().getSimpleName());
	}

	public void onShared(Activity activity) {
		track("track action shared, screen=" + activity.getClass().getSimpleName());
	}

	/**
	 * Every event passes here, so nothing is logged before initialize succeeds or after the module
	 * is removed.
	 */
	private void track(String hit) {
		if (isInitialized()) {
			log("rsid=" + rsid + ", server=" + server + ", " + hit);
		}
	}
}
