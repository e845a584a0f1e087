package com.mirabex.tunekast3.utils.weather;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.location.LocationReceiver;
import com.mirabex.tunekast3.models.WeatherAudio;
import com.mirabex.tunekast3.parsers.WeatherAudioParser;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.RunnableWithParams;
import com.mirabex.tunekast3.utils.UrlBuilder;
import com.norvazo.logging.LogFactory;

import org.json.JSONObject;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Gets the spoken weather report for where the phone is: the location from LocationProvider, then
 * the report from the config key weatherUrl with the query parameters lat and lon. A JSON answer
 * with a non-empty "error" string is the service refusing the request; any other answer is parsed
 * by WeatherAudioParser. Each outcome runs one of the given runnables on the handler, unless
 * incrementRequestCounter was called since the request started.
 */
@Singleton
public class WeatherHelper {

	public static final String CONFIG_WEATHER_URL = "weatherUrl";

	@Inject
	private LocationProvider locationProvider;
	@Inject
	private Config config;

	/**
	 * A single worker: the location step and the fetch of every request run one at a time, in
	 * order.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Id of the newest request, read and written only under this object's lock; a posted outcome
	 * runs only while its id still matches.
	 */
	private int requestCounter = 0;

	/**
	 * Makes every request in flight obsolete: its result is dropped.
	 */
	public synchronized void incrementRequestCounter() {
		requestCounter++;
	}

	private synchronized boolean isCurrent(int requestId) {
		return requestId == requestCounter;
	}

	public void requestWeatherAudio(Context context, final HandlerWrapper handlerWrapper,
		final Runnable noLocation, final Runnable noWeather,
		final RunnableWithParams<String> serviceError, final RunnableWithParams<WeatherAudio> ready) {
		final int requestId;
		// The increment and the read share one lock so two callers never get the same id, and
		// starting a request makes any older one stale.
		synchronized (this) {
			requestCounter++;
			requestId = requestCounter;
		}
		// Read once on the caller's thread; a config change after this does not affect the
		// request.
		final String weatherUrl = config.getProperty(CONFIG_WEATHER_URL);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// getLocation is called off the main thread and calls back once (null on failure)
				locationProvider.getLocation(new LocationReceiver() {
					@Override
					public void gotLocation(final Location location, final LocationPair pair) {
						// Moved back onto the worker so the fetch never runs on whatever thread
						// the provider calls back on.
						executor.execute(new Runnable() {
							@Override
							public void run() {
								fetch(requestId, weatherUrl, location, pair, handlerWrapper,
									noLocation, noWeather, serviceError, ready);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Runs on the worker thread: downloads and parses the report, then posts the outcome.
	 */
	private void fetch(int requestId, String weatherUrl, Location location, LocationPair pair,
		HandlerWrapper handlerWrapper, Runnable noLocation, Runnable noWeather,
		RunnableWithParams<String> serviceError, RunnableWithParams<WeatherAudio> ready) {
		String lat = null;
		String lon = null;
		// The provider's pair wins over the raw Location; its strings go into the query as given.
		if (pair != null) {
			lat = pair.getLat();
			lon = pair.getLon();
		} else if (location != null) {
			lat = String.valueOf(location.getLatitude());
			lon = String.valueOf(location.getLongitude());
		}
		// An empty lat or lon counts as no location, like a null location and pair.
		if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon)) {
			LogFactory.get().w(WeatherHelper.class, "weather: no location");
			post(requestId, handlerWrapper, noLocation);
			return;
		}
		if (TextUtils.isEmpty(weatherUrl)) {
			LogFactory.get().e(WeatherHelper.class, "weather: no " + CONFIG_WEATHER_URL + " in config");
			post(requestId, handlerWrapper, noWeather);
			return;
		}
		String url = UrlBuilder.fromStr(weatherUrl).add("lat", lat).add("lon", lon).toString();
		LogFactory.get().i(WeatherHelper.class, "weather: request " + url);
		// Blocks the worker, so later requests wait behind this download.
		String content = MirabexHttpUtils.downloadString(url);
		if (TextUtils.isEmpty(content)) {
			post(requestId, handlerWrapper, noWeather);
			return;
		}
		String error = null;
		try {
			// No "error" key gives null, and the content goes on to the parser.
			error = new JSONObject(content).optString("error", null);
		} catch (Exception e) {
			// not a JSON object: left to the parser
		}
		if (!TextUtils.isEmpty(error)) {
			LogFactory.get().w(WeatherHelper.class, "weather: service error " + error);
			// The result is set on the runnable before posting, so the runnable reads it when it
			// runs on the handler.
			serviceError.setParam(error);
			post(requestId, handlerWrapper, serviceError);
			return;
		}
		WeatherAudio weatherAudio = null;
		try {
			weatherAudio = new WeatherAudioParser().parse(content);
		} catch (Exception e) {
			// A parse exception is handled like a null result: noWeather runs.
			LogFactory.get().e(WeatherHelper.class, "weather: can`t parse", e);
		}
		if (weatherAudio == null) {
			post(requestId, handlerWrapper, noWeather);
		} else {
			ready.setParam(weatherAudio);
			post(requestId, handlerWrapper, ready);
		}
	}

	private void post(final int requestId, HandlerWrapper handlerWrapper, final Runnable runnable) {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				// Checked when the runnable runs, not when it is posted, so a cancel or a newer
				// request in between still drops it.
				if (isCurrent(requestId)) {
					runnable.run();
				} else {
					LogFactory.get().i(WeatherHelper.class, "weather: request " + requestId + " dropped");
				}
			}
		});
	}
}
