package com.mirabex.tunekast3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.cache.atlas.ImageDecoder;
import com.norvazo.cache.atlas.ImageLoader;

/**
 * The app's RoboGuice module (listed in R.array.roboguice_modules): the three named image caches,
 * and a HandlerWrapper on the main looper for whichever screen is being injected.
 */
public class TunekastModule extends AbstractModule {

	public TunekastModule() {
	}

	@Override
	protected void configure() {
	}

	@Provides
	@Singleton
	@Named("podcasts_playlist")
	AtlasCache providePodcastsPlaylistCache(android.app.Application application, ImageLoader loader, ImageDecoder decoder) {
		// There is one cache per name per injector. The name given to AtlasCache matches its
		// @Named key.
		return new AtlasCache(application, loader, decoder, "podcasts_playlist");
	}

	@Provides
	@Singleton
	@Named("current_master")
	AtlasCache provideCurrentMasterCache(android.app.Application application, ImageLoader loader, ImageDecoder decoder) {
		return new AtlasCache(application, loader, decoder, "current_master");
	}

	@Provides
	@Singleton
	@Named("titles")
	AtlasCache provideTitlesCache(android.app.Application application, ImageLoader loader, ImageDecoder decoder) {
		return new AtlasCache(application, loader, decoder, "titles");
	}

	/**
	 * One wrapper per injection; its owner is the context being injected (a screen, which drops
	 * its pending work once it is closed).
	 */
	@Provides
	HandlerWrapper provideHandlerWrapper(Context context) {
		// Each wrapper gets its own main-looper Handler. The injected context is passed both as
		// the context and as the owner.
		return new HandlerWrapper(context, new Handler(Looper.getMainLooper()), context);
	}
}
