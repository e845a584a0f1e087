package com.mirabex.tunekast3.models;

import java.util.List;

/**
 * The now-playing feed: its items plus how and how often to poll it again.
 */
public class CurrentMaster {

	private List<CurrentMasterItem> currentMasterItems;
	private int pollInterval;
	private String pollUrl;
	/**
	 * May be null when the server sent no digest.
	 */
	private String itemsMd5;
	private String jsonData;

	/**
	 * @return the items, or null when the feed had none
	 */
	public List<CurrentMasterItem> getCurrentMasterItems() {
		return currentMasterItems;
	}

	public void setCurrentMasterItems(List<CurrentMasterItem> currentMasterItems) {
		this.currentMasterItems = currentMasterItems;
	}

	public int getSize() {
		// A null list counts as 0, so callers can loop over the size without a null check.
		return currentMasterItems != null ? currentMasterItems.size() : 0;
	}

	/**
	 * @return the item, or null outside the list
	 */
	public CurrentMasterItem getCurrentMasterItem(int position) {
		// Null list and out-of-range positions both give null, e.g. size 3 and position 3.
		if (currentMasterItems != null && position >= 0 && position < currentMasterItems.size()) {
			return currentMasterItems.get(position);
		}
		return null;
	}

	/**
	 * @return seconds until the next poll; 0 when the server gave none
	 */
	public int getPollInterval() {
		return pollInterval;
	}

	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

	/**
	 * @return the URL to poll; empty means the URL this feed came from
	 */
	public String getPollUrl() {
		return pollUrl;
	}

	public void setPollUrl(String pollUrl) {
		this.pollUrl = pollUrl;
	}

	/**
	 * @return the server's digest of the items; equal digests mean unchanged items
	 */
	public String getItemsMd5() {
		return itemsMd5;
	}

	public void setItemsMd5(String itemsMd5) {
		this.itemsMd5 = itemsMd5;
	}

	/**
	 * @return the raw JSON the feed was parsed from
	 */
	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
}
