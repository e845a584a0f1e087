/*
 * Runs the station's main screen. It restores the station profile, navigation, page and alarm data
 * from storage, sizes the player, now-playing and ad areas from the measured screen, and starts
 * playback, waits for an alarm, or shows playback stopped. onLoad or onRestore must fill the
 * stored models before onCreate reads them, and onSave writes them back unless a station change is
 * under way. The menu, slider, SMS-sent and car-mode-closed broadcast receivers are created
 * lazily, registered in onCreate and unregistered in clean, which runs when the activity finishes.
 * resume chooses between firing a pending external alarm and a normal resume, and schedules one
 * background refresh of the station profile after each load.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.TimerViewSetup;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.vector.Vector2i;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.norvazo.cache.atlas.ImageDecoder;
import com.norvazo.cache.atlas.ImageLoader;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.NotificationUtils;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.Calendar;

import roboguice.inject.InjectView;

/**
 * Extends the base ad activity group and supplies what it asks for through the overridden getters
 * below: the ad view, the ad container, the banner properties, the metadata receiver and the
 * content layout ids.
 */
public class MainActivity extends BaseAdActivityGroup {

    /**
     * Delay handed to handlerWrapper.postDelayed before the station profile refresh in
     * updateStationProfile starts its network thread.
     */
    private static final int GET_NEW_STATION_PROFILE = 5000;
    public static final String SHARED_WAS_PLAY_BUT_MANUALY_STOPPED = "SHARED_WAS_PLAY_BUT_MANUALY_STOPPED";

    public static final String LINE_NAME = "line1";
    public static final String LINE_DESCRIPTION = "line2";
    public static final String LINE_ADDITONAL_NAME = "LINE_ADDITONAL_NAME";
    public static final String LINE_ADDITONAL_DESCRIPTION = "LINE_ADDITONAL_DESCRIPTION";
    public static final String IMG_URL = "img_url";
    public static final String IMG_MD5 = "img_md5";
    public static final String ATN_TYPE = "action_type";
    public static final String ATN_URL = "action_url";
    public static final String ATN_GUID = "action_guid";
    public static final String ITEM_ID = "item_id";

    @Inject
    private MediaServiceFacade mediaServiceFacadeForStopAudioFromMultistation;

    @InjectView(R.id.admarvel_view)
    private AdMarvelView adView;
    @InjectView(R.id.admarvel_view_layout)
    private RelativeLayout adLayout;
    @InjectView(R.id.admarvel_view_layout_background)
    private RelativeLayout adViewLayoutBackground;
    @InjectView(R.id.verticalList)
    private ListView verticalListView;
    @InjectView(R.id.mainLayout)
    private RelativeLayout mainLayout;
    @InjectView(R.id.mainRoot)
    private ViewGroup rootLayout;
    @InjectView(R.id.playerFrame)
    private RelativeLayout playerFrame;
    @InjectView(R.id.timerLayout)
    public RelativeLayout timerLayout;
    @InjectView(R.id.timerTextViewHint)
    public TextView timerTextHit;
    @InjectView(R.id.timerTextViewLabel)
    public TextView timerTextLabel;
    @InjectView(R.id.timerTextViewTimer)
    public TextView timerTextTimer;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private ImageDecoder imageDecoder;
    @Inject
    private ChangeMultistationHelper changeMultistationHelper;
    @Inject
    private VerticalUiController verticalUiController;
    @Inject
    private DownloadServiceAccessor downloadServiceAccessor;
    @Inject
    protected NielsenHelper nielsenHelper;
    @Inject
    public TestingHelper testingHelper;

    public static final String ACTION_CAR_MODE_CLOSED = "com.mirabex.SAMPLE_STATION.actionCarModeClosed";

    /**
     * Set true by onLoad and cleared by the first later updateStationProfile call, so each load
     * triggers at most one profile refresh.
     */
    private boolean needReloadStationProfile = false;

    private IntentFilter carModeClosedIntentFilter;
    private IntentFilter sliderOrCurrentMasterIntentFilter, menuIntentFilter;
    /**
     * Each receiver is created by its getter on first use, so registration in onCreate and
     * unregistration in unregistreAllReceivers act on the same instance.
     */
    private TunekastReceiver sliderOrCurrentMasterBroadcastReceiver, menuBroadcastReceiver, smsBroadcastReceiver, carModeClosedReceiver;
    /**
     * Running count and error flag for the parts of one outgoing SMS; the SMS receiver resets both
     * once the last part has been reported.
     */
    private int sentSmsParts = 0;
    private boolean sentSmsWithError = false;
    private MenuController menuController;
    /**
     * Partial wake lock. It is held with no timeout from onCreate during an alarm or pre-alarm
     * launch, replaced by a timed lock in runAlarm, and released in resume or clean.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Filled by the layout runnable posted in initializeSizesUi and read by other components
     * through the getters; both stay 0 until that runnable has run.
     */
    private int resultNowPlayingHeight, resultCurrentMasterImageHeight;

    public static final String ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED = "com.mirabex.SAMPLE_STATION.sliderOrCurrentMasterItemClicked";

    public static final String TYPE_CAR_MODE = "CarMode";
    public static final String EXTRA_CAR_MODE_TYPE = "EXTRA_CAR_MODE_TYPE";
    public static final String EXTRA_START_APP_AND_PLAY_ALARM = "EXTRA_START_APP_AND_PLAY_ALARM";
    public static final String EXTRA_START_MAIN_AND_PLAY_ALARM = "EXTRA_START_MAIN_AND_PLAY_ALARM";
    public static final String EXTRA_START_APP_ONE_MINUTE_BEFORE = "EXTRA_START_APP_ONE_MINUTE_BEFORE";
    public static final String EXTRA_START_MAIN_ONE_MINUTE_BEFORE = "EXTRA_START_MAIN_ONE_MINUTE_BEFORE";

    /**
     * While true, startAdBannerTimer does nothing; the car-mode-closed receiver sets it back to
     * false and restarts the banner timer.
     */
    private boolean isCarModeShown = false;

    //distinguishes if MainActivity is destroyed with changing multistation
    // or with hardwareback press (exit)
    private boolean isFinishingFromChangeStation = false;

    //alarm view
    private TimerViewSetup timerViewSetup;

    public static boolean mainActivityRunning = false;

    /**
     * stationProfile drives this screen, and stationProfileForSave is what onSave persists; a
     * profile refreshed by updateStationProfile replaces only the latter.
     */
    private StationProfile stationProfile, stationProfileForSave;
    private NavigationControl navigationControl;
    private PageMaster pageMaster;
    private MetadataChangedReceiver metadataChangedReceiver;
    private AlarmSetup alarmSetup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The code below dereferences alarmSetup, stationProfile and pageMaster, which onLoad and
        // onRestore fill, so one of them must have run before this point.
        super.onCreate(savedInstanceState);
        this.timerViewSetup = new TimerViewSetup(this);

        if (getIntent() != null) {
            // want to play alarm... so we delete key from preferences
            alarmSetup.setAlarmSetExternal(preferences.getBoolean(EXTRA_START_MAIN_AND_PLAY_ALARM, false));
            preferences.edit().remove(EXTRA_START_MAIN_AND_PLAY_ALARM).commit();
            // An externally set alarm also requests playback and is marked unplayed, so
            // initializeComponents shows the waiting state and resume calls runAlarm.
            alarmSetup.setNeedPlayRadion(alarmSetup.isAlarmSetExternal());
            alarmSetup.setAlarmPlayed(false); //alarm not yet play
        }

        // Alarm and pre-alarm launches keep the CPU awake until resume or clean releases the lock;
        // an older lock is released first so that only one is held. Because reference counting is
        // off, a single release frees the lock however often it was acquired.
        if (alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm()) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivity");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
        // Persists the alarm flags changed above, because resume reloads alarmSetup from storage
        // and would otherwise lose them.
        storageDAO.backupData(AlarmSetup.class, alarmSetup);
        metadataChangedReceiver = new MetadataChangedReceiver();
        metadataChangedReceiver.registerReceiver(this, new IntentFilter(MediaPlayerService.METADATA_RECEIVED));


        // initializeSizesUi only posts its work to the root view, so its size results are not yet
        // available while the later steps in this method run.
        initializeSizesUi();
        showFirstStartOverlay();
        initializeMenuUi();
        initializeTimerUi();
        initializeAdBanner();
        initializeComponents(savedInstanceState != null);

        registerSliderReceiver();
        registerMenuReceiver();
        registerSmsReceiver();
        // From car mode
        registerCarModeClosedReceiver();
    }

    /**
     * Wires the station-change callbacks, builds the page content through ObjectManagerHelper,
     * attaches the player view and picks the initial playback state. isRestore is true when
     * onCreate received a saved state.
     */
    private void initializeComponents(boolean isRestore) {
        changeMultistationHelper.setStationProfile(stationProfile);
        // When a station change finishes loading, the activity restarts itself with no extra data
        // and this instance finishes.
        changeMultistationHelper.setBeforeLoadigFinish(new Runnable() {

            @Override
            public void run() {
                restartActivityForMultistation(null);

            }
        });
        // Set before loading begins so that the next onSave skips persisting this instance's
        // profile, navigation and page data.
        changeMultistationHelper.setBeforeStartLoading(new Runnable() {

            @Override
            public void run() {
                isFinishingFromChangeStation = true;            }
        });

        // Builds the page content from the list view, page data, storage and the profile's RSS
        // headlines; prepareAll comes last, after every setter has supplied its input.
        ObjectManagerHelper.Builder.create(this, objectManager, 1)
                .setChangeMultistationHelper(changeMultistationHelper)
                .setHandlerWrapper(handlerWrapper)
                .setListView(verticalListView)
                .setPageMaster(pageMaster)
                .setStorageDAO(storageDAO)
                .setRssHeadlines(stationProfile.getRssHeadlines())
                .prepareAll();

        // The player view is placed in playerFrame, with rootLayout passed along, before the
        // playback state below is chosen for it.
        audioUiController.addRadioPlayerView(this.playerFrame, rootLayout);

        // A pending alarm that has not played yet leaves the player waiting for runAlarm.
        // Otherwise a restored instance shows playback stopped and a fresh one starts playing.
        // Example: an external alarm that has not played gives the waiting state even when
        // isRestore is true.
        boolean useAlarm = (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm());
        if(useAlarm && !alarmSetup.isAlarmPlayed()) {
            audioUiController.displayRadioWaiting();
        }
        else {
            if(isRestore)
                audioUiController.displayRadioStopped();
            else
                audioUiController.onPlayRadio();
        }
    }

    /**
     * Starts a new MainActivity through an explicit intent, copying any extras from data, then
     * finishes this one. The finish leads to onPause with isFinishing true, which runs clean.
     */
    private void restartActivityForMultistation(Intent data) {
        // The action is the text of the class's toString; setClass makes the intent explicit, so
        // the action does not choose the target.
        Intent intent = new Intent(MainActivity.class.toString());
        intent.setPackage(getPackageName());
        intent.setClass(getApplicationContext(), MainActivity.class);
        if(data != null && data.getExtras() != null)
            intent.putExtras(data.getExtras());
        startActivity(intent);
        finish();
    }

    /**
     * Builds the alarm and shutdown timer strip. Every part of the strip opens AlarmActivity when
     * tapped, and the strip is hidden unless a shutdown countdown or an alarm is active.
     */
    @SuppressWarnings("deprecation")
    private void initializeTimerUi() {
        View.OnClickListener timerViewlistener = new View.OnClickListener() {
            public void onClick(View v) {
                openAlarmSetup(MainActivity.this);
            }
        };
        timerLayout.setOnClickListener(timerViewlistener);
        timerTextHit.setOnClickListener(timerViewlistener);
        timerTextLabel.setOnClickListener(timerViewlistener);
        timerTextTimer.setOnClickListener(timerViewlistener);

        String timerLabel = "";
        String timerHint = "";
        String timerTimer = "";

        boolean needShowShutDown = false;

        // A delay of -1 means no shutdown timer; onLoad writes -1 on every load.
        if (alarmSetup.getShutdownDelay() != -1) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long passedTime = currentTime - alarmSetup.getShutdownSetTime();
            // passedTime is the number of milliseconds since the shutdown timer was set; a start
            // time in the future or equal to now shows nothing.
            if (passedTime > 0) {
                needShowShutDown = true;
                // время когда можно останавливать...
                // если интервал отсчета больше чем время которое мы
                // установили.. то есть еще быстрее было нажано чем указано в alarmSetup.getShutdownDelay()
                if (passedTime > alarmSetup.getShutdownDelay()) {
                    // Restarting the count from now and persisting it makes the next call measure
                    // from this moment, and the value shown is clamped to the full delay. Example:
                    // a delay of 600000 with 700000 elapsed shows 10 min 0 s.
                    alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
                    storageDAO.backupData(AlarmSetup.class, alarmSetup);
                    passedTime = alarmSetup.getShutdownDelay();
                }

                // Converts milliseconds to minutes and seconds: 125000 ms gives 125 s, which is 2
                // min 5 s.
                int totalSeconds = (int) (passedTime / 1000);
                int minute = totalSeconds / 60;
                int second = totalSeconds % 60;

                timerTimer = String.format(getString(R.string.main_timer_shutdown_timer), minute, second);
                timerHint = getString(R.string.main_timer_shutdown_hint);
                timerLabel = getString(R.string.main_timer_shutdown_label);
            }
        }

        boolean needShowAlarm = false;
        // if alarm set or set externally
        if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()) {
            needShowAlarm = true;

            // Computes the time left until the pre-start time by subtracting the current clock
            // from the target and reading the result's hour and minute. Example: at 22:30:00.000
            // with pre-start 06:15, the target moves to tomorrow 06:15; subtracting 22 h and 30
            // min gives 07:45, and one added minute gives 07:46.
            Calendar currentCal = Calendar.getInstance();
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
            calendar.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // A pre-start time that has already passed today refers to tomorrow, so the remaining
            // span stays under one day and fits in the hour and minute fields.
            if (currentCal.after(calendar)) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            calendar.add(Calendar.HOUR_OF_DAY, -currentCal.get(Calendar.HOUR_OF_DAY));
            calendar.add(Calendar.MINUTE, -currentCal.get(Calendar.MINUTE));
            calendar.add(Calendar.SECOND, -currentCal.get(Calendar.SECOND));
            calendar.add(Calendar.MILLISECOND, -currentCal.get(Calendar.MILLISECOND));
            //add 1 minute
            calendar.add(Calendar.MINUTE, 1);

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            timerTimer = String.format(getString(R.string.main_timer_alarm_timer), hour, minute);


            timerHint = getString(R.string.main_timer_alarm_hint);
            timerLabel = getString(R.string.main_timer_alarm_label);
        }

        // alarm hidden
        if (!needShowAlarm && !needShowShutDown) {
            timerLayout.setVisibility(View.GONE);
        }
        // show alarm
        else {
            timerLayout.setVisibility(View.VISIBLE);
            // When both timers apply, the alarm strings computed later overwrite the shutdown
            // strings in these locals; the views are written here only when the shutdown timer is
            // active.
            if (needShowShutDown) {
                this.timerTextLabel.setText(timerLabel);
                this.timerTextTimer.setText(timerTimer);
                this.timerTextHit.setText(timerHint);
            }
            // resume posts the same timerViewSetup runnable again, so the strip is refreshed each
            // time the screen comes back.
            if (handlerWrapper != null)
                handlerWrapper.post(timerViewSetup);
        }
    }

    /**
     * Opens AlarmActivity through MirabexAppUtils.openActivity with the given context; taps on the
     * timer strip call this with this activity.
     */
    public void openAlarmSetup(final Context context) {
        Intent intent = new Intent();
        intent.setClass(context, AlarmActivity.class);
        intent.setPackage(getPackageName());
        MirabexAppUtils.openActivity(context, AlarmActivity.class, intent);
    }

    /**
     * Starts MultistationActivity for a result with request code 300 and is_first set to false;
     * onActivityResult reacts only to result code 600 for this request.
     */
    public void openMultiStations(final Context context) {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, MultistationActivity.class);
        intent.setPackage(getPackageName());
        intent.putExtra("is_first", false);
        startActivityForResult(intent, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a 600 result that carries data triggers the switch. The flag makes onSave skip,
        // clean releases this instance's resources, and the restart carries the returned extras to
        // the new instance.
        if(requestCode == 300 && resultCode == 600) {
            if(data != null) {
                isFinishingFromChangeStation = true;
                clean();
                restartActivityForMultistation(data);
            }
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        LogFactory.get().i(MenuController.class, "Main activity... destroy end");
    }

    /**
     * Releases what this instance registered or holds: the menu, the download stop request, the
     * running markers, the metadata receiver, the ad view, the object manager, the broadcast
     * receivers, the wake lock and the handler, and then drops its references. It is called from
     * onActivityResult before a station switch and from onPause when finishing.
     */
    private void clean() {
        if (menuController != null) {
            menuController.dispose();
            menuController = null;
        }

        if(downloadManager != null)
            downloadManager.setNeedStop();
        getIntent().putExtras(new Bundle());
        mainActivityRunning = false;
        MirabexAppUtils.setRunningInstance(this, false);
        MirabexAppUtils.destroyRadioInBackgroundTimer();

        if (metadataChangedReceiver != null)
            metadataChangedReceiver.unregisterReceiver(this);

        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        objectManager.manager().finalization();

        unregistreAllReceivers();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (handlerWrapper != null) {
            handlerWrapper.dispoce();
        }

        // After this point, any later callback that reads these fields sees null.
        mirabexHttpUtils = null;
        wakeLock = null;

        mediaServiceFacadeForStopAudioFromMultistation = null;
        imageLoader = null;
        imageDecoder = null;
        metadataChangedReceiver = null;
        stationProfile = null;
        stationProfileForSave = null;
        navigationControl = null;

        menuController = null;
        sliderOrCurrentMasterBroadcastReceiver = null;
        menuBroadcastReceiver = null;
        smsBroadcastReceiver = null;
        sliderOrCurrentMasterIntentFilter = null;
        menuIntentFilter = null;
        adBannerTimer = null;

        alarmSetup = null;
        timerViewSetup = null;

        LogFactory.get().i(MenuController.class, "Main activity... Clean");
    }

    /**
     * Fires an external alarm. It swaps any held lock for a partial lock acquired with a 3000 ms
     * timeout, so the lock releases itself, then opens the alarm activity with the station's alarm
     * URL.
     */
    void runAlarm() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivity 2");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(3000);//3 second

        AlarmSetup.openAlarmActivity(this, stationProfile.getAlarmUrl(), false);
    }

    public void setCarModeShown(boolean isCarModeShown) {
        this.isCarModeShown = isCarModeShown;
    }

    public boolean isCarModeShown() {
        return isCarModeShown;
    }

    ////////////Override methods for ad banner////////////
    @Override
    protected void startAdBannerTimer(long delayMillis, String  tag) {
        // Suppresses banner refreshes while car mode is shown; the metadata receiver and the
        // car-mode receiver in this class both go through this check.
        if(!isCarModeShown)
            super.startAdBannerTimer(delayMillis, tag);
    }

    /**
     * By alarm opens as application.
     */
    @Override
    protected void resume() {
        //refresh alarmSetup... may be changed and so... need restore from storage
        this.alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);

        audioUiController.updateViewAfterRecume();
        // Show alarm timer at app recume
        handlerWrapper.post(timerViewSetup);
        //Here just decide if alarm was opened by click or as app
        if (alarmSetup.isAlarmSetExternal() && !alarmSetup.isAlarmPlayed())
            runAlarm();
        else {

            // A normal resume drops the alarm wake lock taken in onCreate. The interstitial poll
            // and the base resume run only on this path, never while an alarm is being fired.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }

            interstitialController.startPollIfNotRun();

            super.resume();
        }

        if (this.verticalUiController != null) {
            this.verticalUiController.onResumeActivity(this);
        }

        // Runs on every resume but does work only once after each onLoad.
        updateStationProfile();

    }

    /**
     * Shows the first-start hint overlay until the user checks the do-not-show-again box; tapping
     * the overlay only hides it for this run. Unchecking the box writes false, so the overlay
     * returns on the next start.
     */
    private void showFirstStartOverlay() {
        boolean isFirstStartOverlayShowed = preferences.getBoolean("SHARED_IS_FIRST_START_OVERLAY_SHOWED", false);

        if (!isFirstStartOverlayShowed) {
            View firstStartLayout = findViewById(R.id.main_first_start_layout);
            firstStartLayout.setVisibility(ViewGroup.VISIBLE);
            firstStartLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    v.setVisibility(ViewGroup.GONE);
                }
            });

            CheckBox doNotShowAgain = (CheckBox)firstStartLayout.findViewById(R.id.main_first_start_do_not_show);
            doNotShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    preferences.edit().putBoolean("SHARED_IS_FIRST_START_OVERLAY_SHOWED", isChecked).commit();
                }
            });

        } else
            findViewById(R.id.main_first_start_layout).setVisibility(ViewGroup.GONE);

    }

    /**
     * Refreshes the station profile from the network once per load. After the
     * GET_NEW_STATION_PROFILE delay, a background thread fetches the profile by the last saved
     * profile URL when there is one, and by the default request otherwise. The result goes to
     * temporary storage and settings, but the live stationProfile is not swapped.
     */
    private void updateStationProfile() {
        if (needReloadStationProfile) {
            needReloadStationProfile = false;
            final StorageDAO localStorageDAO = storageDAO;
            handlerWrapper.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The fetch is started from a new thread rather than on the handler; the
                    // callback below is given handlerWrapper as well.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // The last profile URL is read inside the thread when the refresh
                            // runs, not when the refresh was scheduled.
                            String url = StationLoaderHelper.getLastStationProfileUrl(MainActivity.this);
                            DataCallback<StationProfile> newStationProfileCallback = new DataCallback<StationProfile>() {

                                @Override
                                public void onTimeout(SocketTimeoutException exception) {
                                    LogFactory.get().e(MainActivity.class, "can`t get new StationProfile, timeout.", exception);
                                }

                                @Override
                                public void onReady(final StationProfile data) {
                                    // A null result is ignored, which leaves the stored profile
                                    // and settings untouched.
                                    if (data != null) {
                                        String key = StationLoaderHelper
                                                .getLastStationProfileKey(MainActivity.this);
                                        LogFactory.get().i(StationLoaderHelper.class,
                                                "Update Station Profile for: " + key);
                                        // Stored under the same key that onRestore reads, so a
                                        // restored instance picks up this newer profile.
                                        localStorageDAO.backupDataToTemp(key, data);

                                        final StationProfile newData = data;

                                        // The interstitial timing and skip settings are copied
                                        // from the new profile at once, followed by the call sign,
                                        // group name, stream source, alarm intro and preroll URL.
                                        interstitialController.prefs().adInterstitialShowDelay().set(newData.getAdInerstitialDelay());
                                        interstitialController.prefs().skipInterstitialAfterVideo().set(newData.getAdInerstitialSkip());
                                        interstitialController.prefs().skipInterstitialAfterBackground().set(newData.getAdInerstitialBackgroundSkip());
                                        interstitialController.prefs().adVideoRestartDelay().set(newData.getAdPrerollVideoRestartInBackground());

                                        StationLoaderHelper.setCallSign(MainActivity.this, newData.getCallSign());
                                        StationLoaderHelper.setMultistationCallSign(MainActivity.this, newData.getMultistationCallSign());
                                        StationLoaderHelper
                                                .setStationGroupName(MainActivity.this, newData.getGroupName());
                                        StationLoaderHelper.setStationStreamUrlSrc(MainActivity.this, newData.getStreamUrlSrc());

                                        StationLoaderHelper.setAlarmIntroUrl(MainActivity.this, newData.getAlarmIntro());
                                        StationLoaderHelper.setPrerollAudioUrl(MainActivity.this, newData.getPrerollAudioUrl());

                                        // The field update and the onAppStart call are posted to
                                        // the handler; once stationProfileForSave is set, onSave
                                        // persists newData.
                                        handlerWrapper.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                stationProfileForSave = newData;
                                                omnitureHelper.onAppStart(MainActivity.this, newData.getCallSign());
                                                interstitialController.prefs().enabledAdAudioVideo().set(newData.isPrerollVideoPrerollAudioEnabled());


                                            }
                                        });

                                    }
                                }

                                @Override
                                public void onError(Exception exception) {
                                    LogFactory.get().e(MainActivity.class,
                                            "can`t get new StationProfile, error.", exception);
                                }
                            };

                            // A null or empty saved URL (TextUtils.isEmpty covers both) falls back
                            // to the default profile request.
                            if (TextUtils.isEmpty(url)) {
                                mirabexHttpUtils.getStationProfile(handlerWrapper,
                                        newStationProfileCallback);
                            } else {
                                mirabexHttpUtils.getStationProfileNoInitMaster(url,
                                        handlerWrapper, newStationProfileCallback);
                            }
                        }
                    }).start();
                }
            }, GET_NEW_STATION_PROFILE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogFactory.get().i(MainActivity.class, "BottomSliderReady setted to true");

        if (this.verticalUiController != null) {
            this.verticalUiController.onPauseActivity(this);
        }

        interstitialController.stopPollTimer();

        // clean runs only when the activity is finishing; a pause for going to the background
        // keeps the receivers, the wake lock and the references.
        if (isFinishing()) {
            clean();
        }
    }

    /**
     * Back first closes the menu when it is open. Otherwise it offers to continue in the
     * background or exit.
     */
    public void onBackPressed() {
        if (menuController.getMenuState() == MenuController.OPEN) {
            menuController.changeMenuState(MenuController.CLOSE);
        }
        else {
            showContinueInBackgroundDialog();
        }
    }

    /**
     * Splits the screen height between a square current-master image, the player, and the block
     * holding now playing, ads and the ticker. The work is posted to rootLayout so that it runs
     * later, when measured sizes are known.
     */
    private void initializeSizesUi() {
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                // Saved screen sizes are used when present, but they never exceed what mainLayout
                // actually measured.
                int rootLayoutNeededHeight = preferences.getInt("SHARED_SCREEN_HEIGHT", mainLayout.getMeasuredHeight());
                int rootLayoutNeededWidth = preferences.getInt("SHARED_SCREEN_WIDTH", mainLayout.getMeasuredWidth());
                if (mainLayout.getMeasuredHeight() < rootLayoutNeededHeight) {
                    rootLayoutNeededHeight = mainLayout.getMeasuredHeight();
                }
                if (mainLayout.getMeasuredWidth() < rootLayoutNeededWidth) {
                    rootLayoutNeededWidth = mainLayout.getMeasuredWidth();
                }

                final Vector2i adViewSizes = UiCalculations.getOrCalcAdViewSizes(pageMaster, MainActivity.this, false);

                int adsHeight = adViewSizes != null ? adViewSizes.y : 0;

                // The image area is a square as wide as the layout, so its height equals the
                // width.
                int bottomHeightWidth = rootLayoutNeededWidth;
                int currentItemHeight = (int) getResources().getDimension(R.dimen.current_item_layout_height);
                int tickerHeight = (int) getResources().getDimension(R.dimen.ticker_height);
                int playerRadioHeight = uiCalculations.get(R.id.main_player, CalculationTypes.Height);

                int playerRadioTopMargin = (int) getResources().getDimension(R.dimen.player_radio_top_padding);

                // Example: height 1280, width 720, player 200 and margin 20 give spaceLeft = 1280
                // - 720 - 220 = 340.
                int spaceLeft = rootLayoutNeededHeight - bottomHeightWidth;
                spaceLeft -= playerRadioHeight + playerRadioTopMargin;



                // With ads 100, current item 120 and ticker 40, the block is 260.
                int bottomBlockHeight = adsHeight + currentItemHeight + tickerHeight;

                resultCurrentMasterImageHeight = bottomHeightWidth;
                int resultAdBottom = bottomHeightWidth;
                /* second plan - currentItem + ads + ticker
                 * if equal (or a little less than)*/
                if (spaceLeft > bottomBlockHeight) {
                    // Enough room (340 > 260): the now-playing area keeps its natural 120.
                    resultAdBottom += currentItemHeight;
                    resultNowPlayingHeight = currentItemHeight;
                    resultAdBottom += adsHeight;
                    spaceLeft -= bottomBlockHeight - tickerHeight;
                }
                else if (spaceLeft <= 0) {
                    // No room at all: the now-playing area takes the whole block height, 260 in
                    // the example.
                    resultNowPlayingHeight = bottomBlockHeight;
                    resultAdBottom -= bottomBlockHeight;
                    resultAdBottom += currentItemHeight;
                    resultAdBottom += adsHeight;
                }
                else {
                    //first plan
                    bottomHeightWidth -= bottomBlockHeight - spaceLeft;
                    // Partial room: the shortfall, block minus spaceLeft, is subtracted from a
                    // local copy of the width only to choose the now-playing height;
                    // resultCurrentMasterImageHeight keeps the full width. Example: spaceLeft 200
                    // gives a shortfall of 60, and 660 + 120 > 720, so now playing keeps 120. With
                    // spaceLeft 100 the shortfall is 160, 560 + 120 <= 720, and now playing grows
                    // to 160.
                    if (bottomHeightWidth + currentItemHeight > rootLayoutNeededWidth) {
                        resultNowPlayingHeight = currentItemHeight;
                        resultAdBottom += adsHeight;
                    }
                    else {
                        resultNowPlayingHeight = bottomBlockHeight - spaceLeft;
                        resultAdBottom -= resultNowPlayingHeight;
                        resultAdBottom += currentItemHeight;
                        resultAdBottom += adsHeight;
                    }
                }

                // The ad background spans the parent's width and the ad container gets the
                // computed width; both get the ad height, which is 0 when no ad size is known.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)adViewLayoutBackground.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = adsHeight;
                adViewLayoutBackground.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams)adLayout.getLayoutParams();
                layoutParams.width = rootLayoutNeededWidth;
                layoutParams.height = adsHeight;
                adLayout.setLayoutParams(layoutParams);


                // uiCalculations receives the saved height, or rootLayout's measured height when
                // none is saved, before the views below are set up from it.
                rootLayoutNeededHeight = preferences.getInt("SHARED_SCREEN_HEIGHT", rootLayout.getMeasuredHeight());
                uiCalculations.setRootLayoutHeight(rootLayoutNeededHeight);

                View viewForSetup = findViewById(R.id.verticalLayout);
                uiCalculations.setup(R.id.verticalLayout, viewForSetup);
                viewForSetup = findViewById(R.id.main_first_start_tap_to_continue);
                uiCalculations.setup(R.id.main_first_start_tap_to_continue, viewForSetup);
                viewForSetup = findViewById(R.id.main_first_start_volume_bar);
                uiCalculations.setup(R.id.main_first_start_volume_bar, viewForSetup);
                viewForSetup = findViewById(R.id.main_first_start_staton_site);
                uiCalculations.setup(R.id.main_first_start_staton_site, viewForSetup);
                viewForSetup = findViewById(R.id.main_first_start_mute);
                uiCalculations.setup(R.id.main_first_start_mute, viewForSetup);
                viewForSetup = findViewById(R.id.main_first_start_ticker);
                uiCalculations.setup(R.id.main_first_start_ticker, viewForSetup);
                viewForSetup = findViewById(R.id.main_first_start_more_info);
                uiCalculations.setup(R.id.main_first_start_more_info, viewForSetup);
                viewForSetup = findViewById(R.id.main_first_start_scroll_page);
                uiCalculations.setup(R.id.main_first_start_scroll_page, viewForSetup);
                viewForSetup = findViewById(R.id.main_first_start_more_info_image);
                uiCalculations.setup(R.id.main_first_start_more_info_image, viewForSetup);
                // the hints' new sizes and margins take effect on the next layout of their parent
                findViewById(R.id.main_first_start_layout).requestLayout();
                viewForSetup = findViewById(R.id.admarvel_view_layout_background);
                uiCalculations.setup(R.id.admarvel_view_layout_background, viewForSetup);
            }
        });
    }

    private void registerMenuReceiver() {
        getMenuBroadcastReceiver().registerReceiver(this, getMenuIntentFilter());
    }

    private TunekastReceiver getMenuBroadcastReceiver() {
        if (menuBroadcastReceiver == null) {
            menuBroadcastReceiver = new MenuBroadcastReceiver(this, omnitureHelper, nielsenHelper, testingHelper);
        }
        return menuBroadcastReceiver;
    }

    private IntentFilter getMenuIntentFilter() {
        if (menuIntentFilter == null) {
            menuIntentFilter = new IntentFilter();
            menuIntentFilter.addAction("com.mirabex.SAMPLE_STATION.menuItemClicked");
        }
        return menuIntentFilter;
    }

    private TunekastReceiver getCarModeClosedReceiver() {
        if (carModeClosedReceiver == null) {
            // Acts only on the car-mode-closed action that carries the car-mode type extra; the
            // state change and the banner restart are posted to the handler.
            carModeClosedReceiver = new TunekastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ACTION_CAR_MODE_CLOSED.equals(intent.getAction())) {
                        String carModeType = intent.getStringExtra(EXTRA_CAR_MODE_TYPE);
                        // TextUtils.isEmpty covers a missing extra, and equals then requires the
                        // exact type string.
                        if (!TextUtils.isEmpty(carModeType) && TYPE_CAR_MODE.equals(carModeType)) {
                            handlerWrapper.post(new Runnable() {
                                @Override
                                public void run() {
                                    isCarModeShown = false;
                                    startAdBannerTimer(0, "MainActivity, CarModeClosed");
                                }
                            });
                        }
                    }
                }
            };
        }
        return carModeClosedReceiver;
    }

    private IntentFilter getCarModeClosedIntentFilter() {
        if (carModeClosedIntentFilter == null) {
            carModeClosedIntentFilter = new IntentFilter();
            carModeClosedIntentFilter.addAction(ACTION_CAR_MODE_CLOSED);
        }
        return carModeClosedIntentFilter;
    }

    private void registerCarModeClosedReceiver() {
        getCarModeClosedReceiver().registerReceiver(this, getCarModeClosedIntentFilter());
    }

    private void unregistreAllReceivers() {
        getSliderOrCurrentMasterBroadcastReceiver().unregisterReceiver(this);
        getMenuBroadcastReceiver().unregisterReceiver(this);
        getSmsBroadcastReceiver().unregisterReceiver(this);
        getCarModeClosedReceiver().unregisterReceiver(this);
    }

    //storage operations
    @Override
    protected void onLoad() {
        // Loads the stored models for a fresh start, clears any shutdown timer by storing a delay
        // of -1, arms the one-time profile refresh and starts the interstitial poll timer.
        super.onLoad();

        stationProfile = (StationProfile) storageDAO.restoreDataWithParam(
                StationProfile.class, Boolean.FALSE);

        // Both references start out equal; only a refreshed profile makes them differ.
        stationProfileForSave = this.stationProfile;

        this.navigationControl = (NavigationControl) storageDAO.restoreData(NavigationControl.class);

        this.pageMaster = (PageMaster) storageDAO.restoreData(PageMaster.class);

        this.alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
        // A delay of -1 makes initializeTimerUi skip the shutdown countdown, and the backup keeps
        // the reload in resume consistent with it.
        this.alarmSetup.setShutdownDelay(-1);
        storageDAO.backupData(AlarmSetup.class, alarmSetup);

        this.needReloadStationProfile = true;

        interstitialController.startPollTimer(false, false);
    }

    @Override
    protected void onSave() {
        // A station change consumes the flag and skips saving once. Otherwise the profile meant
        // for saving goes to temporary storage under the last profile key, and the navigation and
        // page data are backed up.
        if (this.isFinishingFromChangeStation) {
            this.isFinishingFromChangeStation = false;
        } else {
            super.onSave();
            storageDAO.backupDataToTemp(StationLoaderHelper.getLastStationProfileKey(this),
                    stationProfileForSave);

            storageDAO.backupData(NavigationControl.class, navigationControl);

            storageDAO.backupData(PageMaster.class, pageMaster);
        }
    }

    @Override
    protected void onRestore() {
        // Unlike onLoad, reads the profile from temporary storage under the last profile key,
        // where onSave and the refresh put it, and leaves the shutdown delay and the refresh flag
        // as they are.
        super.onRestore();

        stationProfile = (StationProfile) storageDAO.restoreDataFromTempWithParam(
                StationProfile.class,
                StationLoaderHelper.getLastStationProfileKey(this), Boolean.FALSE);
        stationProfileForSave = stationProfile;

        this.navigationControl = (NavigationControl) storageDAO.restoreData(NavigationControl.class);

        this.pageMaster = (PageMaster) storageDAO.restoreData(PageMaster.class);
        this.alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
    }

    @Override
    protected AdMarvelView getAdMarvelView() {
        return adView;
    }

    @Override
    protected ViewGroup getAdBannerContainer() {
        return adLayout;
    }

    @Override
    protected AdRequestProperties createAdBannerProperties() {
        // Returns null when no page data was restored; otherwise copies the ad size, poll time,
        // parameters, site id and partner id from pageMaster.
        AdRequestProperties properties = null;
            if (pageMaster != null) {
                properties = new AdRequestProperties();
                properties.setWidthFromString(this.pageMaster.getAdWidth());
                properties.setHeightFromString(this.pageMaster.getAdHeight());
                properties.setPollTime(this.pageMaster.getAdPoll());
                properties.setAdParameters(this.pageMaster.getAdParamaters());
                properties.setSiteId(this.pageMaster.getAdSiteId());
                properties.setPartnerId(this.pageMaster.getAdPartnerId());
            }
        return properties;
    }

    public void cancelAdBannerTimer() {
        stopAdBannerTimer();
    }

    /**
     * Handles ad metadata on the handler. A non-empty ad sync value restarts the interstitial poll
     * and requests an interstitial with that value, and the banner timer is always restarted at
     * once unless car mode blocks it.
     */
    private AdMetadataReceiver mainActivityAdMetadataReceiver = new AdMetadataReceiver() {
        @Override
        public void onAdMetadata() {
            handlerWrapper.post(new Runnable() {

                @Override
                public void run() {
                    LogFactory.get().i(InterstitialController.class, "Main activity: call Interstitial, restart timer");
                    String adSync = adSyncController.getAdSync();
                    if (!TextUtils.isEmpty(adSync)) {
                        interstitialController.startPollTimer(false, true);
                        requestAdInterstitial(adSync, "MainActivity, adSync");
                    }

                    LogFactory.get().e(InterstitialController.class, getMyName() + ", AdSync: for metadata=" + adSyncController.getAdSync());
                    startAdBannerTimer(0, "MainActivity: adSync");
                }
            });

        }
    };

    @Override
    protected AdMetadataReceiver getAdMetadataReceiver() {
        return mainActivityAdMetadataReceiver;
    }

    public int getResultNowPlayingHeight() {
        return resultNowPlayingHeight;
    }

    public int getResultCurrentMasterImageHeight() {
        return resultCurrentMasterImageHeight;
    }

    public MetadataChangedReceiver getMetadataChangedReceiver() {
        return metadataChangedReceiver;
    }

    private void initializeMenuUi() {
        // MenuController is created only when a NavigationControl was restored
        if (navigationControl != null) {
            menuController = new MenuController(this, navigationControl, rootLayout);
        }
    }

    private void registerSliderReceiver() {
        getSliderOrCurrentMasterBroadcastReceiver().registerReceiver(this, getSliderOrCurrentMasterIntentFilter());
    }

    private void registerSmsReceiver() {
        getSmsBroadcastReceiver().registerReceiver(this, new IntentFilter("sms_sent"));
    }

    private TunekastReceiver getSmsBroadcastReceiver() {
        if (smsBroadcastReceiver == null) {
            // One broadcast arrives for each sent SMS part, and any non-OK result code marks the
            // batch as failed. When the count reaches SMS_PARTS_COUNT (1 if the extra is absent),
            // one success or failure message is shown and the counters reset. Example: three parts
            // with the second failing show the failure message after the third.
            smsBroadcastReceiver = new TunekastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (getResultCode() != Activity.RESULT_OK) {
                        sentSmsWithError = true;
                    }
                    sentSmsParts++;
                    if (sentSmsParts == intent.getIntExtra(SmsStationActivity.SMS_PARTS_COUNT, 1)) {
                        if (sentSmsWithError) {
                            NotificationUtils.showMessage(getApplicationContext(),
                                    handlerWrapper.getHandler(),
                                    getString(R.string.sms_send_failed_message));
                        } else {
                            NotificationUtils.showMessage(getApplicationContext(),
                                    handlerWrapper.getHandler(),
                                    getString(R.string.sms_send_success_message));
                        }
                        sentSmsParts = 0;
                        sentSmsWithError = false;
                    }
                }
            };
        }
        return smsBroadcastReceiver;
    }

    private IntentFilter getSliderOrCurrentMasterIntentFilter() {
        if (sliderOrCurrentMasterIntentFilter == null) {
            sliderOrCurrentMasterIntentFilter = new IntentFilter();
            sliderOrCurrentMasterIntentFilter.addAction(ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);
        }
        return sliderOrCurrentMasterIntentFilter;
    }

    private TunekastReceiver getSliderOrCurrentMasterBroadcastReceiver() {
        if (sliderOrCurrentMasterBroadcastReceiver == null) {
            sliderOrCurrentMasterBroadcastReceiver = new SliderOrCurrentMasterBroadcastReceiver(this);
        }
        return sliderOrCurrentMasterBroadcastReceiver;
    }

    /*
     * Id of the layout for content that must be added to activity group.
    */
    @Override
    protected int getContentViewId() {
        return R.id.main_empty_layout;
    }

    @Override
    protected ViewGroup.LayoutParams getContentViewLayoutParams() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /*
     * Layout for activities that extends this base activity group.
    */
    @Override
    protected int getExtendedActivityLayoutId() {
        return R.layout.main_screen;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // Consumes back key-down events while onExiting() returns false, so the default handling
        // never sees them; every other event goes to the default dispatch.
        final int action = event.getAction();
        switch(action){
            case KeyEvent.ACTION_DOWN:
                switch ( event.getKeyCode()) {

                    case KeyEvent.KEYCODE_BACK:
                        // Just block back button
                        if (!onExiting()) {
                            return true;
                        } else {
                            break;
                        }
                }
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    // Menu key toggles the app menu unless debug logging is on
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!Application.DEBUG_LOG) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                menuController.optionsButtonIsPressed();
            }
        }
        return super.onKeyDown(keyCode, event);

    }


    /**
     * Asks whether to exit, naming the station by its display name; Ok finishes the activity,
     * which leads to clean in onPause.
     */
    public void showExitDialog() {
        String stationName = stationProfile.getDisplayStationName();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Exit " + stationName + "?");

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alert.setNegativeButton(R.string.cancel_button, null);
        alert.show();
    }

    /**
     * Ok moves the whole task to the background without finishing, so onPause does not clean. Exit
     * app finishes the activity, and Cancel only closes the dialog.
     */
    public void showContinueInBackgroundDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getString(R.string.continue_radio_in_background));

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                moveTaskToBack(true);
            }
        });
        alert.setNeutralButton("Exit app", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alert.setNegativeButton("Cancel", null);
        alert.show();
    }

    /**
     * Return station profile
     *
     * @return StationProfile
     */
    public StationProfile getStationProfile() {
        return stationProfile;
    }

    public MenuController getMenuController() {
        return menuController;
    }

    public HandlerWrapper getHandler() {
        return handlerWrapper;
    }

    public StorageDAO getStorageDAO() {
        return storageDAO;
    }

    public AlarmSetup getAlarmSetup() {
        return alarmSetup;
    }

    public AdMarvelFactory getAdMarvelFactory() {
        return adMarvelFactory;
    }

    public int getMeasuredWidthOfMainLayout() {
        return mainLayout.getMeasuredWidth();
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    /**
     * Stores the answer as the gps_enabled preference and runs the matching callback when one is
     * given. The positive button carries the dont-allow label and counts as a refusal, and the
     * negative button carries the ok label and counts as consent; cancelling also counts as a
     * refusal.
     */
    public void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.use_your_current_location_message)
                .setPositiveButton(R.string.use_your_current_location_dont_allow_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                preferences.edit()
                                        .putBoolean("gps_enabled", false)
                                        .commit();
                                if (onDialogNo != null) {
                                    onDialogNo.run();
                                }
                            }
                        })
                .setNegativeButton(R.string.use_your_current_location_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                preferences.edit()
                                        .putBoolean("gps_enabled", true)
                                        .commit();
                                if (onDialogYes != null) {
                                    onDialogYes.run();
                                }
                            }
                        })
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        preferences.edit().putBoolean("gps_enabled", false)
                                .commit();
                        if (onDialogNo != null) {
                            onDialogNo.run();
                        }
                    }
                })
                .create().show();

    }

    public void showGPSSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled with the back key. Its settings button asks
        // locationProvider to open the location settings and shows a message box when that call
        // returns false.
        builder.setMessage(R.string.gps_disabled_all_providers)
                .setCancelable(false)
                .setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (!locationProvider.launchGPSOptions()) {
                            DialogUtils.showMessageBox(MainActivity.this, getString(R.string.gps_fail_to_open_settings));
                        }
                    }
                }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Returns the controller held by the audio UI controller.
     */
    public AudioServiceController getAudioServiceController() {
        return this.audioUiController.getController();
    }

}
