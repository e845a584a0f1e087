package com.mirabex.tunekast3.utils.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of one interstitial request. The targeting map is always a new mutable copy, so
 * that the location can be added to it even when the caller passed null or a fixed map.
 */
public class InterstitialRequestInfo {

	public String key;
	public Map<String, Object> targetParams;
	public String partnerId;
	public String siteId;

	public InterstitialRequestInfo(String adType, Map<String, Object> params, String partnerId, String siteId) {
		this.key = adType;
		// The caller's later changes to its own map do not reach this request, and values added
		// here do not reach the caller.
		this.targetParams = params == null ? new HashMap<String, Object>() : new HashMap<String, Object>(params);
		this.partnerId = partnerId;
		this.siteId = siteId;
	}
}
