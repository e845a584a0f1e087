package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * Base of every row and cell of the vertical list. It knows the list controller (injected in
 * initialize) and the content size its block gave it.
 */
public class VerticalItemView extends FrameLayout {

	@Inject
	protected VerticalUiController controller;

	private int viewWidth = 0;
	private int viewHeight = 0;
	private boolean lineHidden = false;

	public VerticalItemView(Context context) {
		super(context);
	}

	public VerticalItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Called once after the view is made, before any data is set: injects the controller.
	 * Subclasses find their child views here after calling super.
	 */
	public void initialize() {
		// Injects only when still null, so a second initialize call does nothing.
		if (controller == null) {
			RoboGuice.getInjector(getContext()).injectMembers(this);
		}
	}

	/**
	 * Called before a recycled view is set up for another line. Subclasses reset what they show;
	 * a plain row is rebuilt by its block on setup and keeps nothing.
	 */
	public void clearBlockData() {
	}

	/**
	 * Stores the size of the content area the block fills.
	 */
	public void setSize(int width, int height) {
		// Only stored for the block's use. onMeasure never reads these values.
		this.viewWidth = width;
		this.viewHeight = height;
	}

	/**
	 * A hidden row measures 0 high whatever it holds, so the list shows nothing for it.
	 */
	public void setLineHidden(boolean lineHidden) {
		// Lays out again only on a real change, so re-setting the same state on each bind costs
		// nothing.
		if (this.lineHidden != lineHidden) {
			this.lineHidden = lineHidden;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (lineHidden) {
			// Keeps the width from the spec and reports 0 high without measuring the children.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	/**
	 * Describes a view for the log: its class and content size, then the classes of its children.
	 */
	public static String logViewTypes(VerticalItemView view) {
		// Null is logged as "null", so callers need no check.
		if (view == null) {
			return "null";
		}
		StringBuilder builder = new StringBuilder(view.getClass().getSimpleName());
		// Example result: "VerticalViewRssCell[720x260]{ImageView, LinearLayout(2)}".
		builder.append('[').append(view.getViewWidth()).append('x').append(view.getViewHeight()).append(']');
		builder.append('{');
		for (int i = 0; i < view.getChildCount(); i++) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(view.getChildAt(i).getClass().getSimpleName());
			if (view.getChildAt(i) instanceof ViewGroup) {
				builder.append('(').append(((ViewGroup) view.getChildAt(i)).getChildCount()).append(')');
			}
		}
		builder.append('}');
		return builder.toString();
	}
}
