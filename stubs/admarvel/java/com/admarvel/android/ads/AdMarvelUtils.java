// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which cannot be had: no ad is ever served.
package com.admarvel.android.ads;

/**
 * Shared SDK values: the ad network that answered and the reason a request failed.
 */
public class AdMarvelUtils {

	/** Error code given with NO_AD_FOUND. */
	static final int NO_AD_FOUND_CODE = 204;

	/** The network that answered a request. */
	public enum SDKAdNetwork {
		ADMARVEL
	}

	/** Why a request got no ad. */
	public enum ErrorReason {
		NO_AD_FOUND
	}

	private AdMarvelUtils() {
	}
}
