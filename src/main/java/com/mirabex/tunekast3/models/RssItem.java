package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One RSS headline: title, link, guid, source (e.g. "youtube" for a video, whose guid is the video
 * id), description, publication time and images.
 */
public class RssItem {

	private String title;
	private String link;
	private String guid;
	private String source;
	private String description;
	/**
	 * 0 stands for an unknown time, as getPubDate states.
	 */
	private long pubDate;
	/**
	 * Created empty and never replaced. addImage appends in call order and keeps duplicates.
	 */
	private List<ImageInfo> images = new ArrayList<ImageInfo>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the publication time in ms since the epoch, or 0 when unknown
	 */
	public long getPubDate() {
		return pubDate;
	}

	public void setPubDate(long pubDate) {
		this.pubDate = pubDate;
	}

	/**
	 * @return the images (ImageInfo), never null
	 */
	public List getImages() {
		// Returned without its element type. Its elements are ImageInfo, since they enter only
		// through addImage.
		return images;
	}

	public void addImage(ImageInfo image) {
		images.add(image);
	}

	/**
	 * An image of the item; width and height are 0 when unknown.
	 */
	public static class ImageInfo {
		/**
		 * Public fields with no checks. An int left unset stays 0, which is read as an unknown
		 * width or height.
		 */
		public String url;
		public String md5;
		public int width;
		public int height;
	}
}
