/*
 * Checks the named image caches the app's screens get from the RoboGuice injector, loading images
 * from a loopback server on port 8765. Each load goes through loadOrGetDrawable with a Load
 * callback, and Load.await pumps the Robolectric main looper until the callback has run. The tests
 * cover delivery on the main thread, when the md5 forces a new download, the null result for
 * failed loads, and the loading image whose md5 is stored in the default shared preferences.
 */
package com.norvazo.cache.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.inject.Key;
import com.google.inject.name.Names;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;
import stubserver.StationServer;

/**
 * The named image caches as the screens get them from the injector, loading from the stand-in
 * server: delivery to the callback, the md5 rule of the disk copy, the failure path and the
 * loading (no-cover) image the splash screen redraws.
 */
@RunWith(RobolectricTestRunner.class)
public class AtlasCacheTest {

	/**
	 * One server serves every test in the class and keeps counting requests per path across them,
	 * so the tests compare counts against a value taken before they load.
	 */
	private static StationServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StationServer();
		server.start(8765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void imageFromTheServerReachesTheCallbackOnTheMainThread() throws Exception {
		Load load = new Load();
		Object requestContext = new Object();
		// The request context is handed back untouched as the callback's second argument; the test
		// checks it is the very same object.
		cache("podcasts_playlist").loadOrGetDrawable(server.getBaseUrl() + "/img/podcast_1.png", "podcast_1", "md5-1",
				48, null, true, requestContext, load, null);
		load.await();

		Bitmap bitmap = ((BitmapDrawable) load.drawable).getBitmap();
		// The bitmap comes back 48 by 48, the width passed to loadOrGetDrawable, so the cache
		// hands back images at the requested size.
		assertEquals(48, bitmap.getWidth());
		assertEquals(48, bitmap.getHeight());
		assertSame(requestContext, load.context);
	}

	@Test
	public void aNewMd5LoadsAgainWhileTheSameMd5ComesFromDisk() throws Exception {
		AtlasCache cache = cache("current_master");
		String path = "/img/cover_7.png";
		int before = server.getRequestCount(path);

		assertNotNull(load(cache, server.getBaseUrl(), path, "v1", 40));
		assertEquals(before + 1, server.getRequestCount(path));
		// another size misses the memory cache and finds the disk copy of the same version
		assertNotNull(load(cache, server.getBaseUrl(), path, "v1", 20));
		assertEquals(before + 1, server.getRequestCount(path));
		// The same name with a new md5 ignores the disk copy and downloads again, so the count
		// rises to before + 2.
		assertNotNull(load(cache, server.getBaseUrl(), path, "v2", 40));
		assertEquals(before + 2, server.getRequestCount(path));
	}

	@Test
	public void aUrlThatFailsHandsNullToTheCallback() throws Exception {
		AtlasCache cache = cache("titles");
		// no such file on the server (404), and a port where nothing listens
		assertNull(load(cache, server.getBaseUrl(), "/img/missing.gif", "m1", 40));
		// The 404 path is asked for exactly once, so a failed load is not retried before the
		// callback gets null.
		assertEquals(1, server.getRequestCount("/img/missing.gif"));
		assertNull(load(cache, "http://127.0.0.1:1", "/img/cover_1.png", "m1", 40));
	}

	@Test
	public void reDrawLoadingImageStoresTheMd5TheSplashChecks() throws Exception {
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The URL and md5 of the loading image are read from the default preferences, so they must
		// be written before reDrawLoadingImage runs.
		preferences.edit().putString(AtlasCache.SHARED_NO_COVER_FILE_NAME, server.getBaseUrl() + "/img/no_cover.png")
				.putString(AtlasCache.SHARED_NO_COVER_FILE_MD5, "nocover-2").commit();
		AtlasCache cache = cache("current_master");

		cache.reDrawLoadingImage();
		// The redraw finishes asynchronously, so the test polls until the used md5 appears.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "nocover-2".equals(preferences.getString(AtlasCache.SHARED_NO_COVER_USED_MD5, ""));
			}
		});

		assertEquals("nocover-2", preferences.getString(AtlasCache.SHARED_NO_COVER_USED_MD5, ""));
		Drawable empty = cache.getEmptyDrawable();
		assertEquals(96, ((BitmapDrawable) empty).getBitmap().getWidth());
	}

	private static AtlasCache cache(String name) {
		return RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication())
				.getInstance(Key.get(AtlasCache.class, Names.named(name)));
	}

	/** Loads base + path under the path's file name and hands back what the callback got. */
	private static Drawable load(AtlasCache cache, String base, String path, String md5, int width) throws Exception {
		Load load = new Load();
		// The cache name is the last path segment, so "/img/cover_7.png" gives "cover_7.png".
		String name = path.substring(path.lastIndexOf('/') + 1);
		cache.loadOrGetDrawable(base + path, name, md5, width, null, true, null, load, null);
		load.await();
		return load.drawable;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The wait gives up silently after 5000 ms, so a timeout shows up as a failed assertion in
		// the caller.
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.call() && System.currentTimeMillis() < deadline) {
			// Callbacks posted to the main looper only run when the test idles it.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Records every call, the last drawable and context, and the looper the call ran on.
	 */
	private static class Load implements AtlasCache.LoadDrawableCallback {
		final List<Drawable> calls = new ArrayList<Drawable>();
		Drawable drawable;
		Object context;
		Looper looper;

		@Override
		public void loaded(Drawable drawable, Object context) {
			calls.add(drawable);
			this.drawable = drawable;
			this.context = context;
			this.looper = Looper.myLooper();
		}

		void await() throws Exception {
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return !calls.isEmpty();
				}
			});
			// Exactly one call is required, so a load that answers twice fails here.
			assertEquals(1, calls.size());
			assertTrue(looper == Looper.getMainLooper());
		}
	}
}
