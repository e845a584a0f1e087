/*
 * Manages full-screen interstitial ads through the AdMarvel SDK and a timer that decides when the
 * current screen should ask for one. createInterstitial creates an SDK interstitial, stores a
 * holder for it under its ad type and appends the holder to a FIFO request queue. The one shared
 * listener matches each SDK success or failure callback to the head of that queue, then calls the
 * holder's completion callback outside the lock. tryDisplayInterstitial shows a successfully
 * loaded ad and moves its holder to a close queue, and resume takes the oldest displayed holder
 * off that queue and runs its close callback. The poll timer counts a delay down in two-second
 * ticks and then forwards a request to the activity given to setCurrentActivity.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

/**
 * Ad interstitial  manager.
 *
 */
@Singleton
public class InterstitialController implements ObjectManager.ManagedObject {

    public static final String MAIN_IMAGE = "MainImage";

    /**
     * Poll states for the timer task. In POLL_NOT_STARTED a tick reloads the interval from
     * preferences or stops the timer; in POLL_WAIT_AND_REQUEST each tick subtracts pollTimerDiff
     * until the delay has run out.
     */
    private static final int POLL_NOT_STARTED = 0; // poll not started
    private static final int POLL_WAIT_AND_REQUEST = 1; // wait for pool is end and request interstitial

    public static final int TESTING_AD_LIB_AD_MARVEL = 0;
    public static final int TESTING_AD_LIB_MILLENIAL = 1;

    @Inject private LocationProvider locationProvider;
    @Inject private SmartLog slog;
    @Inject private TestingHelper testingHelper;
    @Inject private InterstitialPreferences interstitialPreferences;
    @Inject private MirabexHttpUtils mirabexHttpUtils;
    @Inject private StateController stateController;

    /**
     * Receives the poll's requestAdInterstitial calls; while null, a poll that comes due requests
     * nothing.
     */
    private WithInterstitialRequest activity;

    private Context appContext;
    /**
     * Set by the listener's launch callbacks so onCloseInterstitialAd can finish these activities.
     */
    private AdMarvelActivity interstitialActivity;
    private AdMarvelVideoActivity videoActivity;

    private boolean inited = false;

    /**
     * Holders whose SDK request has not been answered, oldest first. Each success or failure
     * callback is applied to the head, so answers must come back in the order the requests were
     * sent.
     */
    private LinkedList<InterstitialControllerAdHolder> intersititalRequestQueue = new LinkedList<InterstitialControllerAdHolder>();
    /**
     * Displayed holders, oldest first; each resume call closes only the head.
     */
    private LinkedList<InterstitialControllerAdHolder> intersititalCloseQueue = new LinkedList<InterstitialControllerAdHolder>();
    /**
     * Latest holder per ad type; a new request for the same type replaces the entry here even if
     * the older holder is still queued.
     */
    private HashMap<String,InterstitialControllerAdHolder> ads = new HashMap<String, InterstitialControllerAdHolder>();

    private InterstitialListener listener;
    /**
     * Null whenever no poll is running, which is what startPollIfNotRun checks.
     */
    private Timer pollTimer = null;
    private int pollState;
    /**
     * Milliseconds left before the poll comes due; the timer thread decrements it on every tick.
     */
    private long pollDelay;
    /**
     * One-shot flag, set by startPollTimer and cleared the first time the delay runs out.
     */
    private boolean skipNextInterstitialCall;



    /**
     * Colours handed to every new AdMarvelInterstitialAds; they keep their default 0 until
     * initialize has run.
     */
    private int backgroundColor;
    private int textBackgroundColor;
    private int textFontColor;
    private int texBorderColor;

    public void configure(Context context,
                          Object libData) {

    }

    /**
     * Only stages 2 and 3 do anything. The first such call does the whole setup, and later calls
     * only report to the testing hook, so a second initialize never resets the queues.
     */
    public void initialize(Context context, int stage) {
        if (stage == 2  || stage == 3 ) {
            if (!inited) {
                // if core was not initialize; need initialize...
                inited = true;

                appContext = context.getApplicationContext();
                // Injects this singleton's @Inject fields using the application context, before
                // slog and testingHelper are used below.
                RoboGuice.injectMembers(appContext, this);

                intersititalRequestQueue.clear();
                intersititalCloseQueue.clear();

                listener = new InterstitialListener(appContext);
                slog.i("setListener " + listener);

                // The SDK listener is set statically rather than per interstitial, so one listener
                // serves every request made by createInterstitial.
                AdMarvelInterstitialAds.setListener(listener);

                backgroundColor = Color.WHITE;
                // Both text colours resolve to the platform's transparent colour, so only the
                // white background and black font are visible.
                textBackgroundColor = appContext.getResources().getColor(android.R.color.transparent);
                textFontColor = Color.BLACK;
                texBorderColor = appContext.getResources().getColor(android.R.color.transparent);

                // Sets whether to enable redirection within Interstitial ads.
                AdMarvelInterstitialAds.setEnableClickRedirect(true);

                testingHelper.test(302, stage, inited );
                inited = true;
            } else {
                // inited was - continue.
                testingHelper.test(302, stage, true );
            }
        }
    }

    public boolean isInitialized() {
        return inited;
    }


    /**
     * Receives the SDK's static callbacks for all interstitials and updates the controller's
     * queues and activity fields; it keeps the application context only for debug toasts.
     */
    private class InterstitialListener implements AdMarvelInterstitialAds.AdMarvelInterstitialAdListener{

        private Context context;

        public InterstitialListener(Context context) {
            this.context = context;
        }

        /**
         * Called when an AdMarvel Activity is launched when a user clicks on an Ad within a
         * Fullscreen Ad.
         *
         * @param adMarvelActivity
         *            - AdMarvelActivity instance
         */
        @Override
        public void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity) {
            testingHelper.test(304, adMarvelActivity);

            if (testingHelper.isDebuging()) {
                LogFactory.get().i(InterstitialController.class, "onAdmarvelActivityLaunched");
                if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
                    CustomToast.showBigToast(context,"Admarvel Activity Launched");
                }
            }
            // Stored so that a later onCloseInterstitialAd can finish this activity.
            interstitialActivity = adMarvelActivity;

        }

        /**
         * Called when an AdmarvelVideoActivity is launched when a user clicks on an Ad within a
         * Fullscreen Ad.
         *
         * @param adMarvelVideoActivity
         *            - AdMarvelVideoActivity instance
         */
        @Override
        public void onAdMarvelVideoActivityLaunched(
                AdMarvelVideoActivity adMarvelVideoActivity) {
            testingHelper.test(303, adMarvelVideoActivity);
            if (testingHelper.isDebuging()) {
                LogFactory.get().i(InterstitialController.class, "onAdMarvelVideoActivityLaunched");
                if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
                    CustomToast.showBigToast(context,"Video Activity Launched");
                }
            }
            // Stored so that a later onCloseInterstitialAd can finish this activity.
            videoActivity = adMarvelVideoActivity;
        }

        /**
         * Called when an Ad is clicked within a Fullscreen Ad.
         *
         * @param url
         *            - Click URL of the Feed
         */
        @Override
        public void onClickInterstitialAd(String url) {
            testingHelper.test(305, url);
            if (testingHelper.isDebuging()) {
                LogFactory.get().i(InterstitialController.class, "onClickInterstitialAd, url=" + url);
                if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
                    CustomToast.showBigToast(context,"Click by ads, url=" + url);
                }
            }
        }

        /**
         * Called when an interstitialAd is dismissed (due to click or user).
         * Finishes the ad activities that are still open; the close callback
         * of the ad is run from resume().
         */

        @Override
        public void onCloseInterstitialAd() {
            testingHelper.test(306);

            if (testingHelper.isDebuging()) {
                if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
                    CustomToast.showBigToast(context,"on Close Interstitial (just close ad activity).");
                }

                LogFactory.get().i(InterstitialController.class, "onCloseInterstitialAd - not used, use resume" );
            }

            // auto close ads...
            if (videoActivity != null) {
                // The video activity is finished before the interstitial activity. Each field is
                // nulled so a repeated close does not finish the same activity twice.
                videoActivity.finish();
                videoActivity = null;
            }

            if (interstitialActivity != null) {
                interstitialActivity.finish();
                interstitialActivity = null;
            }
        }

        /**
         * Called in case of any failure that causes the failure to load the interstitial
         * Ad.
         *
         * @param sdkAdNetwork
         *            - {@link AdMarvelUtils.SDKAdNetwork} enum associated with the failure
         * @param key
         *            - key associated with the Ad
         * @param errorCode
         *            - Code describing the error
         * @param reason
         *            - Reason for the error
         */
        @Override
        public void onFailedToReceiveInterstitialAd(
                AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String key, int errorCode,
                AdMarvelUtils.ErrorReason reason) {

            // Stays null when no request is pending, so no completion callback runs in that case.
            InterstitialControllerAdHolder ad = null;

            // Locks the outer controller, the same monitor its synchronized methods use, so queue
            // changes cannot interleave with createInterstitial or tryDisplayInterstitial.
            synchronized(InterstitialController.this) {
                if (intersititalRequestQueue.size() == 0) {
                    // request queue is empty
                    if (testingHelper.isDebuging()) {
                        LogFactory.get().i(InterstitialController.class, "fail received: Request queue is Empty!!! sdk=" + sdkAdNetwork+", key=" + key + ", code=" + errorCode + ", reson" +  reason);

                        if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
                            CustomToast.showBigToast(context,"fail to receive Ads (Request queue is Empty. WTF!!!)");
                        }
                    }

                } else {
                    // The oldest pending holder is taken to be the failed request. Marking it
                    // complete but unsuccessful makes isRequestComplete true and makes
                    // tryDisplayInterstitial refuse it.
                    ad = intersititalRequestQueue.getFirst();

                    ad.adNetwork = sdkAdNetwork;
                    ad.adKey = key;
                    ad.isRequestComplete = true;
                    ad.isRequestSuccess = false;

                    if (testingHelper.isDebuging()) {
                        LogFactory.get().i(InterstitialController.class, "fail received: name=" + ad.key + "sdk=" + sdkAdNetwork+", key=" + key + ", code=" + errorCode + ", reson" +  reason);

                        if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
                            CustomToast.showBigToast(context,"fail to receive AdType=" + key + ", code=" + errorCode + ", reson" +  reason);
                        }
                    }

                    // Removing the head lets the next SDK callback match the next request in line.
                    intersititalRequestQueue.removeFirst();
                }
            }

            testingHelper.test(307, ad, sdkAdNetwork, key, errorCode, reason);
            slog.i("at the end of onFailedToReceiveInterstitialAd");

            // The callback runs after the synchronized block, so the caller's code runs without
            // holding the controller's monitor.
            if (ad != null && ad.onRequestComplete != null) {
                slog.i("befor call holder.onRequestComplete.onComplete(false); holder.onRequestComplete=" + ad.onRequestComplete);
                ad.onRequestComplete.onComplete(false);
            }
        }

        /**
         * Called once an Interstitial Ad is received.
         *
         * @param sdkAdNetwork
         *            - SDKNetwork value of the Ad
         * @param key
         *            - key associated with the Ad
         * @param ad
         *            - AdMarvel Instance returned from the Ad server
         */
        @Override
        public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String key, AdMarvelAd ad) {

            // Stays null when no request is pending, so no completion callback runs in that case.
            InterstitialControllerAdHolder adHolder = null;

            synchronized (InterstitialController.this) {

                if (intersititalRequestQueue.size() == 0) {
                    // received ad, but no request in queue
                    if (testingHelper.isDebuging()) {
                        LogFactory.get().i(InterstitialController.class, "received ad:  Request queue is Empty!!! sdk=" + sdkAdNetwork+", key=" + key + ", ad=" + ad);

                        if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
                            CustomToast.showBigToast(context,"Received ads (Request queue is Empty. WTF!!!)");
                        }
                    }
                } else {
                    // get target ad
                    adHolder = intersititalRequestQueue.getFirst();

                    adHolder.adNetwork = sdkAdNetwork;
                    adHolder.adKey = key;

                    adHolder.isRequestComplete = true;
                    adHolder.isRequestSuccess = true;
                    // The received AdMarvelAd is kept with network and key because
                    // displayInterstitial needs all three later.
                    adHolder.ad = ad;

                    // Removing the head lets the next SDK callback match the next request in line.
                    intersititalRequestQueue.removeFirst();

                    // information...
                    if (testingHelper.isDebuging()) {
                        LogFactory.get().i(InterstitialController.class, "received ad:  name=" + adHolder.key + ", sdk=" + sdkAdNetwork +", key=" + key+ ", ad=" + ad);
                        if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
                            CustomToast.showBigToast(context,"Received ad!!! :  adType=" + adHolder.key + ", sdk=" + sdkAdNetwork +", key=" + key);
                        }
                    }

                }
            }

            testingHelper.test(308, adHolder, sdkAdNetwork, key, ad);
            slog.i("at the end of onReceiveInterstitialAd");
            // call listener
            if (adHolder != null && adHolder.onRequestComplete != null) {
                slog.i("befor call holder.onRequestComplete.onComplete(true); holder.onRequestComplete=" + adHolder.onRequestComplete);
                // Called outside the lock; a caller may call tryDisplayInterstitial from here to
                // show the ad right away.
                adHolder.onRequestComplete.onComplete(true);
            }
        }

        /**
         * Called before an ad is requested for display.
         */
        @Override
        public void onRequestInterstitialAd() {
            testingHelper.test(309);
            if (testingHelper.isDebuging()) {
                LogFactory.get().i(InterstitialController.class, "onRequestInterstitialAd");
            }
        }

        /**
         * Called once an Interstitial Ad is displayed. It's unused now.
         */
        @Override
        public void onInterstitialDisplayed() {

        }
    }



    /**
     * return true if was receive ad and has start display it...
     * @param name - request name
     * @return         ad displayed
     */
    public synchronized boolean tryDisplayInterstitial(String name, Activity activity) {
        // Looks up the latest holder for this name. For example, a holder whose
        // onReceiveInterstitialAd has run is complete and successful and is displayed, returning
        // true. A holder still waiting, or one that failed, returns false and shows nothing.
        InterstitialControllerAdHolder ad = ads.get(name);

        slog.i("at start of tryDisplayInterstitial");
        testingHelper.test(310, name, activity, ad);

        if (ad != null && ad.isRequestComplete && ad.isRequestSuccess) {

            // Normally the receive callback has already dequeued the holder, and then this remove
            // changes nothing.
            intersititalRequestQueue.remove(ad);
            // Queued so that a later resume can close this ad and run its onClosed.
            intersititalCloseQueue.addLast(ad);

            if (testingHelper.isDebuging()) {
                LogFactory.get().i(InterstitialController.class, "display name=" + name + ", key=" + ad.adKey + ", adNetwork" +  ad.adNetwork + ", ad=" + ad.ad);
                if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
                    CustomToast.showBigToast(activity,"Display ad.  adType=" + name + ", key=" + ad.adKey );
                }
            }
            testingHelper.test(311, name, activity, ad);

            // Shows the ad on the given activity using the SDK instance created for this request
            // and the network, key and ad stored by onReceiveInterstitialAd.
            ad.interstitial.displayInterstitial(activity, ad.adNetwork, ad.adKey, ad.ad);


            slog.i("setShowingAd(true...");
            //put flag
            MirabexAppUtils.setShowingAd(true, activity.getApplicationContext());

            return true;

        } else {
            // no display
            if (testingHelper.isDebuging()) {
                LogFactory.get().i(InterstitialController.class, "fail to display name=" + name);

                if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
                    CustomToast.showBigToast(activity,"fail to display ads. adType=" + name );
                }
            }

            return false;
        }
    }

    /**
     * An unknown name reads as false, the same as a request that is still pending.
     */
    public synchronized boolean isRequestComplete(String name) {
        InterstitialControllerAdHolder ad = ads.get(name);
        if (ad != null) {
            return ad.isRequestComplete;
        }
        return false;
    }

    /**
     * False both for an unknown name and for a request that has not been answered yet.
     */
    public synchronized boolean isRequestSuccess(String name) {
        InterstitialControllerAdHolder ad = ads.get(name);
        if (ad != null) {
            return ad.isRequestSuccess;
        }
        return false;
    }

    /**
     * Takes the oldest displayed holder off the close queue, finishes any activities recorded on
     * it, then clears the showing flag and runs its close callback outside the lock.
     */
    public void resume(Context context) {
        LogFactory.get().i(InterstitialController.class, "resume");

        InterstitialControllerAdHolder ad = null;
        synchronized(this) {
            // With no displayed ad, nothing is closed, the showing flag is left as it is and no
            // callback runs.
            if (intersititalCloseQueue.size() == 0 ) {
                if (testingHelper.isDebuging()) {
                    LogFactory.get().i(InterstitialController.class, "resume: no ads" );
                }
            } else {
                ad = intersititalCloseQueue.getFirst();

                if (testingHelper.isDebuging()) {
                    LogFactory.get().i(InterstitialController.class, "resume: close,  name=" + ad.key );
                }
                if(ad.adActivity != null){
                    ad.adActivity.finish();
                }
                if(ad.adVideo != null){
                    ad.adVideo.finish();
                }
                intersititalCloseQueue.removeFirst();
            }
        }

        testingHelper.test(315, ad);
        slog.i("at the end of resume");
        // The showing flag is cleared and onClosed is run only when the holder has a close
        // callback.
        if (ad != null && ad.onClosed != null) {


            slog.i("setShowingAd(false...");
            //put flag
            MirabexAppUtils.setShowingAd(false, context);

            ad.onClosed.run();
        }
    }

    /**
     * Replaces the poll's target; passing null means later polls forward no request.
     */
    public void setCurrentActivity(WithInterstitialRequest activity) {
        testingHelper.test(317, this.activity, activity);
        this.activity = activity;
    }

    /**
     * Starts a poll that skips the start delay, but only if no timer exists. The null check is not
     * synchronized with the timer thread.
     */
    public void startPollIfNotRun(){
        testingHelper.test(325, pollTimer, pollState, pollDelay, false, true, prefs());
        if(pollTimer == null){
            startPollTimer(false, true);
        }
    }

    /**
     * Tick period in milliseconds, also used as the delay before the first tick.
     */
    private static final long pollTimerDiff = 2000l;

    /**
     * Example: a normal start (both flags false) with a show-delay preference of 30 gives
     * pollDelay 30000. Each 2000 ms tick subtracts 2000, and 30000 - 2000n <= 500 first holds at n
     * = 15, so the request goes out after about 30 seconds.
     */
    public void startPollTimer(boolean fromBackground, boolean ignoreDelayAfterStart) {

        testingHelper.test(324, pollTimer, pollState, pollDelay, fromBackground, ignoreDelayAfterStart, prefs());

        //Stops pollTimer if it runs
        stopPollTimer();

        String info = "";
        boolean fromBackgroundPollVal = fromBackground;
        // Preferences are read once here; changes made after this call only affect the poll
        // through the interval reloaded in POLL_NOT_STARTED.
        boolean skipAfterBackgroundPref = prefs().skipInterstitialAfterBackground().isIt();
        boolean skipFirstStart = prefs().skipInterstitialAfterVideo().isIt();
        boolean videoWasShown = prefs().showAdVideo().isIt();
        boolean wasDisplayedonce = prefs().adInterstitialOnceDisplayed().get();

        // After background, only the skip-after-background preference decides the skip. Otherwise
        // the first call is skipped only when a video was shown and the skip-after-video
        // preference is set.
        if (fromBackground) {
            fromBackgroundPollVal = true;

            skipNextInterstitialCall = skipAfterBackgroundPref;

            info += "will ";
            if (skipNextInterstitialCall) {
                info += "skip";
            } else {
                info += "show";
            }

            info += " next Ad after background. ";
        } else {

            skipNextInterstitialCall = videoWasShown && skipFirstStart;

            //Adds video info
            info += videoWasShown ? "Was video. " : "No video. ";

            info += skipFirstStart ? "Skip first start. " : "Not first start - play";
        }

        // poll interval when forced or after background, otherwise the start delay
        pollDelay = !ignoreDelayAfterStart && !fromBackgroundPollVal ? prefs().adInterstitialShowDelay().get() * 1000 :
                prefs().adInterstitialPool().get();

        // until an interstitial was once displayed, fall back to the start delay
        if ((pollDelay <= 0) && !wasDisplayedonce) {
            // For example, a poll preference of 0 before any poll request has been made falls back
            // to the start delay, 30 * 1000 = 30000 for a preference of 30.
            pollDelay = prefs().adInterstitialShowDelay().get() * 1000;
        }

        testingHelper.test(326, pollState, pollDelay, fromBackground, ignoreDelayAfterStart, prefs());

        // A non-positive delay after a request was once made starts no timer, and pollTimer stays
        // null. A non-positive delay with nothing requested yet still starts the timer, which
        // comes due on its first tick.
        if (pollDelay > 0 || !wasDisplayedonce) {
            info += fromBackgroundPollVal ? "Use poll = " : "Use delay =";
            info += pollDelay;
            //Starts pollTimer
            LogFactory.get().i(InterstitialController.class, "Timer: Start timer For : " + info );
            pollState = POLL_WAIT_AND_REQUEST;
            testingHelper.test(327, pollState, pollDelay, fromBackground, ignoreDelayAfterStart, prefs());
            // Timer runs the task on its own background thread, so pollState, pollDelay and
            // skipNextInterstitialCall are changed there without the controller's lock.
            pollTimer = new Timer("InterstitialPollTimer");
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    switch (pollState) {
                        case POLL_NOT_STARTED :
                            // check poll....
                            LogFactory.get().i(InterstitialController.class, "Start pooling");

                            // Reached on the tick after a request. A positive poll preference
                            // restarts the countdown, and zero or less cancels this timer from its
                            // own thread.
                            long startValue = prefs().adInterstitialPool().get();

                            if (startValue > 0) {
                                pollState = POLL_WAIT_AND_REQUEST;
                                pollDelay = startValue;

                                testingHelper.test(328, startValue, pollState, pollDelay, prefs());
                            } else {
                                testingHelper.test(328, startValue, pollState, pollDelay, prefs());
                                stopPollTimer();
                            }
                            break;

                        case POLL_WAIT_AND_REQUEST :
                            // Each run means one more pollTimerDiff of 2000 ms has passed.
                            pollDelay -= pollTimerDiff;

                            LogFactory.get().i(InterstitialController.class, "Timer: " + pollDelay + " before call!");

                            testingHelper.test(328, pollState, pollDelay, prefs());

                            // A remainder of 500 ms or less counts as expired. For example, 4500
                            // becomes 2500 and then 500, so the request goes out on the third
                            // tick.
                            if (pollDelay <= 500) {
                                boolean ownCall = false;

                                boolean oldVal = skipNextInterstitialCall;

                                if (skipNextInterstitialCall) {
                                    // The skip flag is used up on the first expiry, so only one
                                    // request is suppressed.
                                    skipNextInterstitialCall = false;
                                    //skip this call...
                                    LogFactory.get().i(InterstitialController.class, "Timer: skip interstitial calling!");
                                    ownCall = true;
                                }

                                // An alarm start suppresses the request without touching the skip
                                // flag.
                                if (stateController.isStartedForAlarm()) {
                                    //skip this call...
                                    LogFactory.get().i(InterstitialController.class, "Timer: skip next interstitial, beacuse : alarm.");
                                    ownCall = true;
                                }

                                testingHelper.test(329, pollState, 0, pollDelay, prefs(), ownCall, oldVal, stateController.isStartedForAlarm());

                                if (!ownCall) {
                                    LogFactory.get().i(InterstitialController.class, "Timer: Time  to CALL Interstitial!!!");
                                    requestAdInterstitial(null,"InterstitialController, by polling");

                                }
                                // prepare to restart interstitial...
                                pollState = POLL_NOT_STARTED;


                            }
                            break;
                    }
                }
            }, pollTimerDiff, pollTimerDiff);
        }

    }

    /**
     * Marks the preference on every poll request, whether or not an activity is set or an ad is
     * then shown. From then on, startPollTimer no longer falls back to the start delay when the
     * poll interval is not positive.
     */
    private void requestAdInterstitial(String param, String tag) {

        prefs().adInterstitialOnceDisplayed().set(true);

        testingHelper.test(330, activity, prefs());

        if(activity != null) {
            activity.requestAdInterstitial(param, tag);
        }
    }

    /**
     * Also runs on the timer thread from POLL_NOT_STARTED. It resets the state so the next
     * startPollTimer begins a fresh countdown.
     */
    public void stopPollTimer() {
        LogFactory.get().i(InterstitialController.class, "Timer : Pool timer was stopped.");

        testingHelper.test(323, pollTimer, pollState, 0);

        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        pollState = POLL_NOT_STARTED;
    }

    @Override
    public synchronized void dispose() {
        testingHelper.test(318, inited);
        stopPollTimer();

        // do for prevent leaks ...
        if (inited) {
            AdMarvelInterstitialAds.setListener(null);
            AdMarvelInterstitialAds.setEnableClickRedirect(false);
            ads.clear();
            inited = false;
        }
    }

    @Override
    public int getName() {
        return 1;
    }

    /**
     * Reports a request's result. It gets false at once when an ad is already showing, otherwise
     * the listener calls it once the SDK answers.
     */
    public interface OperationComplete {
        void onComplete(boolean success);
    }


    /**
     * Precondition: onReqestComplete must not be null while an ad is showing, because it is called
     * without a check. The whole method holds the controller lock, so the holder is queued before
     * any SDK callback can look for it.
     */
    public synchronized void createInterstitial(String adType, Context context, Map<String,Object> params, String partnerId, String siteId, OperationComplete onReqestComplete, Runnable onColse) {

        testingHelper.test(300, MirabexAppUtils.isShowingAd(), adType, partnerId, siteId, params);
        if (MirabexAppUtils.isShowingAd()) {
            // information debug
            LogFactory.get().i(InterstitialController.class, "Already showing ad "  + adType);
            // Runs on the caller's thread while the controller lock is held, and no SDK request is
            // made.
            onReqestComplete.onComplete(false);
        } else {

            LogFactory.get().i(InterstitialController.class, "Creating ad request "  + adType);

            // Each request gets its own SDK instance, built with the colours set in initialize,
            // and the holder keeps it for displayInterstitial.
            AdMarvelInterstitialAds interstitial = new AdMarvelInterstitialAds(context, backgroundColor, textBackgroundColor, textFontColor, texBorderColor);


            // prepare...
            InterstitialRequestInfo request = new InterstitialRequestInfo(adType, params, partnerId, siteId);

            // save it before send request!!!
            InterstitialControllerAdHolder adInfo = new InterstitialControllerAdHolder();
            adInfo.interstitial = interstitial;
            adInfo.key = request.key;
            adInfo.onRequestComplete = onReqestComplete;
            adInfo.onClosed = onColse;

            // Keyed by adType, so tryDisplayInterstitial and the isRequest methods see only the
            // newest request of each type.
            ads.put(adType, adInfo);

            // The holder's place in the queue decides which SDK callback it receives.
            intersititalRequestQueue.addLast(adInfo);

            interstitial.setEnableAutoScaling(true);

            slog.i("setListener " + listener);
            // The listener is installed again on every request because the SDK keeps one static
            // listener.
            AdMarvelInterstitialAds.setListener(listener);

            if (testingHelper.isDebuging()) {
                LogFactory.get().i(InterstitialController.class,
                        "request name=" +  request.key + ", partnerId=" +  request.partnerId+", siteId=" +  request.siteId+
                                " params=" +  request.targetParams );

                if (testingHelper.isEnabled(TestingHelper.FEATURE_SHOW_INTERSTITIAL_INFORMATION)) {
                    CustomToast.showBigToast(context,"Request interstitial adType=" + request.key + ", parthner=" +  request.partnerId + ", site=" +  request.siteId);
                }
            }

            Location location = null;
            if (locationProvider != null) {
                location = locationProvider.getCurrentLocation();
            }
            if (location != null) {
                String GEOLOCATION = "GEOLOCATION";
                String LOCATION_OBJECT = "LOCATION_OBJECT";
                // Adds two targeting entries. The first is latitude and longitude with six
                // decimals in US format, for example 52.520008,13.404954; the second is the
                // Location object itself.
                request.targetParams.put(GEOLOCATION, String.format(Locale.US,"%f,%f", location.getLatitude(), location.getLongitude()));
                request.targetParams.put(LOCATION_OBJECT, location);
            }

            AdMarvelInterstitialAds.setEnableClickRedirect(true);

            testingHelper.test(301, request);
            // Sent last, after the holder is queued; the answer arrives through
            // InterstitialListener.
            interstitial.requestNewInterstitialAd(context, request.targetParams, request.partnerId, request.siteId);
        }
    }

    public InterstitialPreferences prefs(){
        return interstitialPreferences;
    }
}
