package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.norvazo.logging.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

/**
 * App-wide helpers: the running and background state of the app (a pause that is not followed by
 * another screen's resume within BACKGROUND_DELAY puts the app in the background), the showing-ad
 * flag, opening screens and the browser, the version check, and small conversions.
 */
public class MirabexAppUtils {

	/** ms a pause may last before the app counts as in the background */
	public static final long BACKGROUND_DELAY = 2000;

	private static final String SHARED_RUNNING_INSTANCE = "SHARED_IS_RUNNING_INSTANCE";
	private static final String SHARED_RADIO_IN_BACKGROUND = "SHARED_RADIO_IN_BACKGROUND";
	private static final String SHARED_SHOWING_AD = "SHARED_IS_SHOWING_AD";
	private static final String BACKGROUNDS_DIR = "backgrounds";

	/**
	 * volatile because isShowingAd and setShowingAd use it without the class lock.
	 */
	private static volatile boolean showingAd = false;
	/**
	 * Guarded by the class lock: every method that uses it is synchronized.
	 */
	private static boolean radioInBackground = false;
	private static Timer radioInBackgroundTimer;

	private MirabexAppUtils() {
	}

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static void setRunningInstance(Context context, boolean running) {
		getPreferences(context).edit().putBoolean(SHARED_RUNNING_INSTANCE, running).commit();
	}

	public static boolean getRunningInstance(Context context) {
		return getPreferences(context).getBoolean(SHARED_RUNNING_INSTANCE, false);
	}

	/**
	 * Reads the background and showing-ad state back after the process was recreated.
	 */
	public static synchronized void restore(Context context) {
		SharedPreferences preferences = getPreferences(context);
		radioInBackground = preferences.getBoolean(SHARED_RADIO_IN_BACKGROUND, false);
		showingAd = preferences.getBoolean(SHARED_SHOWING_AD, false);
	}

	/**
	 * Forgets any pending or past background state: the app starts in the foreground.
	 */
	public static synchronized void resetRadioInBackground(Context context) {
		// A timer that has already fired then finds no timer in goBackground and does nothing.
		destroyRadioInBackgroundTimer();
		radioInBackground = false;
		getPreferences(context).edit().putBoolean(SHARED_RADIO_IN_BACKGROUND, false).commit();
	}

	public static synchronized void destroyRadioInBackgroundTimer() {
		if (radioInBackgroundTimer != null) {
			radioInBackgroundTimer.cancel();
			radioInBackgroundTimer = null;
		}
	}

	/**
	 * Background detection. true (on pause) goes to the background after BACKGROUND_DELAY unless a
	 * false (on resume or create) comes first; the owner then gets onGoBackground and the
	 * interstitial polling stops. false after a real background gives the owner onGoForaground and,
	 * on the main screen, restarts the interstitial polling as after a background. Screens inside an
	 * activity group are ignored; their group tells.
	 */
	public static synchronized void setRadioInBackground(boolean inBackground, LocationProvider locationProvider,
			HandlerWrapper handlerWrapper, MirabexHttpUtils mirabexHttpUtils, Context context, final Collapsible owner,
			OmnitureHelper omnitureHelper) {
		if (owner instanceof Activity && ((Activity) owner).getParent() != null) {
			// a screen inside an activity group comes and goes with the app in the foreground
			return;
		}
		// The injector lookup casts to Application, so the application context is passed on.
		final Context appContext = context.getApplicationContext();
		if (inBackground) {
			// When the app is already in the background or already counting down, a second pause
			// does not restart the 2000 ms.
			if (radioInBackground || radioInBackgroundTimer != null) {
				return;
			}
			radioInBackgroundTimer = new Timer("RadioInBackgroundTimer");
			radioInBackgroundTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// A Timer runs on its own thread; the state change and the owner callbacks are
					// moved to the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							goBackground(appContext, owner);
						}
					});
				}
			}, BACKGROUND_DELAY);
		} else {
			// A resume within the delay cancels the pending switch, so moving between screens
			// never counts as going to the background.
			destroyRadioInBackgroundTimer();
			// Only a real background leads to onGoForaground; a plain resume does nothing more.
			if (radioInBackground) {
				radioInBackground = false;
				getPreferences(appContext).edit().putBoolean(SHARED_RADIO_IN_BACKGROUND, false).commit();
				LogFactory.get().i(MirabexAppUtils.class, "app in foreground");
				if (owner != null) {
					owner.onGoForaground();
				}
				if (owner instanceof MainActivity) {
					getInterstitialController(appContext).startPollTimer(true, false);
				}
			}
		}
	}

	private static synchronized void goBackground(Context appContext, Collapsible owner) {
		if (radioInBackgroundTimer == null) {
			// a resume came first
			return;
		}
		destroyRadioInBackgroundTimer();
		// A pause while an ad is showing does not count as going to the background.
		if (showingAd || radioInBackground) {
			return;
		}
		radioInBackground = true;
		// Saved so that restore sees it after the process is recreated.
		getPreferences(appContext).edit().putBoolean(SHARED_RADIO_IN_BACKGROUND, true).commit();
		LogFactory.get().i(MirabexAppUtils.class, "app in background");
		if (owner != null) {
			owner.onGoBackground();
		}
		// Polling stays off until the main screen comes back from the background.
		getInterstitialController(appContext).stopPollTimer();
	}

	private static InterstitialController getInterstitialController(Context appContext) {
		return RoboGuice.getBaseApplicationInjector((android.app.Application) appContext).getInstance(InterstitialController.class);
	}

	public static boolean isShowingAd() {
		return showingAd;
	}

	public static void setShowingAd(boolean isShowingAd, Context context) {
		showingAd = isShowingAd;
		// Saved so that restore sees it after the process is recreated.
		getPreferences(context).edit().putBoolean(SHARED_SHOWING_AD, isShowingAd).commit();
	}

	/**
	 * Parses ad targeting such as "key1=>value1||key2=>value2" (also "key1=value1&key2=value2").
	 *
	 * @return a new mutable map, empty for null or empty parameters
	 */
	public static Map<String, Object> createMapFromAdParameters(String adParameters) {
		Map<String, Object> result = new HashMap<String, Object>();
		if (TextUtils.isEmpty(adParameters)) {
			return result;
		}
		// The format is chosen once for the whole text: any "=>" means "||" separates the pairs.
		// For example, "a=>1||b=>2" and "a=1&b=2" both give {a=1, b=2}.
		boolean arrows = adParameters.contains("=>");
		String[] pairs = arrows ? adParameters.split("\\|\\|") : adParameters.split("&");
		for (String pair : pairs) {
			int separator = arrows ? pair.indexOf("=>") : pair.indexOf('=');
			// Pairs with no separator, or with it first (no key), are skipped. When a key repeats,
			// the later value wins.
			if (separator <= 0) {
				continue;
			}
			String key = pair.substring(0, separator).trim();
			// Only the first separator splits a pair, so "a=b=c" gives a -> "b=c".
			String value = pair.substring(separator + (arrows ? 2 : 1)).trim();
			if (key.length() > 0) {
				result.put(key, value);
			}
		}
		return result;
	}

	/**
	 * @return the background image kept under the name (see saveBackground), or null
	 */
	public static Drawable getBackground(Context context, String name) {
		File file = new File(new File(context.getFilesDir(), BACKGROUNDS_DIR), name);
		if (!file.exists()) {
			return null;
		}
		// null for a file that is not a decodable image.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Keeps the encoded image under the name, for getBackground.
	 */
	public static void saveBackground(Context context, String name, byte[] rawImage) {
		File folder = new File(context.getFilesDir(), BACKGROUNDS_DIR);
		folder.mkdirs();
		FileOutputStream output = null;
		try {
			// An existing file of the same name is overwritten.
			output = new FileOutputStream(new File(folder, name));
			output.write(rawImage);
		} catch (IOException e) {
			LogFactory.get().w(MirabexAppUtils.class, "can't save background " + name, e);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					LogFactory.get().w(MirabexAppUtils.class, "can't close background " + name, e);
				}
			}
		}
	}

	/**
	 * @return the version line of the splash and menu, from release_version_template (or
	 *         debug_version_template in debug-log builds) with the version name and code
	 */
	public static String getVersionForSplash(Context context) {
		PackageInfo info = getPackageInfo(context);
		// Without package info, the line shows an empty version name and code 0.
		String versionName = info != null ? info.versionName : "";
		int versionCode = info != null ? info.versionCode : 0;
		int template = Application.DEBUG_LOG ? R.string.debug_version_template : R.string.release_version_template;
		return context.getString(template, versionName, versionCode);
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			LogFactory.get().e(MirabexAppUtils.class, "no package info", e);
			return null;
		}
	}

	/**
	 * Compares the app version with the one the profile offers. When the profile's is newer the user
	 * is asked: update opens the update page and runs onDecline (the app closes), not now runs
	 * onContinue. Otherwise onContinue runs. Exactly one of the two runs, on the handler.
	 */
	public static void checkAppVersion(final Activity activity, final StationProfile profile, final Runnable onContinue,
			final Runnable onDecline, HandlerWrapper handler) {
		PackageInfo info = getPackageInfo(activity);
		final String current = info != null ? info.versionName : null;
		final String offered = profile != null ? profile.getAppVersion() : null;
		// With no offered version, or one that is not newer, the app goes straight on. A missing
		// current version counts as oldest, so any offer is newer.
		if (TextUtils.isEmpty(offered) || compareVersions(offered, current) <= 0) {
			// If the wrapper is disposed or its owner closed before this runs, neither callback
			// runs.
			handler.post(onContinue);
			return;
		}
		LogFactory.get().i(MirabexAppUtils.class, "app version " + current + ", offered " + offered);
		handler.post(new Runnable() {
			// Makes sure at most one of onDecline and onContinue runs.
			private boolean answered = false;

			private void answer(Runnable callback) {
				if (!answered) {
					answered = true;
					callback.run();
				}
			}

			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(activity.getString(R.string.app_name) + ": version " + offered + " is available. Update now?")
						.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String url = profile.getAppUpdateUrl();
								if (TextUtils.isEmpty(url)) {
									// When the profile has no update URL, the store page for this
									// package is used.
									url = "market://details?id=" + activity.getPackageName();
								}
								if (!startView(activity, url)) {
									CustomToast.showToast(activity, activity.getString(R.string.fail_to_open_app_store));
								}
								// onDecline runs even when no store could be opened.
								answer(onDecline);
							}
						})
						.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								answer(onContinue);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								answer(onContinue);
							}
						})
						.create().show();
			}
		});
	}

	/**
	 * Compares dotted versions part by part as numbers, e.g. "3.10" is newer than "3.9". A part
	 * that is not a number counts as 0; a missing version is the oldest.
	 */
	static int compareVersions(String first, String second) {
		if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second)) {
			// Empty counts as oldest: ("", "1") gives -1, ("1", "") gives 1, and both empty give
			// 0.
			return TextUtils.isEmpty(first) ? (TextUtils.isEmpty(second) ? 0 : -1) : 1;
		}
		String[] a = first.trim().split("\\.");
		String[] b = second.trim().split("\\.");
		// Missing parts count as 0, so "3.1" equals "3.1.0".
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? parseVersionPart(a[i]) : 0;
			int y = i < b.length ? parseVersionPart(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static int parseVersionPart(String part) {
		try {
			// Keeps only the leading digits, so "10b" gives 10. A part with no leading digits, or
			// one too large for an int, gives 0.
			return Integer.parseInt(part.replaceAll("[^0-9].*$", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Asks other copies of the target screen to close (BaseActivity's CLOSE_ANOTHER_COPY_ACTIVITIES
	 * with extra "activity" = target.toString()) and starts the intent.
	 */
	public static void openActivity(Context context, Class<?> target, Intent intent) {
		Intent closeCopies = new Intent(BaseActivity.CLOSE_ANOTHER_COPY_ACTIVITIES);
		closeCopies.putExtra("activity", target.toString());
		// The package is set so only this app's screens get the close request.
		closeCopies.setPackage(context.getPackageName());
		context.sendBroadcast(closeCopies);

		// A context that is not an Activity needs NEW_TASK to start a screen.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Opens the URL in a browser; shows cant_open_web_browser when none can.
	 */
	public static void openBrowser(Context context, String url) {
		// An empty URL shows the same message as having no browser.
		if (TextUtils.isEmpty(url) || !startView(context, url)) {
			CustomToast.showToast(context, context.getString(R.string.cant_open_web_browser));
		}
	}

	private static boolean startView(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			LogFactory.get().w(MirabexAppUtils.class, "nothing opens " + url, e);
			return false;
		}
	}

	/**
	 * @return the decoded image, or null for missing or bad data
	 */
	public static Bitmap loadNonPurgeableBitmap(byte[] rawImage) {
		if (rawImage == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inPurgeable false keeps the decoded pixels in memory, so the system may not drop them
		// and decode again.
		options.inPurgeable = false;
		return BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
	}

	/**
	 * @return the value URL-encoded as UTF-8; empty for null
	 */
	public static String encodeParameter(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8; returning the raw value is only there to satisfy
			// the checked exception.
			return value;
		}
	}
}
