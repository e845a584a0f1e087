/*
 * Same lifecycle base as BaseActivity, built on an activity group so it can host child activities.
 * It provides the injected services, onLoad or onRestore chosen by saved state, quit and
 * close-copy receivers, radio background switching around ads, and download and analytics
 * handling. Location permission is read from the default shared preferences. It shares the
 * broadcast action strings, and through BaseActivity.GPS_ENABLED_PARAMETER_NAME the location key,
 * with BaseActivity, so one quit broadcast or one stored choice affects screens on either base. It
 * has no overridable background-detection hook or touch-area helper.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import roboguice.activity.RoboActivityGroup;

public abstract class BaseActivityGroup extends RoboActivityGroup implements ClosableEntity, Collapsible {

	/**
	 * Same action string as in BaseActivity, so one broadcast finishes activities built on either
	 * base.
	 */
	public static final String QUIT_FROM_ALL_ACTIVITIES = "com.mirabex.DEMO_STATION.QUIT_FROM_ALL_ACTIVITIES";
	/**
	 * Broadcast whose "activity" extra picks the class to close; the receiver built in onCreate
	 * does the matching.
	 */
	public static final String CLOSE_ANOTHER_COPY_ACTIVITIES = "com.mirabex.DEMO_STATION.CLOSE_ANOTHER_COPY_ACTIVITIES";

	/**
	 * Default shared preferences, set in onCreate before onLoad or onRestore run.
	 */
	protected SharedPreferences preferences;

	/**
	 * Injected fields become usable only once super.onCreate has run.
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
	protected SmartLog sl;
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
	 * False after onCreate and true from onDestroy on; exposed through isClosed.
	 */
	protected boolean isClosed;

	/**
	 *  method of the call for the object load
	 */
	protected abstract void onLoad();

	/**
	 *  method call to restore the state
	 */
	protected abstract void onRestore();

	/**
	 *  method of the call to save the condition when going into the background
	 */
	protected abstract void onSave();

	/** Receivers that finish this activity on quit from all activities or when another copy of it is opened */
	private BroadcastReceiver quitBroadcastReceiver, closeAnotherCopyReceiver;

	/**
	 * Null when the intent, its extras, or the key is missing.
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
		// Runs the injection that every call below needs.
		super.onCreate(savedInstanceState);
		testingHelper.test(100, this, savedInstanceState);

		SplashActivity.class.getName();

		// A recreated group restores app-wide state and, further down, calls onRestore instead of
		// onLoad.
		if (savedInstanceState != null) {
			MirabexAppUtils.restore(getApplicationContext());
		}

		/*	if there is no playing ad, set radio to foreground */
		if (MirabexAppUtils.isShowingAd() == false) {
			MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
		}

		System.gc();
		isClosed = false;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (savedInstanceState != null) {
			onRestore();
		} else {
			onLoad();
		}

		// Register the broadcast receiver
		quitBroadcastReceiver = new BroadcastReceiver() {

			// Any quit broadcast finishes this group, whatever extras it carries.
			@Override
			public void onReceive(final Context context, final Intent intent) {
				finish();
			}
		};

		// Intents without extras are ignored; otherwise the "activity" extra decides.
		closeAnotherCopyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final Bundle bundle = intent.getExtras();
				if (bundle != null) {
					final String activity = bundle.getString("activity");
					// Matches only when the extra equals Class.toString of the receiving context,
					// which is "class " plus the qualified name.
					if (activity.equals(context.getClass().toString())) {
						finish();
					}
				}
			}
		};

		// Both registrations must stay paired with the unregister calls in onDestroy.
		registerReceiver(quitBroadcastReceiver, new IntentFilter(QUIT_FROM_ALL_ACTIVITIES));
		registerReceiver(closeAnotherCopyReceiver, new IntentFilter(CLOSE_ANOTHER_COPY_ACTIVITIES));

		/** Hockey App Helper */
		hockeyAppHelper.doOnCreate(this);

		ObjectManagerHelper.Builder.create(this, objectManager, 3).setStorageDAO(storageDAO).prepareAll();
	}

	@Override
	protected void onDestroy() {
		testingHelper.test(105, this);
		// Set before teardown, so isClosed reports true while the ad view and receivers are
		// released.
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
		super.onStop();
		GoogleAnalytics.stop(this);
	}

	@Override
	protected void onPause() {
		hockeyAppHelper.doStopUsageTracking(this);
		// State is saved before the framework pause.
		onSave();
		super.onPause();
		// A finishing group reports a different test code than one only being paused.
		if (isFinishing() == true) {
			testingHelper.test(103, this);
		} else {
			testingHelper.test(104, this);
		}

		/*	if pausing and there is no playing ad, set radio to background */
		if (MirabexAppUtils.isShowingAd() == false) {
			MirabexAppUtils.setRadioInBackground(true, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
		}

		downloadManager.pause();
		comScoreHelper.onPause(this);
		omnitureHelper.onPause(this);
		hockeyAppHelper.onPause(this);

		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		testingHelper.test(101, this);
		System.gc();
		MirabexAppUtils.setRunningInstance(this, true);

		MainActivity.mainActivityRunning = true;

		// Without an ad the radio goes back to the foreground; with one, only the showing-ad flag
		// is cleared and the radio is left untouched this time.
		if (MirabexAppUtils.isShowingAd() == false) {
			MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
		} else {
			sl.i("setShowingAd(false,...");
			MirabexAppUtils.setShowingAd(false, getApplicationContext());
		}

		hockeyAppHelper.doStartUsageTracking(this);
		downloadManager.resume();
		comScoreHelper.onResume(this);
		omnitureHelper.onResume(this);

		// Reads and writes BaseActivity's preference key with a false default, so both bases share
		// one stored choice.
		AllowedStorage allowedStorage = new AllowedStorage() {

			@Override
			public void setAllowed(final Boolean allowed) {
				// commit stores the value synchronously.
				preferences.edit().putBoolean(BaseActivity.GPS_ENABLED_PARAMETER_NAME, allowed).commit();
			}

			@Override
			public Boolean getAllowed() {
				return preferences.getBoolean(BaseActivity.GPS_ENABLED_PARAMETER_NAME, false);
			}
		};
		locationProvider.setAllowedStorage(allowedStorage);

		// Reinstalled on each resume so the provider uses this group's preferences and dialogs.
		locationProvider.setAllowLocationDeletage(new AllowLocationDelegate() {

			@Override
			public void showEnableGPSDialog(final Runnable allow, final Runnable denied) {
				// Always denies, without showing anything.
				denied.run();
			}

			@Override
			public void showDialog(final Runnable allow, final Runnable denied) {
				// Allowed only if true was stored; a missing value means denied.
				if (preferences.getBoolean(BaseActivity.GPS_ENABLED_PARAMETER_NAME, false)) {
					allow.run();
				} else {
					denied.run();
				}

			}

			@Override
			public void cantOpenEnableGPSDialog() {
				// Cancellable notice with one OK button that dismisses it.
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivityGroup.this);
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

		// Starts the provider only if it is not running yet.
		if (locationProvider.isStarted() == false) {
			locationProvider.start();
		}
		hockeyAppHelper.onResume(this);
	}

	protected void showIndicator(final View indicator) {
		// Runs on the UI thread, so it may be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Must be an animation drawable for the cast below to succeed.
				indicator.setBackgroundResource(R.drawable.activity_indicator_animation);
				indicator.setVisibility(View.VISIBLE);

				final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicator.getBackground();

				// Start is deferred to the view's queue so it runs once the background is in
				// place.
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
				// Null when the view has no background.
				if (indicatorAnimation != null) {
					indicatorAnimation.stop();
				}
				// The background stays set, and showIndicator replaces it on its next call.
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
		// Debug builds show the debug menu; returning false hides the options menu otherwise.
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
			// In debug builds the log collector's result replaces the one from super.
			result = logCollectorUI.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * The collapse callbacks are empty here; subclasses override them to react.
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
