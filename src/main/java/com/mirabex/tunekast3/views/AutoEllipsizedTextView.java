package com.mirabex.tunekast3.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Ellipsizing TextView for list rows: the text set through setTextWithEllipsizing is cut with "…"
 * to its maximum number of lines at the width the row gets.
 */
public class AutoEllipsizedTextView extends EllipsizingTextView {

	public AutoEllipsizedTextView(Context context) {
		super(context);
	}

	public AutoEllipsizedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoEllipsizedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the text; the layout cuts it when the view is measured, so it also fits when the row
	 * has no width yet. Null shows nothing.
	 */
	public void setTextWithEllipsizing(String text) {
		// Null becomes an empty string, so a reused row drops its old text. Cutting is left to the
		// END ellipsize set by the parent class.
		setText(text != null ? text : "");
	}
}
