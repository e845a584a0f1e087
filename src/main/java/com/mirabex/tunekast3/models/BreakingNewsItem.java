package com.mirabex.tunekast3.models;

/**
 * One news clip: its audio and its raw JSON (whose "line1".."line3" are shown while it plays).
 */
public class BreakingNewsItem {

	private String audioUrl;
	/**
	 * Kept as raw text; nothing is parsed from it here.
	 */
	private String jsonData;

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
}
