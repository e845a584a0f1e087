/*
 * Builds and runs a slide-up main menu. It inflates a view flipper and builds a paged grid of
 * image buttons, three lines of three per page, from the navigation control's item list. Each
 * button's enabled and pressed images are loaded one after another on a single shared worker
 * thread, through an on-disk cache checked by md5, and results are posted back to the main thread.
 * A countdown keeps the grid hidden until every image load has reported in. One slot may host an
 * ad view; if the ad fails, the grid is rebuilt from the list without the ad. Touches on the paged
 * switcher are matched to buttons by hit rectangles and broadcast the chosen item, and a
 * one-second timer closes the open menu after about ten idle seconds.
 */
package com.mirabex.tunekast3.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.optimization.SimpleHorizontalCompressionDrawable;
import com.mirabex.tunekast3.optimization.SimpleTrimDrawable;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.FramedProgressBar;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.TunekastViewSwitcher;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.calculations.MainMenuCalculations;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.norvazo.cache.atlas.ImageDecoder;
import com.norvazo.cache.atlas.ImageLoader;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.StringUtils;
import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import roboguice.RoboGuice;

/**
 * Implements ClosableEntity through the volatile isClosed flag, which dispose sets first; worker
 * tasks and the ad-failure thread check it so they stop instead of touching views that dispose has
 * released.
 */
@SuppressLint("NewApi")
public class MenuController implements ClosableEntity {
    public static final String OPEN_MENU = "Open menu";
    public static final String CALL_STATION = "call station";
    public static final String SMS_STATION = "sms station";
    public static final String TEXT_STATION = "Text The Station";
    public static final String RECORD_MESSAGE_NAME = "Record message";
    public static final String DO_SHARE = "Share";
    public static final String RSS_ITEMS = "rss_list_display";
    public static final String CAR_MODE = "Car Mode";
    public static final String ALARM_MENU_NAME = "Alarm";
    public static final String EXIT = "Exit";
    /**
     * Values of menuState. changeMenuState maps CLOSE to flipper child 0 and OPEN to flipper child
     * 3; optionsButtonIsPressed toggles between the two.
     */
    public static final int CLOSE = 1;
    public static final int OPEN = 0;

    /**
     * Preference key that is written true once the first-open swipe hint starts, so the hint plays
     * only once across launches.
     */
    private static final String SHARED_IS_MENU_SWIPE_SHOWN = "SHARED_IS_MENU_SWIPE_SHOWED";

    /**
     * Broadcast action sent by clickedButton; the item's name travels under EXTRAS_MENU_ITEM.
     */
    public final static String ACTION_MENU_ITEM_CLICKED = "com.mirabex.SAMPLE_STATION.menuItemClicked";
    public final static String EXTRAS_MENU_ITEM = "com.mirabex.SAMPLE_STATION.menuItemExtras";

    public final static String TWEETS_MENU_NAME = "Tweets";
    public final static String NIELSEN_MENU_NAME = "Nielsen";
    public final static String PODCAST_SHOWS_MENI_NAME = "podcast_shows";
    public final static String WEATHER_MENU_NAME = "Weather";
    public final static String PODCAST_MENU_NAME = "Podcasts";
    public final static String PLAYLIST_MENU_NAME = "Playlist";
    public final static String TWITTER_MENU_NAME = "Twitter";
    public final static String FACEBOOK_MENU_NAME = "Facebook";
    public final static String FB_MENU_NAME = "FB";
    public final static String YOUTUBE_MENU_NAME = "Youtube";
    public final static String SCHEDULE_MENU_NAME = "Schedule";
    public final static String DOWNLOADS_MENU_NAME = "Downloads";
    public final static String VIDEOS_MENU_NAME = "Videos";
    public final static String MOSTPLAYED_MENU_NAME = "Most Played";
    public final static String MULTI_STATION_MENU_NAME = "Stations";


    /**
     * One worker thread, so background jobs run strictly in submission order: the menu background
     * job first, then each button's enabled load followed by its pressed load.
     */
    private static final int THREAD_POOL_SIZE = 1;

    /**
     * Arguments to changeButtonState, which maps them onto the drawable states state_pressed and
     * state_enabled.
     */
    private final static int BUTTON_PRESSED = 0;
    private final static int BUTTON_UNPRESSED = 1;
    /**
     * Bitmap format passed to the image decoder and to the drawable builders in both cache
     * loaders.
     */
    private final static Bitmap.Config GRAPHICS_FORMAT = Bitmap.Config.ARGB_8888;
    private final static Bitmap.Config BUTTONS_GRAPHICS_FORMAT = Bitmap.Config.ARGB_8888;


    @Inject
    private SmartLog sl;

    @Inject
    private ImageDecoder imageDecoder;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private UiCalculations uiCalculations;

    @Inject
    private AdMarvelFactory adMarvelFactory;

    /**
     * Activity used for inflation, resources, preferences and broadcasts; dispose nulls it.
     */
    private Activity context;

    private NavigationControl navigationControl;
    private ViewFlipper menuViewFlipper;
    private ViewGroup rootView;
    private RelativeLayout adButtonFrame;
    private View menuCloseFrame;
    private FrameLayout menuOpenFrame;
    private FrameLayout menuOpenButtonsFrame;

    private AdMarvelView adButtonView;
    private HandlerWrapper handlerWrapper;
    private Timer openMenuTimer = null;
    /**
     * Ad view width in pixels, taken from the item width once the menu sizes are known; zero until
     * then.
     */
    private int adViewWidth = 0;
    /**
     * Height of one button line in pixels. It is zero until the background job posts the sizes,
     * and buttons must not be built before that.
     */
    private int menuOpenLineHeight = 0;
    private int menuOpenButtonsMargin = 0;
    /**
     * Image loads still outstanding before the grid may be shown. It is decremented on the main
     * thread and read in a busy-wait on the ad-failure thread, hence volatile.
     */
    private volatile int buttonsCounting = 0;
    /**
     * Idle milliseconds since the last touch or state change. The timer thread adds to it and
     * touch handlers reset it.
     */
    private volatile int openMenuTimerCount = 0;

    private FramedProgressBar framedProgressBar;
    private TunekastViewSwitcher viewSwitcher;

    /**
     * Selects which item list is used. It is true at start and turned false when the ad request
     * fails, which triggers a rebuild.
     */
    private boolean withAd = true;
    /**
     * One list per switcher page, in page order, so index i is the button list of screen i.
     * Entries are ImageViews for real items and plain Views for "empty" items; padding frames are
     * not in it.
     */
    private List<List<View>> menuOpenButtons = new ArrayList<List<View>>();

    private ViewGroup _parentView;

    private Animation blureShowAnimation;
    /**
     * One-shot flags set by changeMenuState and consumed by the flipper animation start listeners.
     */
    private boolean needShowMenuBackground = false;
    private boolean needHideMenuBackground = false;

    private int menuState;
    /**
     * Set by dispose and read from worker threads, so it is volatile.
     */
    private volatile boolean isClosed;

    /**
     * True once the swipe hint has run. It is loaded from preferences in the constructor, so a
     * fresh install starts with false.
     */
    private boolean menuSwipeAnimationIsShown = true;

    /**
     * Screen the swipe hint has moved to. Zero means the hint is not running; onScreenSwitched
     * advances it.
     */
    private int currentSwipeAnimaedScreem = 0;


    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Shared by all instances through getExecutor.
     */
    private static Executor executor;

    /**
     * Call order matters: members are injected before anything uses them, and the count is set
     * before initializeUi queues the job that builds buttons and pays into it. Touch listeners
     * need the two frames that initializeUi looks up synchronously, and the idle timer starts
     * last.
     */
    public MenuController(final Activity context, final NavigationControl navigationControl, final ViewGroup rootView) {
        this.context = context;
        this.navigationControl = navigationControl;
        this.rootView = rootView;
        RoboGuice.injectMembers(context, this);
        // Handler on the main looper, so runnables posted from the worker, the timer or the
        // ad-failure thread run on the UI thread.
        this.handlerWrapper = new HandlerWrapper(context, new Handler(Looper.getMainLooper()), this);
        this.initializeButtonsCounting();
        this.initializeUi();
        this.initializeTouchListeners();
        // Defaults to false, so the hint plays on the first open after install.
        this.menuSwipeAnimationIsShown = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHARED_IS_MENU_SWIPE_SHOWN, false);
        this.framedProgressBar = null;
        this.startOpenMenuTimer();
    }

    /**
     * Clean all references
     */
    public void dispose() {
        // Set first, so queued worker jobs and the ad-failure busy-wait return early instead of
        // using the references cleared below.
        isClosed = true;
        handlerWrapper.dispoce();

        if (menuViewFlipper != null) {
            menuViewFlipper.setInAnimation(null);
            menuViewFlipper.setOutAnimation(null);
            menuViewFlipper.removeAllViews();
        }

        // Stops the one-second ticks so no close is posted after teardown.
        cancelOpenMenuTimer();

        if (viewSwitcher != null) {
            viewSwitcher.removeAllViews();
            viewSwitcher.setOnScreenSwitchListener(null);
        }

        // Detaches each button's drawable and touch listener before the page lists are emptied.
        if (menuOpenButtons != null) {
            for (List<View> sublist : menuOpenButtons) {
                for (View view : sublist) {
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageDrawable(null);
                    }
                    view.setOnTouchListener(null);
                }

                sublist.clear();
            }

            menuOpenButtons.clear();
        }

        if (adButtonView != null) {
            adButtonView.setListener(null);
            adButtonView.removeAllViews();
            adButtonView = null;
        }

        if (menuOpenFrame != null) {
            menuOpenFrame.removeAllViews();
            menuOpenFrame.setOnTouchListener(null);
            menuOpenFrame.setBackgroundDrawable(null);
        }

        if (_parentView != null) {
            _parentView.removeAllViews();
        }

        if (menuOpenButtonsFrame != null) {
            menuOpenButtonsFrame.removeAllViews();
        }

        if (menuCloseFrame != null) {
            menuCloseFrame.setOnTouchListener(null);
            menuCloseFrame.setBackgroundDrawable(null);
        }

        if (framedProgressBar != null) {
            framedProgressBar.setProgressDrawable(null);
            framedProgressBar.setCurrDrawable(null);
            framedProgressBar = null;
        }

        imageLoader = null;
        imageDecoder = null;

        _parentView = null;
        rootView = null;
        menuViewFlipper = null;
        menuCloseFrame = null;
        menuOpenFrame = null;
        menuOpenButtonsFrame = null;
        adButtonFrame = null;
        context = null;
        navigationControl = null;
        openMenuTimer = null;
        viewSwitcher = null;
        menuOpenButtons = null;

        System.gc();
    }

    public int getMenuState() {
        return menuState;
    }

    public void setMenuState(int menuState) {
        this.menuState = menuState;
    }

    /**
     * Both initializeButtonsCounting and insertOpenMenuButtons read this list, so the count and
     * the built buttons always come from the same list for a given value of withAd.
     */
    private List<MenuItem> getActualMenuList() {
        return withAd ? navigationControl.getMenuItems() : navigationControl.getMenuItemsWithoutAd();
    }

    /**
     * Sets how many image loads must finish before the menu is shown. Each item counts two, for
     * its enabled and its pressed image. The "ad" item pays its two back at once in
     * finishAdButtonLoading. For example, 7 items start the count at 14, and the menu appears only
     * when it reaches 0. An "empty" item loads no image, so it counts nothing.
     */
    private void initializeButtonsCounting() {
        int count = 0;
        for (MenuItem item : this.getActualMenuList()) if (!item.getName().equals("empty")) count++;
        // every button waits for two images: enabled and focused
        this.buttonsCounting = count * 2;
        LogFactory.get().i(MenuController.class, "buttonsCounting = " + buttonsCounting);
    }

    /**
     * The structure is set up synchronously. Sizes and the background drawable are fetched on the
     * worker, and the buttons are built back on the main thread once the sizes arrive.
     */
    private void initializeUi() {

        // Container in the root view that holds the flipper and, later, the ad frame.
        this._parentView = (ViewGroup) this.rootView.findViewById(R.id.menuFrame);

        menuViewFlipper = (ViewFlipper) LayoutInflater.from(this.context).inflate(R.layout.menu, null);

        // Shown-child changes run the close animation on the incoming child and the open animation
        // on the outgoing one. The two listeners below drive the ad frame, the dimmed background
        // and the swipe hint.
        menuViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this.context, R.anim.close_menu));
        menuViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this.context, R.anim.open_menu));

        // Close path: the ad frame stays hidden, and the background is dropped at the start when
        // changeMenuState(CLOSE) asked for it.
        menuViewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (adButtonFrame != null) adButtonFrame.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                if (adButtonFrame != null) adButtonFrame.setVisibility(View.GONE);
                if (needHideMenuBackground) {
                    needHideMenuBackground = false;
                    menuCloseFrame.setVisibility(View.GONE);
                }
            }
        });

        // Open path: the background fades in at the start. At the end, after 300 ms, the ad frame
        // is shown if the open menu sits on the ad's page, and the first-run swipe hint may be
        // queued.
        menuViewFlipper.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (adButtonFrame != null) adButtonFrame.setVisibility(View.GONE);

                handlerWrapper.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (adButtonFrame != null) adButtonFrame.setVisibility(View.GONE);

                        // getAdButtonPage is -1 when no page holds an ad slot. In that case this
                        // branch is never taken, so the hint and the ad frame only start from the
                        // ad's page.
                        if (getMenuState() == MenuController.OPEN && viewSwitcher.getCurrentScreen() == getAdButtonPage()) {

                            if (!menuSwipeAnimationIsShown) {
                                handlerWrapper.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Checked again after 500 ms, because the flag may have
                                        // changed; the hint also needs at least two pages to swipe
                                        // through.
                                        if (!menuSwipeAnimationIsShown && viewSwitcher.getChildCount() > 1) {

                                            if (adButtonFrame != null) adButtonFrame.setVisibility(View.GONE);

                                            // The flag is stored before the hint runs, so a hint
                                            // that is interrupted is still not replayed on the
                                            // next launch.
                                            PreferenceManager.getDefaultSharedPreferences(context)
                                                    .edit()
                                                    .putBoolean(SHARED_IS_MENU_SWIPE_SHOWN, true)
                                                    .commit();

                                            // The hint begins by moving to screen 1; each later
                                            // onScreenSwitched call advances it one screen.
                                            currentSwipeAnimaedScreem = 1;
                                            viewSwitcher.doActionDownForSwipeAnimation(currentSwipeAnimaedScreem);
                                        }
                                    }
                                }, 500);
                            }
                            // The frame is re-sized before it is shown, because the ad view may
                            // have resized it when the ad arrived.
                            if (withAd && adButtonFrame != null && viewSwitcher.getCurrentScreen() == getAdButtonPage()) {
                                setupAdButtonFrameSize();

                                adButtonFrame.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (adButtonFrame != null) adButtonFrame.setVisibility(View.GONE);
                        }

                    }
                }, 300);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {

                if (adButtonFrame != null) adButtonFrame.setVisibility(View.GONE);

                if (needShowMenuBackground) {
                    needShowMenuBackground = false;
                    menuCloseFrame.setVisibility(View.VISIBLE);
                    menuCloseFrame.startAnimation(blureShowAnimation);
                }
            }
        });

        this.menuCloseFrame = this.rootView.findViewById(R.id.menuFrameBackground);

        this.menuOpenFrame = (FrameLayout) this.menuViewFlipper.findViewById(R.id.menuOpenFrame);

        ((TextView) this.menuOpenFrame.findViewById(R.id.menuVersionText))
                .setText(MirabexAppUtils.getVersionForSplash(context));

        this.blureShowAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fade_in);

        // Resource and size lookups run on the worker. Since the worker has one thread, this job
        // finishes before any button image job, which is queued only from the runnable it posts.
        this.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // disposed before the worker came to it: nothing is left to build
                if (isClosed) return;
                final Drawable drawable = context.getResources().getDrawable(R.drawable.main_menu_background);
                final MainMenuCalculations sizes = (MainMenuCalculations) uiCalculations.getCalculation(R.id.menuFrame);

                handlerWrapper.post(new Runnable() {

                    @Override
                    public void run() {
                        // Menu panel size comes from the precomputed calculations, anchored to the
                        // bottom and inset by the side margin.
                        FrameLayout.LayoutParams _params;
                        _params = new FrameLayout.LayoutParams(sizes.getMenuWidth(), sizes.getMenuHeight(), Gravity.BOTTOM);
                        _params.leftMargin = sizes.getSidesMargin();
                        menuOpenFrame.setLayoutParams(_params);
                        menuOpenFrame.setBackgroundDrawable(drawable);

                        updateParentViews();
                        // These three sizes must be set before initializeAdButtonUi and
                        // insertOpenMenuButtons, which size the ad frame and the button lines from
                        // them.
                        menuOpenButtonsMargin = sizes.getSidesMargin();
                        menuOpenLineHeight = sizes.getItemHeight();
                        adViewWidth = sizes.getItemWidth();

                        // The ad frame must exist before the buttons are built, because
                        // insertOpenMenuButtons tags it with the page of the ad slot.
                        initializeAdButtonUi();
                        insertOpenMenuButtons();

                        // Starts closed on flipper child 0. The grid itself appears only when
                        // showMenuView sees the count reach zero.
                        changeMenuState(CLOSE);
                    }
                });
            }
        });

        // The flipper is attached right away; the panel contents are filled in later by the posted
        // runnable.
        this._parentView.addView(this.menuViewFlipper);
    }

    /**
     * Sizes the ad frame to the item cell less 3 px and offsets it by the margins plus 5 px. For
     * example, itemWidth 200, line height 150, side margin 10 and content margin 8 give a 197×147
     * frame at left 23, top 13.
     */
    private void setupAdButtonFrameSize() {
        MainMenuCalculations sizes = (MainMenuCalculations) uiCalculations.getCalculation(R.id.menuFrame);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.adViewWidth - 3, menuOpenLineHeight - 3, Gravity.LEFT | Gravity.TOP);
        params.setMargins(
                sizes.getSidesMargin() + sizes.getContentMargin() + 5,
                sizes.getContentMargin() + 5,
                0,
                0);

        this.adButtonFrame.setLayoutParams(params);
    }

    /**
     * Inflates the ad frame over the menu, wires its listener and requests an ad. On failure the
     * grid is rebuilt without the ad slot.
     */
    private void initializeAdButtonUi() {
        this.adButtonFrame = (RelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.ad_button, null);

        this._parentView.addView(this.adButtonFrame);
        this.adButtonView = (AdMarvelView) adButtonFrame.findViewById(R.id.ad_button_view);
        adButtonView.setEnableAutoScaling(true);

        this.setupAdButtonFrameSize();

        this.adButtonView.setListener(new AdMarvelView.AdMarvelViewListener() {
            @Override
            public void onRequestAd(AdMarvelView arg0) {
            }

            @Override
            public void onReceiveAd(AdMarvelView arg0) {

                withAd = true;
                // Fits the received ad to the cell width and to the line height less 20 px.
                AdMarvelFactory.setFillParent_hackMenuAd(arg0, adViewWidth, menuOpenLineHeight - 20);

                adButtonView.buildDrawingCache(true);
            }

            @Override
            public void onFailedToReceiveAd(AdMarvelView arg0, int arg1, AdMarvelUtils.ErrorReason arg2) {

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // Busy-waits off the main thread until every pending image load of the
                        // current build has paid its slot. Rebuilding earlier would reset the
                        // count while old callbacks are still arriving. If a load returns null
                        // this loop only ends when the menu is disposed, and then nothing is rebuilt.
                        while (buttonsCounting != 0 && !isClosed) {
                            Thread.yield();
                        }
                        if (isClosed) return;

                        handlerWrapper.post(new Runnable() {

                            @Override
                            public void run() {
                                // withAd must change before the count is reset and the grid
                                // rebuilt, so that both read the ad-free list.
                                withAd = false;
                                initializeButtonsCounting();
                                insertOpenMenuButtons();
                            }
                        });
                    }
                }, "CreatingMenuButtonsThread").start();
            }

            @Override
            public void onExpand() {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onClickAd(AdMarvelView arg0, String arg1) {
                sl.i("setShowingAd(true...");
                MirabexAppUtils.setShowingAd(true, MenuController.this.context.getApplicationContext());
            }
        });

        // Empty defaults are used when the first item is not the ad slot.
        String adParameters = "";
        String adSiteId = "";
        String adPartnerId = "";

        // Reads the full list even when withAd is false, because the ad parameters only live on
        // that list's first item.
        MenuItem adItem = this.navigationControl.getMenuItems().get(0);

        if (adItem.getName().equals("ad")) {
            adParameters = adItem.getAdParameters();
            adSiteId = adItem.getAdSiteId();
            adPartnerId = adItem.getAdPartnerId();
        }

        Map<String, Object> params = MirabexAppUtils.createMapFromAdParameters(adParameters);
        this.adMarvelFactory.setAdditionalParams(params);
        this.adButtonView.requestNewAd(params, adPartnerId, adSiteId, this.context);
    }

    /**
     * Page index stored on the ad frame by insertOpenMenuButtons, or -1 when no page holds an "ad"
     * item.
     */
    private int getAdButtonPage() {
        int result = -1;

        Integer pageNumber = (Integer) adButtonFrame.getTag(R.id.ad_button_position);

        if (pageNumber != null) {
            result = pageNumber;
        }

        return result;
    }

    /**
     * Both the flipper and its parent fill the width, wrap their height and sit at the bottom.
     */
    private void updateParentViews() {
        FrameLayout.LayoutParams _params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        _params.gravity = Gravity.BOTTOM;
        this.menuViewFlipper.setLayoutParams(_params);
        this._parentView.setLayoutParams(_params);
    }

    /**
     * Reached only from a decrement that takes the count from above zero, so the grid frame is
     * added at most once per build; insertOpenMenuButtons removes the old frame before a rebuild.
     * If every item is "empty", the count starts at 0 and this is never reached.
     */
    private void showMenuView() {
        if (this.buttonsCounting == 0) {
            this.menuViewFlipper.setVisibility(View.VISIBLE);
            this.menuOpenFrame.addView(this.menuOpenButtonsFrame);
        }
    }

    /**
     * The ad slot loads no images, so it pays both of its slots at once; for example, 14 becomes
     * 12. It is called on the main thread while the ad button is created.
     */
    private void finishAdButtonLoading() {
        if (this.buttonsCounting > 0) {
            this.buttonsCounting -= 2;
            this.showMenuView();
        }
    }

    /**
     * Called from runnables posted to the main thread, once per successful image load. A load that
     * returns null never pays, so the grid stays hidden.
     */
    private synchronized void finishButtonLoading() {
        if (this.buttonsCounting > 0) {
            this.buttonsCounting--;
            this.showMenuView();
        }
    }

    /**
     * The dimmed background closes the menu on release. The panel closes it when the release falls
     * in a band of its measured height.
     */
    private void initializeTouchListeners() {
        this.menuCloseFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    if (menuCloseFrame.getVisibility() == View.VISIBLE)
                        changeMenuState(CLOSE);
                }
                return true;
            }
        });

        this.menuOpenFrame.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                boolean returnValue = true;
                if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    // For a panel 1000 px tall, the band runs from 166 to 245 px. A release at
                    // y=200 closes the menu, y=100 returns false so the touch falls through, and
                    // y=500 is consumed with no action.
                    int topMarigin = (int) (menuOpenFrame.getMeasuredHeight() * 0.1669);
                    int closeHeight = (int) (menuOpenFrame.getMeasuredHeight() * 0.2452);

                    float y = arg1.getY();

                    if (y >= topMarigin) {
                        if (y <= closeHeight) {
                            changeMenuState(CLOSE);
                        }
                    } else {
                        returnValue = false;
                    }
                }

                return returnValue;
            }
        });
    }

    /**
     * Finds the button under a touch on the current screen. x is tested against the button's hit
     * rect and y against its line's hit rect, with strict bounds, so a touch on an edge misses.
     * Non-ImageView entries are skipped, and when several buttons match, the last one wins.
     */
    private View getClickedView(float x, float y) {
        View result = null;


        // Relies on menuOpenButtons index i matching switcher child i.
        List<View> pageButtons = this.menuOpenButtons.get(this.viewSwitcher.getCurrentScreen());


        for (int i = 0; i < pageButtons.size(); i++) {
            View pageButton = pageButtons.get(i);
            if (!(pageButton instanceof ImageView)) continue;

            Rect pageButtonOutRect = new Rect();
            pageButton.getHitRect(pageButtonOutRect);

            if (x <= pageButtonOutRect.left || x >= pageButtonOutRect.right)
                continue;

            LinearLayout parentView = (LinearLayout) pageButton.getParent();
            parentView.measure(0, 0);

            Rect parentViewOutRect = new Rect();

            parentView.getHitRect(parentViewOutRect);

            if (y <= parentViewOutRect.top || y >= parentViewOutRect.bottom) {
                continue;
            } else {
                result = pageButton;
            }
        }

        return result;
    }

    /**
     * A new switcher is created on each build. Its listener turns taps into press feedback and
     * clicks, clears press states while scrolling, and tracks the ad frame, the swipe hint and the
     * page dots on each switch.
     */
    private TunekastViewSwitcher createViewSwitcher() {
        this.viewSwitcher = new TunekastViewSwitcher(this.context);

        viewSwitcher.setOnScreenSwitchListener(new TunekastViewSwitcher.OnScreenSwitchListener() {

            @Override
            public void onSingleTouchEvent(MotionEvent motionEvent) {
                // Any touch restarts the idle countdown used by the timer.
                openMenuTimerCount = 0;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The press highlight is shown on down, while the click itself is sent on
                        // up.
                        ImageView selectedView = (ImageView) getClickedView(motionEvent.getX(), motionEvent.getY());

                        if (selectedView != null) {
                            changeButtonState(selectedView, BUTTON_PRESSED);
                        }
                    }
                    break;
                    // Plays the click sound and sends the item on release. Empty slots give no
                    // view; the ad slot has no tag and is skipped by the null check in clickedButton.
                    case MotionEvent.ACTION_UP: {
                        ImageView selectedView = (ImageView) getClickedView(motionEvent.getX(), motionEvent.getY());

                        if (selectedView != null) {
                            AudioServiceController.playClickSound();
                            changeButtonState(selectedView, BUTTON_UNPRESSED);
                            MenuItem menuItem = (MenuItem) selectedView.getTag();
                            clickedButton(menuItem);
                        }
                        break;
                    }
                }

            }

            // A scroll cancels any press: every button on every page goes back to the enabled
            // state, and the ad frame is hidden until a switch settles.
            @SuppressWarnings("unchecked")
            @Override
            public void onScrollingEvent(MotionEvent motionEvent) {

                if (adButtonFrame != null) {
                    adButtonFrame.setVisibility(View.GONE);
                }

                openMenuTimerCount = 0;
                for (int pageNumber = 0; pageNumber < menuOpenButtons.size(); pageNumber++) {

                    List<View> pageOpenButtons = menuOpenButtons.get(pageNumber);

                    for (int buttonNumber = 0; buttonNumber < pageOpenButtons.size(); buttonNumber++) {

                        if (pageOpenButtons.get(buttonNumber) instanceof ImageView) {
                            ImageView pageButton = (ImageView) pageOpenButtons.get(buttonNumber);
                            changeButtonState(pageButton, BUTTON_UNPRESSED);
                        }
                    }
                }
            }

            @Override
            public void onScreenSwitched(int currentScreen) {

                // The ad frame shows only with the ad list, on the ad's page, while the menu is
                // open.
                if (withAd && adButtonFrame != null && currentScreen == getAdButtonPage() && getMenuState() == OPEN) {
                    adButtonFrame.setVisibility(View.VISIBLE);
                } else {
                    adButtonFrame.setVisibility(View.GONE);
                }

                // The hint moves one screen on each switch until it passes the last one, then
                // returns to screen 0 after 200 ms. With 3 pages: start at 1; the next switch
                // makes it 2, which is below 3, so it moves there; the switch after makes it 3,
                // which ends the hint.
                if (!menuSwipeAnimationIsShown && currentSwipeAnimaedScreem > 0) {
                    currentSwipeAnimaedScreem++;
                    if (currentSwipeAnimaedScreem >= viewSwitcher.getChildCount()) {
                        handlerWrapper.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                viewSwitcher.doActionDownForSwipeAnimation(0);

                                if (framedProgressBar != null) {
                                    framedProgressBar.setCurrent(0);
                                }

                                menuSwipeAnimationIsShown = true;
                            }
                        }, 200);

                    } else {
                        viewSwitcher.doActionDownForSwipeAnimation(currentSwipeAnimaedScreem);

                        if (framedProgressBar != null) {
                            framedProgressBar.setCurrent(currentScreen);
                        }
                    }
                }

                // Dots follow the screen on every switch.
                if (framedProgressBar != null) {
                    framedProgressBar.setCurrent(currentScreen);
                }

            }
        });

        return this.viewSwitcher;
    }

    /**
     * Rebuilds the whole grid from the current list: it detaches the old frame, clears the page
     * lists, creates a new switcher and fills pages of nine. The new frame is attached by
     * showMenuView once the count reaches zero.
     */
    private void insertOpenMenuButtons() {

        if (this.menuOpenButtonsFrame != null) {
            this.menuOpenFrame.removeView(this.menuOpenButtonsFrame);
        }

        menuOpenButtons.clear();

        this.menuOpenButtonsFrame = new FrameLayout(this.context);
        FrameLayout.LayoutParams _params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
        _params.topMargin = this.menuOpenButtonsMargin;

        this.menuOpenButtonsFrame.setLayoutParams(_params);

        this.viewSwitcher = this.createViewSwitcher();


        int menuItemsCount = this.getActualMenuList().size();
        // Pages are rounded up. For example, 11 items give 11/9 = 1 plus one page for the
        // remainder of 2, so 2 pages; the second holds items 9 and 10 plus seven padding frames.
        int pageCount = (menuItemsCount / 9);

        if (menuItemsCount % 9 > 0) {
            pageCount++;
        }

        // each page holds 3 lines of 3 buttons
        for (int i = 0, n = 0; i < pageCount; i++) {

            LinearLayout buttonsLayout = new LinearLayout(this.context);
            buttonsLayout.setOrientation(LinearLayout.VERTICAL);

            // n is the list index of the page's first slot; it moves by nine per page.
            int bottomBorder = n + 9;

            List<View> pageMenuButtons = new ArrayList<View>();

            for (int j = n; j < bottomBorder; j += 3) {
                LinearLayout lineLayout = new LinearLayout(this.context);
                lineLayout.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams _lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.menuOpenLineHeight, 17);

                for (int k = j; k < j + 3; k++) {
                    // Slots past the end get fixed-size empty frames, so a partly filled last page
                    // keeps the grid shape.
                    if (k < menuItemsCount) {
                        MenuItem anotherMenuItem = this.getActualMenuList().get(k);

                        // Records which page holds the ad slot, for the visibility checks.
                        if (anotherMenuItem.getName().equals("ad")) {
                            if (this.adButtonFrame != null) {
                                this.adButtonFrame.setTag(R.id.ad_button_position, i);
                            }
                        }

                        // Built without its own touch listener; touches reach buttons through the
                        // switcher and getClickedView.
                        View buttonView = this.createButton(anotherMenuItem, false);
                        pageMenuButtons.add(buttonView);
                        lineLayout.addView(buttonView, _lineParams);

                    } else {

                        final MainMenuCalculations sizes = (MainMenuCalculations) uiCalculations.getCalculation(R.id.menuFrame);
                        lineLayout.addView(this.createEmptyFrame(sizes.getItemWidth(), this.menuOpenLineHeight));
                    }
                }

                buttonsLayout.addView(lineLayout);
            }

            VerticalViewAdapter.disableDrawingCaches(buttonsLayout);

            // Added in page order alongside the switcher child, which keeps the two indexes
            // aligned.
            this.menuOpenButtons.add(pageMenuButtons);

            this.viewSwitcher.addView(buttonsLayout);

            n = bottomBorder;
        }

        FrameLayout.LayoutParams buttonsLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        this.menuOpenButtonsFrame.addView(this.viewSwitcher, buttonsLayoutParams);

        // The dot indicator is added only when there is more than one page.
        if (pageCount > 1) {
            insertProgressBar(pageCount);
        }
    }

    /**
     * Dot indicator at the bottom of the grid frame: the selected and normal drawables, one dot
     * per page, with spacing and height taken from dimension resources.
     */
    private void insertProgressBar(int pageCount) {

        this.framedProgressBar = new FramedProgressBar(context);
        this.framedProgressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.circle_selected));

        this.framedProgressBar.setCurrDrawable(context.getResources().getDrawable(R.drawable.circle));
        this.framedProgressBar.setDrawGravity(Gravity.CENTER);

        this.framedProgressBar.setCount(pageCount);

        int defaultDotHeight = (int) context.getResources().getDimension(R.dimen.dot_height);
        int defaultDotMargins = (int) context.getResources().getDimension(R.dimen.dot_padding);

        this.framedProgressBar.setDrawXPadding(defaultDotMargins);

        FrameLayout.LayoutParams progressBarParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultDotHeight, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        this.framedProgressBar.setLayoutParams(progressBarParams);

        this.menuOpenButtonsFrame.addView(this.framedProgressBar, progressBarParams);
    }

    /**
     * Builds one cell. "empty" gives a plain View. "ad" gives an invisible ImageView and pays its
     * count at once. Any other item gives an ImageView tagged with its item, whose two images are
     * loaded on the worker; each success posts one payment to the main thread.
     */
    private View createButton(final MenuItem menuItem, boolean withOwnTouchEvent) {
        View result = new View(this.context);

        if (!menuItem.getName().equals("empty")) {
            final ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.menu_item, null);

            if (menuItem.getName().equals("ad")) {
                imageView.setVisibility(View.INVISIBLE);
                this.finishAdButtonLoading();
            } else {

                imageView.setTag(menuItem);

                final StateListDrawable states = new StateListDrawable();

                this.getExecutor().execute(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        // a load still queued or half done when the menu is disposed has nothing left to load with
                        if (isClosed) return;

                        Drawable drawable;

                        // The cache name is the item name plus "_enabled", so each item keeps its
                        // own cached directory and stored hash.
                        drawable = loadSimpleTrimDrawable(
                                context,
                                menuItem.getEnableUrl(),
                                menuItem.getName() + "_enabled",
                                menuItem.getEnableMd5(),
                                imageLoader,
                                imageDecoder);

                        if (drawable != null) {

                            // The enabled state is added on the worker thread, before the list is
                            // handed to the view.
                            states.addState(new int[]{android.R.attr.state_enabled}, drawable);
                            handlerWrapper.post(new Runnable() {

                                @SuppressWarnings("deprecation")
                                @Override
                                public void run() {
                                    // The state list is set on the view only after its enabled
                                    // image exists. If the enabled load fails, the view keeps no
                                    // image.
                                    if (null != states) imageView.setImageDrawable(states);
                                    finishButtonLoading();
                                }
                            });
                        }
                        // Checked again between the two loads, because dispose may have run during
                        // the first one.
                        if (isClosed) return;

                        drawable = loadSimpleTrimDrawable(
                                context,
                                menuItem.getFocusUrl(),
                                menuItem.getName() + "_focused",
                                menuItem.getFocusMd5(),
                                imageLoader,
                                imageDecoder);

                        if (drawable != null) {

                            // Added on the main thread, which may already be drawing the list.
                            final Drawable pressed = drawable;
                            handlerWrapper.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The pressed state is added to the same list object the view
                                    // already holds, so it takes effect without setting the
                                    // drawable again.
                                    states.addState(new int[]{android.R.attr.state_pressed}, pressed);
                                    finishButtonLoading();
                                }
                            });
                        }
                    }
                });

                // Every call in this class passes false, so this listener is not attached here.
                if (withOwnTouchEvent) {
                    this.createOnTouchListener(menuItem, imageView);
                }
            }
            result = imageView;
        }

        return result;
    }

    /**
     * Switches the view's drawable between the pressed and enabled entries of its state list. A
     * view with no drawable yet, such as one whose enabled load failed, is left unchanged.
     */
    private void changeButtonState(ImageView imageView, int state) {
        if (state == BUTTON_PRESSED) {

            @SuppressWarnings("deprecation")
            Drawable background = imageView.getDrawable();
            if (background != null) {
                background.setState(new int[]{android.R.attr.state_pressed});
            }

        } else if (state == BUTTON_UNPRESSED) {

            @SuppressWarnings("deprecation")
            Drawable background = imageView.getDrawable();
            if (background != null) {
                background.setState(new int[]{android.R.attr.state_enabled});
            }
        }

    }

    /**
     * Broadcasts the item's name, next-screen URL, next-screen title and view type. A null item,
     * such as the untagged ad slot, sends nothing.
     */
    private void clickedButton(MenuItem menuItem) {

        if (null != menuItem) {
            Intent menuIntent = new Intent();
            menuIntent.setAction(ACTION_MENU_ITEM_CLICKED);
            menuIntent.putExtra(EXTRAS_MENU_ITEM, menuItem.getName());
            menuIntent.putExtra("nxt_scrn_url", menuItem.getNextScreenUrl());
            menuIntent.putExtra("nxt_scrn_title", menuItem.getNextScreenTitle());
            menuIntent.putExtra("view_type", menuItem.getViewType());


            this.context.sendBroadcast(menuIntent);

        }
    }

    /**
     * Unlike the switcher path, this plays the click sound on down. The item is read from the
     * view's tag, not from the parameter.
     */
    private void createOnTouchListener(final MenuItem menuItem, final View imageView) {
        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent arg1) {

                ImageView imageView = (ImageView) v;
                MenuItem menuItem = (MenuItem) imageView.getTag();

                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                    AudioServiceController.playClickSound();
                    changeButtonState(imageView, BUTTON_PRESSED);
                } else if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    changeButtonState(imageView, BUTTON_UNPRESSED);
                    clickedButton(menuItem);
                }

                return true;
            }
        });
    }

    /**
     * Padding cell for unused grid slots. It takes no touches and is never stored in
     * menuOpenButtons.
     */
    private View createEmptyFrame(int width, int height) {
        FrameLayout emptyFrame = new FrameLayout(this.context);
        LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(width, height);
        emptyFrame.setLayoutParams(_params);

        return emptyFrame;
    }

    /**
     * Toggles between open and closed; any other state value is ignored.
     */
    public void optionsButtonIsPressed() {

        switch (this.getMenuState()) {
            case CLOSE:
                changeMenuState(OPEN);
                break;
            case OPEN:
                changeMenuState(CLOSE);
                break;
        }
    }

    /**
     * Closing hides the background at once and shows child 0. Opening shows child 3 and leaves the
     * background to fade in when the open animation starts. Both paths reset the idle countdown.
     */
    public void changeMenuState(int state) {

        this.openMenuTimerCount = 0;

        this.setMenuState(state);

        switch (state) {
            case CLOSE:
                this.needHideMenuBackground = true;
                this.menuCloseFrame.setVisibility(View.GONE);
                this.needShowMenuBackground = false;

                menuViewFlipper.setDisplayedChild(0);
                break;
            case OPEN:
                this.needShowMenuBackground = true;
                this.needHideMenuBackground = false;

                menuViewFlipper.setDisplayedChild(3);
                break;
        }
    }

    /**
     * Ticks every second from the start. Each tick adds 1000 ms until the count equals exactly
     * 10000; the next tick then posts a close if the menu is open and resets the count. After a
     * reset, the menu closes about ten seconds later.
     */
    private void startOpenMenuTimer() {

        if (this.openMenuTimer != null) {
            this.openMenuTimer.cancel();
        }

        this.openMenuTimer = new Timer("OpenMenuTimer");
        // closes the open menu after 10 seconds without user activity
        this.openMenuTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if (openMenuTimerCount == 10000) {
                    if (getMenuState() == OPEN) {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                // dispose nulls the flipper, so a close posted just before
                                // teardown does nothing.
                                if (menuViewFlipper != null) {
                                    changeMenuState(CLOSE);
                                }
                            }
                        });
                    }
                    openMenuTimerCount = 0;
                } else {
                    openMenuTimerCount += 1000;
                }
            }
        }, 0, 1000);
    }

    private void cancelOpenMenuTimer() {

        if (this.openMenuTimer != null) {
            this.openMenuTimer.cancel();
            this.openMenuTimer = null;
        }
    }

    /**
     * Created on first use and kept for the life of the process; every instance shares its one
     * worker thread.
     */
    private static Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        return executor;
    }

    /**
     * Directory under the app's files directory that holds one subdirectory per cached drawable
     * name; it is created if missing.
     */
    public static File getCacheDir(Context context) {
        File drawablesDir = new File(context.getFilesDir(), "cachedDrawables");
        drawablesDir.mkdirs();
        return drawablesDir;
    }

    /**
     * The stored hash for a name is kept in the "cachedDrawablesMD5" preferences. If it matches
     * the given hash, the drawable is read from its directory. Otherwise, or if that read returns
     * null, the image is downloaded, decoded, built, saved and its hash recorded. It returns null
     * when the download or decode fails.
     */
    public static SimpleHorizontalCompressionDrawable loadSimpleHorizontalCompressionDrawable(
            final Context context,
            final String url,
            final String logicalDrawableName,
            final String md5hash,
            final ImageLoader imageLoader,
            final ImageDecoder imageDecoder) {

        SimpleHorizontalCompressionDrawable d = null;

        final SharedPreferences preferences = context.getSharedPreferences("cachedDrawablesMD5", Context.MODE_PRIVATE);

        final File drawablesDir = getCacheDir(context);

        final File d_dir = new File(drawablesDir, logicalDrawableName);
        d_dir.mkdirs();

        // A name with no stored hash reads as the marker text, which fails the comparison with a
        // real hash and forces a download.
        String oldMd5 = preferences.getString(logicalDrawableName, "<nomd5>");

        if (StringUtils.equals(oldMd5, md5hash)) {
            d = SimpleHorizontalCompressionDrawable.load(context.getResources(), d_dir);
        }

        if (d == null) {
            ImageLoader.ImageLoaderResult result = imageLoader.loadImage(url, logicalDrawableName, md5hash, true);
            if (result != null) {
                Bitmap bitmap = imageDecoder.decode(result.getRawImage(), false, false, GRAPHICS_FORMAT);
                if (bitmap != null) {
                    d = SimpleHorizontalCompressionDrawable.build(bitmap, context.getResources(), GRAPHICS_FORMAT);

                    // The source bitmap is recycled right after building, so the built drawable
                    // must not depend on it.
                    bitmap.recycle();
                    System.gc();

                    d.save(d_dir);

                    // The hash is recorded only after save, so the next call with the same hash
                    // reads from disk.
                    preferences.edit().putString(logicalDrawableName, md5hash).commit();
                }
            }
        }

        return d;
    }

    /**
     * Same cache flow as the compression loader, producing a trim drawable. The menu buttons use
     * it with names ending in "_enabled" and "_focused", each in its own directory.
     */
    public static SimpleTrimDrawable loadSimpleTrimDrawable(
            final Context context,
            final String url,
            final String logicalDrawableName,
            final String md5hash,
            final ImageLoader imageLoader,
            final ImageDecoder imageDecoder) {

        SimpleTrimDrawable d = null;

        final SharedPreferences preferences = context.getSharedPreferences("cachedDrawablesMD5", Context.MODE_PRIVATE);

        final File drawablesDir = getCacheDir(context);

        final File d_dir = new File(drawablesDir, logicalDrawableName);
        d_dir.mkdirs();

        String oldMd5 = preferences.getString(logicalDrawableName, "<nomd5>");

        if (StringUtils.equals(oldMd5, md5hash)) {
            d = SimpleTrimDrawable.load(context.getResources(), d_dir);
        }

        if (d == null) {
            ImageLoader.ImageLoaderResult result = imageLoader.loadImage(url, logicalDrawableName, md5hash, true);
            if (result != null) {
                // Decoded in the shared format; a null bitmap leaves d null, and then nothing is
                // saved and no hash is recorded.
                Bitmap bitmap = imageDecoder.decode(result.getRawImage(), false, false, GRAPHICS_FORMAT);
                if (bitmap != null) {
                    d = SimpleTrimDrawable.build(context.getResources(), bitmap, GRAPHICS_FORMAT);

                    bitmap.recycle();
                    System.gc();

                    d.save(d_dir);

                    // Recorded after the save, so a later call with an unchanged hash skips the
                    // download.
                    preferences.edit().putString(logicalDrawableName, md5hash).commit();
                }
            }
        }

        return d;
    }
}
