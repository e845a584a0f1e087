package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.norvazo.logging.LogFactory;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The banner and interstitial requests BaseAdActivity and BaseAdActivityGroup share.
 */
final class AdRequests {

	private AdRequests() {
	}

	/**
	 * @return the page master's banner properties stored by StationLoaderHelper, or null
	 */
	static AdRequestProperties loadPageMasterProperties(SharedPreferences preferences) {
		return JSONSharedPreferencesStorage.get(StationLoaderHelper.SHARED_PAGE_MASTER_AD_PROPERTIES, AdRequestProperties.class,
				preferences);
	}

	/**
	 * Sizes the container to the screen width with the ad's aspect ratio and sets the listener that
	 * shows the container on an ad and hides it on a failure.
	 */
	static void setupBanner(final Activity activity, AdMarvelView adView, final ViewGroup container,
			AdRequestProperties properties, UiCalculations uiCalculations, AdMarvelFactory adMarvelFactory, String name) {
		ViewGroup.LayoutParams params = container.getLayoutParams();
		// The container is only resized when it has layout params and both ad sides are positive,
		// which also keeps the division below off zero.
		if (params != null && properties != null && properties.getWidth() > 0 && properties.getHeight() > 0) {
			int width = uiCalculations.getScreenWidth();
			// When the computed screen width is 0 or less, the display width is used instead.
			if (width <= 0) {
				width = activity.getResources().getDisplayMetrics().widthPixels;
			}
			params.width = width;
			// The float cast keeps the ratio from truncating to 0 in int math. E.g. width 1080
			// with a 320x50 ad gives 1080 * 50 / 320 = 168.75, stored as 168.
			params.height = (int) (width * (float) properties.getHeight() / properties.getWidth());
			container.setLayoutParams(params);
		}
		adView.setListener(adMarvelFactory.createAdViewListener(showOnUiThread(activity, container, View.VISIBLE),
				showOnUiThread(activity, container, View.GONE), name));
		adView.setEnableAutoScaling(true);
		adView.setEnableFitToScreenForTablets(true);
	}

	/**
	 * The returned runnable can be run from any thread; the visibility change itself goes through
	 * runOnUiThread.
	 */
	private static Runnable showOnUiThread(final Activity activity, final View view, final int visibility) {
		return new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.setVisibility(visibility);
					}
				});
			}
		};
	}

	/**
	 * @return a timer that posts the request after the delay and then every poll time of the
	 *         properties (once when the poll time is 0 or less)
	 */
	static Timer startBannerTimer(AdRequestProperties properties, long delay, final HandlerWrapper handler,
			final Runnable request, String name) {
		// The returned timer runs until it is cancelled. Its task only posts, so the request runs
		// through the handler and not on the timer thread.
		Timer timer = new Timer(name + "_AdBannerTimer");
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				handler.post(request);
			}
		};
		if (properties.getPollTime() > 0) {
			// The poll time is in seconds, e.g. 30 gives a 30000 ms period. 1000L keeps the
			// product in long, and a negative delay starts at once.
			timer.schedule(task, Math.max(0, delay), properties.getPollTime() * 1000L);
		} else {
			timer.schedule(task, Math.max(0, delay));
		}
		return timer;
	}

	static void requestBanner(Activity activity, AdMarvelView adView, AdRequestProperties properties,
			AdSyncController adSyncController, AdMarvelFactory adMarvelFactory, String tag) {
		Map<String, Object> adParameters = properties.getParsedAdParameters();
		// The target parameters are written into the same map that is then passed to the request.
		adSyncController.updateTargetParameters(adParameters, tag);
		adMarvelFactory.setAdditionalParams(adParameters);
		adView.requestNewAd(adParameters, properties.getPartnerId(), properties.getSiteId(), activity);
	}

	/**
	 * Requests an interstitial with the page master's ad ids and shows it when one comes. A polled
	 * request (no ad-sync id) is made only while the player is not stopped; an ad-sync request
	 * always. Nothing is requested while an ad shows.
	 */
	static void requestInterstitial(final Activity activity, SharedPreferences preferences, final HandlerWrapper handler,
			final InterstitialController interstitialController, AdSyncController adSyncController, String adSync,
			final String tag, boolean playerStopped, final String name) {
		if (MirabexAppUtils.isShowingAd()) {
			LogFactory.get().i(InterstitialController.class, name + ": ad showing, skip interstitial, " + tag);
			return;
		}
		// An empty adSync means a polled request, which is skipped while the player is stopped.
		if (TextUtils.isEmpty(adSync) && playerStopped) {
			LogFactory.get().i(InterstitialController.class, name + ": player stopped, skip interstitial, " + tag);
			return;
		}
		AdRequestProperties properties = loadPageMasterProperties(preferences);
		if (properties == null) {
			LogFactory.get().w(InterstitialController.class, name + ": no ad properties for interstitial, " + tag);
			return;
		}
		Map<String, Object> adParameters = properties.getParsedAdParameters();
		adSyncController.updateTargetParameters(adParameters, tag);
		interstitialController.createInterstitial(InterstitialController.MAIN_IMAGE, activity, adParameters,
				properties.getPartnerId(), properties.getSiteId(), new InterstitialController.OperationComplete() {
					@Override
					public void onComplete(final boolean success) {
						// The result is handed to the screen's handler before it is displayed.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (success) {
									interstitialController.tryDisplayInterstitial(InterstitialController.MAIN_IMAGE, activity);
								} else {
									LogFactory.get().i(InterstitialController.class, name + ": no interstitial, " + tag);
								}
							}
						});
					}
				}, new Runnable() {
					@Override
					public void run() {
						LogFactory.get().i(InterstitialController.class, name + ": interstitial closed, " + tag);
					}
				});
	}
}
