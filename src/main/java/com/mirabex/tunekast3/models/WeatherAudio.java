/*
 * Holds the three clip URLs of a weather report, together with flags that record which clips have
 * started and whether the lead or the forecast failed to play. The flags start false and change
 * only through their setters. The caller drives the playing order, and this class enforces no
 * order between the clips.
 */
package com.mirabex.tunekast3.models;

/**
 * A spoken weather report of three clips (lead, forecast, optional pre-roll ad) and how far its
 * playing has got.
 */
public class WeatherAudio {

	private String leadAudio;
	private String forecastAudio;
	/**
	 * Null means the report has no pre-roll; the given PrerollAudio object is kept itself, not
	 * copied.
	 */
	private PrerollAudio prerollAudio;
	private boolean leadAudioStarted;
	private boolean forecastAudioStarted;
	/**
	 * Started flags are never reset here, so reusing a WeatherAudio for a new report needs each
	 * one set back to false.
	 */
	private boolean preRollAudioStarted;
	/**
	 * The error flags have setters but no getters; toString is the only place they show.
	 */
	private boolean leadAudioPlayError;
	private boolean forecastAudioPlayError;

	public String getLeadAudio() {
		return leadAudio;
	}

	public void setLeadAudio(String leadAudio) {
		this.leadAudio = leadAudio;
	}

	public String getForecastAudio() {
		return forecastAudio;
	}

	public void setForecastAudio(String forecastAudio) {
		this.forecastAudio = forecastAudio;
	}

	/**
	 * @return the weather's pre-roll ad, or null when there is none
	 */
	public PrerollAudio getPrerollAudio() {
		return prerollAudio;
	}

	public void setPrerollAudio(PrerollAudio prerollAudio) {
		this.prerollAudio = prerollAudio;
	}

	public boolean isLeadAudioStarted() {
		return leadAudioStarted;
	}

	public void setLeadAudioStarted(boolean leadAudioStarted) {
		this.leadAudioStarted = leadAudioStarted;
	}

	public boolean isForecastAudioStarted() {
		return forecastAudioStarted;
	}

	public void setForecastAudioStarted(boolean forecastAudioStarted) {
		this.forecastAudioStarted = forecastAudioStarted;
	}

	public boolean isPreRollAudioStarted() {
		return preRollAudioStarted;
	}

	public void setPreRollAudioStarted(boolean preRollAudioStarted) {
		this.preRollAudioStarted = preRollAudioStarted;
	}

	public void setLeadAudioPlayError(boolean leadAudioPlayError) {
		this.leadAudioPlayError = leadAudioPlayError;
	}

	public void setForecastAudioPlayError(boolean forecastAudioPlayError) {
		this.forecastAudioPlayError = forecastAudioPlayError;
	}

	@Override
	public String toString() {
		return "WeatherAudio [leadAudio=" + leadAudio + ", forecastAudio=" + forecastAudio
				+ ", prerollAudio=" + prerollAudio + ", leadAudioPlayError=" + leadAudioPlayError
				+ ", forecastAudioPlayError=" + forecastAudioPlayError + "]";
	}
}
