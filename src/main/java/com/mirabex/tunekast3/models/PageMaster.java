package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The main page from the station's server: the banner settings and the content blocks of the
 * self-scrolling list, in order.
 */
public class PageMaster implements Serializable {
	/**
	 * Serialized pages read back only while this stays 1L.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The sizes stay strings and may be empty, so check for empty before parsing.
	 */
	private String adWidth;
	private String adHeight;
	/**
	 * Defaults to 0, so a page whose poll is never set never reloads its banner. With 30 the
	 * banner reloads every 30 seconds.
	 */
	private int adPoll;
	/**
	 * This getter is spelt getAdParamaters, unlike getAdParameters on PageMasterPage and MenuItem.
	 */
	private String adParamaters;
	private String adSiteId;
	private String adPartnerId;
	/**
	 * There is no setter; the list is only changed in place through getPages.
	 */
	private List<PageMasterPage> pages = new ArrayList<PageMasterPage>();

	/**
	 * @return the banner width as a numeric string, or empty
	 */
	public String getAdWidth() {
		return adWidth;
	}

	public void setAdWidth(String adWidth) {
		this.adWidth = adWidth;
	}

	public String getAdHeight() {
		return adHeight;
	}

	public void setAdHeight(String adHeight) {
		this.adHeight = adHeight;
	}

	/**
	 * @return seconds between banner reloads; 0 means no reload
	 */
	public int getAdPoll() {
		return adPoll;
	}

	public void setAdPoll(int adPoll) {
		this.adPoll = adPoll;
	}

	public String getAdParamaters() {
		return adParamaters;
	}

	public void setAdParamaters(String adParamaters) {
		this.adParamaters = adParamaters;
	}

	public String getAdSiteId() {
		return adSiteId;
	}

	public void setAdSiteId(String adSiteId) {
		this.adSiteId = adSiteId;
	}

	public String getAdPartnerId() {
		return adPartnerId;
	}

	public void setAdPartnerId(String adPartnerId) {
		this.adPartnerId = adPartnerId;
	}

	/**
	 * @return the content blocks in list order, never null
	 */
	public List<PageMasterPage> getPages() {
		return pages;
	}
}
