/*
 * Splash screen that prepares the app's first launch. It reads the alarm flags, may ask once for
 * location consent, checks that the native library loaded, and then builds a StationLoaderHelper
 * that it wires to its own callback fields and starts. The helper drives the rest of the flow
 * through those callbacks: continuing a master-station or multistation load after a version check,
 * swapping in the station's splash image, showing a connection error toast, or reporting that
 * loading is done. From there the activity stores the screen size, may request an interstitial
 * video, and finally starts MainActivity once and finishes. The flags isVideoRequested,
 * isMainActivityCalled and isMainStarted keep MainActivity from starting twice, and the first two
 * are persisted across restores.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.mirabex.media.LibraryLoader;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.LogCollector;
import com.mirabex.tunekast3.utils.LogCollectorUI;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.cache.atlas.ImageDecoder;
import com.norvazo.cache.atlas.ImageLoader;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import roboguice.inject.InjectView;

/**
 * Uses preferences, stateController, handlerWrapper, locationProvider, omnitureHelper, isClosed
 * and the onLoad/onSave/onRestore hooks, none of which are declared here, so they come from
 * BaseActivity or its supertypes.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Size of the fixed thread pool that getExecutor creates and hands to the station loader.
     */
    public final static int THREAD_POOL_SIZE = 4;
    public final static String SPLASH_NAME = "splash.png";

    /**
     * Preference keys under which openMainActivity stores the splash layout's width and height in
     * pixels.
     */
    public final static String SHARED_SCREEN_WIDTH = "SHARED_SCREEN_WIDTH";
    public final static String SHARED_SCREEN_HEIGHT = "SHARED_SCREEN_HEIGHT";

    static {
        // A static initializer runs once when the class loads, so the INFO level is set before any
        // instance logs.
        LogFactory.setLogLevel(Log.INFO);
    }

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.splash_image_view)
    private ImageView splashImageView;

    @InjectView(R.id.default_image_view)
    private ImageView defaultImageView;

    /**
     * Switches from the default background view to the station splash view when
     * stationProfileImageLoaded calls showNext.
     */
    @InjectView(R.id.splash_viewswitcher)
    private ViewSwitcher splashViewSwitcher;

    @InjectView(R.id.status_text_view)
    private TextView statusTextView;

    /**
     * Posts the text change to the UI thread, so loader callbacks can call this from any thread.
     */
    private void updateStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusTextView.setText(status);
            }
        });
    }

    @InjectView(R.id.version_text_view)
    private TextView versionTextView;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    /**
     * The "current_master" name selects a particular AtlasCache binding; this activity uses it
     * only to redraw the loading image.
     */
    @Inject
    @Named("current_master")
    private AtlasCache currentMasterAtlasCache;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private ImageDecoder imageDecoder;

    @Inject
    private InterstitialController interstitialController;

    @Inject
    private Config config;

    @Inject
    private AdSyncController adSyncController;

    @Inject
    private StorageDAO storageDAO;

    @Inject
    private LogCollector logCollector;

    @Inject
    private LogCollectorUI logCollectorUI;

    @Inject
    private AdIdProviderHelper adIdProviderHelper;

    @Inject
    private UiCalculations uiCalculations;

    @Inject
    private ApplicationModuleFactory factory;

    /**
     * Created in setupLoadHelper and set back to null by clean; it stays null if the native
     * library check fails, so readers such as runAdVideo check for null.
     */
    private StationLoaderHelper loaderHelper;
    /**
     * True once this instance was closed as a duplicate copy or has been cleaned up; the loader
     * callbacks and onResume do nothing while it is set.
     */
    private boolean closeActivity = false;
    /**
     * Set when openMainActivity runs, so a later onResume knows loading finished and can retry the
     * ad video.
     */
    private boolean isLoaded;
    /**
     * True from onCreate until the first image callback, so only the first loaded image replaces
     * the splash and updates the status text.
     */
    private boolean isMasterProfile;

    private AnimationDrawable indicatorAnimation;
    /**
     * Guards runMainActivity, so MainActivity is started and the splash finished at most once per
     * instance.
     */
    private boolean isMainStarted = false;
    private PowerManager.WakeLock wakeLock;
    /**
     * Guards callMainActivity; reset in onLoad, persisted in onSave and restored in onRestore.
     */
    private boolean isMainActivityCalled = false;

    /**
     * First-start path: saves the master station's logo URL and MD5, then opens the station picker
     * with is_first and request code 200, which onActivityResult treats as the cue to finish the
     * splash.
     */
    StationLoaderHelper.LoadCompleteListener afterStationsFirstLoaded = new StationLoaderHelper.LoadCompleteListener() {

        @Override
        public void onComplete(Object data) {
            //on first start open stations screen with first start setup
            Intent intent = new Intent();
            // commit writes synchronously, so both logo values are on disk before the next
            // activity starts.
            preferences
                    .edit()
                    .putString(
                            "MASTER_STATION_ICON_URL",
                            loaderHelper.getStationProfile().getLogoUrl())
                    .putString(
                    		"MASTER_STATION_ICON_MD5",
                            loaderHelper.getStationProfile().getLogoMd5())
                    .commit();
            intent.setClass(SplashActivity.this, MultistationActivity.class);
            intent.setPackage(getPackageName());
            intent.putExtra("is_first", true);
            startActivityForResult(intent, 200);
        }
    };

    /**
     * When the app was started for an alarm, the version check is skipped and loading continues at
     * once; otherwise checkAppVersion gets a continue action and an abort action that clears the
     * cached profiles and finishes.
     */
    Runnable continueStartMasterStation = new Runnable() {

        @Override
        public void run() {
            if (!closeActivity
                    && !isClosed()) {
                if (stateController.isStartedForAlarm()) {
                    loaderHelper.continueLoadSelectedStationProfile(loaderHelper
                            .getStationProfile());
                } else {
                    MirabexAppUtils.checkAppVersion(SplashActivity.this,
                            loaderHelper.getStationProfile(), new Runnable() {

                                @Override
                                public void run() {
                                    // The continuation is posted through handlerWrapper rather
                                    // than run inside the version-check callback.
                                    handlerWrapper.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            loaderHelper.continueLoadSelectedStationProfile(loaderHelper
                                                    .getStationProfile());
                                        }
                                    });
                                }
                            }, new Runnable() {

                                @Override
                                public void run() {
                                    loaderHelper.clearStatinProfilesCache();
                                    finish();
                                }
                            }, handlerWrapper);
                }
            }
        }
    };

    /**
     * Same structure as continueStartMasterStation, but continues by loading the station list;
     * here the continue action calls the loader directly, without posting.
     */
    Runnable continueStartMultistation = new Runnable() {

        @Override
        public void run() {
            if (!closeActivity
                    && !isClosed()) {
                if (stateController.isStartedForAlarm()) {
                    loaderHelper.loadMultiStations();
                } else {
                    MirabexAppUtils.checkAppVersion(SplashActivity.this,
                            loaderHelper.getStationProfile(), new Runnable() {

                                @Override
                                public void run() {
                                    loaderHelper.loadMultiStations();
                                }
                            }, new Runnable() {

                                @Override
                                public void run() {
                                    loaderHelper.clearStatinProfilesCache();
                                    finish();
                                }
                            }, handlerWrapper);
                }
            }
        }
    };

    /**
     * Runs when the loader is done. isLoaded is set before the closed check, so a resume after a
     * close still sees that loading finished.
     */
    Runnable openMainActivity = new Runnable() {

        @Override
        public void run() {
            isLoaded = true;
            if (!closeActivity
                    && !isClosed()) {
                //get resolution
                View splashRootLayout = findViewById(R.id.splash_root_layout);
                int screenWidth = splashRootLayout.getMeasuredWidth();
                int screenHeight = splashRootLayout.getMeasuredHeight();
                // The layout may not be measured yet, which gives 0. In that case the display
                // metrics are used instead, for example 0x0 measured becomes 1080x1920 on such a
                // display.
                if (screenWidth <= 0 || screenHeight <= 0) {
                    screenWidth = getResources().getDisplayMetrics().widthPixels;
                    screenHeight = getResources().getDisplayMetrics().heightPixels;
                }

                preferences
                        .edit()
                        .putInt(SHARED_SCREEN_WIDTH, screenWidth)
                        .putInt(SHARED_SCREEN_HEIGHT, screenHeight)
                        .commit();

                LogFactory.get().i(SplashActivity.class,
                        "Load complete, run MainActivity");

                //see if we should display ad video
                callAdVideo();
            }
        }
    };

    /**
     * Set once per launch when an ad is requested; onResume reads it as meaning the ad flow
     * already ran and goes on to MainActivity.
     */
    private boolean isVideoRequested;
    /**
     * Error callback from the loader. It is skipped once the activity is closed, and it hops to
     * the UI thread because a Toast needs it.
     */
    Runnable onShowErrorMessage = new Runnable() {

        @Override
        public void run() {
            if (!isClosed()) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showErrorMessage();
                    }

                });
            }
        }

    };

    /**
     * Handles a loaded station image. Only the first callback while isMasterProfile is set, and
     * only with non-null data, decodes the bitmap and swaps the splash view. After that callback,
     * later ones do nothing visible.
     */
    StationLoaderHelper.LoadImageComplete stationProfileImageLoaded = new StationLoaderHelper.LoadImageComplete() {

        @Override
        public void onComplete(Object data, String url) {
            if (!isClosed()) {
                if (isMasterProfile
                        && data != null) {
                    // The loader is expected to deliver an ImageLoaderResult; any other type here
                    // throws ClassCastException.
                    final ImageLoader.ImageLoaderResult imageLoaderResult = (ImageLoader.ImageLoaderResult) data;
                    final Bitmap image = imageDecoder.decode(
                            imageLoaderResult.getRawImage(), false, false,
                            Bitmap.Config.ARGB_8888);


                    //fast fade for beautiful splash transition
                    handlerWrapper.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            defaultImageView.setImageBitmap(null);
                        }
                    }, 2000);

                    splashImageView.setImageBitmap(image);
                    splashViewSwitcher.showNext();

                    //redraw the loading image if the no-cover image has changed
                    String oldNoCoverMd5 = preferences.getString("SHARED_NO_COVER_USED_MD5", "");
                    // Redraws when nothing was stored ("" stays empty) or when the stored MD5
                    // differs from the profile's no-cover MD5. An equal MD5 skips the redraw. This
                    // code only reads the key and does not update it.
                    if (TextUtils.isEmpty(oldNoCoverMd5) ||
                            !oldNoCoverMd5.equals(loaderHelper.getStationProfile().getNoCoverMd5())) {
                        handlerWrapper.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                currentMasterAtlasCache.reDrawLoadingImage();
                            }
                        }, 2000);

                    }
                }
                // Runs even when data was null, so the status text still advances and the one-shot
                // flag is cleared.
                if (isMasterProfile) {
                    updateStatus(getString(R.string.splash_load_text));
                    isMasterProfile = false;
                }
            }
        }

    };


    /**
     * Uses MainActivity's static running flag to detect another live copy of the app. When one
     * exists, this instance marks itself closed and finishes, so onCreate skips all setup.
     */
    private void closeAnotherCopy() {
        //close another copy
        MirabexAppUtils.getRunningInstance(this);
        if (MainActivity.mainActivityRunning) {
            // close application
            MirabexAppUtils.setRunningInstance(this, false);
            closeActivity = true;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //resets radio in background
        MirabexAppUtils.resetRadioInBackground(getApplicationContext());

        // Ad state is reset for this launch: the video flag is cleared, the once-displayed mark is
        // set to false and the ad sync value is emptied.
        super.onCreate(savedInstanceState);
        //splash screen has interstitial video, just prepare params
        interstitialController.prefs().showAdVideo().clear();
        interstitialController.prefs().adInterstitialOnceDisplayed().set(false);
        adSyncController.setAdSync("");
        isMasterProfile = true;
        //setup alarm values
        final Intent MyIntent = getIntent();
        // The alarm flags come from preferences, not from intent extras. They are removed right
        // after reading, so a later normal launch does not inherit them.
        if (MyIntent != null) {
            boolean stationCallesForAlarm = preferences.getBoolean("EXTRA_START_APP_AND_PLAY_ALARM", false);
            boolean stationCalledForPreAlarm = preferences.getBoolean("EXTRA_START_APP_ONE_MINUTE_BEFORE", false);
            preferences.edit().remove("EXTRA_START_APP_AND_PLAY_ALARM").remove("EXTRA_START_APP_ONE_MINUTE_BEFORE").commit();
            stateController.setCalledForAlarm(stationCallesForAlarm);
            stateController.setCalledForPreAlarm(stationCalledForPreAlarm);
            stateController.loadBreakingNewsLastPlayed();
            stateController.save();
        }
        // On an alarm start, only a partial wake lock object is created here. runMainActivity
        // releases it if held and creates its own lock for the alarm case.
        if (stateController.isStartedForAlarm()) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Splash");
        }
        setContentView(R.layout.splash);

        //close another copy of application
        if (savedInstanceState == null) {
            closeAnotherCopy();
        }
        // Everything below is skipped when closeAnotherCopy has finished this instance.
        if (!closeActivity) {
            if (savedInstanceState == null) {
                GoogleAnalytics.start(this);
                GoogleAnalytics.sendEvent(this, "appStart_android");
                GoogleAnalytics.sendEvent(this, "appInForeground_android");
            }

            //get current background
            final Drawable bgDrawable = MirabexAppUtils.getBackground(this, "default");
            if (bgDrawable != null) {
                defaultImageView.setImageDrawable(bgDrawable);
            }

            indicatorImageView
                    .setBackgroundResource(R.drawable.activity_indicator_animation);
            indicatorAnimation = (AnimationDrawable) indicatorImageView
                    .getBackground();
            // The indicator animation starts after a one-second delay; the null check covers a
            // background that did not yield an animation.
            indicatorImageView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (indicatorAnimation != null) {
                        indicatorAnimation.start();
                    }
                }
            }, 1000);

            versionTextView.setText(MirabexAppUtils.getVersionForSplash(this));

            isLoaded = false;
            preferences.edit().remove("SHARED_LAST_CALL_SIGN")
                    .commit();

            // The key is missing only until one of the consent dialogs writes it, so the question
            // is asked once. Both answers lead to setupLoadHelper, and only consent also requests
            // a location update.
            if (!preferences.contains("gps_enabled")) {
                showEnableGPSDialog(new Runnable() {
                    @Override
                    public void run() {
                        setupLoadHelper();
                        locationProvider.requestUpdateLocation();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        setupLoadHelper();
                    }
                });
            } else {
                setupLoadHelper();
            }
        }
    }

    /**
     * Each exit (open settings, cancel button, back/cancel) runs dialogFinished, so loading
     * continues whatever the user picks. A failed settings launch also shows a message box first.
     */
    private void showEnableSettingsGPSDIalog(final Runnable dialogFinished) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.gps_disabled_all_providers);
        builder.setPositiveButton(R.string.gps_open_settings_button,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //on dialog ok - open settings activity
                        if (!locationProvider.launchGPSOptions()) {
                            DialogUtils.showMessageBox(SplashActivity.this, getString(R.string.gps_fail_to_open_settings));
                        }
                        dialogFinished.run();
                    }
                }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogFinished.run();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialogFinished.run();
            }
        }).create().show();
    }

    /**
     * The positive slot carries the "don't allow" label and the negative slot carries "ok". The
     * positive button therefore stores false, and the negative button stores true.
     */
    private void showEnableGPSDialog(final Runnable dialogFinishedOk, final Runnable dialogFinishCancel) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.use_your_current_location_message);
        b.setPositiveButton(R.string.use_your_current_location_dont_allow_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //location not allowed
                        preferences.edit().putBoolean("gps_enabled", false).commit();
                        dialogFinishCancel.run();
                    }
                });
        b.setNegativeButton(R.string.use_your_current_location_ok_button,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //location allowed - ask to enable a provider if none is on
                        preferences.edit().putBoolean("gps_enabled", true).commit();
                        // With consent but no enabled provider, the user is first asked to open
                        // the settings, and the ok continuation runs after that dialog closes.
                        if (locationProvider.isAnyLocationProviderEnabled()) {
                            dialogFinishedOk.run();
                        } else {
                            showEnableSettingsGPSDIalog(dialogFinishedOk);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog counts as refusing: false is stored and the cancel
                // continuation runs.
                preferences.edit().putBoolean("gps_enabled", false).commit();
                dialog.dismiss();
                dialogFinishCancel.run();
            }
        }).create().show();
    }

    /**
     * Builds one line of "KEY=value;\t" fields for support logs. Any Throwable part way through is
     * caught: the text gathered so far is kept, a marker is put in front and the error is
     * appended, so the method always returns a string.
     */
    public String collectSystemInformation() {
        StringBuilder sbInfo = new StringBuilder();

        try {
            sbInfo.append("NOW=" + new SimpleDateFormat("dd-MM-yyyy hh:mm:ss SSSZ").format(Calendar.getInstance().getTime()) + ";\t");
            sbInfo.append("ID=" + Build.ID + ";\t");
            sbInfo.append("SDK=" + android.os.Build.VERSION.RELEASE + ";\t");
            sbInfo.append("Api level=" + android.os.Build.VERSION.SDK_INT + ";\t");
            sbInfo.append("SDK INCREMENTAL=" + android.os.Build.VERSION.INCREMENTAL + ";\t");

            // getPackageInfo can throw NameNotFoundException, which the outer catch turns into a
            // partial result.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            sbInfo.append("App Version=" + pInfo.versionName + ";\t");
            sbInfo.append("Model=" + android.os.Build.MODEL + ";\t");
            sbInfo.append("Device=" + android.os.Build.DEVICE + ";\t");
            sbInfo.append("Product=" + android.os.Build.PRODUCT + ";\t");
            sbInfo.append("User=" + android.os.Build.USER + ";\t");
            sbInfo.append("CPU=" + android.os.Build.CPU_ABI + ";\t");
            sbInfo.append("CPU2=" + android.os.Build.CPU_ABI2 + ";\t");

            // Masking screenLayout keeps only the size bits; for example a normal-size screen
            // yields 2, which getDeviceScreenSizeName maps to "normal".
            final int densityDpi = getResources().getDisplayMetrics().densityDpi;
            final int screenLayoutSize = getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            sbInfo.append(getDeviceDensityName(densityDpi)).append("(").append(densityDpi).append(")-");
            sbInfo.append(getDeviceScreenSizeName(screenLayoutSize)).append("(").append(screenLayoutSize).append(");\t");

            // Total and max memory are reported in MB, but free memory is reported in KB; for
            // example a max of 268435456 bytes prints as "256mb".
            sbInfo.append("Total Memory=" + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "mb;\t");
            sbInfo.append("Free Memory=" + Runtime.getRuntime().freeMemory() / 1024 + "kb;\t");
            sbInfo.append("Max Memory=" + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "mb;\t");
            sbInfo.append("Context Package = `" + this.getPackageName() + "`\t");
            sbInfo.append("Used for Actions Package = `com.mirabex.SAMPLE_STATION`\t");
            sbInfo.append("Java package = `"+ getClass().getPackage().getName() + "`\t");
            sbInfo.append("Supported modules=[" + this.factory.listModuleNames() + "];\t");

            // Free space is counted only when external storage is mounted. For example, 1000 free
            // blocks of 4096 bytes make 4096000 bytes, which integer division turns into "3mb".
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                sbInfo.append("SD card installed;\t");
                StatFs stat = new StatFs(Environment
                        .getExternalStorageDirectory().getPath());
                long freeBlocks = stat.getAvailableBlocks();
                long size = freeBlocks * stat.getBlockSize();
                sbInfo.append("Avalable on SD Card="
                        + (size / (1024 * 1024) + "mb;\t"));
            } else {
                sbInfo.append("SD card not installed;\t");
            }

            //test on ROOT
            {
                boolean ROOT = false;
                String rootReason = "";
                String tags = Build.TAGS;
                if (tags != null && tags.contains("test-keys")) {
                    ROOT = true;
                    rootReason = "(by build)";
                } else {
                    try {
                        File file = new File("/system/app/Superuser.apk");
                        if (file.exists()) {
                            ROOT = true;
                            rootReason = "(by apk)";
                        }
                    } catch (Throwable t) {
                    }

                    // If exec throws IOException, the stack trace is printed and the device is
                    // reported as not rooted.
                    if (!ROOT) {
                        try {
                            // A successful exec counts as root (the su it started is ended at
                            // once); an IOException means su could not be started.
                            Runtime.getRuntime().exec("su").destroy();
                            rootReason = "(by su)";
                            ROOT = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (ROOT) {
                    sbInfo.append("Device is under ROOT " + rootReason + ";\t");
                } else {
                    sbInfo.append("Device is not under ROOT;\t");
                }
            }

            sbInfo.append("BOARD=" + Build.BOARD + ";\t");
            sbInfo.append("BRAND=" + Build.BRAND + ";\t");
            sbInfo.append("HARDWARE=" + Build.HARDWARE + ";\t");
            sbInfo.append("TYPE=" + Build.TYPE + ";\t");
            sbInfo.append("FINGERPRINT=" + Build.FINGERPRINT + ";\t");
            sbInfo.append("BOOTLOADER=" + Build.BOOTLOADER + ";\t");
            sbInfo.append("DISPLAY=" + Build.DISPLAY + ";\t");
            sbInfo.append("HOST=" + Build.HOST + ";\t");
            sbInfo.append("TAGS=" + Build.TAGS + ";\t");

        } catch (final Throwable ex) {
            sbInfo.insert(0, "can`t get full device info, part of info=");
            sbInfo.append(" error=" + ex.toString());
        }

        return sbInfo.toString();
    }

    /**
     * Logs the device info first. If the native library test fails, it posts a dialog and returns
     * before loaderHelper is created, so no loading callbacks will run.
     */
    public void setupLoadHelper() {
        //collect system information for errors support
        final String systemInfo = collectSystemInformation();

        LogFactory.get().i(SplashActivity.class, systemInfo);

        //test native library
        final Pair<Boolean, Throwable> isNativeLibraryLoaded = LibraryLoader
                .testIsNativeLibraryLoaded();
        if (!isNativeLibraryLoaded.first) {
            // Ok just finishes. The support button saves and registers the log, builds a subject,
            // sends the log by email with the device info in the body, and finishes.
            handlerWrapper.post(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                    builder.setMessage(R.string.cant_load_library_message);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.ok_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    builder.setNegativeButton(R.string.cant_load_library_email_support_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //send email
                                    LogFactory.get().e(SplashActivity.class, systemInfo);
                                    //flush current logs and copy all
                                    final File logFile = logCollector.saveLog(Application.WRITE_HPROF);
                                    logCollector.addToSentLogs(logFile);

                                    String subject = "Can't load native library";
                                    if (isNativeLibraryLoaded.second != null) {
                                        StringWriter mStringWriter = new StringWriter();
                                        PrintWriter mPrintWriter = new PrintWriter(mStringWriter);
                                        isNativeLibraryLoaded.second.printStackTrace(mPrintWriter);
                                        mPrintWriter.flush();
                                        final String[] stacktrace = mStringWriter.getBuffer()
                                                .toString().split("\n");
                                        subject = "";
                                        // Joins the first two stack-trace lines with no separator,
                                        // for example "java.lang.UnsatisfiedLinkError: ...\tat
                                        // ...". With no throwable, the fixed subject stays.
                                        for (int i = 0; i < Math.min(2,
                                                stacktrace.length); i++) {
                                            subject += stacktrace[i];
                                        }
                                    }

                                    final String body = getString(R.string.cant_load_library_email_body_template, systemInfo);
                                    logCollectorUI.sendLog(
                                            getResources().getStringArray(R.array.cant_load_library_support_email), subject, body,
                                            Uri.fromFile(logFile));
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    builder.create().show();
                }

            });
            return;
        }

        //init loader helper
        loaderHelper = new StationLoaderHelper(this, this);
        loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
        loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
        loaderHelper.setImageLoader(imageLoader);
        loaderHelper.setImageDecoder(imageDecoder);
        loaderHelper.setConfig(config);
        loaderHelper.setContext(this);
        loaderHelper.setInterstitialController(interstitialController);
        loaderHelper.setAdSyncController(adSyncController);
        loaderHelper.setStorageDAO(storageDAO);
        loaderHelper.setOmnitureHelper(omnitureHelper);
        loaderHelper.setExecutor(getExecutor());
        loaderHelper.setAfterStationsFirstLoaded(afterStationsFirstLoaded);
        loaderHelper.setContinueStartMultistation(continueStartMultistation);
        loaderHelper.setContinueStartMaster(continueStartMasterStation);
        loaderHelper.setOpenMainActivity(openMainActivity);
        loaderHelper.setOnShowErrorMessage(onShowErrorMessage);
        loaderHelper.setStationProfileImageLoaded(stationProfileImageLoaded);
        loaderHelper.start();
    }

    /**
     * try to call main activity (ad video)
     */
    private void callAdVideo() {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                runAdVideo();
            }
        });
    }

    /**
     * try to call main activity (anyway)
     */
    private void callMainActivity() {
        if (!isMainActivityCalled) {
            isMainActivityCalled = true;
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    LogFactory.get().i(SplashActivity.class, "running main activity");
                    runMainActivity();
                }
            });
        } else {
            LogFactory.get().e(SplashActivity.class, "Splash: Problem! - Main activity calls twice!!!");
        }
    }

    /**
     * run ad video if needed
     */
    private void runAdVideo() {
        if (!stateController.isStartedForAlarm() &&
                !StationLoaderHelper.isFirstStart(SplashActivity.this)) {
            // Once the flag is set, repeated calls do nothing here and wait for the interstitial
            // callbacks or for onResume.
            if (!isVideoRequested) {
                isVideoRequested = true;
                if (loaderHelper != null && loaderHelper.getStationProfile() != null) {
                    LogFactory.get().i(InterstitialController.class, "Splash: request ad video");
                    //try to load interstitial video ad
                    final Map<String, Object> adVideoParameters = MirabexAppUtils
                            .createMapFromAdParameters(loaderHelper.getStationProfile()
                                    .getAdPrerollVideoParameters());
                    final String adVideoPartnerId = loaderHelper.getStationProfile()
                            .getAdPrerollVideoPartnerId();
                    final String adVideoSiteId = loaderHelper.getStationProfile()
                            .getAdPrerollVideoSiteId();

                    interstitialController.createInterstitial("SplashVideo",
                            SplashActivity.this, adVideoParameters,
                            adVideoPartnerId, adVideoSiteId,
                            new InterstitialController.OperationComplete() {

                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        LogFactory.get().i(InterstitialController.class, "Splash: receive video - display it!");
                                        handlerWrapper.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                interstitialController.tryDisplayInterstitial("SplashVideo",
                                                        SplashActivity.this);
                                            }
                                        });
                                    } else {
                                        LogFactory.get().i(InterstitialController.class, "Splash: fail to receive ad video - open MainScreen");
                                        callMainActivity();
                                    }
                                }
                            },
                            new Runnable() {

                                @Override
                                public void run() {
                                    LogFactory.get().i(InterstitialController.class, "Splash: ad closed - open MainScreen");
                                    stateController.onAdVideoDisplayed();
                                    interstitialController.prefs().showAdVideo()
                                            .set();
                                    callMainActivity();
                                }
                            });
                } else {
                    LogFactory.get().i(InterstitialController.class, "Splash: LoaderHelper or StationProfile is null - fail to request - show main");
                    stateController.save();
                    callMainActivity();
                }
            }
        } else {
            stateController.save();
            //no ad video on alarm start or first start - run main right away
            callMainActivity();
        }
    }


    /**
     * run main activity and close splash
     */
    private void runMainActivity() {
        LogFactory.get().i(SplashActivity.class, "before check isMainStarted: isMainStarted=" + isMainStarted + " isClosed()=" + isClosed());
        if (!isMainStarted && !isClosed()) {
            isMainStarted = true;
            //calculate additional UI params, should be here
            UiCalculations.preCalculateAll(SplashActivity.this, loaderHelper.getPageMaster());

            // The action string is the class's toString text; setClass makes the intent explicit
            // regardless of that action.
            Intent intent = new Intent(MainActivity.class.toString());
            intent.setClass(getApplicationContext(), MainActivity.class);
            intent.setPackage(getPackageName());
            boolean shouldStartTimer = false;
            //run main and close myself
            if (stateController.isCalledForAlarm()) {
                //run main and start wake lock
                preferences.edit().putBoolean("EXTRA_START_MAIN_AND_PLAY_ALARM", true).commit();
                shouldStartTimer = true;
            }
            if (stateController.isCalledForPreAlarm()) {
                // Unlike the alarm flag above, this edit is never committed; the key is read nowhere.
                preferences.edit().putBoolean("EXTRA_START_MAIN_ONE_MINUTE_BEFORE", true);
                shouldStartTimer = true;
            }
            LogFactory.get().i(SplashActivity.class, "starting main activity");
            startActivity(intent);
            // Tells clean not to clear the running-instance flags, because MainActivity is taking
            // over as the running copy.
            closingByMyself = true;
            // For alarm or pre-alarm starts, the old lock is replaced by a non-reference-counted
            // partial lock held for at most 10000 ms (10 s), after which the system drops it.
            if (shouldStartTimer) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Splash 2");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(10000);
            }
            // invoke GC
            System.gc();
            LogFactory.get().i(SplashActivity.class, "finishing splash activity");
            finish();
        }
    }

    /**
     * Reset to false on every onResume and set only just before runMainActivity finishes the
     * splash.
     */
    private boolean closingByMyself;

    /**
     * The main teardown runs once, guarded by closeActivity, which is set at its end. A duplicate
     * copy that was already closed skips straight to the wake-lock release. The running flags are
     * cleared only when the splash is not handing over to MainActivity.
     */
    private void clean() {
        if (!closeActivity) {
            isClosed = true;
            if (loaderHelper != null) {
                loaderHelper.dispose();
                loaderHelper = null;
            }

            if (!closingByMyself) {
                MirabexAppUtils.setRunningInstance(this, false);
                MainActivity.mainActivityRunning = false;
            }
            GoogleAnalytics.stop(this);
            closeActivity = true;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private boolean errorMessageShowed;

    /**
     * Each resume allows one new error toast and marks the app as running unless this instance was
     * closed. If loading already finished, the ad step is retried.
     */
    @Override
    protected void onResume() {
        errorMessageShowed = false;
        this.uiCalculations.Initialize(getApplicationContext());

        closingByMyself = false;
        if (!closeActivity) {
            MirabexAppUtils.setRunningInstance(this, true);
            MainActivity.mainActivityRunning = true;
            interstitialController.resume(SplashActivity.this);
            //display video ad if was due
            if (isLoaded) {
                callAdVideo();
            }
        }
        // Returning here after an ad request is taken as the ad having been shown, so MainActivity
        // is started. A posted runAdVideo from above then does nothing, because the request flag
        // is already set.
        if (isVideoRequested) {
            stateController.onAdVideoDisplayed();
            interstitialController.prefs().showAdVideo().set();
            callMainActivity();
            LogFactory.get().e(InterstitialController.class, "Splash: WARNING! Main activity calls not by ads!!!");
        }
        super.onResume();
    }

    /**
     * Cleanup happens only when the activity is finishing. A plain pause, for example while the ad
     * shows, keeps the loader and the images.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // release splash images
            splashImageView.setImageDrawable(null);
            defaultImageView.setImageDrawable(null);
            clean();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 200 is the request code used by afterStationsFirstLoaded; any result from that screen
        // finishes the splash.
        switch (requestCode) {
            case 200:
                // invoke GC
                System.gc();
                this.finish();
        }
    }

    /**
     * Created lazily by getExecutor and kept for the life of the instance.
     */
    private Executor executor;

    /**
     * The errorMessageShowed flag keeps repeated loader errors to one toast per resume.
     */
    private void showErrorMessage() {
        if (!errorMessageShowed) {
            Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG)
                    .show();
            errorMessageShowed = true;
        }
    }

    /**
     * Creates the 4-thread pool on first use and returns the same pool after that.
     */
    private Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        return executor;
    }

    /**
     * Resets the first-start value and the state controller, and clears both ad/main guards so a
     * new load starts the flow fresh.
     */
    @Override
    protected void onLoad() {
        //set first start value
        StationLoaderHelper.manageFirstStartValue(this, false);

        stateController.loadBreakingNewsLastPlayed();
        stateController.onStart();
        isVideoRequested = false;
        isMainActivityCalled = false;
    }

    /**
     * Persists the two guards so that a restored splash does not request another ad or start
     * MainActivity a second time.
     */
    @Override
    protected void onSave() {
        preferences.edit()
                .putBoolean("SHARED_SPLASH_IS_AD_VIDEO_REQUESTED", isVideoRequested)
                .putBoolean("SHARED_SPLASH_IS_MAIN_CALLED", isMainActivityCalled)
                .commit();
    }

    @Override
    protected void onRestore() {
        // Both values default to false when nothing was saved.
        isVideoRequested = preferences.getBoolean("SHARED_SPLASH_IS_AD_VIDEO_REQUESTED", false);
        isMainActivityCalled = preferences.getBoolean("SHARED_SPLASH_IS_MAIN_CALLED", false);
        LogFactory.get().e(SplashActivity.class, "Splash was restored!");
    }

    /**
     * Maps only the four named density constants; for example 160 gives "mdpi", while 480 gives
     * "unknown".
     */
    private static String getDeviceDensityName(int densityDpi) {
        final String result;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                result = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                result = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                result = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH: //320
                result = "xhdpi (probably)";
                break;
            default:
                result = "unknown";
                break;
        }
        return result;
    }

    /**
     * Maps the masked size values 0 to 4 to names; for example 3 gives "large", and any other
     * value gives "unknown".
     */
    private static String getDeviceScreenSizeName(int screenSize) {
        final String result;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                result = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                result = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                result = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                result = "xlarge (probably)";
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                result = "undefined";
                break;
            default:
                result = "unknown";
                break;

        }
        return result;
    }

}
