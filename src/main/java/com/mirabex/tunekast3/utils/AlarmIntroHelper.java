package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.inject.Singleton;

/**
 * Gives the station's alarm intro clip, the URL that StationLoaderHelper.setAlarmIntroUrl stored
 * in the default preferences.
 */
@Singleton
public class AlarmIntroHelper {

	/** Default-preferences key of the alarm intro URL (written by StationLoaderHelper). */
	public static final String PREF_ALARM_INTRO_URL = "alarm_intro_url";

	/**
	 * Told when the alarm intro clip ended (onComplete) or could not play (onError).
	 */
	public interface AlarmIntroListener {
		void onError();

		void onComplete();
	}

	/**
	 * @return the stored intro URL, or null when the station has none
	 */
	public String getAlarmIntroUrl(Context context) {
		// The default is null, so a station without an intro gives null and callers must check for
		// it.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ALARM_INTRO_URL, null);
	}
}
