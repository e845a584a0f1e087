package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's news clips, played in order before the stream, and how long until the news is
 * asked for again.
 */
public class BreakingNews {

	private int interval;
	/**
	 * Starts empty, so itemsCount is 0 and itemAt gives null before any item is added.
	 */
	private List<BreakingNewsItem> items = new ArrayList<BreakingNewsItem>();

	/**
	 * @return seconds until the next news request
	 */
	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int itemsCount() {
		return items.size();
	}

	/**
	 * @return the item, or null outside the list
	 */
	public BreakingNewsItem itemAt(int index) {
		if (index >= 0 && index < items.size()) {
			return items.get(index);
		}
		return null;
	}

	public void addItem(BreakingNewsItem item) {
		// Null and duplicate items are kept, so itemAt may return null even inside the list.
		items.add(item);
	}

	@Override
	public String toString() {
		return "BreakingNews [interval=" + interval + ", items=" + items.size() + "]";
	}
}
