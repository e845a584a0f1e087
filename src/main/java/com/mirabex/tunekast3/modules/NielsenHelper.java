package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.utils.Config;

/**
 * Nielsen audience measurement of the live stream (module "Nielsen"): play on stream start, stop
 * on stream stop; what it would hand the SDK goes to the app log. The opt-out page address comes
 * from the config key "nielsenOptOutUrl".
 */
@Singleton
public class NielsenHelper extends ApplicationModule {

	public static final String OPT_OUT_URL_CONFIG_KEY = "nielsenOptOutUrl";

	/**
	 * Receives the events of the measurement SDK.
	 */
	public interface NielsenEventListener {
		void onEvent(long timestamp, int code, String data);
	}

	private final Config config;

	private String appId;

	private boolean debug;

	/**
	 * Guards play and stop so repeated calls report one play and one stop.
	 */
	private boolean playing;

	@Inject
	public NielsenHelper(Config config) {
		super("Nielsen");
		this.config = config;
	}

	/**
	 * Arguments: (String nielsenAppId, Boolean nielsenDebug).
	 */
	@Override
	protected void onInitialize(Object... args) {
		appId = (String) args[0];
		// Only Boolean.TRUE turns debug on; null or the string "true" leave it off.
		debug = Boolean.TRUE.equals(args[1]);
		log("initialize appId=" + appId + ", debug=" + debug);
	}

	/**
	 * Starts a measurement session for the app. The listener would get the SDK's events; without
	 * the SDK there are none.
	 */
	public synchronized void initializeSdk(Context context, NielsenEventListener listener) {
		if (isInitialized()) {
			log("start session appId=" + appId + ", package=" + context.getPackageName() + ", debug=" + debug);
		}
	}

	/**
	 * The stream started playing.
	 */
	public synchronized void play() {
		// A second play while already playing is ignored, so only the first start is reported.
		if (isInitialized() && !playing) {
			playing = true;
			log("play appId=" + appId);
		}
	}

	/**
	 * The stream stopped; only a playing stream is reported.
	 */
	public synchronized void stop() {
		if (isInitialized() && playing) {
			playing = false;
			log("stop appId=" + appId);
		}
	}

	/**
	 * @return the user opt-out page, or "" when the module is off or no page is known
	 */
	public String getOupOutUrl() {
		// Gives "" rather than null, so callers only need to test for emptiness.
		if (!isInitialized()) {
			return "";
		}
		String url = config.getProperty(OPT_OUT_URL_CONFIG_KEY);
		return url == null ? "" : url;
	}
}
