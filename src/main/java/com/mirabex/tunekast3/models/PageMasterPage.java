package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One content block of the page master: its type, how long the list pauses on it, and what its
 * cells show.
 */
public class PageMasterPage implements Serializable {
	/**
	 * Serialized blocks read back only while this stays 1L.
	 */
	private static final long serialVersionUID = 1L;

	/** Block type values ("block_type"). */
	public static final String TYPE_CURRENT_MASTER = "current_master";
	public static final String TYPE_RSS = "rss";
	public static final String TYPE_TEXT_RSS = "text_rss";
	public static final String TYPE_PLAYLIST = "playlist";
	public static final String TYPE_WEBVIEW = "webview";
	public static final String TYPE_TITLE = "title";
	public static final String TYPE_AD = "ad";

	private String blockType;
	/**
	 * Defaults to 0 when the block gives no pause. With 5 the list rests 5 seconds on this block.
	 */
	private int layoutPauseDuration;
	private String layoutPollUrl;
	private String title;
	/**
	 * Left unset it is 0, which is none of the styles listed on getViewStyle.
	 */
	private int viewStyle;
	private int textAlign;
	/**
	 * The field starts at 0 and the setter takes any value, so it must be set to 1 or more before
	 * it is divided by. Example: 7 cells at 3 per row fill 3 rows of 3, 3 and 1.
	 */
	private int cellsPerRow;
	/**
	 * Split on line breaks to get the feeds; a value of two lines gives two feeds.
	 */
	private String rssUrl;
	/**
	 * Left unset it stays 0, which getRssHeadlines defines as the station's default.
	 */
	private int rssHeadlines;
	private String moreText;
	private String moreMenuName;
	private String moreUrl;
	private String adWidth;
	private String adHeight;
	private String adParameters;
	private String adSiteId;
	private String adPartnerId;
	/**
	 * There is no setter and the field is set at construction, so getCells never returns null; the
	 * list is changed only in place.
	 */
	private List<Cell> cells = new ArrayList<Cell>();

	/**
	 * @return one of the TYPE_* values
	 */
	public String getBlockType() {
		return blockType;
	}

	/**
	 * Any string is accepted; nothing here checks it against the TYPE_* values.
	 */
	public void setBlockType(String blockType) {
		this.blockType = blockType;
	}

	/**
	 * @return seconds the list rests on this block before it scrolls on
	 */
	public int getLayoutPauseDuration() {
		return layoutPauseDuration;
	}

	public void setLayoutPauseDuration(int layoutPauseDuration) {
		this.layoutPauseDuration = layoutPauseDuration;
	}

	/**
	 * @return the now-playing feed of a current-master block
	 */
	public String getLayoutPollUrl() {
		return layoutPollUrl;
	}

	public void setLayoutPollUrl(String layoutPollUrl) {
		this.layoutPollUrl = layoutPollUrl;
	}

	/**
	 * @return the block's title text (the title row, or the next screen's title)
	 */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return 1 large, 2 or 3 small text; 1 also selects the current-master image cache
	 */
	public int getViewStyle() {
		return viewStyle;
	}

	public void setViewStyle(int viewStyle) {
		this.viewStyle = viewStyle;
	}

	/**
	 * @return 1 left, 2 centre, 3 right
	 */
	public int getTextAlign() {
		return textAlign;
	}

	public void setTextAlign(int textAlign) {
		this.textAlign = textAlign;
	}

	/**
	 * @return cells in one row of the block (at least 1)
	 */
	public int getCellsPerRow() {
		return cellsPerRow;
	}

	public void setCellsPerRow(int cellsPerRow) {
		this.cellsPerRow = cellsPerRow;
	}

	/**
	 * @return the RSS feed URL(s) of an RSS block, one per line
	 */
	public String getRssUrl() {
		return rssUrl;
	}

	public void setRssUrl(String rssUrl) {
		this.rssUrl = rssUrl;
	}

	/**
	 * @return how many headlines an RSS block shows; 0 means the station's default
	 */
	public int getRssHeadlines() {
		return rssHeadlines;
	}

	public void setRssHeadlines(int rssHeadlines) {
		this.rssHeadlines = rssHeadlines;
	}

	/**
	 * @return the label of the block's "more" row; empty means no such row
	 */
	public String getMoreText() {
		return moreText;
	}

	public void setMoreText(String moreText) {
		this.moreText = moreText;
	}

	/**
	 * @return the menu item name the "more" row opens (as the menu broadcast's
	 *         "com.mirabex.SAMPLE_STATION.menuItemExtras"), e.g. "rss_list_display"
	 */
	public String getMoreMenuName() {
		return moreMenuName;
	}

	public void setMoreMenuName(String moreMenuName) {
		this.moreMenuName = moreMenuName;
	}

	/**
	 * @return the "nxt_scrn_url" the "more" row hands on
	 */
	public String getMoreUrl() {
		return moreUrl;
	}

	public void setMoreUrl(String moreUrl) {
		this.moreUrl = moreUrl;
	}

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

	public String getAdParameters() {
		return adParameters;
	}

	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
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
	 * @return the cells of a playlist or web block, never null
	 */
	public List<Cell> getCells() {
		return cells;
	}

	/**
	 * One playlist or web cell: what it shows and what a tap opens.
	 */
	public static class Cell implements Serializable {
		/**
		 * Serialized cells read back only while this stays 1L.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Left unset it is 0, which is handled as an "other" value, opening the url by destType.
		 * With 7 the url is a number as text, e.g. "12" selects the station with id 12 or at list
		 * position 12.
		 */
		private int contentType;
		private String title;
		private String line1;
		private String url;
		private String destType;
		private String nextScreenTitle;
		private String imgUrl;
		private String imgMd5;
		/**
		 * Image sizes stay strings as sent; nothing here parses them.
		 */
		private String imgWidth;
		private String imgHeight;
		/**
		 * Set only on podcast-episode cells (content type 3), together with podcastShow.
		 */
		private String episodeId;
		private String podcastShow;

		/**
		 * @return 3 podcast episode, 7 switch to the station whose id (or list position) is the
		 *         url, other values open the url by its destType
		 */
		public int getContentType() {
			return contentType;
		}

		public void setContentType(int contentType) {
			this.contentType = contentType;
		}

		/**
		 * @return the text shown on the cell
		 */
		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * @return the first line handed on with a tap
		 */
		public String getLine1() {
			return line1;
		}

		public void setLine1(String line1) {
			this.line1 = line1;
		}

		/**
		 * @return the tap's action URL
		 */
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		/**
		 * @return the tap's action type ("web", "web1", "web2", "video_episode", ...)
		 */
		public String getDestType() {
			return destType;
		}

		public void setDestType(String destType) {
			this.destType = destType;
		}

		public String getNextScreenTitle() {
			return nextScreenTitle;
		}

		public void setNextScreenTitle(String nextScreenTitle) {
			this.nextScreenTitle = nextScreenTitle;
		}

		public String getImgUrl() {
			return imgUrl;
		}

		public void setImgUrl(String imgUrl) {
			this.imgUrl = imgUrl;
		}

		public String getImgMd5() {
			return imgMd5;
		}

		public void setImgMd5(String imgMd5) {
			this.imgMd5 = imgMd5;
		}

		public String getImgWidth() {
			return imgWidth;
		}

		public void setImgWidth(String imgWidth) {
			this.imgWidth = imgWidth;
		}

		public String getImgHeight() {
			return imgHeight;
		}

		public void setImgHeight(String imgHeight) {
			this.imgHeight = imgHeight;
		}

		/**
		 * @return the episode id of a podcast-episode cell (CommonCellItem.PODCAST_EPISODE_ID)
		 */
		public String getEpisodeId() {
			return episodeId;
		}

		public void setEpisodeId(String episodeId) {
			this.episodeId = episodeId;
		}

		/**
		 * @return the show name of a podcast-episode cell (CommonCellItem.PODCAST_SHOW)
		 */
		public String getPodcastShow() {
			return podcastShow;
		}

		public void setPodcastShow(String podcastShow) {
			this.podcastShow = podcastShow;
		}
	}
}
