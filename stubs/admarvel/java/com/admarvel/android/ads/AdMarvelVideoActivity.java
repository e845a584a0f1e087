// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which cannot be had: no ad is ever served.
package com.admarvel.android.ads;

import android.app.Activity;

/**
 * The screen the SDK opens for a video ad. Handed to
 * AdMarvelInterstitialAdListener.onAdMarvelVideoActivityLaunched; the app only finishes it.
 */
public class AdMarvelVideoActivity extends Activity {
}
