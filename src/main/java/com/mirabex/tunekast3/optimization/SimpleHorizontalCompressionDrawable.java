package com.mirabex.tunekast3.optimization;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.norvazo.logging.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * A bitmap drawable that keeps each run of equal neighbouring columns of its image only once,
 * with the run's length, and stretches every kept column over its run when drawing. Wide bars
 * with a plain middle shrink to a few columns. It can be kept in a folder (save / load).
 */
public class SimpleHorizontalCompressionDrawable extends Drawable {

	private static final String IMAGE_FILE = "hcompression.png";
	private static final String INFO_FILE = "hcompression.properties";

	/** One column per run. */
	private final Bitmap columns;
	/** The length of each run, in source columns. */
	private final int[] runs;
	private final int fullWidth;
	private final int fullHeight;
	/**
	 * Filtering smooths the columns as they are stretched.
	 */
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect source = new Rect();
	private final RectF target = new RectF();

	private SimpleHorizontalCompressionDrawable(Resources resources, Bitmap columns, int[] runs, int fullWidth,
			int fullHeight) {
		this.columns = columns;
		this.runs = runs;
		this.fullWidth = fullWidth;
		this.fullHeight = fullHeight;
		if (resources != null) {
			columns.setDensity(resources.getDisplayMetrics().densityDpi);
		}
	}

	/**
	 * Compresses the image into a bitmap of its own; the source can be recycled afterwards.
	 */
	public static SimpleHorizontalCompressionDrawable build(Bitmap sourceBitmap, Resources resources,
			Bitmap.Config config) {
		int width = sourceBitmap.getWidth();
		int height = sourceBitmap.getHeight();
		// Sized for the worst case of one run per column, then trimmed to count at the end.
		int[] runs = new int[width];
		int[] keptColumns = new int[width];
		int count = 0;
		int[] previous = new int[height];
		int[] current = new int[height];
		for (int x = 0; x < width; x++) {
			// Stride 1 and width 1 pack column x, top to bottom, into current.
			sourceBitmap.getPixels(current, 0, 1, x, 0, 1, height);
			// Pixel values are compared exactly, so one differing pixel or alpha starts a new run.
			// Example: columns A A A B B A give runs 3,2,1 and three kept columns.
			if (count > 0 && Arrays.equals(previous, current)) {
				runs[count - 1]++;
			} else {
				keptColumns[count] = x;
				runs[count] = 1;
				count++;
				// Swapped, not copied: previous keeps the last kept column, and the next read
				// overwrites current.
				int[] swap = previous;
				previous = current;
				current = swap;
			}
		}
		// At least 1x1, since createBitmap rejects a zero size; an empty source gives a blank
		// pixel and no runs, which draw skips.
		Bitmap columns = Bitmap.createBitmap(Math.max(1, count), Math.max(1, height), config);
		Canvas canvas = new Canvas(columns);
		for (int i = 0; i < count; i++) {
			canvas.drawBitmap(sourceBitmap, new Rect(keptColumns[i], 0, keptColumns[i] + 1, height),
					new Rect(i, 0, i + 1, height), null);
		}
		// fullWidth stays the source width, which equals the sum of the runs.
		return new SimpleHorizontalCompressionDrawable(resources, columns, Arrays.copyOf(runs, count), width, height);
	}

	/**
	 * @return the drawable kept in the folder, or null when none (or a broken one) is there
	 */
	public static SimpleHorizontalCompressionDrawable load(Resources resources, File dir) {
		Properties info = SimpleTrimDrawable.readInfo(new File(dir, INFO_FILE));
		if (info == null) {
			return null;
		}
		try {
			int fullWidth = Integer.parseInt(info.getProperty("width"));
			int fullHeight = Integer.parseInt(info.getProperty("height"));
			// A missing or empty value splits into one empty string that parseInt rejects, so an
			// entry without runs is never loaded.
			String[] runText = info.getProperty("runs", "").split(",");
			int[] runs = new int[runText.length];
			int total = 0;
			for (int i = 0; i < runText.length; i++) {
				runs[i] = Integer.parseInt(runText[i].trim());
				total += runs[i];
			}
			Bitmap columns = SimpleTrimDrawable.readBitmap(new File(dir, IMAGE_FILE));
			// The runs must add up to the stored width and each run needs its column in the image,
			// or the entry counts as broken.
			if (columns == null || total != fullWidth || columns.getWidth() < runs.length) {
				return null;
			}
			return new SimpleHorizontalCompressionDrawable(resources, columns, runs, fullWidth, fullHeight);
		} catch (RuntimeException e) {
			LogFactory.get().w(SimpleHorizontalCompressionDrawable.class, "load: broken entry in " + dir + ": " + e);
			return null;
		}
	}

	/**
	 * Keeps the drawable in the folder; the info file is written last, so a broken write is not
	 * loaded.
	 */
	public void save(File dir) {
		File infoFile = new File(dir, INFO_FILE);
		// Deleted before the image is rewritten, so an interrupted save leaves no info file and
		// load returns null instead of pairing old runs with a new image.
		infoFile.delete();
		try {
			OutputStream out = new FileOutputStream(new File(dir, IMAGE_FILE));
			try {
				columns.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			StringBuilder runText = new StringBuilder();
			for (int i = 0; i < runs.length; i++) {
				if (i > 0) {
					runText.append(',');
				}
				runText.append(runs[i]);
			}
			Properties info = new Properties();
			info.setProperty("width", Integer.toString(fullWidth));
			info.setProperty("height", Integer.toString(fullHeight));
			info.setProperty("runs", runText.toString());
			out = new FileOutputStream(infoFile);
			try {
				info.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			LogFactory.get().w(SimpleHorizontalCompressionDrawable.class, "save: can't write to " + dir + ": " + e);
			// Removed on failure so that a half-written pair is never loaded.
			infoFile.delete();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (fullWidth <= 0 || fullHeight <= 0 || runs.length == 0) {
			return;
		}
		Rect bounds = getBounds();
		// Only the width is scaled; each column is stretched over the full bounds height. Example:
		// fullWidth 200 in bounds 100 wide gives scaleX 0.5, so a run of 40 columns spans 20
		// pixels.
		float scaleX = (float) bounds.width() / fullWidth;
		int start = 0;
		for (int i = 0; i < runs.length; i++) {
			// Column i of the bitmap stands for run i; start is that run's first source column.
			source.set(i, 0, i + 1, columns.getHeight());
			target.set(bounds.left + start * scaleX, bounds.top, bounds.left + (start + runs[i]) * scaleX,
					bounds.bottom);
			canvas.drawBitmap(columns, source, target, paint);
			start += runs[i];
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return fullWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return fullHeight;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
