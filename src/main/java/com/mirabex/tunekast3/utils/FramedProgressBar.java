package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

/**
 * A row of page dots: count dots drawn side by side, drawXPadding apart, placed by the draw
 * gravity and centred vertically. The dot at the current index is drawn with the "curr"
 * drawable, every other dot with the progress drawable. A dot keeps its drawable's own size,
 * shrunk to the view height when it is taller.
 */
public class FramedProgressBar extends View {

	private Drawable progressDrawable;

	private Drawable currDrawable;

	private int drawGravity = Gravity.CENTER;

	private int count;

	private int drawXPadding;

	private int current;

	public FramedProgressBar(Context context) {
		super(context);
	}

	public void setProgressDrawable(Drawable drawable) {
		this.progressDrawable = drawable;
		invalidate();
	}

	public void setCurrDrawable(Drawable drawable) {
		this.currDrawable = drawable;
		invalidate();
	}

	public void setDrawGravity(int gravity) {
		this.drawGravity = gravity;
		invalidate();
	}

	public void setCount(int count) {
		this.count = count;
		invalidate();
	}

	public void setDrawXPadding(int padding) {
		this.drawXPadding = padding;
		invalidate();
	}

	public void setCurrent(int current) {
		this.current = current;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Every dot is sized from one drawable (the progress one when set), so both kinds of dot
		// line up.
		Drawable sizeSource = progressDrawable != null ? progressDrawable : currDrawable;
		// There is nothing to draw without dots or a drawable to take their size from.
		if (count <= 0 || sizeSource == null) {
			return;
		}

		int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int dotWidth = sizeSource.getIntrinsicWidth();
		int dotHeight = sizeSource.getIntrinsicHeight();
		if (dotWidth <= 0 || dotHeight <= 0) {
			// a drawable without its own size (a plain shape) becomes a square of the view height
			dotWidth = availableHeight;
			dotHeight = availableHeight;
		} else if (dotHeight > availableHeight) {
			// Keeps the aspect ratio: a 40x60 dot in a view 30 px high becomes 20x30.
			dotWidth = dotWidth * availableHeight / dotHeight;
			dotHeight = availableHeight;
		}

		// For example, 3 dots 20 px wide with padding 5 take 3*20 + 2*5 = 70 px.
		int totalWidth = count * dotWidth + (count - 1) * drawXPadding;
		int left;
		int horizontal = drawGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		if (horizontal == Gravity.LEFT) {
			left = getPaddingLeft();
		} else if (horizontal == Gravity.RIGHT) {
			left = getWidth() - getPaddingRight() - totalWidth;
		} else {
			// Any horizontal gravity other than LEFT or RIGHT centres the row.
			left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2;
		}
		int top = getPaddingTop() + (availableHeight - dotHeight) / 2;

		for (int i = 0; i < count; i++) {
			// A current index outside 0..count-1 leaves every dot drawn with the progress
			// drawable.
			Drawable dot = (i == current) ? currDrawable : progressDrawable;
			// A missing drawable leaves a gap, but the next dot still moves along by one slot.
			if (dot != null) {
				dot.setBounds(left, top, left + dotWidth, top + dotHeight);
				dot.draw(canvas);
			}
			left += dotWidth + drawXPadding;
		}
	}
}
