package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One now-playing entry: three text lines with their colours, an image, the tap action and extra
 * text lines that rotate when line 2 or 3 is empty.
 */
public class CurrentMasterItem {

	private String line1;
	private String line2;
	private String line3;
	private String line2Color;
	private String line3Color;
	private String cellImageUrl;
	private String cellImageMd5;
	private String cellAtmType;
	private String cellAtmUrl;
	private boolean breakingNews;
	/**
	 * Starts empty and is only ever added to, which is why getTextLines never returns null.
	 */
	private List<String> textLines = new ArrayList<String>();

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getLine3() {
		return line3;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	/**
	 * @return hex colour without "#", e.g. "FFCC00"; empty means white
	 */
	public String getLine2Color() {
		return line2Color;
	}

	public void setLine2Color(String line2Color) {
		this.line2Color = line2Color;
	}

	public String getLine3Color() {
		return line3Color;
	}

	public void setLine3Color(String line3Color) {
		this.line3Color = line3Color;
	}

	public String getCellImageUrl() {
		return cellImageUrl;
	}

	public void setCellImageUrl(String cellImageUrl) {
		this.cellImageUrl = cellImageUrl;
	}

	public String getCellImageMd5() {
		return cellImageMd5;
	}

	public void setCellImageMd5(String cellImageMd5) {
		this.cellImageMd5 = cellImageMd5;
	}

	/**
	 * @return the tap's action type, e.g. "web1"
	 */
	public String getCellAtmType() {
		return cellAtmType;
	}

	public void setCellAtmType(String cellAtmType) {
		this.cellAtmType = cellAtmType;
	}

	public String getCellAtmUrl() {
		return cellAtmUrl;
	}

	public void setCellAtmUrl(String cellAtmUrl) {
		this.cellAtmUrl = cellAtmUrl;
	}

	public boolean isBreakingNews() {
		return breakingNews;
	}

	public void setBreakingNews(boolean breakingNews) {
		this.breakingNews = breakingNews;
	}

	/**
	 * @return the extra text lines, never null
	 */
	public Collection<String> getTextLines() {
		// This is the list itself, not a copy, so changes made through it show in this item.
		return textLines;
	}

	public void addTextLine(String line) {
		// Null and duplicate lines are kept as given.
		textLines.add(line);
	}
}
