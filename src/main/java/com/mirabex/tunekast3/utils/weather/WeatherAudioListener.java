package com.mirabex.tunekast3.utils.weather;

/**
 * Told how a spoken weather report goes: the player state saved before it starts, the failures
 * on the way to the audio, and the end of the audio.
 */
public interface WeatherAudioListener {

	/** The player state before the report (AudioServiceController.storeCurrent), or null. */
	void setStoredAudioServiceState(Object storedData);

	void onFailReceiveWeather();

	/**
	 * No location could be had for the report.
	 */
	void onFailReceiveLocation();

	/**
	 * The report's audio has stopped playing.
	 */
	void onAudioStopped();

	/** The weather service refused the request, with its message. */
	void onErrorFromService(String error);
}
