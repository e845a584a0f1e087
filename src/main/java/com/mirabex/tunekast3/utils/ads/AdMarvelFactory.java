package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.location.LocationProvider;
import com.norvazo.logging.LogFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds what the screens need for AdMarvel banners: the common targeting, the banner listeners
 * and the size fix of the menu ad. It keeps the listeners it made that have served a banner, so
 * that uninitializeAdMarvelView() can cut those whose screen is destroyed.
 */
@Singleton
public class AdMarvelFactory {

	@Inject
	private LocationProvider locationProvider;

	/**
	 * This is a copy-on-write list, so uninitializeAdMarvelView iterates a snapshot while
	 * callbacks add entries.
	 */
	private final List<BannerListener> listeners = new CopyOnWriteArrayList<BannerListener>();

	/**
	 * Adds the common targeting (the current location, when known) to the ad parameters.
	 */
	public void setAdditionalParams(Map<String, Object> params) {
		if (params == null || locationProvider == null) {
			return;
		}
		Location location = locationProvider.getCurrentLocation();
		if (location != null) {
			// Locale.US keeps '.' as the decimal mark, so the comma separates the two numbers
			// only. %f gives six decimals, e.g. "52.520008,13.404954".
			params.put("GEOLOCATION",
					String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude()));
			params.put("LOCATION_OBJECT", location);
		}
	}

	/**
	 * @return a banner listener that runs onReceive when an ad came and onFail when none came
	 *         (either may be null)
	 */
	public AdMarvelView.AdMarvelViewListener createAdViewListener(Runnable onReceive, Runnable onFail, String tag) {
		return new BannerListener(onReceive, onFail, tag);
	}

	/**
	 * Cuts the listeners of banners whose screen is destroyed: they run nothing more and are taken
	 * off their view. Called from the screens' onDestroy.
	 */
	public void uninitializeAdMarvelView() {
		Iterator<BannerListener> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			BannerListener listener = iterator.next();
			AdMarvelView view = listener.view;
			// Only Activity contexts can count as destroyed, so a banner under any other context
			// stays registered.
			if (view == null || isDestroyed(view.getContext())) {
				// The flag goes first, so a callback that is already running skips its Runnable,
				// and served() never registers this listener again.
				listener.released = true;
				listener.view = null;
				if (view != null) {
					view.setListener(null);
				}
				// This removes by value, because this list's iterator does not support remove().
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Sizes the ad's inner views (two levels) to the menu cell.
	 */
	public static void setFillParent_hackMenuAd(AdMarvelView adView, int width, int height) {
		resizeChildren(adView, width, height, 2);
	}

	private static void resizeChildren(ViewGroup parent, int width, int height, int depth) {
		// With depth 2, the children and grandchildren are resized and deeper views are left as
		// they are.
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// A child without layout params keeps its size, but its own children are still
			// visited.
			if (params != null) {
				params.width = width;
				params.height = height;
				child.setLayoutParams(params);
			}
			if (depth > 1 && child instanceof ViewGroup) {
				resizeChildren((ViewGroup) child, width, height, depth - 1);
			}
		}
	}

	private static boolean isDestroyed(Context context) {
		return context instanceof Activity && ((Activity) context).isDestroyed();
	}

	private class BannerListener implements AdMarvelView.AdMarvelViewListener {
		private final Runnable onReceive;
		private final Runnable onFail;
		private final String tag;
		private volatile AdMarvelView view;
		private volatile boolean released;

		BannerListener(Runnable onReceive, Runnable onFail, String tag) {
			this.onReceive = onReceive;
			this.onFail = onFail;
			this.tag = tag;
		}

		private void served(AdMarvelView adMarvelView) {
			// Only the first callback registers the listener, so each listener is in the list at
			// most once.
			if (view == null && !released) {
				view = adMarvelView;
				listeners.add(this);
			}
		}

		@Override
		public void onRequestAd(AdMarvelView adMarvelView) {
			served(adMarvelView);
		}

		@Override
		public void onReceiveAd(AdMarvelView adMarvelView) {
			served(adMarvelView);
			LogFactory.get().i(AdMarvelFactory.class, tag + ": banner received");
			if (!released && onReceive != null) {
				onReceive.run();
			}
		}

		@Override
		public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
			served(adMarvelView);
			LogFactory.get().i(AdMarvelFactory.class, tag + ": no banner, code=" + errorCode + ", reason=" + errorReason);
			if (!released && onFail != null) {
				onFail.run();
			}
		}

		@Override
		public void onExpand() {
		}

		@Override
		public void onClose() {
		}

		@Override
		public void onClickAd(AdMarvelView adMarvelView, String url) {
			LogFactory.get().i(AdMarvelFactory.class, tag + ": banner clicked, url=" + url);
		}
	}
}
