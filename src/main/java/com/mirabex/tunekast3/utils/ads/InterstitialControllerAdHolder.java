package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;

/**
 * One interstitial request of InterstitialController: the ad object, its callbacks and the
 * answer of the SDK.
 */
public class InterstitialControllerAdHolder {

	public AdMarvelInterstitialAds interstitial;
	/** The ad type the app requested (e.g. "SplashVideo"). */
	public String key;
	/** The key the SDK answered with. */
	public String adKey;

	public InterstitialController.OperationComplete onRequestComplete;
	public Runnable onClosed;

	public AdMarvelUtils.SDKAdNetwork adNetwork;
	public AdMarvelAd ad;

	/**
	 * A request can be complete yet unsuccessful. isRequestSuccess is read together with
	 * isRequestComplete.
	 */
	public boolean isRequestComplete;
	public boolean isRequestSuccess;

	/** Ad screens to finish when the ad is closed. */
	public Activity adActivity;
	public Activity adVideo;
}
