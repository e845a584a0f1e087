package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.mirabex.tunekast3.utils.MetadataChangedReceiver;

/**
 * Page factory for a swipeable view switcher: holds the context, the number of pages and the page
 * now shown, builds a page on request and reacts to a tap on the shown page.
 */
public abstract class BaseViewSwitcherFactory {

	protected Context context;

	/**
	 * 0 until setPageQuantity is called.
	 */
	protected int pageQuantity;

	/**
	 * Index of the page now shown; 0 until a subclass moves it.
	 */
	protected int currentPage = 0;

	/**
	 * A now-playing factory becomes the one that the metadata receiver updates with live text.
	 */
	protected BaseViewSwitcherFactory() {
		// This runs in the base constructor, before the subclass's field initializers and
		// constructor body. The receiver gets a reference to an object that is not fully built
		// yet.
		if (this instanceof MetadataChangedReceiver.CurrentMasterAccess) {
			MetadataChangedReceiver.setCurrentMasterAccess((MetadataChangedReceiver.CurrentMasterAccess) this);
		}
	}

	public void setPageQuantity(int pageQuantity) {
		this.pageQuantity = pageQuantity;
	}

	public int getCurrentPageNumber() {
		return currentPage;
	}

	/**
	 * Builds the view of the page at the given position.
	 */
	public abstract View createPage(int position);

	/**
	 * Handles a tap on the page now shown.
	 */
	public abstract void checkClick(MotionEvent event);
}
