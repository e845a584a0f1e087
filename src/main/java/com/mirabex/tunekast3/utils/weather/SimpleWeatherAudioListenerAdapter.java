package com.mirabex.tunekast3.utils.weather;

/**
 * A WeatherAudioListener that only cares that the report is over: it runs onDone once, when the
 * audio stops or on the first failure.
 */
public class SimpleWeatherAudioListenerAdapter implements WeatherAudioListener {

	private final Runnable onDone;
	/**
	 * Set by the first outcome, so a later one, such as a failure after the audio stopped, runs
	 * nothing.
	 */
	private boolean done;

	public SimpleWeatherAudioListenerAdapter(Runnable onDone) {
		this.onDone = onDone;
	}

	/**
	 * Runs onDone at most once per adapter.
	 */
	private void finish() {
		if (!done) {
			done = true;
			onDone.run();
		}
	}

	@Override
	public void setStoredAudioServiceState(Object storedData) {
		// the caller starts its own audio after the report, so the previous state is not kept
	}

	@Override
	public void onFailReceiveWeather() {
		finish();
	}

	@Override
	public void onFailReceiveLocation() {
		finish();
	}

	@Override
	public void onAudioStopped() {
		finish();
	}

	@Override
	public void onErrorFromService(String error) {
		finish();
	}
}
