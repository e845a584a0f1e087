// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which cannot be had: no ad is ever served.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Full-screen ads. Every requestNewInterstitialAd is answered on the main looper,
 * in request order, through the listener set at that time: first
 * onRequestInterstitialAd, then onFailedToReceiveInterstitialAd (no ad served).
 */
public class AdMarvelInterstitialAds {

	/** Interstitial callbacks, called on the main thread. */
	public interface AdMarvelInterstitialAdListener {
		void onRequestInterstitialAd();

		void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String key, AdMarvelAd ad);

		void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String key, int errorCode,
				AdMarvelUtils.ErrorReason errorReason);

		void onInterstitialDisplayed();

		void onCloseInterstitialAd();

		void onClickInterstitialAd(String url);

		void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity);

		void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity adMarvelVideoActivity);
	}

	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
	private static volatile AdMarvelInterstitialAdListener listener;

	public AdMarvelInterstitialAds(Context context, int backgroundColor, int textBackgroundColor, int textFontColor,
			int textBorderColor) {
	}

	public static void setListener(AdMarvelInterstitialAdListener adListener) {
		listener = adListener;
	}

	/** Click redirects only apply to a shown ad; none is ever shown here. */
	public static void setEnableClickRedirect(boolean enable) {
	}

	/** Scaling only applies to a shown ad; none is ever shown here. */
	public void setEnableAutoScaling(boolean enable) {
	}

	public void requestNewInterstitialAd(Context context, Map<String, Object> targetParams, final String partnerId,
			final String siteId) {
		MAIN_HANDLER.post(new Runnable() {
			@Override
			public void run() {
				AdMarvelInterstitialAdListener current = listener;
				if (current != null) {
					current.onRequestInterstitialAd();
					current.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, siteId,
							AdMarvelUtils.NO_AD_FOUND_CODE, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
				}
			}
		});
	}

	/**
	 * Shows a received ad. This stand-in never serves one, so the app (which
	 * displays only received ads) never gets here with an ad to show.
	 */
	public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String key,
			AdMarvelAd ad) {
	}
}
