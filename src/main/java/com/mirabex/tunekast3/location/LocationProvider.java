package com.mirabex.tunekast3.location;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.norvazo.logging.LogFactory;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's location source, on android.location.LocationManager. Location updates run only while
 * the user allowed location (AllowedStorage, else the "gps_enabled" preference) and the app holds
 * the location permission; where the platform wants a runtime permission, it is requested from the
 * screen in front.
 */
@Singleton
public class LocationProvider {

	/**
	 * The system permission dialog pauses and then resumes the screen. ActivityTracker checks the
	 * grant on that resume instead of reading the request's result.
	 */
	private static final int PERMISSION_REQUEST_CODE = 0x10c;

	private static final String GPS_ENABLED_PREFERENCE = "gps_enabled";

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	/**
	 * Updates come at most once a minute and only after moving 100 m.
	 */
	private static final long UPDATE_MIN_TIME_MS = 60 * 1000;

	private static final float UPDATE_MIN_DISTANCE_M = 100;

	/**
	 * getLocation answers after 30 s at the latest.
	 */
	private static final long SINGLE_LOCATION_TIMEOUT_MS = 30 * 1000;

	private final Context context;

	private final LocationManager locationManager;

	/**
	 * Dialogs, provider registration and the time limit all run on the main thread through this
	 * handler.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private volatile AllowedStorage allowedStorage;

	private volatile AllowLocationDelegate allowLocationDelegate;

	private volatile boolean started;

	/**
	 * Written by the listeners on the main thread and read from any thread, hence volatile.
	 */
	private volatile Location currentLocation;

	/**
	 * Providers the update listener is registered with; changed on the main thread only.
	 */
	private final List<String> registeredProviders = new CopyOnWriteArrayList<String>();

	private volatile boolean permissionRequested;

	/**
	 * Read and written only on the main thread: in the lifecycle callbacks and in
	 * requestPermission.
	 */
	private WeakReference<Activity> resumedActivity = new WeakReference<Activity>(null);

	private final LocationListener updatesListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			currentLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Inject
	public LocationProvider(Application application) {
		this.context = application;
		this.locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		// Registered for the singleton's whole life, so the resumed screen is known even before
		// start().
		application.registerActivityLifecycleCallbacks(new ActivityTracker());
	}

	public void setAllowedStorage(AllowedStorage allowedStorage) {
		this.allowedStorage = allowedStorage;
	}

	public void setAllowLocationDeletage(AllowLocationDelegate allowLocationDelegate) {
		this.allowLocationDelegate = allowLocationDelegate;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Starts the provider: location updates begin when the user allows them.
	 */
	public void start() {
		// Set before asking, so that a consent given later through another path lets
		// getCurrentLocation begin updates.
		started = true;
		requestUpdateLocation();
	}

	/**
	 * Starts location updates. Asks the user first when the answer is not known, offers the
	 * location settings when every provider is off, and requests the runtime permission when it
	 * is missing.
	 */
	public void requestUpdateLocation() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// null means the user has never been asked. false means refused: nothing is asked
				// again and nothing starts.
				Boolean allowed = readAllowed();
				if (allowed == null) {
					AllowLocationDelegate delegate = allowLocationDelegate;
					// Without a delegate the question is not asked, and updates stay off until an
					// answer is stored.
					if (delegate != null) {
						delegate.showDialog(new Runnable() {
							@Override
							public void run() {
								storeAllowed(true);
								startUpdates();
							}
						}, new Runnable() {
							@Override
							public void run() {
								storeAllowed(false);
							}
						});
					}
				} else if (allowed) {
					startUpdates();
				}
			}
		});
	}

	/**
	 * Opens the system location settings.
	 * 
	 * @return false when they cannot be opened
	 */
	public boolean launchGPSOptions() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// The context is the Application, so NEW_TASK is required to start an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			LogFactory.get().w(LocationProvider.class, "can't open location settings", e);
			return false;
		}
	}

	public boolean isAnyLocationProviderEnabled() {
		if (locationManager == null) {
			return false;
		}
		for (String provider : PROVIDERS) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					return true;
				}
			} catch (IllegalArgumentException e) {
				// the device has no such provider
			}
		}
		return false;
	}

	/**
	 * @return the newest fix, or null when there is none or location is not allowed
	 */
	public Location getCurrentLocation() {
		// Without consent or permission the result is null, even if a location was stored earlier.
		if (!Boolean.TRUE.equals(readAllowed()) || !hasPermission()) {
			return null;
		}
		Location location = currentLocation;
		if (location == null) {
			location = getLastKnownLocation();
		}
		// An empty list means no update registration yet. Repeated calls may post several times,
		// but registerUpdates skips providers that are already registered.
		if (started && registeredProviders.isEmpty()) {
			// consent was given without a new start (e.g. from a menu dialog): begin updates now
			runOnMain(new Runnable() {
				@Override
				public void run() {
					// Registers only. It neither offers the settings nor asks for the permission,
					// which was already checked above.
					if (isAnyLocationProviderEnabled()) {
						registerUpdates();
					}
				}
			});
		}
		return location;
	}

	/**
	 * @return the coordinates of getCurrentLocation, or null
	 */
	public LocationPair getLastestLocationPair() {
		Location location = getCurrentLocation();
		return location == null ? null : new LocationPair(location);
	}

	/**
	 * Gets a location and calls the receiver once: at once when a fix is known, else with the
	 * first new fix, or with nulls when location is not allowed, every provider is off or no fix
	 * came within the time limit. The answer may come on the main thread.
	 */
	public void getLocation(final LocationReceiver receiver) {
		Location known = getCurrentLocation();
		if (known != null) {
			// A known location is delivered at once, on the caller's thread.
			receiver.gotLocation(known, new LocationPair(known));
			return;
		}
		if (!Boolean.TRUE.equals(readAllowed()) || !hasPermission() || !isAnyLocationProviderEnabled()) {
			LogFactory.get().i(LocationProvider.class, "getLocation: location is not available");
			// Also answered at once, on the caller's thread.
			receiver.gotLocation(null, null);
			return;
		}
		// First location or time limit, whichever comes first, wins this flag, so the receiver is
		// called exactly once.
		final AtomicBoolean answered = new AtomicBoolean(false);
		final LocationListener singleListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (answered.compareAndSet(false, true)) {
					// Unregisters this one-shot listener from every provider it was added to.
					locationManager.removeUpdates(this);
					currentLocation = location;
					receiver.gotLocation(location, new LocationPair(location));
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (String provider : PROVIDERS) {
					try {
						if (locationManager.isProviderEnabled(provider)) {
							// No time or distance minimum: the first reading from any enabled
							// provider answers.
							locationManager.requestLocationUpdates(provider, 0, 0, singleListener,
									Looper.getMainLooper());
						}
					} catch (RuntimeException e) {
						LogFactory.get().w(LocationProvider.class, "can't request a location from " + provider, e);
					}
				}
			}
		});
		// Posted even when a reading arrives first; the lost compareAndSet then makes it do
		// nothing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (answered.compareAndSet(false, true)) {
					locationManager.removeUpdates(singleListener);
					Location location = currentLocation;
					LogFactory.get().i(LocationProvider.class, "getLocation: time limit reached, location=" + location);
					// May still deliver a location that the update listener stored in the
					// meantime, or nulls.
					receiver.gotLocation(location, location == null ? null : new LocationPair(location));
				}
			}
		}, SINGLE_LOCATION_TIMEOUT_MS);
	}

	/**
	 * Main thread: offers the settings when every provider is off, requests the permission when
	 * it is missing, else registers for updates.
	 */
	private void startUpdates() {
		if (!isAnyLocationProviderEnabled()) {
			final AllowLocationDelegate delegate = allowLocationDelegate;
			if (delegate != null) {
				// Updates are not registered on this path. After the settings screen, a later
				// requestUpdateLocation, or getCurrentLocation once started, registers them.
				delegate.showEnableGPSDialog(new Runnable() {
					@Override
					public void run() {
						if (!launchGPSOptions()) {
							delegate.cantOpenEnableGPSDialog();
						}
					}
				}, new Runnable() {
					@Override
					public void run() {
						LogFactory.get().i(LocationProvider.class, "location settings declined");
					}
				});
			}
			return;
		}
		// Runtime permission is requested only after a provider is on, so the settings prompt
		// comes first.
		if (!hasPermission()) {
			requestPermission();
			return;
		}
		registerUpdates();
	}

	/**
	 * Main thread: registers the update listener with every enabled provider it is not on yet.
	 */
	private void registerUpdates() {
		for (String provider : PROVIDERS) {
			// Keeps each provider in the list at most once.
			if (registeredProviders.contains(provider)) {
				continue;
			}
			try {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, UPDATE_MIN_TIME_MS,
							UPDATE_MIN_DISTANCE_M, updatesListener, Looper.getMainLooper());
					// Added only after requestLocationUpdates succeeded, so a provider that threw
					// is tried again on the next call.
					registeredProviders.add(provider);
					LogFactory.get().i(LocationProvider.class, "location updates from " + provider);
				}
			} catch (RuntimeException e) {
				LogFactory.get().w(LocationProvider.class, "can't request updates from " + provider, e);
			}
		}
		// Seeds the value with the newest cached location until the first update arrives.
		if (currentLocation == null) {
			currentLocation = getLastKnownLocation();
		}
	}

	private Location getLastKnownLocation() {
		Location newest = null;
		if (locationManager != null) {
			for (String provider : PROVIDERS) {
				try {
					Location location = locationManager.getLastKnownLocation(provider);
					// The newest location by its time, across both providers.
					if (location != null && (newest == null || location.getTime() > newest.getTime())) {
						newest = location;
					}
				} catch (RuntimeException e) {
					LogFactory.get().w(LocationProvider.class, "no last location from " + provider, e);
				}
			}
		}
		return newest;
	}

	/**
	 * @return the user's answer, or null when not asked yet
	 */
	private Boolean readAllowed() {
		AllowedStorage storage = allowedStorage;
		if (storage != null) {
			return storage.getAllowed();
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// contains separates "never asked" from a stored false, so getBoolean's default is never
		// what gets returned.
		if (!preferences.contains(GPS_ENABLED_PREFERENCE)) {
			return null;
		}
		return preferences.getBoolean(GPS_ENABLED_PREFERENCE, false);
	}

	private void storeAllowed(boolean allowed) {
		AllowedStorage storage = allowedStorage;
		if (storage != null) {
			storage.setAllowed(allowed);
		} else {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(GPS_ENABLED_PREFERENCE, allowed).commit();
		}
	}

	/**
	 * A runtime permission exists only from API 23 on and only for apps that target it; older
	 * targets hold the manifest permissions.
	 */
	private boolean needsRuntimePermission() {
		// Build.VERSION_CODES.M is API 23.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
	}

	private boolean hasPermission() {
		if (!needsRuntimePermission()) {
			return true;
		}
		// Either fine or coarse location is enough.
		return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Main thread: asks the screen in front for the permission; updates start when a screen
	 * resumes with the permission granted.
	 */
	private void requestPermission() {
		// Set even when no screen is in front, so the next resume with the permission granted
		// still starts updates.
		permissionRequested = true;
		Activity activity = resumedActivity.get();
		if (activity != null && !activity.isFinishing()) {
			LogFactory.get().i(LocationProvider.class, "requesting the location permission");
			// Activity.requestPermissions exists only from API 23. It is reached only when
			// needsRuntimePermission is true.
			activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION }, PERMISSION_REQUEST_CODE);
		} else {
			LogFactory.get().w(LocationProvider.class, "no screen to request the location permission from");
		}
	}

	private void runOnMain(Runnable runnable) {
		// On the main thread the runnable runs inline, so the call finishes before returning. From
		// other threads it is posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	/**
	 * Follows the resumed screen, which is needed to request the permission, and starts the
	 * updates once a screen resumes after the permission was granted.
	 */
	private class ActivityTracker implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityResumed(Activity activity) {
			resumedActivity = new WeakReference<Activity>(activity);
			// The flag is cleared only once the permission is held, so a refusal keeps checking on
			// later resumes.
			if (permissionRequested && hasPermission()) {
				permissionRequested = false;
				// Consent and providers are checked again, and no dialog is shown from here.
				if (Boolean.TRUE.equals(readAllowed()) && isAnyLocationProviderEnabled()) {
					registerUpdates();
				}
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// Pausing a screen that was already replaced leaves the newer reference in place.
			if (resumedActivity.get() == activity) {
				resumedActivity = new WeakReference<Activity>(null);
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
