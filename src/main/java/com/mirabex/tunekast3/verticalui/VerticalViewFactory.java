package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.view.LayoutInflater;

import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;

/**
 * Makes the views of the vertical list: holds the screen calculations and inflates the
 * vertical_view_* layouts, whose root is a VerticalItemView, into ready cells.
 */
public class VerticalViewFactory {

	@Inject
	private UiCalculations uiCalculations;

	public UiCalculations getUiCalculations() {
		return uiCalculations;
	}

	/**
	 * Inflates the layout and initializes the cell it holds.
	 */
	public VerticalItemView inflateCell(Context context, int layoutRes) {
		// Inflated without a parent, so the root's layout_* attributes are not applied. A root
		// that is not a VerticalItemView fails this cast.
		VerticalItemView view = (VerticalItemView) LayoutInflater.from(context).inflate(layoutRes, null);
		// Initialized before it is returned, so callers can set data at once.
		view.initialize();
		return view;
	}
}
