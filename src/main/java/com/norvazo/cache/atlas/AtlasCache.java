package com.norvazo.cache.atlas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.LruCache;

import com.mirabex.tunekast3.R;
import com.norvazo.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A named image cache for one kind of screen content. Images come through ImageLoader (kept on
 * disk by name and md5), are decoded at the requested size, kept in memory by URL, name, md5
 * and size, and handed to the caller's callback on the caller's Handler; a failed image is
 * handed over as null.
 * <p>
 * cancelAll() pauses the requests still open (a screen going to the background): they deliver
 * nothing until activate() runs them again. Requests made after cancelAll() run as usual, since
 * other screens share the cache.
 * <p>
 * The empty drawable is the station's no-cover image once reDrawLoadingImage() has built it
 * (kept on disk for later starts), else the app's no_image drawable.
 */
public class AtlasCache {

	/** Called on the handler given with the request; a null drawable means failure. */
	public interface LoadDrawableCallback {
		void loaded(Drawable drawable, Object context);
	}

	/** Preference with the md5 of the no-cover image the loading image was built from. */
	public static final String SHARED_NO_COVER_USED_MD5 = "SHARED_NO_COVER_USED_MD5";
	/** Preferences with the station's no-cover image (written when the station is loaded). */
	public static final String SHARED_NO_COVER_FILE_NAME = "SHARED_NO_COVER_FILE_NAME";
	public static final String SHARED_NO_COVER_FILE_MD5 = "SHARED_NO_COVER_FILE_MD5";

	/** Requests put aside by cancelAll beyond this number are dropped (oldest first). */
	private static final int MAX_PAUSED = 200;

	private final Context context;
	private final ImageLoader loader;
	private final ImageDecoder decoder;
	private final String name;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ThreadPoolExecutor executor;
	private final LruCache<String, Bitmap> memory;

	private final List<Request> open = new ArrayList<Request>();
	private final List<Request> paused = new ArrayList<Request>();

	private volatile Bitmap loadingBitmap;

	public AtlasCache(Context context, ImageLoader loader, ImageDecoder decoder, String name) {
		// Keeps the application context when there is one, since the cache is shared beyond any
		// one screen.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.loader = loader;
		this.decoder = decoder;
		this.name = name;
		// Three threads with an unbounded queue. allowCoreThreadTimeOut lets them end after 30 s
		// idle.
		executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		// An LruCache size of 1/16 of the heap in KB. Example: a 256 MB heap gives 262144/16 =
		// 16384 KB, with a floor of 1024 KB.
		int maxKb = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 16);
		memory = new LruCache<String, Bitmap>(Math.max(1024, maxKb)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Sizes are in KB, at least 1, so even tiny bitmaps count against the limit.
				return Math.max(1, value.getByteCount() / 1024);
			}
		};
		// Restoring from disk runs off the caller's thread. loadingBitmap is volatile so the main
		// thread sees the result.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				restoreLoadingImage();
			}
		});
	}

	/**
	 * Hands the image to the callback on the handler: from memory at once (directly when the
	 * caller is on the handler's thread), else after loading it on a worker thread.
	 *
	 * @param url
	 *            where the image is
	 * @param logicalName
	 *            the name the image is kept under on disk; null names it after the URL
	 * @param md5
	 *            the image's version; a new md5 loads it again, null accepts the copy on disk
	 * @param width
	 *            requested width in px, or null
	 * @param height
	 *            requested height in px, or null
	 * @param keepInMemory
	 *            false for one-off images that should not take room in the memory cache
	 * @param requestContext
	 *            handed back to the callback
	 * @param callback
	 *            gets the drawable, or null when the image could not be had
	 * @param handler
	 *            where the callback runs; null for the main thread
	 */
	public void loadOrGetDrawable(String url, String logicalName, String md5, Integer width, Integer height,
			boolean keepInMemory, Object requestContext, LoadDrawableCallback callback, Handler handler) {
		Request request = new Request(url, logicalName, md5, width, height, keepInMemory, requestContext, callback,
				handler != null ? handler : mainHandler);
		// A recycled bitmap counts as a miss.
		Bitmap bitmap = memory.get(request.memoryKey());
		if (bitmap != null && !bitmap.isRecycled()) {
			final Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
			// On the handler's own thread the callback runs before this method returns. Memory
			// hits never join the open list, so cancelAll cannot pause them.
			if (request.handler.getLooper() == Looper.myLooper()) {
				deliver(request, drawable);
			} else {
				request.handler.post(new Runnable() {
					@Override
					public void run() {
						deliver(request, drawable);
					}
				});
			}
			return;
		}
		submit(request);
	}

	/**
	 * @return the loading (no-cover) image, for places where an image failed or is missing
	 */
	public Drawable getEmptyDrawable() {
		// Read once, since a worker may replace the volatile field between the check and its use.
		Bitmap bitmap = loadingBitmap;
		if (bitmap != null && !bitmap.isRecycled()) {
			return new BitmapDrawable(context.getResources(), bitmap);
		}
		try {
			return context.getResources().getDrawable(R.drawable.no_image);
		} catch (RuntimeException e) {
			// Any failure to get no_image falls back to a transparent drawable, so callers never
			// get null here.
			return new ColorDrawable(Color.TRANSPARENT);
		}
	}

	/**
	 * Pauses every request not yet delivered: nothing is handed to their callbacks until
	 * activate().
	 */
	public void cancelAll() {
		synchronized (open) {
			for (Request request : open) {
				request.paused = true;
				paused.add(request);
			}
			open.clear();
			// Beyond MAX_PAUSED the oldest are dropped, and their callbacks never run: 250 paused
			// requests lose the first 50.
			while (paused.size() > MAX_PAUSED) {
				paused.remove(0);
			}
		}
	}

	/**
	 * Runs the requests paused by cancelAll() again.
	 */
	public void activate() {
		List<Request> again;
		synchronized (open) {
			// The list is taken and cleared under the lock, so a cancelAll running meanwhile
			// starts a fresh list.
			again = new ArrayList<Request>(paused);
			paused.clear();
		}
		for (Request request : again) {
			// A paused request keeps paused = true for good, so a copy with the flag clear is
			// submitted in its place.
			submit(request.copy());
		}
	}

	/**
	 * Rebuilds the loading image from the station's no-cover image (the preferences
	 * SHARED_NO_COVER_FILE_NAME / _MD5), keeps it on disk and stores its md5 in
	 * SHARED_NO_COVER_USED_MD5. Runs on a worker thread.
	 */
	public void reDrawLoadingImage() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				String url = preferences.getString(SHARED_NO_COVER_FILE_NAME, "");
				String md5 = preferences.getString(SHARED_NO_COVER_FILE_MD5, "");
				if (TextUtils.isEmpty(url)) {
					LogFactory.get().w(AtlasCache.class, name + ": no no-cover image to draw the loading image from");
					return;
				}
				// Kept on disk as "<name>_nocover", apart from the content images.
				ImageLoader.ImageLoaderResult result = loader.loadImage(url, name + "_nocover", md5, true);
				Bitmap bitmap = result == null ? null
						: decoder.decode(result.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
				if (bitmap == null) {
					LogFactory.get().w(AtlasCache.class, name + ": can't load the no-cover image " + url);
					return;
				}
				// Used from now on even if saving fails. The used md5 is stored only once the file
				// is saved.
				loadingBitmap = bitmap;
				if (saveLoadingImage(bitmap)) {
					preferences.edit().putString(SHARED_NO_COVER_USED_MD5, md5).commit();
				}
				LogFactory.get().i(AtlasCache.class, name + ": loading image redrawn, md5=" + md5);
			}
		});
	}

	private void submit(final Request request) {
		synchronized (open) {
			// Joins the open list before it is queued, so a cancelAll before the worker starts
			// still pauses it.
			open.add(request);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Paused before it started: nothing is loaded here, and activate runs a copy.
				if (request.paused) {
					return;
				}
				Bitmap bitmap = load(request);
				synchronized (open) {
					// Paused while loading: the image stays cached, the callback waits for activate().
					if (request.paused) {
						return;
					}
					open.remove(request);
				}
				// A failed load is still delivered, as a null drawable.
				final Drawable drawable = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
				request.handler.post(new Runnable() {
					@Override
					public void run() {
						deliver(request, drawable);
					}
				});
			}
		});
	}

	private Bitmap load(Request request) {
		String key = request.memoryKey();
		Bitmap bitmap = memory.get(key);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		// Disk names carry the cache name as a prefix. An empty logical name becomes null, which
		// names the file after the URL.
		String diskName = TextUtils.isEmpty(request.logicalName) ? null : name + "_" + request.logicalName;
		ImageLoader.ImageLoaderResult result = loader.loadImage(request.url, diskName, request.md5, true);
		if (result == null) {
			return null;
		}
		bitmap = decoder.decodeScaled(result.getRawImage(), request.width, request.height, Bitmap.Config.ARGB_8888);
		// Images with keepInMemory false are not stored, so every later request loads them again.
		if (bitmap != null && request.keepInMemory) {
			memory.put(key, bitmap);
		}
		return bitmap;
	}

	private void deliver(Request request, Drawable drawable) {
		if (request.callback != null) {
			request.callback.loaded(drawable, request.requestContext);
		}
	}

	private File loadingImageFile() {
		return new File(new File(context.getFilesDir(), "atlas"), name + "_loading.png");
	}

	private boolean saveLoadingImage(Bitmap bitmap) {
		File file = loadingImageFile();
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		// Written to a temporary file and then renamed, so a partial write never replaces a good
		// image.
		File temp = new File(dir, file.getName() + ".tmp");
		try {
			OutputStream out = new FileOutputStream(temp);
			try {
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					return false;
				}
			} finally {
				out.close();
			}
			// A failed rename counts as not saved, so SHARED_NO_COVER_USED_MD5 stays as it was.
			return temp.renameTo(file);
		} catch (IOException e) {
			LogFactory.get().w(AtlasCache.class, name + ": can't keep the loading image: " + e);
			temp.delete();
			return false;
		}
	}

	private void restoreLoadingImage() {
		File file = loadingImageFile();
		// Skipped when reDrawLoadingImage already set an image.
		if (loadingBitmap == null && file.isFile()) {
			Bitmap bitmap = null;
			try {
				InputStream in = new FileInputStream(file);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, read);
					}
					bitmap = decoder.decode(bytes.toByteArray(), false, false, Bitmap.Config.ARGB_8888);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				LogFactory.get().w(AtlasCache.class, name + ": can't read the loading image: " + e);
			}
			// Checked again after reading, so an image redrawn meanwhile is not replaced by the
			// older file.
			if (bitmap != null && loadingBitmap == null) {
				loadingBitmap = bitmap;
			}
		}
	}

	private static final class Request {
		final String url;
		final String logicalName;
		final String md5;
		final Integer width;
		final Integer height;
		final boolean keepInMemory;
		final Object requestContext;
		final LoadDrawableCallback callback;
		final Handler handler;
		/**
		 * Set under the lock in cancelAll but read by workers without it, hence volatile.
		 */
		volatile boolean paused;

		Request(String url, String logicalName, String md5, Integer width, Integer height, boolean keepInMemory,
				Object requestContext, LoadDrawableCallback callback, Handler handler) {
			this.url = url;
			this.logicalName = logicalName;
			this.md5 = md5;
			this.width = width;
			this.height = height;
			this.keepInMemory = keepInMemory;
			this.requestContext = requestContext;
			this.callback = callback;
			this.handler = handler;
		}

		Request copy() {
			return new Request(url, logicalName, md5, width, height, keepInMemory, requestContext, callback, handler);
		}

		String memoryKey() {
			// Nulls appear as "null": url "img" at width 200 with no name, md5 or height gives
			// "img|null|null|200xnull". Each size of an image is cached separately.
			return url + "|" + logicalName + "|" + md5 + "|" + width + "x" + height;
		}
	}
}
