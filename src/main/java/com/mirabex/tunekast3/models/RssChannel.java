package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * RSS headlines: one feed, or several feeds merged.
 */
public class RssChannel {

	/**
	 * Never replaced. Merging feeds means adding to this same list.
	 */
	private List<RssItem> items = new ArrayList<RssItem>();

	/**
	 * @return the items, never null
	 */
	public List<RssItem> getItems() {
		return items;
	}

	/**
	 * @return the item, or null outside the list
	 */
	public RssItem getItem(int position) {
		// Checked here so an out-of-range position gives null instead of an
		// IndexOutOfBoundsException.
		if (position >= 0 && position < items.size()) {
			return items.get(position);
		}
		return null;
	}
}
