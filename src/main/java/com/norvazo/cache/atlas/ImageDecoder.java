package com.norvazo.cache.atlas;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.norvazo.logging.LogFactory;

/**
 * Turns raw image bytes (as ImageLoader hands them out) into bitmaps.
 */
@Singleton
public class ImageDecoder {

	@Inject
	public ImageDecoder() {
	}

	/**
	 * @param raw
	 *            the encoded image
	 * @param mutable
	 *            true for a bitmap that can be drawn on
	 * @param scaleToDensity
	 *            true to scale the image like a medium-density resource to the screen density
	 * @param config
	 *            the pixel format wanted
	 * @return the bitmap, or null when the bytes are no image (or memory runs out)
	 */
	public Bitmap decode(byte[] raw, boolean mutable, boolean scaleToDensity, Bitmap.Config config) {
		if (raw == null || raw.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		options.inMutable = mutable;
		if (scaleToDensity) {
			options.inScaled = true;
			options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			options.inTargetDensity = Resources.getSystem().getDisplayMetrics().densityDpi;
		}
		try {
			return BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
		} catch (OutOfMemoryError e) {
			LogFactory.get().e(ImageDecoder.class, "decode: out of memory, bytes=" + raw.length);
			return null;
		}
	}

	/**
	 * Decodes the image scaled to the requested size. With both sizes the image fits inside them
	 * and keeps its proportions; with one size the other follows the proportions; with none the
	 * image keeps its own size. Large images are subsampled while decoding to save memory.
	 *
	 * @return the bitmap, or null when the bytes are no image (or memory runs out)
	 */
	public Bitmap decodeScaled(byte[] raw, Integer width, Integer height, Bitmap.Config config) {
		if (raw == null || raw.length == 0) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
		int sourceWidth = bounds.outWidth;
		int sourceHeight = bounds.outHeight;
		if (sourceWidth <= 0 || sourceHeight <= 0) {
			return null;
		}

		int targetWidth = sourceWidth;
		int targetHeight = sourceHeight;
		boolean hasWidth = width != null && width.intValue() > 0;
		boolean hasHeight = height != null && height.intValue() > 0;
		if (hasWidth || hasHeight) {
			float scale;
			if (hasWidth && hasHeight) {
				scale = Math.min((float) width / sourceWidth, (float) height / sourceHeight);
			} else if (hasWidth) {
				scale = (float) width / sourceWidth;
			} else {
				scale = (float) height / sourceHeight;
			}
			targetWidth = Math.max(1, Math.round(sourceWidth * scale));
			targetHeight = Math.max(1, Math.round(sourceHeight * scale));
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		int sampleSize = 1;
		while (sourceWidth / (sampleSize * 2) >= targetWidth && sourceHeight / (sampleSize * 2) >= targetHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
			if (bitmap == null) {
				return null;
			}
			if (bitmap.getWidth() != targetWidth || bitmap.getHeight() != targetHeight) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			LogFactory.get().e(ImageDecoder.class, "decodeScaled: out of memory, bytes=" + raw.length);
			return null;
		}
	}
}
