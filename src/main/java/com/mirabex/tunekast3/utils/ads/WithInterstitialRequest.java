package com.mirabex.tunekast3.utils.ads;

/**
 * A screen that can request an interstitial. InterstitialController's poll timer calls it on the
 * screen registered with setCurrentActivity.
 */
public interface WithInterstitialRequest {

	/**
	 * @param adSync
	 *            the ad-sync id the request is for, or null for a timed request
	 * @param tag
	 *            who asked, for the log
	 */
	void requestAdInterstitial(String adSync, String tag);
}
