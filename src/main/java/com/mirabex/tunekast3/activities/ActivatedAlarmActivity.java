/*
 * Runs the screen shown when an alarm goes off: it wakes the screen, shows the current time, loads
 * a weather page into a WebView and starts a chain of audio. The chain is the alarm intro, then
 * weather audio when GPS use is set, then the alarm sound and radio chosen by the pre-alarm type.
 * The Off and Snooze buttons stop every sound source and save the AlarmSetup; Snooze also
 * schedules a new wake-up and closes the screen. The NeedStopAlarm flag is shared by both buttons
 * and by a delayed runnable, and only the first of them to run stops the alarm sound. Two timers
 * run: an auto-close timer created in onResume and cancelled only when finishing, and an ad
 * polling timer restarted on each resume and on each ad metadata event, then stopped on every
 * pause.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.AlarmIntroHelper;
import com.mirabex.tunekast3.utils.CardUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.SimpleWeatherAudioListenerAdapter;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * This activity works when alarm activated
 */
public class ActivatedAlarmActivity extends BaseActivity {

    /**
     * Minutes added to the current time when snoozing; Calendar carries the overflow, so 23:55
     * becomes 00:05.
     */
    public static final int SNOOZE_DELAY = 10;

    @Inject
    private AudioUiController audioUiController;

    @Inject
    private ObjectManagerHelper objectManager;

    @Inject
    private TestingHelper testingHelper;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    private AudioServiceController audioServiceController;

    @Inject
    private AdSyncController adSyncController;

    @Inject
    private CardUtils cardUtils;

    @Inject
    private InterstitialController interstitialController;

    @Inject
    private UiCalculations uiCalculations;

    @InjectView(R.id.header_back_button)
    private Button backButton;

    @InjectView(R.id.activated_alarm__off_button)
    private Button offButton;

    @InjectView(R.id.activated_alarm_snooze_button)
    private Button snoozeButton;

    @InjectView(R.id.activated_alarm_now)
    private TextView alarmNow;

    @InjectView(R.id.activated_alarm_indicatior)
    private RelativeLayout indicatorLayout;

    @InjectView(R.id.activated_alarm_indicator_image_view)
    private ImageView indicatorImage;

    @InjectView(R.id.activated_alarm__webview)
    private WebView webView;

    @InjectView(R.id.header_title_textview)
    private TextView headerTitleTextView;

    @InjectView(R.id.admarvel_view)
    private AdMarvelView adMarvelView;

    @InjectView(R.id.admarvel_container)
    private RelativeLayout adMarvelContainer;

    /**
     * "hh" gives a zero-padded 12-hour hour in the range 01 to 12, so 13:05 gives "01" and 00:30
     * gives "12".
     */
    private SimpleDateFormat formatTimeTo12Hour = new SimpleDateFormat("hh");

    /**
     * Set only when the stream itself reports playing; it blocks the beep fallback from starting
     * after the radio is up.
     */
    private boolean isRadioStarted = false;
    /**
     * Ensures the beep fallback starts at most once, even if several StreamError broadcasts
     * arrive.
     */
    private boolean isBeepStartPlaying = false;
    /**
     * Null means no auto-close task is scheduled; onResume checks this so that a resume after a
     * plain pause does not schedule a second one.
     */
    private Timer timer = null;
    /**
     * Set to null after release, and wakeLock() is not called again, so later wakeUnlock calls do
     * nothing.
     */
    private PowerManager.WakeLock wakeLock;
    private String openingWebUrl;
    private boolean isExternalAlarm;
    private AlarmSetup alarmSetup;
    /**
     * Armed in onCreate and cleared by whichever of Off, Snooze or the delayed post-prepare
     * runnable runs first.
     */
    private boolean NeedStopAlarm;
    /**
     * True only while the custom pre-alarm file plays once; the delayed runnable then starts the
     * radio without calling stopPlayAlarm.
     */
    private boolean isPlayCustom;

    /**
     * Loaded in initializeAd; while null, startAdTimer creates no timer and requestAdRunnable does
     * nothing.
     */
    private AdRequestProperties pageMasterAdProperties = null;
    private Timer adTimer = null;

    /**
     * Registered in onCreate with the two actions from getIntentFilter, and unregistered in
     * onPause only when finishing or changing configuration.
     */
    private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // news and the pre-roll report PlayRadio too; only the stream itself (context 0) counts
            if ("com.mirabex.SAMPLE_STATIONAudioUiController.PlayRadio".equals(intentAction)
                    && audioServiceController.getRawAudioServiceContext() == 0) {
                isRadioStarted = true;
            } else if ("com.mirabex.SAMPLE_STATIONAudioUiController.StreamError".equalsIgnoreCase(intentAction)) {
                // fall back to the beep loop if the stream fails before the radio started
                if (!isRadioStarted && !isBeepStartPlaying) {
                    // The radio is paused before the beep loop starts, so the two never play over
                    // each other.
                    isBeepStartPlaying = true;
                    audioUiController.onPauseRadio();
                    audioUiController.playAlarmLoop();
                }
            }
        }
    };

    /**
     * Each metadata event restarts the ad timer, and its first run has zero delay, so a fresh ad
     * is requested at once.
     */
    private AdMetadataReceiver adMetadataReceiver = new AdMetadataReceiver() {
        @Override
        public void onAdMetadata() {
            startAdTimer();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before the layout and audio are set up, so the screen turns on as early as
        // possible; it times out after 5 seconds.
        wakeLock();
        setContentView(R.layout.activated_alarm);
        testingHelper.test(100, this, savedInstanceState);

        stateController.setCalledForAlarm(false);
        stateController.setCalledForPreAlarm(false);
        LogFactory.get().i(StateController.class, "ActiatedAlarmActivity");
        stateController.loadBreakingNewsLastPlayed();
        stateController.save();


        // weather page url passed with the alarm intent
        openingWebUrl = getIntent().getStringExtra("alarm_url");
        // A missing extra becomes an empty string, so setCommonDynamicParameters and
        // replaceParameter always receive a non-null URL.
        if (openingWebUrl == null) {
            openingWebUrl = "";
        }

        // get alarm model from storage
        alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
        isExternalAlarm = alarmSetup.isNeedPlayRadio();
        NeedStopAlarm = true;

        // Common parameters are added first, so the fake test coordinates below override whatever
        // lat and lon it wrote.
        openingWebUrl = mirabexHttpUtils.setCommonDynamicParameters(openingWebUrl);

        if (testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
            openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl,
                    "lat", TestingHelper.FAKE_LATITUDE);
            openingWebUrl = MirabexHttpUtils.replaceParameter(openingWebUrl,
                    "lon", TestingHelper.FAKE_LONNGITUDE);
        }

        // initialize ui stuff
        initializeUi();

        // load weather page
        initializeWeatherWebView();

        // play alarm intro, then weather audio and alarm sound
        setupAlarmIntro();

        audioServiceReceiver.registerReceiver(getApplicationContext(), getIntentFilter());

        // Only sizes the ad container and sets its listener; the first request comes from the ad
        // timer that onResume starts.
        initializeAd();
    }


    private void initializeUi() {
        headerTitleTextView.setText(R.string.alarm_activated_title);
        // setup alarm time info
        String hour = getHourInFormated(Calendar.getInstance());
        // Pads the minute to two digits, so 5 becomes "05".
        String minute = String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE));
        String amOrPm;
        if (Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM) {
            amOrPm = getString(R.string.alarm_am);
        } else {
            amOrPm = getString(R.string.alarm_pm);
        }
        alarmNow.setText(String.format(getString(R.string.alarm_activated_timer), hour, minute,
                 amOrPm));

        // stop alarm sounds, store alarm state and release wake lock
        offButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Off saves the alarm as played and unset, but does not finish the activity; the
                // screen stays until back, snooze or the auto-close timer closes it.
                if (NeedStopAlarm) {
                    NeedStopAlarm = false;
                    audioUiController.stopPlayAlarm();
                }
                if (!audioUiController.isRadioStopped()) {
                    audioUiController.onPauseRadio();
                }

                if (audioServiceController.isWeatherAudioPlay()) {
                    audioServiceController.stopWeatherAudio();
                }
                if (audioServiceController.isAlarmIntoPlay()) {
                    audioServiceController.stopAlarmIntro();
                }

                // Resets the pre-start time to the configured alarm time, so a later schedule does
                // not reuse a snoozed time.
                alarmSetup.setPreStartHour(alarmSetup.getAlarmHour());
                alarmSetup.setPreStartMinute(alarmSetup.getAlarmMinute());
                alarmSetup.setAlarmPlayed(true);
                alarmSetup.setAlarmSetExternal(false);
                alarmSetup.setAlarmSet(false);
                // The request code is raised on every Off and Snooze; Snooze passes the new value
                // to startWaitPediod.
                alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);
                storageDAO.backupData(AlarmSetup.class, alarmSetup);


                wakeUnlock();
            }
        });

        snoozeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NeedStopAlarm) {
                    NeedStopAlarm = false;
                    audioUiController.stopPlayAlarm();

                }
                if (!audioUiController.isRadioStopped()) {
                    audioUiController.onPauseRadio();
                }
                if (audioServiceController.isWeatherAudioPlay()) {
                    audioServiceController.stopWeatherAudio();
                }
                if (audioServiceController.isAlarmIntoPlay()) {
                    audioServiceController.stopAlarmIntro();
                }

                // Snooze goes from now, not from the alarm time; at 07:58 it gives hour 8 and
                // minute 8, read as HOUR_OF_DAY in 24-hour form.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, SNOOZE_DELAY);

                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                alarmSetup.setPreStartHour(hour);
                alarmSetup.setPreStartMinute(minute);
                alarmSetup.setAlarmPlayed(false);
                alarmSetup.setAlarmSetExternal(false);
                alarmSetup.setAlarmSet(true);
                alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);
                storageDAO.backupData(AlarmSetup.class, alarmSetup);

                // The computed delay, the snooze hour and minute, and the freshly raised request
                // code are handed to startWaitPediod together.
                long sleepTime = AlarmSetup.getNextAlarmTime(hour, minute, null);

                AlarmSetup.startWaitPediod(ActivatedAlarmActivity.this,
                        hour, minute, sleepTime, alarmSetup.getLastPendingIntentCode());

                // Because finish() follows, onPause sees isFinishing and cancels the auto-close
                // timer and unregisters the receiver.
                wakeUnlock();
                finish();
            }
        });

        // Back behaves like onBackPressed: it clears the alarm-set flag, saves and finishes, and
        // touches none of the audio controllers.
        backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alarmSetup.setAlarmSet(false);
                    storageDAO.backupData(AlarmSetup.class, alarmSetup);

                    finish();
                }
            });

    }

    private void initializeWeatherWebView() {
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

        // The loading indicator is shown at once and is hidden only in onPageFinished, so it stays
        // up whenever no URL is loaded.
        webView.post(new Runnable() {
            @Override
            public void run() {
                showLoadingimage();
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingImage();
                    }
                });
            }
        });

        // The page loads only when the alarm uses GPS. In the three failure cases (GPS not
        // allowed, all providers off, no last location), a message is shown and lat and lon are
        // replaced with empty values before loading.
        if (alarmSetup.isUseGPS()) {
            if (preferences.getBoolean("gps_enabled", false)) {
                // check gps providers
                if (locationProvider.isAnyLocationProviderEnabled()) {
                    // check last known location
                    if (locationProvider.getLastestLocationPair() != null) {
                        webView.loadUrl(openingWebUrl);
                    } else {
                        // show message "Unable to locate device"
                        DialogUtils.showMessageBox(this,
                                getString(R.string.gps_get_location_problems));
                        openingWebUrl = MirabexHttpUtils.replaceParameter(
                                openingWebUrl, "lat", "");
                        openingWebUrl = MirabexHttpUtils.replaceParameter(
                                openingWebUrl, "lon", "");
                        webView.loadUrl(openingWebUrl);
                    }
                } else {
                    // show message that all location providers are disabled
                    DialogUtils.showMessageBox(this,
                            getString(R.string.gps_disabled_all_providers));
                    openingWebUrl = MirabexHttpUtils.replaceParameter(
                            openingWebUrl, "lat", "");
                    openingWebUrl = MirabexHttpUtils.replaceParameter(
                            openingWebUrl, "lon", "");
                    webView.loadUrl(openingWebUrl);
                }
            } else {
                // show message "GPS disallowed"
                DialogUtils.showMessageBox(this, getString(R.string.gps_disallowed));
                openingWebUrl = MirabexHttpUtils.replaceParameter(
                        openingWebUrl, "lat", "");
                openingWebUrl = MirabexHttpUtils.replaceParameter(
                        openingWebUrl, "lon", "");
                webView.loadUrl(openingWebUrl);
            }
        }
    }

    /**
     * Both onError and onComplete go on to setupWeatherAudio, so a failed intro never stops the
     * weather audio or the alarm sound from starting.
     */
    private void setupAlarmIntro() {
        AlarmIntroHelper.AlarmIntroListener alarmIntroListener = new AlarmIntroHelper.AlarmIntroListener() {

            @Override
            public void onError() {
                setupWeatherAudio();
            }

            @Override
            public void onComplete() {
                setupWeatherAudio();
            }
        };

        audioServiceController.playPlarmIntro(alarmIntroListener);
    }

    /**
     * With GPS use, setupAudio is handed to the weather listener adapter as its Runnable; without
     * it, setupAudio runs at once.
     */
    private void setupWeatherAudio() {
        if (alarmSetup.isUseGPS()) {
            // start weather audio
            SimpleWeatherAudioListenerAdapter weatherListener =
                    new SimpleWeatherAudioListenerAdapter(new Runnable() {

                @Override
                public void run() {
                    setupAudio();
                }
            });
            audioServiceController.startWeatherAudio(weatherListener);
        } else {
            setupAudio();
        }
    }

    /**
     * The runnable is given to prepareAlarm only in the pre-alarm type 1 branch. After the prepare
     * callback it waits 5000 ms, then acts only if NeedStopAlarm is still set, so a press of Off
     * or Snooze in the meantime cancels it. Nothing is posted if handlerWrapper is null.
     */
    private void setupAudio() {
        // stops the alarm sound and starts the radio 5 seconds after the alarm is prepared
        final Runnable doStopPlayAfterPrepared = new Runnable() {

            @Override
            public void run() {
                if (handlerWrapper != null) {

                    handlerWrapper.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (NeedStopAlarm) {
                                        NeedStopAlarm = false;
                                        if (!isPlayCustom) {
                                            audioUiController.stopPlayAlarm();
                                        }
                                        if (audioUiController.isRadioStopped()) {
                                            audioUiController.onPlayRadio();
                                        }
                                    }

                                }
                            }, 5000L);
                }
            }
        };
        // Reset on each call, so only the custom-file branch below can set it.
        isPlayCustom = false;
        // init play settings here and start player immediate
        switch (alarmSetup.getPreAlarmType()) {
            // "beep.mp3" in assets
            case 0:
                // play radio with beep prepared
                audioUiController.onPlayRadio();
                audioUiController.prepareAlarm("beep.mp3", true, null);
                audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
                break;
            // "preAmarm.mp3" in alarm dir on SD card
            case 1:
                boolean haveCustom = false;
                if (cardUtils.isSDCardAvailable()) {
                    File tmpAlarm = cardUtils.getPathToAlarmsDir(this,
                                "preAmarm.mp3");
                    if (tmpAlarm.exists()) {
                            // The custom file plays once; because isPlayCustom is set, the delayed
                            // runnable starts the radio but leaves this sound to finish.
                            isPlayCustom = true;
                            haveCustom = true;
                            audioUiController.prepareAlarm(tmpAlarm.getAbsolutePath(),
                                    false, doStopPlayAfterPrepared);
                            audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
                            audioUiController.playAlarmOnce();
                    }
                }
                // Covers both a missing SD card and a missing file. The beep loop plays with
                // isPlayCustom false, so the delayed runnable stops it and then starts the radio.
                if (!haveCustom) {
                    // show dialog when no SD card or custom alarm file
                    DialogUtils.showMessageBox(this,
                            getString(R.string.alarm_no_sd_card));
                    // fall back to looping "beep.mp3"
                    audioUiController.prepareAlarm("beep.mp3",
                                    true, doStopPlayAfterPrepared);
                    audioUiController.setAlarmVolume(alarmSetup.getAlarmVolume());
                    audioUiController.playAlarmLoop();

                }
                break;
            // Any other pre-alarm type starts no sound and no radio from this method.
            default:
                break;
        }
    }

    private void wakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
        wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
                "Alarm");
        // The lock is not reference-counted, so one release frees it no matter how often it was
        // acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(5000L);
    }

    private void wakeUnlock() {
        // The isHeld check makes the call harmless after the 5-second timeout or after an earlier
        // release from Off, Snooze or onPause.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Holds the two actions that audioServiceReceiver handles: radio started and stream error.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.PlayRadio");
        intentFilter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.StreamError");
        return intentFilter;
    }

    private String getHourInFormated(Calendar calendarForFormat) {
        return formatTimeTo12Hour.format(calendarForFormat.getTime());
    }

    @Override
    public void onBackPressed() {
        alarmSetup.setAlarmSet(false);
        storageDAO.backupData(AlarmSetup.class, alarmSetup);

        finish();
    }

    @Override
    protected void onLoad() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The auto-close timer and the audio receiver are torn down only when the activity is
        // finishing or recreated for a configuration change such as screen rotation (the new
        // instance sets both up again), so they survive a plain pause such as a dialog.
        if (isFinishing() || isChangingConfigurations()) {
            testingHelper.test(104, this);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            audioServiceReceiver.unregisterReceiver(getApplicationContext());
        } else {
            testingHelper.test(103, this);
        }

        // Unlike the auto-close timer, ad polling and the metadata receiver stop on every pause,
        // and onResume restarts both.
        adMarvelView.pause(this);
        adSyncController.stopMetadataReceier(this, adMetadataReceiver);
        stopAdTimer();
        // Every pause releases the screen lock, even when the activity is not finishing.
        wakeUnlock();
    }

    @Override
    protected void onSave() {
    }

    @Override
    protected void onRestore() {
        //init stuff
        ObjectManagerHelper.Builder.create(this, objectManager, 2)
            .setStorageDAO(storageDAO)
            .prepareAll();

    }

    @Override
    protected void onStart() {
        super.onStart();
        adMarvelView.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        adMarvelView.stop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        testingHelper.test(105, this);

        adMarvelView.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        testingHelper.test(101, this);

        // get close alarm delay
        // create and start timer to close this activity after delay
        if (timer == null) {
            // Only created when none exists, which covers the first resume and any resume after a
            // finishing pause cleared it.
            timer = new Timer("AutoCloseAlarmTimer");
            // Timer.schedule reads this value as milliseconds.
            long autoCloseDelay = StationLoaderHelper.getCloseAlarmDelay(this);
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread, so finish() is posted through
                    // handlerWrapper rather than called there directly.
                    handlerWrapper.post(new Runnable() {

                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }, autoCloseDelay);
        }

        adMarvelView.resume(this);
        // The timer starts before the metadata receiver, which may restart it as soon as metadata
        // arrives.
        startAdTimer();
        adSyncController.startMetadataReceiver(this, adMetadataReceiver, "ActivatedAlarmActivity, resume");
    }

    private void showLoadingimage() {
        // The body is posted, so the call may come from any thread.
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                indicatorLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
                indicatorImage.setBackgroundResource(R.drawable.activity_indicator_animation);
                final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImage.getBackground();
                if (indicatorAnimation != null) {
                    // The animation is started in a further post, so it begins after the new
                    // background has been set on the view.
                    indicatorImage.post(new Runnable() {
                        @Override
                        public void run() {
                            indicatorAnimation.start();
                        }
                    });
                }
            }
        });
    }

    private void hideLoadingImage() {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                // The cast expects the background set by showLoadingimage; the null check covers
                // an ImageView with no background.
                AnimationDrawable loadingImage = (AnimationDrawable) indicatorImage.getBackground();
                if (loadingImage != null) {
                    loadingImage.stop();
                }
                indicatorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    private Runnable requestAdRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing until initializeAd has loaded properties.
            if (pageMasterAdProperties != null) {
                Map<String, Object> adParameters = pageMasterAdProperties.getParsedAdParameters();
                // The same parameter map is updated, given to the factory and then sent with the
                // partner and site IDs in requestNewAd.
                adSyncController.updateTargetParameters(adParameters,  "ActivatedAlarmActivity, request ad without controller");

                adMarvelFactory.setAdditionalParams(adParameters);
                adMarvelView.setEnableAutoScaling(true);
                adMarvelView.setEnableFitToScreenForTablets(true);
                adMarvelView.requestNewAd(adParameters, pageMasterAdProperties.getPartnerId(),
                        pageMasterAdProperties.getSiteId(), ActivatedAlarmActivity.this);
            }
        }
    };

    private void requestAd() {
        // Timer callbacks arrive on a background thread, so the request is posted to the handler
        // instead of run inline.
        handlerWrapper.post(requestAdRunnable);
    }

    private void startAdTimer() {
        // Stopping first keeps at most one ad timer alive across repeated resume and metadata
        // calls.
        stopAdTimer();
        if (pageMasterAdProperties != null && pageMasterAdProperties.getPollTime() > 0L) {
            adTimer = new Timer("ActivatedAlarm_AdTimer");
            // The poll time is in seconds, so 30 becomes a 30000 ms period, and the first request
            // fires at once; a poll time of 0 or less means no timer and no polling.
            adTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    requestAd();
                }
            }, 0L, pageMasterAdProperties.getPollTime() * 1000L);
        }
    }

    private void stopAdTimer() {
        if (adTimer != null) {
            adTimer.cancel();
            adTimer = null;
        }
    }

    private void initializeAd() {
        pageMasterAdProperties = JSONSharedPreferencesStorage.get(
                "SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);

        int resultAdWidth, resultAdHeight;

        // With a known size the ad spans the screen width and keeps its aspect ratio; a 320 by 50
        // ad on a 1080-pixel-wide screen gives 0.15625 times 1080, which is 168.75 and is
        // truncated to 168.
        if (pageMasterAdProperties.getWidth() > 0 && pageMasterAdProperties.getHeight() > 0 ) {

            float adAspectRaito = (float) pageMasterAdProperties.getHeight() / pageMasterAdProperties.getWidth();

            resultAdWidth = uiCalculations.getScreenWidth();

            resultAdHeight = (int) (uiCalculations.getScreenWidth() * adAspectRaito);
        } else {
            // Without a size the container fills the width and wraps its content height.
            resultAdWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            resultAdHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        ViewGroup.LayoutParams params = adMarvelContainer.getLayoutParams();
        params.width = resultAdWidth;
        params.height = resultAdHeight;
        adMarvelContainer.setLayoutParams(params);

        // Ad callbacks may arrive off the UI thread, so both visibility changes go through
        // runOnUiThread; the container is shown on success and removed from layout on failure.
        Runnable onReceiveAd = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adMarvelContainer.setVisibility(View.VISIBLE);
                    }
                });
            }
        };

        Runnable onFaledReceiveAd = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adMarvelContainer.setVisibility(View.GONE);
                    }
                });
            }
        };

        adMarvelView.setListener(adMarvelFactory.createAdViewListener(onReceiveAd, onFaledReceiveAd, "ActivatedAlarmActivity"));
        // The ad view fills its container, so the container's computed size sets the size of the
        // ad.
        adMarvelView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        adMarvelView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
