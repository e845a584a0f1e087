package com.mirabex.tunekast3.verticalui;

/**
 * Kinds of blocks (the page master's layout_type) and of the lines they make; every value fits in
 * a short, since lines report their content type as one.
 */
public class BlockTypes {

	/** Filler line at the end of the list, and the stand-in for positions out of range. */
	public static final int TYPE_FAKE = 0;

	/** Now playing, kept fresh by polling. */
	public static final int TYPE_CURRENT_MASTER = 1;

	/** RSS headlines with an image. */
	public static final int TYPE_RSS = 2;

	/** RSS headlines as text only. */
	public static final int TYPE_TEXT_RSS = 3;

	/** Grid of cells (episodes, shows, stations, links) with image and title. */
	public static final int TYPE_PLAYLIST = 4;

	/** Web cells: an image with a title that opens a page. */
	public static final int TYPE_WEB = 5;

	/** Ad banner row. */
	public static final int TYPE_AD = 6;

	/** Title line over a block (a line type only). */
	public static final int TYPE_TITLE = 7;

	/** "More" line under a block (a line type only). */
	public static final int TYPE_MORE = 8;
}
