package com.mirabex.tunekast3.polling;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.parsers.CurrentMasterParser;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

/**
 * The polling's access to the now-playing feed: fetches and parses it, tells whether it changed,
 * and loads the new image at the block's width into the current_master cache ahead of the block.
 */
public class CurrentMasterModelAdapter {

	@Inject
	@Named("current_master")
	private AtlasCache currentMasterAtlasCache;

	private final CurrentMasterParser parser = new CurrentMasterParser();
	/**
	 * The preload callback is given a main-looper handler, while preloadImage itself is called
	 * from the polling timer thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Written from the UI side and read on the timer thread, hence volatile. 0 means the width is
	 * not yet known, and then no width is passed to the cache.
	 */
	private volatile int mainLayoutWidth = 0;

	public void setMainLayoutWidth(int mainLayoutWidth) {
		this.mainLayoutWidth = mainLayoutWidth;
	}

	/**
	 * Fetches the feed on the calling thread. A feed that names no poll URL gets the one it came
	 * from.
	 *
	 * @return the feed, or null when it could not be had or read
	 */
	public CurrentMaster load(String url) {
		// A failed download and an unreadable reply both give null.
		String content = MirabexHttpUtils.downloadString(url);
		CurrentMaster currentMaster = content != null ? parser.parse(content) : null;
		if (currentMaster == null) {
			LogFactory.get().w(CurrentMasterModelAdapter.class, "No current master from " + url);
			return null;
		}
		// The same URL stays polled when the feed does not name a new one.
		if (TextUtils.isEmpty(currentMaster.getPollUrl())) {
			currentMaster.setPollUrl(url);
		}
		return currentMaster;
	}

	/**
	 * Compares the server digests when both feeds carry one, else the raw feeds; two empty feeds
	 * are the same.
	 */
	public boolean isChanged(CurrentMaster current, CurrentMaster fresh) {
		// An empty feed on either side decides by size alone: 0 items against 3 is a change, while
		// 0 against 0 is not.
		if (current.getSize() == 0 || fresh.getSize() == 0) {
			return current.getSize() != fresh.getSize();
		}
		// The digest is used only when both feeds carry one. Otherwise the raw text decides, so
		// any textual difference, even reordered keys, counts as a change.
		if (!TextUtils.isEmpty(current.getItemsMd5()) && !TextUtils.isEmpty(fresh.getItemsMd5())) {
			return !current.getItemsMd5().equals(fresh.getItemsMd5());
		}
		return !TextUtils.equals(current.getJsonData(), fresh.getJsonData());
	}

	/**
	 * Starts loading the shown item's image (item 0) at the block's width, under the name the
	 * now-playing page asks for, so the page finds it cached.
	 */
	public void preloadImage(CurrentMaster currentMaster) {
		CurrentMasterItem item = currentMaster.getCurrentMasterItem(0);
		if (item == null || TextUtils.isEmpty(item.getCellImageUrl()) || currentMasterAtlasCache == null) {
			return;
		}
		// The cache name is the encoded URL, the name the now-playing page asks for. A different
		// name would miss the cached image.
		currentMasterAtlasCache.loadOrGetDrawable(item.getCellImageUrl(),
				MirabexAppUtils.encodeParameter(item.getCellImageUrl()), item.getCellImageMd5(),
				mainLayoutWidth > 0 ? Integer.valueOf(mainLayoutWidth) : null, null, true, null,
				new AtlasCache.LoadDrawableCallback() {
					@Override
					public void loaded(Drawable drawable, Object context) {
						LogFactory.get().i(CurrentMasterModelAdapter.class,
								drawable != null ? "Current master image preloaded" : "Current master image not preloaded");
					}
				}, handler);
	}
}
