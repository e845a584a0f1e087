/*
 * Shared base for the app's activities that ties each screen's lifecycle to app-wide injected
 * services. onCreate restores app state when the activity is recreated, then calls exactly one of
 * the hooks onLoad or onRestore, and registers two receivers that onDestroy unregisters. onPause
 * calls onSave and moves the radio to the background unless an ad is showing. onResume brings the
 * radio back and resumes downloads and analytics. It also installs a location permission storage
 * and delegate backed by the default shared preferences. Subclasses also get helpers for a busy
 * indicator, list overscroll and enlarged touch areas.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ListView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.location.AllowLocationDelegate;
import com.mirabex.tunekast3.location.AllowedStorage;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.ComScoreHelper;
import com.mirabex.tunekast3.modules.HockeyAppHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Collapsible;
import com.mirabex.tunekast3.utils.DownloadManager;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.LogCollectorUI;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.google.inject.Inject;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import roboguice.activity.RoboActivity;

public abstract class BaseActivity extends RoboActivity implements ClosableEntity, Collapsible {

	/**
	 * Broadcast action that finishes every activity built on this base; the group base uses the
	 * same string, so one broadcast closes both kinds.
	 */
	public static final String QUIT_FROM_ALL_ACTIVITIES = "com.mirabex.DEMO_STATION.QUIT_FROM_ALL_ACTIVITIES";
	/**
	 * Broadcast action whose "activity" extra names the class to close; only instances whose class
	 * string matches finish.
	 */
	public static final String CLOSE_ANOTHER_COPY_ACTIVITIES = "com.mirabex.DEMO_STATION.CLOSE_ANOTHER_COPY_ACTIVITIES";
	/**
	 * Preference key for whether location use is allowed; it is read with a false default, so
	 * location stays denied until true is stored, and the group base uses this same key.
	 */
	public static final String GPS_ENABLED_PARAMETER_NAME = "gps_enabled";
	public static final String USER_DOES_NOT_WANT_ENABLE_GPS_PARAMETER_NAME = "user_does_not_want_enable_gps";

	/**
	 * Default shared preferences, assigned in onCreate before onLoad or onRestore run, so
	 * subclasses may use it in those hooks.
	 */
	protected SharedPreferences preferences;

	/**
	 * Injected fields are filled during super.onCreate, so nothing may use them before that call.
	 */
	@Inject
	protected DownloadManager downloadManager;
	@Inject
	protected LocationProvider locationProvider;
	@Inject
	protected HandlerWrapper handlerWrapper;
	@Inject
	protected MirabexHttpUtils mirabexHttpUtils;
	@Inject
	protected TestingHelper testingHelper;
	@Inject
	private SmartLog sl;
	@Inject
	private LogCollectorUI logCollectorUI;
	@Inject
	protected ObjectManagerHelper objectManager;
	@Inject
	protected AdMarvelFactory adMarvelFactory;
	@Inject
	protected StorageDAO storageDAO;
	@Inject
	protected ComScoreHelper comScoreHelper;
	@Inject
	protected OmnitureHelper omnitureHelper;
	@Inject
	protected HockeyAppHelper hockeyAppHelper;

	@Inject
	protected StateController stateController;

	/**
	 * False from onCreate until onDestroy sets it true; reported through isClosed so callers can
	 * tell a destroyed screen apart.
	 */
	protected boolean isClosed;

	/**
	 * Method of the call for the object load
	 */
	protected abstract void onLoad();

	/**
	 * Method call to restore the state
	 */
	protected abstract void onRestore();

	/**
	 * Method of the call to save the condition when going into the background
	 */
	protected abstract void onSave();

	/** Receivers that finish this activity on quit from all activities or when another copy of it is opened */
	private BroadcastReceiver quitBroadcastReceiver, closeAnotherCopyReceiver;

	/**
	 * Returns null when there is no launching intent, no extras, or no value under key; callers
	 * must cast the result and handle null.
	 */
	protected Serializable getSerializableData(final String key) {
		Serializable data = null;

		if ((getIntent() != null) && (getIntent().getExtras() != null)) {
			data = getIntent().getExtras().getSerializable(key);
		}

		return data;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		GoogleAnalytics.start(this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Must come first because it performs the injection that every service call below depends
		// on.
		super.onCreate(savedInstanceState);
		testingHelper.test(100, this, savedInstanceState);

		SplashActivity.class.getName();

		// Only a recreated activity restores app-wide state; the same check further down picks
		// onRestore over onLoad.
		if (savedInstanceState != null) {
			MirabexAppUtils.restore(getApplicationContext());
		}

		/*	if there is no playing ad, set radio to foreground */
		if (MirabexAppUtils.isShowingAd() == false) {
			MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
		}

		System.gc();
		isClosed = false;
		// Assigned before the hooks below so onLoad and onRestore can read preferences.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (savedInstanceState != null) {
			onRestore();
		} else {
			onLoad();
		}

		// Register the broadcast receiver
		quitBroadcastReceiver = new BroadcastReceiver() {

			// Any quit broadcast finishes this activity, whatever extras it carries.
			@Override
			public void onReceive(final Context context, final Intent intent) {
				finish();
			}
		};

		// Finishes only the activity named by the "activity" extra; intents without extras are
		// ignored.
		closeAnotherCopyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final Bundle bundle = intent.getExtras();
				if (bundle != null) {
					final String activity = bundle.getString("activity");
					// The extra must equal Class.toString of the receiving context, which has the
					// form "class " followed by the fully qualified name.
					if (activity.equals(context.getClass().toString())) {
						finish();
					}
				}
			}
		};

		// Both receivers stay registered for the activity's whole life and are unregistered in
		// onDestroy; unregistering one that was never registered throws, so the pairs must stay
		// together.
		registerReceiver(quitBroadcastReceiver, new IntentFilter(QUIT_FROM_ALL_ACTIVITIES));
		registerReceiver(closeAnotherCopyReceiver, new IntentFilter(CLOSE_ANOTHER_COPY_ACTIVITIES));

		/** Hockey App Helper */
		hockeyAppHelper.doOnCreate(this);

		ObjectManagerHelper.Builder.create(this, objectManager, 3).setStorageDAO(storageDAO).prepareAll();
	}

	@Override
	protected void onDestroy() {
		testingHelper.test(105, this);
		// Set before teardown, so isClosed already reports true while the ad view and receivers
		// are released.
		isClosed = true;
		adMarvelFactory.uninitializeAdMarvelView();
		unregisterReceiver(quitBroadcastReceiver);
		unregisterReceiver(closeAnotherCopyReceiver);
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		// The analytics session ends after the framework stop, mirroring onStart, which begins it
		// after super.onStart.
		super.onStop();
		GoogleAnalytics.stop(this);
		System.gc();
	}

	@Override
	protected void onPause() {
		// Usage tracking stops and subclass state is saved before the framework pause runs.
		hockeyAppHelper.doStopUsageTracking(this);
		onSave();
		super.onPause();
		// A finishing activity reports a different test code than one merely going to the
		// background.
		if (isFinishing() == true) {
			testingHelper.test(104, this);
		} else {
			testingHelper.test(103, this);
		}

		/*	if pausing and there is no playing ad, set radio to background */
		if (MirabexAppUtils.isShowingAd() == false) {
			MirabexAppUtils.setRadioInBackground(true, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
		}

		downloadManager.pause();
		comScoreHelper.onPause(this);
		omnitureHelper.onPause(this);
		hockeyAppHelper.onPause(this);

		// Runs the overridable background check after the helpers are paused; its default body
		// repeats the ad check and backgrounding above, so an override replaces only this second
		// call.
		onPauseCodeForBackgroundDetection();
		System.gc();
	}

	/**
	 * Background detection done on pause; subclasses may override it.
	 */
	protected void onPauseCodeForBackgroundDetection()
	{
		/*	if pausing and there is no playing ad, set radio to background */
		if (MirabexAppUtils.isShowingAd() == false) {
			MirabexAppUtils.setRadioInBackground(true, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		testingHelper.test(101, this);
		// Marks this activity as the running instance and the main screen as running, whichever
		// subclass is resumed.
		MirabexAppUtils.setRunningInstance(this, true);

		MainActivity.mainActivityRunning = true;

		// With no ad showing, the radio returns to the foreground; if an ad was showing, the radio
		// is left alone and only the flag is cleared. For example, an ad shown makes onPause skip
		// backgrounding, and the following onResume just resets the flag.
		if (MirabexAppUtils.isShowingAd() == false) {
			MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
		} else {
			sl.i("setShowingAd(false, ...)");
			MirabexAppUtils.setShowingAd(false, getApplicationContext());
		}

		hockeyAppHelper.doStartUsageTracking(this);
		downloadManager.resume();
		comScoreHelper.onResume(this);
		omnitureHelper.onResume(this);

		// Storage and delegate are recreated on each resume, so the provider uses the preferences
		// and dialogs of the most recently resumed activity.
		AllowedStorage allowedStorage = new AllowedStorage() {

			@Override
			public void setAllowed(final Boolean allowed) {
				// commit writes the choice synchronously before returning.
				preferences.edit().putBoolean(BaseActivity.GPS_ENABLED_PARAMETER_NAME, allowed).commit();
			}

			@Override
			public Boolean getAllowed() {
				return preferences.getBoolean(BaseActivity.GPS_ENABLED_PARAMETER_NAME, false);
			}
		};
		locationProvider.setAllowedStorage(allowedStorage);

		locationProvider.setAllowLocationDeletage(new AllowLocationDelegate() {

			@Override
			public void showEnableGPSDialog(final Runnable allow, final Runnable denied) {
				// Never offers the GPS settings screen; the request is always denied.
				denied.run();
			}

			@Override
			public void showDialog(final Runnable allow, final Runnable denied) {
				// Allowed only when true was stored under the key; a missing value counts as
				// denied.
				if (preferences.getBoolean(GPS_ENABLED_PARAMETER_NAME, false)) {
					allow.run();
				} else {
					denied.run();
				}

			}

			@Override
			public void cantOpenEnableGPSDialog() {
				// Cancellable notice tied to this activity, with one OK button that just dismisses
				// it.
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
				builder.setMessage(getString(R.string.gps_fail_to_open_settings));
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});

		// Starts the provider only once; later resumes keep the running one.
		if (locationProvider.isStarted() == false) {
			locationProvider.start();
		}
		hockeyAppHelper.onResume(this);
	}

	protected void showIndicator(final View indicator) {
		// Posted to the UI thread, so callers on any thread may use it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The resource must be an animation drawable, or the cast below fails.
				indicator.setBackgroundResource(R.drawable.activity_indicator_animation);
				indicator.setVisibility(View.VISIBLE);

				final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicator.getBackground();

				// Start is posted to the view's queue rather than called at once, so it runs after
				// the new background is in place.
				indicator.post(new Runnable() {
					@Override
					public void run() {
						indicatorAnimation.start();
					}
				});
			}
		});
	}

	protected void hideIndicator(final View indicator) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicator.getBackground();
				// Null when the view has no background, e.g. hide is called before any show.
				if (indicatorAnimation != null) {
					indicatorAnimation.stop();
				}
				// With the background cleared, showIndicator must set it again, and it does so on
				// each call.
				indicator.setBackgroundDrawable(null);
				indicator.setVisibility(View.GONE);
			}
		});
	}

	protected void makeTransparentListOnMotorola(final ListView listView) {
		// If it is Motorola Milestone, overscroll header and footer set to transparent
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {

			try {
				Method setOverscrollFooterMethod = ListView.class.getMethod("setOverscrollFooter", Drawable.class);
				Method setOverscrollHeaderMethod = ListView.class.getMethod("setOverscrollHeader", Drawable.class);
				try {
					// A null drawable removes the overscroll footer and header graphics.
					setOverscrollFooterMethod.invoke(listView, (Object) null);
					setOverscrollHeaderMethod.invoke(listView, (Object) null);
				} catch (IllegalArgumentException e) {
					Log.w(getPackageName(), e);
				} catch (IllegalAccessException e) {
					Log.w(getPackageName(), e);
				} catch (InvocationTargetException e) {
					Log.w(getPackageName(), e);
				}
			} catch (SecurityException e) {
				Log.w(getPackageName(), e);
			} catch (NoSuchMethodException e) {
				Log.w(getPackageName(), e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Only debug builds get the debug menu; returning false keeps the options menu from
		// showing otherwise.
		if (Application.DEBUG_LOG) {
			final MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.debug_menu, menu);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);

		if (Application.DEBUG_LOG) {
			// In debug builds the log collector's answer replaces the result from super.
			result = logCollectorUI.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Makes the whole area of parent forward its touches to delegate.
	 */
	public static void expandTouchArea(final View parent, final View delegate) {
		// Posted so it runs after layout, when the parent's width and height are known; a 320x48
		// parent gives bounds from 0,0 to 320,48 in its own coordinates.
		parent.post(new Runnable() {

			@Override
			public void run() {
				final Rect bounds = new Rect(0, 0, parent.getWidth(), parent.getHeight());
				parent.setTouchDelegate(new TouchDelegate(bounds, delegate));
			}
		});
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * The collapse callbacks do nothing here; subclasses override them to react.
	 */
	@Override
	public void onGoBackground() {

	}

	@Override
	public void onGoForaground() {

	}

	/**
	 * Exposes the injected handler wrapper to other objects.
	 */
	public HandlerWrapper getHandlerWrapper()
	{
		return handlerWrapper;
	}
}
