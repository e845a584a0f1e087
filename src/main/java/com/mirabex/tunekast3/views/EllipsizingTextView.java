package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Multi-line TextView that ends its text with "…" when it does not fit in its maximum number of
 * lines.
 */
public class EllipsizingTextView extends TextView {

	public EllipsizingTextView(Context context) {
		super(context);
		// Every constructor sets END ellipsizing, so each creation path cuts the text with "…" at
		// its maximum number of lines.
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
