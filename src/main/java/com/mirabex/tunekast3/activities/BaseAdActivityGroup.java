package com.mirabex.tunekast3.activities;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelView;
import com.google.inject.Inject;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.norvazo.logging.LogFactory;

import java.util.Timer;

/**
 * Activity group with an ad banner and interstitials: the banner is sized from its request
 * properties and reloaded every poll time while the screen is resumed (resume()); the screen
 * registers itself with InterstitialController for polled and ad-sync interstitials and listens
 * for ad metadata.
 */
public abstract class BaseAdActivityGroup extends BaseExtendedActivity implements WithInterstitialRequest {

	@Inject
	protected AudioUiController audioUiController;
	@Inject
	protected InterstitialController interstitialController;
	@Inject
	protected AdSyncController adSyncController;
	@Inject
	protected UiCalculations uiCalculations;

	/** Banner properties in use; null makes the next request build them again */
	protected AdRequestProperties requestPropertiesCache;

	/** Timer that reloads the banner; null while stopped */
	protected Timer adBannerTimer;

	@Override
	protected void onLoad() {
	}

	@Override
	protected void onSave() {
	}

	@Override
	protected void onRestore() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		AdMarvelView adView = getAdMarvelView();
		if (adView != null) {
			adView.start(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so interstitials go only to the screen in
		// front.
		interstitialController.setCurrentActivity(this);
		// closes an interstitial that was shown over this screen and runs its close callback
		interstitialController.resume(getApplicationContext());
		AdMarvelView adView = getAdMarvelView();
		if (adView != null) {
			adView.resume(this);
		}
		// resume() is the hook subclasses override. One that skips super gets no banner timer and
		// no metadata receiver.
		resume();
	}

	/**
	 * Hook run at the end of onResume: restarts the banner and listens for ad metadata.
	 */
	protected void resume() {
		startAdBannerTimer(0, getMyName() + ", resume");
		// A null receiver from getAdMetadataReceiver() means the screen wants no metadata.
		adSyncController.startMetadataReceiver(this, getAdMetadataReceiver(), getMyName());
	}

	@Override
	protected void onPause() {
		// The timer is stopped first, so no banner request runs while the screen is paused.
		stopAdBannerTimer();
		// getAdMetadataReceiver() must return the same object here as in resume(), or the
		// registered receiver stays.
		adSyncController.stopMetadataReceier(this, getAdMetadataReceiver());
		interstitialController.setCurrentActivity(null);
		AdMarvelView adView = getAdMarvelView();
		if (adView != null) {
			adView.pause(this);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdMarvelView adView = getAdMarvelView();
		if (adView != null) {
			adView.stop(this);
		}
	}

	@Override
	protected void onDestroy() {
		stopAdBannerTimer();
		AdMarvelView adView = getAdMarvelView();
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * @return the banner view, or null when the screen has none
	 */
	protected AdMarvelView getAdMarvelView() {
		return null;
	}

	/**
	 * @return the view around the banner, or null
	 */
	protected ViewGroup getAdBannerContainer() {
		return null;
	}

	/**
	 * @return the page master's banner properties; null when none are stored
	 */
	protected AdRequestProperties createAdBannerProperties() {
		return AdRequests.loadPageMasterProperties(preferences);
	}

	/**
	 * @return receiver told about ad metadata while resumed; null for none
	 */
	protected AdMetadataReceiver getAdMetadataReceiver() {
		return null;
	}

	/**
	 * Takes fresh banner properties, sizes the container and sets the banner's listener. Does
	 * nothing without a banner view or container; may be called again.
	 */
	protected void initializeAdBanner() {
		AdMarvelView adView = getAdMarvelView();
		ViewGroup container = getAdBannerContainer();
		if (adView != null && container != null) {
			// Replaces the cached properties, so the next timer start uses the new settings.
			requestPropertiesCache = createAdBannerProperties();
			AdRequests.setupBanner(this, adView, container, requestPropertiesCache, uiCalculations, adMarvelFactory, getMyName());
		}
	}

	/**
	 * Requests a banner after the delay and then every poll time (once when the poll time is 0 or
	 * less). A running timer is stopped first.
	 */
	protected void startAdBannerTimer(long delayMillis, final String tag) {
		stopAdBannerTimer();
		if (getAdMarvelView() == null || isClosed()) {
			return;
		}
		// Built lazily on the first start. A null result skips the timer and logs once per start.
		if (requestPropertiesCache == null) {
			requestPropertiesCache = createAdBannerProperties();
		}
		if (requestPropertiesCache == null) {
			LogFactory.get().w(BaseAdActivityGroup.class, getMyName() + ": no banner properties, " + tag);
			return;
		}
		// The task checks again on every tick, because the screen may close or the cache may be
		// cleared between ticks.
		adBannerTimer = AdRequests.startBannerTimer(requestPropertiesCache, delayMillis, handlerWrapper, new Runnable() {
			@Override
			public void run() {
				AdMarvelView adView = getAdMarvelView();
				if (requestPropertiesCache == null) {
					requestPropertiesCache = createAdBannerProperties();
				}
				if (adView != null && requestPropertiesCache != null && !isClosed()) {
					AdRequests.requestBanner(BaseAdActivityGroup.this, adView, requestPropertiesCache, adSyncController, adMarvelFactory, tag);
				}
			}
		}, getMyName());
	}

	protected void stopAdBannerTimer() {
		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
	}

	@Override
	public void requestAdInterstitial(final String adSync, final String tag) {
		// The call re-posts itself, so the request always runs on the main thread; a screen closed
		// meanwhile skips it.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// the poll timer calls from its own thread
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					requestAdInterstitial(adSync, tag);
				}
			});
		} else if (!isClosed()) {
			AdRequests.requestInterstitial(this, preferences, handlerWrapper, interstitialController, adSyncController, adSync,
					tag, isPlayerStopped(), getMyName());
		}
	}

	/**
	 * @return name of the screen for logs and ad tags
	 */
	protected String getMyName() {
		return getClass().getSimpleName();
	}

	/**
	 * @return true while the audio service is stopped (0) or paused (3); a polled interstitial
	 *         waits for the player to run
	 */
	protected boolean isPlayerStopped() {
		int state = audioUiController.getRawAudioServiceState();
		return state == MediaServiceFacade.STATE_STOPPED || state == MediaServiceFacade.STATE_PAUSED;
	}

	/**
	 * Makes the whole parent view forward its touches to the child.
	 */
	protected void expandTouchArea(View parent, View child) {
		BaseActivity.expandTouchArea(parent, child);
	}
}
