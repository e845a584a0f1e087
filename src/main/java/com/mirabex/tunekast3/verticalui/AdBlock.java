package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Ad row: an AdMarvel banner (layout vertical_view_ad_cell) at the page's ad size, scaled to the
 * row width, requested with the page's ad settings when the row is first shown. The ad-loading
 * picture shows until an ad comes; a page without ad settings, or no ad, hides the row.
 */
public class AdBlock extends BlockItem {

	private static final String TAG = "VerticalUi ad block";

	@Inject
	private AdMarvelFactory adMarvelFactory;

	private BlockLine line;
	private AdMarvelView requestedView;
	/**
	 * Written on the handler's thread and read whenever a row is set up.
	 */
	private volatile boolean received = false;

	@Override
	public boolean isComplete() {
		return received;
	}

	@Override
	public int getType() {
		return BlockTypes.TYPE_AD;
	}

	/**
	 * As high as the page's ad is for the row width; hidden without a size or a site id.
	 */
	@Override
	protected int getRowHeight(UiCalculations uiCalculations) {
		return getAdHeight(uiCalculations) + uiCalculations.getVerticalUiViewPaddingHeight();
	}

	private int getAdHeight(UiCalculations uiCalculations) {
		try {
			int width = Integer.parseInt(page.getAdWidth());
			int height = Integer.parseInt(page.getAdHeight());
			if (width > 0 && height > 0) {
				// Multiplied before dividing to keep the integer result close; e.g. a 320x50 ad on
				// a 640-pixel row is 640 * 50 / 320 = 100.
				return getNearlyWidth(uiCalculations) * height / width;
			}
		} catch (NumberFormatException e) {
			// no usable size
		}
		return 0;
	}

	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		ArrayList<BlockLine> lines = super.createBlockPositions(uiCalculations);
		// Kept so the no-ad callback can hide the row later; the default makes exactly one line.
		line = lines.get(0);
		// A hidden line has height 0 and gets no ad request in setupLoadingView.
		if (getAdHeight(uiCalculations) == 0 || TextUtils.isEmpty(page.getAdSiteId())) {
			line.setVisible(false);
		}
		return lines;
	}

	@Override
	protected VerticalItemView createContentView(VerticalViewFactory viewFactory, BlockLine blockPosition) {
		return viewFactory.inflateCell(context, R.layout.vertical_view_ad_cell);
	}

	@Override
	protected void setupCompleteView(BlockLine blockPosition, VerticalItemView view) {
		ImageView loadingImage = (ImageView) view.findViewById(R.id.ad_loading_image);
		if (loadingImage != null) {
			loadingImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the ad-loading picture and asks for an ad on this row's banner, once per banner.
	 */
	@Override
	protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
		ImageView loadingImage = (ImageView) view.findViewById(R.id.ad_loading_image);
		if (loadingImage != null) {
			loadingImage.setVisibility(View.VISIBLE);
			uiController.refreshImageBackgroundForAd(loadingImage);
		}
		AdMarvelView adView = (AdMarvelView) view.findViewById(R.id.admarvel_view);
		// Only a banner view not asked before gets a request, so rebinding the same view does not
		// ask again.
		if (blockPosition.isVisible() && adView != null && adView != requestedView) {
			requestedView = adView;
			requestAd(adView);
		}
	}

	private void requestAd(AdMarvelView adView) {
		Map<String, Object> params = MirabexAppUtils.createMapFromAdParameters(page.getAdParameters());
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		// The target parameters go into the map before the factory and the request get it.
		uiController.getAdSyncController().updateTargetParameters(params, TAG);
		adMarvelFactory.setAdditionalParams(params);
		adView.setListener(adMarvelFactory.createAdViewListener(new Runnable() {
			@Override
			public void run() {
				// Posted so that received and the line's visibility change on the handler's
				// thread.
				uiController.getHandler().post(new Runnable() {
					@Override
					public void run() {
						// From now on setupView takes the complete path, which hides the loading
						// picture.
						received = true;
						refreshList();
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() {
				uiController.getHandler().post(new Runnable() {
					@Override
					public void run() {
						LogFactory.get().i(AdBlock.class, "no ad for the list, row hidden");
						// The line stays in the list with height 0.
						line.setVisible(false);
						refreshList();
					}
				});
			}
		}, TAG));
		adView.setEnableAutoScaling(true);
		adView.requestNewAd(params, page.getAdPartnerId(), page.getAdSiteId(), uiController.getMainActivity());
	}

	/**
	 * The ad is asked for when its row is first shown.
	 */
	@Override
	public void updateContent(HandlerWrapper handler) {
	}
}
