package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.mirabex.tunekast3.utils.MirabexAppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The pre-roll video ad of the station (targeting and ids), shown before a video as an
 * interstitial. Read by InterstitialPreferences.loadPageMasterAdVideoData().
 */
public class AdInterstitialData {

	/**
	 * Raw targeting text, parsed on each call to mapParameters and never cached.
	 */
	private String parameters;
	private String siteId;
	private String partnerId;

	public AdInterstitialData() {
	}

	/**
	 * @return a new mutable map of the targeting in the ad parameters (empty when there are none)
	 */
	public HashMap<String, Object> mapParameters() {
		// A new map on every call, so callers may add to it without touching this object.
		HashMap<String, Object> result = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(parameters)) {
			Map<String, Object> parsed = MirabexAppUtils.createMapFromAdParameters(parameters);
			// A null parse result leaves the map empty instead of returning null.
			if (parsed != null) {
				result.putAll(parsed);
			}
		}
		return result;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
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
}
