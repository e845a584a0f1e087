package com.mirabex.tunekast3.utils;

/**
 * A screen that is told when the whole app goes to the background or comes back.
 */
public interface Collapsible {

	/**
	 * Runs on the main thread after BACKGROUND_DELAY with no resume in between.
	 */
	void onGoBackground();

	void onGoForaground();
}
