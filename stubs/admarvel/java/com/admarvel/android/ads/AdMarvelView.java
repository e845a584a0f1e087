// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which cannot be had: no ad is ever served.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * Banner view. Every requestNewAd is answered on the main looper: first
 * onRequestAd, then onFailedToReceiveAd (no ad served), so the view stays empty.
 */
public class AdMarvelView extends FrameLayout {

	/** Banner callbacks, called on the main thread. */
	public interface AdMarvelViewListener {
		void onRequestAd(AdMarvelView adMarvelView);

		void onReceiveAd(AdMarvelView adMarvelView);

		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

		void onExpand();

		void onClose();

		void onClickAd(AdMarvelView adMarvelView, String url);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdMarvelViewListener listener;
	private boolean destroyed;

	public AdMarvelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	/** Scaling only applies to a shown ad; none is ever shown here. */
	public void setEnableAutoScaling(boolean enable) {
	}

	/** Fitting only applies to a shown ad; none is ever shown here. */
	public void setEnableFitToScreenForTablets(boolean enable) {
	}

	/**
	 * Requests a banner. The answer (no ad) goes to the listener that is set
	 * when it is delivered; a destroyed view gets no answer.
	 */
	public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
		if (destroyed) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AdMarvelViewListener current = listener;
				if (!destroyed && current != null) {
					current.onRequestAd(AdMarvelView.this);
					current.onFailedToReceiveAd(AdMarvelView.this, AdMarvelUtils.NO_AD_FOUND_CODE,
							AdMarvelUtils.ErrorReason.NO_AD_FOUND);
				}
			}
		});
	}

	/** Lifecycle hooks: with no ad shown there is nothing to start, stop, pause or resume. */
	public void start(Activity activity) {
	}

	public void stop(Activity activity) {
	}

	public void pause(Activity activity) {
	}

	public void resume(Activity activity) {
	}

	/** Drops pending answers and the listener; later requests are ignored. */
	public void destroy() {
		destroyed = true;
		mainHandler.removeCallbacksAndMessages(null);
		listener = null;
		removeAllViews();
	}
}
