package com.mirabex.tunekast3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.norvazo.cache.atlas.AtlasCache;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * The injector the app builds from R.array.roboguice_modules: Config read from
 * assets/config.properties, one of each shared type, the three named image caches, and a
 * HandlerWrapper on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class TunekastModuleTest {

	private final Injector injector = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication());

	@Test
	public void configReadsItsFile() {
		Config config = injector.getInstance(Config.class);
		assertSame(config, injector.getInstance(Config.class));
		assertEquals("http://127.0.0.1:8765/station/master/profile", config.getProperty("stationProfileUrl"));
		assertEquals("15", config.getProperty("maxSliderItems"));
		assertEquals("false", config.getProperty("supportNielsen"));
		assertEquals("", config.getProperty("store"));
		assertNull(config.getProperty("youtubeTestChannel"));
	}

	@Test
	public void sharedTypesAreSingletonsAndTheNamedCachesAreThree() {
		assertSame(injector.getInstance(MirabexHttpUtils.class), injector.getInstance(MirabexHttpUtils.class));

		AtlasCache titles = injector.getInstance(Key.get(AtlasCache.class, Names.named("titles")));
		AtlasCache playlists = injector.getInstance(Key.get(AtlasCache.class, Names.named("podcasts_playlist")));
		AtlasCache current = injector.getInstance(Key.get(AtlasCache.class, Names.named("current_master")));
		assertSame(titles, injector.getInstance(Key.get(AtlasCache.class, Names.named("titles"))));
		assertSame(playlists, injector.getInstance(Key.get(AtlasCache.class, Names.named("podcasts_playlist"))));
		assertSame(current, injector.getInstance(Key.get(AtlasCache.class, Names.named("current_master"))));
		assertNotSame(titles, playlists);
		assertNotSame(playlists, current);
		assertNotSame(titles, current);
	}

	@Test
	public void handlerWrapperRunsOnTheMainLooperUntilDisposed() {
		HandlerWrapper first = injector.getInstance(HandlerWrapper.class);
		HandlerWrapper second = injector.getInstance(HandlerWrapper.class);
		assertNotSame(first, second);
		assertSame(Looper.getMainLooper(), first.getHandler().getLooper());

		final AtomicBoolean ran = new AtomicBoolean();
		final AtomicBoolean dropped = new AtomicBoolean();
		first.post(() -> ran.set(true));
		second.post(() -> dropped.set(true));
		second.dispoce();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ran.get());
		assertEquals(false, dropped.get());
	}
}
