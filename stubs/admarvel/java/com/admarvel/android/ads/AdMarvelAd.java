// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which cannot be had: no ad is ever served.
package com.admarvel.android.ads;

/**
 * An ad received by an interstitial request. The app only passes it back to
 * AdMarvelInterstitialAds.displayInterstitial; this stand-in never creates one.
 */
public class AdMarvelAd {
}
