/*
 * Custom View that draws a progress ring. setProgress stores a clamped percentage and calls
 * invalidate; onDraw then fits a square into the padded area, sizes the stroke from it, and draws
 * the full track with the progress arc on top. The two Paints and the RectF are reused on every
 * draw.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The download-progress ring of the episode screen: a faint full circle with an arc over it that
 * grows clockwise from the top, 0 to 100 percent.
 */
public class CircleProgressView extends View {

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF bounds = new RectF();

	private float progress;

	public CircleProgressView(Context context) {
		super(context);
		initPaints();
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private void initPaints() {
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setColor(Color.argb(80, 255, 255, 255));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(Color.WHITE);
	}

	/**
	 * @param percent 0..100; values outside are clamped
	 */
	public void setProgress(float percent) {
		// Clamps the value, so 120 becomes 100 and -5 becomes 0.
		progress = Math.max(0f, Math.min(100f, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(width, height);
		// When the padded area is empty, such as before layout, nothing is drawn.
		if (size <= 0) {
			return;
		}

		// The stroke is a tenth of the square's side, but never less than 2; a 200 px side gives a
		// stroke of 20.
		float stroke = Math.max(2f, size / 10f);
		trackPaint.setStrokeWidth(stroke);
		progressPaint.setStrokeWidth(stroke);

		// Centers the square and insets it by half the stroke, because strokes are drawn centered
		// on the path. With width 300, height 200 and no padding, size is 200, stroke is 20 and
		// bounds are (60, 10, 240, 190).
		float left = getPaddingLeft() + (width - size) / 2f + stroke / 2f;
		float top = getPaddingTop() + (height - size) / 2f + stroke / 2f;
		bounds.set(left, top, left + size - stroke, top + size - stroke);

		canvas.drawOval(bounds, trackPaint);
		// The arc starts at -90 degrees, which is the top of the circle, and a positive sweep runs
		// clockwise; 25 percent gives a 90 degree arc.
		canvas.drawArc(bounds, -90f, 360f * progress / 100f, false, progressPaint);
	}
}
