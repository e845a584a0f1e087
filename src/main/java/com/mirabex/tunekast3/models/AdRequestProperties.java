package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.mirabex.tunekast3.utils.MirabexAppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The size, poll time, targeting and ids of an ad banner. Kept in preferences as JSON (by
 * JSONSharedPreferencesStorage, which stores the plain fields).
 */
public class AdRequestProperties {

	private int width;
	private int height;
	/** Seconds between banner requests; 0 or less means no polling. */
	private long pollTime;
	private String adParameters;
	private String siteId;
	private String partnerId;

	public AdRequestProperties() {
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public long getPollTime() {
		return pollTime;
	}

	public void setPollTime(long pollTime) {
		this.pollTime = pollTime;
	}

	/** Takes a number of pixels as text; bad input gives 0. */
	public void setWidthFromString(String width) {
		// The cast to int keeps the low 32 bits, so a number past int range wraps.
		this.width = (int) parseNumber(width);
	}

	public void setHeightFromString(String height) {
		this.height = (int) parseNumber(height);
	}

	/** Takes seconds as text; bad input gives 0 (no polling). */
	public void setPollTimeFromString(String pollTime) {
		this.pollTime = parseNumber(pollTime);
	}

	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
	}

	/**
	 * @return a new mutable map of the targeting in the ad parameters (empty when there are none)
	 */
	public Map<String, Object> getParsedAdParameters() {
		// A new map on every call; null or empty text, or a null parse result, gives an empty map.
		Map<String, Object> result = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(adParameters)) {
			Map<String, Object> parsed = MirabexAppUtils.createMapFromAdParameters(adParameters);
			if (parsed != null) {
				result.putAll(parsed);
			}
		}
		return result;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	/**
	 * Whole numbers are tried first, then decimals truncated toward zero: " 42.9 " gives 42, "1e3"
	 * gives 1000, and "abc" or null gives 0.
	 */
	private static long parseNumber(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			try {
				// Casting a double to long saturates: "NaN" gives 0 and "Infinity" gives
				// Long.MAX_VALUE.
				return (long) Double.parseDouble(value.trim());
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	@Override
	public String toString() {
		return "AdRequestProperties [width=" + width + ", height=" + height + ", pollTime=" + pollTime
				+ ", adParameters=" + adParameters + ", siteId=" + siteId + ", partnerId=" + partnerId + "]";
	}
}
