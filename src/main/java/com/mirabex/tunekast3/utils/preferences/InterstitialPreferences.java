package com.mirabex.tunekast3.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.AdInterstitialData;

/**
 * The interstitial and ad-video settings, kept in SharedPreferences. The values come from the
 * station profile (MainActivity) and from the splash video flow. Each accessor hands out a small
 * object that reads and writes one preference.
 */
@Singleton
public class InterstitialPreferences {

	private static final String PREFS_NAME = "InterstitialPreferences";

	/** Poll interval of the interstitial timer in ms, used while the profile gives none. */
	public static final long DEFAULT_INTERSTITIAL_POOL = 300000L;

	private static final String KEY_AD_VIDEO_PARAMETERS = "page_master_ad_video_parameters";
	private static final String KEY_AD_VIDEO_PARTNER_ID = "page_master_ad_video_partner_id";
	private static final String KEY_AD_VIDEO_SITE_ID = "page_master_ad_video_site_id";

	private final SharedPreferences preferences;

	private final Flag showAdVideo = new Flag("show_ad_video", false);
	private final Flag skipInterstitialAfterVideo = new Flag("skip_interstitial_after_video", false);
	private final Flag skipInterstitialAfterBackground = new Flag("skip_interstitial_after_background", false);
	private final Flag adInterstitialOnceDisplayed = new Flag("ad_interstitial_once_displayed", false);
	/**
	 * This defaults to true, so pre-roll ads are on until something stores false.
	 */
	private final Flag enabledAdAudioVideo = new Flag("enabled_ad_audio_video", true);
	/**
	 * The show delay is in seconds while the poll interval below is in ms, so convert before
	 * comparing the two.
	 */
	private final Value adInterstitialShowDelay = new Value("ad_interstitial_show_delay", 0L);
	private final Value adInterstitialPool = new Value("ad_interstitial_pool", DEFAULT_INTERSTITIAL_POOL);
	private final Value adVideoRestartDelay = new Value("ad_video_restart_delay", 0L);

	@Inject
	public InterstitialPreferences(android.app.Application application) {
		// One private preferences file holds all of these keys. The accessors below read it on
		// every call, so nothing is cached here.
		preferences = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Set when the splash video ad was shown. */
	public Flag showAdVideo() {
		return showAdVideo;
	}

	/** Skip the first timed interstitial after the splash video. */
	public Flag skipInterstitialAfterVideo() {
		return skipInterstitialAfterVideo;
	}

	/** Skip the first timed interstitial after a return from background. */
	public Flag skipInterstitialAfterBackground() {
		return skipInterstitialAfterBackground;
	}

	/** Set once the timer has requested an interstitial. */
	public Flag adInterstitialOnceDisplayed() {
		return adInterstitialOnceDisplayed;
	}

	/** Whether the pre-roll video and audio ads are on. */
	public Flag enabledAdAudioVideo() {
		return enabledAdAudioVideo;
	}

	/** Delay of the first timed interstitial, in seconds. */
	public Value adInterstitialShowDelay() {
		return adInterstitialShowDelay;
	}

	/** Interval of the timed interstitials, in ms. */
	public Value adInterstitialPool() {
		return adInterstitialPool;
	}

	/** Delay before the video ad may run again after background. */
	public Value adVideoRestartDelay() {
		return adVideoRestartDelay;
	}

	/**
	 * Keeps the station's pre-roll video ad for the video screens; empty ids remove it.
	 */
	public void savePageMasterAdVideoData(String parameters, String partnerId, String siteId) {
		// The three keys are written in one edit, so they change together. commit() blocks until
		// the write is done.
		preferences.edit()
				.putString(KEY_AD_VIDEO_PARAMETERS, parameters)
				.putString(KEY_AD_VIDEO_PARTNER_ID, partnerId)
				.putString(KEY_AD_VIDEO_SITE_ID, siteId)
				.commit();
	}

	/**
	 * @return the stored pre-roll video ad, or null when none is stored (no site and no partner
	 *         id)
	 */
	public AdInterstitialData loadPageMasterAdVideoData() {
		String siteId = preferences.getString(KEY_AD_VIDEO_SITE_ID, "");
		String partnerId = preferences.getString(KEY_AD_VIDEO_PARTNER_ID, "");
		// Either id alone is enough to return data. An id that was never stored comes back as "".
		if (TextUtils.isEmpty(siteId) && TextUtils.isEmpty(partnerId)) {
			return null;
		}
		AdInterstitialData data = new AdInterstitialData();
		data.setParameters(preferences.getString(KEY_AD_VIDEO_PARAMETERS, ""));
		data.setPartnerId(partnerId);
		data.setSiteId(siteId);
		return data;
	}

	/** A boolean preference. */
	public class Flag {
		private final String key;
		private final boolean defaultValue;

		Flag(String key, boolean defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		public boolean isIt() {
			return preferences.getBoolean(key, defaultValue);
		}

		/**
		 * This is the same value as isIt().
		 */
		public boolean get() {
			return isIt();
		}

		public void set() {
			set(true);
		}

		public void set(boolean value) {
			// Each set is its own synchronous commit on the calling thread.
			preferences.edit().putBoolean(key, value).commit();
		}

		/**
		 * This stores false instead of removing the key. A flag that defaults to true, such as
		 * enabledAdAudioVideo, therefore stays false after clear.
		 */
		public void clear() {
			set(false);
		}
	}

	/** A whole-number preference. */
	public class Value {
		private final String key;
		private final long defaultValue;

		Value(String key, long defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		public long get() {
			// The default applies only while no value has been stored under this key.
			return preferences.getLong(key, defaultValue);
		}

		public void set(long value) {
			preferences.edit().putLong(key, value).commit();
		}
	}
}
