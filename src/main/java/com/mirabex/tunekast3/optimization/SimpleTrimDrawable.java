package com.mirabex.tunekast3.optimization;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.norvazo.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A bitmap drawable that keeps only the non-transparent box of its image, plus the image's
 * original size and the box's offset, and draws the box where it was. Menu buttons have wide
 * transparent margins, so this saves memory. It can be kept in a folder (save / load).
 */
public class SimpleTrimDrawable extends Drawable {

	private static final String IMAGE_FILE = "trim.png";
	private static final String INFO_FILE = "trim.properties";

	/** The non-transparent box, or null when the whole image is transparent. */
	private final Bitmap box;
	private final int fullWidth;
	private final int fullHeight;
	private final int offsetX;
	private final int offsetY;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF target = new RectF();

	private SimpleTrimDrawable(Resources resources, Bitmap box, int fullWidth, int fullHeight, int offsetX, int offsetY) {
		this.box = box;
		this.fullWidth = fullWidth;
		this.fullHeight = fullHeight;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		if (box != null && resources != null) {
			box.setDensity(resources.getDisplayMetrics().densityDpi);
		}
	}

	/**
	 * Cuts the non-transparent box out of the image into a bitmap of its own; the source can be
	 * recycled afterwards.
	 */
	public static SimpleTrimDrawable build(Resources resources, Bitmap source, Bitmap.Config config) {
		int width = source.getWidth();
		int height = source.getHeight();
		// Starts inverted so the first visible pixel sets all four edges; right stays -1 when no
		// pixel has alpha.
		int left = width, top = height, right = -1, bottom = -1;
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			source.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				// Any non-zero alpha counts as visible; >>> 24 takes the alpha byte of the ARGB
				// int without sign extension.
				if ((row[x] >>> 24) != 0) {
					if (x < left) {
						left = x;
					}
					if (x > right) {
						right = x;
					}
					if (y < top) {
						top = y;
					}
					// Rows go top to bottom, so the last row with a visible pixel is the bottom.
					bottom = y;
				}
			}
		}
		// Wholly transparent: no box bitmap, only the size, so draw paints nothing and save writes
		// no image.
		if (right < 0) {
			return new SimpleTrimDrawable(resources, null, width, height, 0, 0);
		}
		// The edges are inclusive, hence the +1. Example: visible pixels from x 10 to 29 give a
		// box 20 wide at offsetX 10.
		int boxWidth = right - left + 1;
		int boxHeight = bottom - top + 1;
		Bitmap box = Bitmap.createBitmap(boxWidth, boxHeight, config);
		// Rect right and bottom are exclusive, hence right + 1 and bottom + 1.
		new Canvas(box).drawBitmap(source, new Rect(left, top, right + 1, bottom + 1),
				new Rect(0, 0, boxWidth, boxHeight), null);
		return new SimpleTrimDrawable(resources, box, width, height, left, top);
	}

	/**
	 * @return the drawable kept in the folder, or null when none (or a broken one) is there
	 */
	public static SimpleTrimDrawable load(Resources resources, File dir) {
		Properties info = readInfo(new File(dir, INFO_FILE));
		if (info == null) {
			return null;
		}
		try {
			int fullWidth = Integer.parseInt(info.getProperty("width"));
			int fullHeight = Integer.parseInt(info.getProperty("height"));
			int offsetX = Integer.parseInt(info.getProperty("x"));
			int offsetY = Integer.parseInt(info.getProperty("y"));
			// A missing "empty" key parses as false, so the image file is then required.
			boolean empty = Boolean.parseBoolean(info.getProperty("empty"));
			Bitmap box = null;
			if (!empty) {
				box = readBitmap(new File(dir, IMAGE_FILE));
				if (box == null) {
					return null;
				}
			}
			return new SimpleTrimDrawable(resources, box, fullWidth, fullHeight, offsetX, offsetY);
		} catch (RuntimeException e) {
			LogFactory.get().w(SimpleTrimDrawable.class, "load: broken entry in " + dir + ": " + e);
			return null;
		}
	}

	/**
	 * Keeps the drawable in the folder; the info file is written last, so a broken write is not
	 * loaded.
	 */
	public void save(File dir) {
		File infoFile = new File(dir, INFO_FILE);
		// Deleted first so that if writing the image fails, no info file points at an old or
		// partial image.
		infoFile.delete();
		try {
			if (box != null) {
				OutputStream out = new FileOutputStream(new File(dir, IMAGE_FILE));
				try {
					box.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
			}
			Properties info = new Properties();
			info.setProperty("width", Integer.toString(fullWidth));
			info.setProperty("height", Integer.toString(fullHeight));
			info.setProperty("x", Integer.toString(offsetX));
			info.setProperty("y", Integer.toString(offsetY));
			// Stored so load knows whether to expect an image file.
			info.setProperty("empty", Boolean.toString(box == null));
			OutputStream out = new FileOutputStream(infoFile);
			try {
				info.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			LogFactory.get().w(SimpleTrimDrawable.class, "save: can't write to " + dir + ": " + e);
			infoFile.delete();
		}
	}

	/**
	 * @return the bitmap in the file at its own size, or null
	 */
	static Bitmap readBitmap(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				// The whole file is read into memory; bytes that are no image make decodeByteArray
				// return null.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, read);
				}
				byte[] raw = bytes.toByteArray();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// No density scaling, so the bitmap keeps the pixel size that the saved offsets
				// and runs refer to.
				options.inScaled = false;
				return BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns the properties in the file, or null when it is missing or unreadable.
	 */
	static Properties readInfo(File file) {
		if (!file.isFile()) {
			return null;
		}
		Properties info = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				info.load(in);
			} finally {
				in.close();
			}
			return info;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Nothing to draw for a transparent image or a zero size; the size check also avoids
		// dividing by zero below.
		if (box == null || fullWidth <= 0 || fullHeight <= 0) {
			return;
		}
		Rect bounds = getBounds();
		float scaleX = (float) bounds.width() / fullWidth;
		float scaleY = (float) bounds.height() / fullHeight;
		// The offset and the box size are scaled by the same factors as the whole image, so the
		// box lands where it was. Example: a 100x50 image in 200x100 bounds puts a box at offset
		// 10,5 at 20,10.
		target.set(bounds.left + offsetX * scaleX, bounds.top + offsetY * scaleY,
				bounds.left + (offsetX + box.getWidth()) * scaleX, bounds.top + (offsetY + box.getHeight()) * scaleY);
		// A null source rect draws the whole box.
		canvas.drawBitmap(box, null, target, paint);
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
		// Always translucent, since the margins around the box are left undrawn.
		return PixelFormat.TRANSLUCENT;
	}
}
