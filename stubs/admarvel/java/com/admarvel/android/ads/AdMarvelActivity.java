// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which cannot be had: no ad is ever served.
package com.admarvel.android.ads;

import android.app.Activity;

/**
 * The screen the SDK opens when a full-screen ad is clicked. Handed to
 * AdMarvelInterstitialAdListener.onAdmarvelActivityLaunched; the app only finishes it.
 */
public class AdMarvelActivity extends Activity {
}
