/*
 * Lets the user choose a radio station from a multistation list, grouped into genre, city and
 * nearby tabs, or shown as one flat station list when the stored station profile does not ask for
 * the full menu. onCreate restores the profile, shows a loading indicator, disables the tabs and
 * loads the master list; when it arrives, initializeUi wires a StationLoaderHelper and opens the
 * first tab. Genre and city rows open SelectStationActivity with request code 100, while nearby
 * and flat-list rows call onActivityResult directly; in both cases the chosen station id travels
 * as the result code. A chosen station goes to the loader helper, whose openMainActivity callback
 * leads to runMainActivity, which either starts MainActivity or returns result 600 to the caller.
 * tabState and a synchronized request-id counter are shared with background location threads, so
 * that late replies for a tab the user has left are dropped.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationReceiver;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.AdIdProviderHelper;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationListAdapter;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.cache.atlas.ImageDecoder;
import com.norvazo.cache.atlas.ImageLoader;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.inject.InjectView;

/**
 * Fields used here but not declared here, such as handlerWrapper, storageDAO, preferences,
 * locationProvider and mirabexHttpUtils, come from BaseAdActivity or its ancestors; most UI work
 * is posted through handlerWrapper.
 */
public class MultistationActivity extends BaseAdActivity {

    public static final String SHARED_IS_MULTISTATION_SHOW_FIRST = "IS_MULTISTATION_SHOW_FIRST";
    private static final int TAB_IMG_GENRE = R.drawable.multistation_tab_bar_1;
    private static final int TAB_IMG_CITY = R.drawable.multistation_tab_bar_2;
    private static final int TAB_IMG_NEAR = R.drawable.multistation_tab_bar_3;

    /**
     * Values held in tabState. TAB_UNKNOWN marks that no tab is shown yet or that the screen is
     * leaving: it makes onTabChanged treat any tab as new, and location callbacks stop when they
     * see it. TAB_NO_FULL is the single flat-list mode used when the profile is not a full
     * multistation menu.
     */
    private static final int TAB_GENRE = 0;
    private static final int TAB_CITY = 1;
    private static final int TAB_NEAR = 2;
    private static final int TAB_UNKNOWN = 3;
    private static final int TAB_NO_FULL = 4;
    /**
     * Cleared in onResume, so the connection-error toast shows at most once between resumes.
     */
    private boolean errorMessageShowed;

    @InjectView(R.id.multistation_switcher_container)
    private LinearLayout switcherContainer;
    @InjectView(R.id.multistation_indicatior)
    private RelativeLayout multistationIndicatiorLayout;
    @InjectView(R.id.multistation_layout)
    private RelativeLayout rootLayout;
    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;
    @InjectView(R.id.multistation_header_label)
    private TextView headerLabel;
    @InjectView(R.id.multistation_listview)
    private ListView multistationList;
    @InjectView(R.id.multistation_now)
    private Button buttonPlay;
    @InjectView(R.id.multistation_back)
    private Button buttonBack;

    @InjectView(R.id.multistation_button_genre)
    private Button buttonTabGenre;
    @InjectView(R.id.multistation_button_city)
    private Button buttonTabCity;
    @InjectView(R.id.multistation_button_near)
    private Button buttonTabNear;

    @Inject
    private ImageDecoder imageDecoder;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private AdIdProviderHelper adIdProviderHelper;
    @Inject
    @Named("podcasts_playlist")
    private AtlasCache atlasCache;
    @Inject
    private Config config;

    /**
     * Read from the "is_first" intent extra. It hides the play button, is passed on to
     * SelectStationActivity, and decides whether runMainActivity starts MainActivity itself or
     * returns a result to the caller.
     */
    private boolean isFirst = false;
    private StationLoaderHelper loaderHelper;
    /**
     * Created lazily by getExecutor for the loader helper and shut down in onDestroy.
     */
    private ExecutorService executor = null;
    private MultistationMaster multistation;
    private StationProfile stationProfile;
    /**
     * Keeps runMainActivity from starting MainActivity a second time when isFirst is true.
     */
    private boolean isMainStarted = false;

    /**
     * Guards callMainActivity against running twice. onSave writes it to preferences, onRestore
     * reads it back, and onLoad resets it to false.
     */
    private boolean isMainActivityCalled;
    /**
     * Handed to the loader helper as a continuation; it posts to the handler so loadMultiStations
     * runs there rather than on the caller's thread.
     */
    Runnable continueStartMultistation = new Runnable() {
        @Override
        public void run() {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    loaderHelper.loadMultiStations();
                }
            });
        }
    };
    /**
     * Continuation for the loader helper that resumes loading the helper's own current station
     * profile on the handler.
     */
    Runnable continueStartMaster = new Runnable() {

        @Override
        public void run() {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
                }
            });
        }
    };
    /**
     * Run by the loader helper once the selected station is ready; it does nothing if the activity
     * is already closed.
     */
    Runnable openMainActivity = new Runnable() {
        public void run() {
            if (!isClosed()) {
                callAdVideo();
            }
        }
    };
    /**
     * Error callback for the loader helper. It hops to the UI thread, and showErrorMessage posts
     * once more before the toast is shown.
     */
    Runnable onShowErrorMessage = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    showErrorMessage();
                }
            });
        }
    };
    private LayoutInflater layoutInfalter;
    /**
     * Image-load callback given to the loader helper; it only posts a check of the helper's
     * station profile back to the handler.
     */
    StationLoaderHelper.LoadImageComplete stationProfileImageLoaded = new StationLoaderHelper.LoadImageComplete() {

        @Override
        public void onComplete(Object data, String imageName) {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    if (loaderHelper.getStationProfile() != null) {
                    }
                }
            });
        }
    };
    /**
     * One adapter per list mode. Each is built the first time its tab is shown and reused on later
     * visits. nearAdapter is assigned only when a location-based reply arrives.
     */
    private ListAdapter genreAdapter = null;
    private ListAdapter cityAdapter = null;
    private ListAdapter nearAdapter = null;
    private ListAdapter noFullAdapter = null;
    /**
     * Current list mode, one of the TAB_ constants; it starts at 0 (TAB_GENRE) before initializeUi
     * resets it.
     */
    private int tabState;
    private ProgressDialog progressDialog;
    /**
     * Genre row click: the ViewHolder tag carries the genre label, the stations of that genre are
     * wrapped in SelectMultistationParameters, and SelectStationActivity starts with request code
     * 100, so its answer reaches onActivityResult.
     */
    private View.OnClickListener genreOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder != null && holder.message != null) {

                ArrayList<MultistationItem> stations = multistation.getStationsByGenre(holder.message);

                SelectMultistationParameters paramerer = new SelectMultistationParameters();
                paramerer.setItems(stations);

                Intent intent = new Intent();
                intent.putExtra(SelectMultistationParameters.class.getSimpleName(), paramerer);

                intent.putExtra("is_first", isFirst);
                intent.putExtra("name", holder.message);
                intent.setClass(MultistationActivity.this, SelectStationActivity.class);

                startActivityForResult(intent, 100);
            }
        }
    };
    /**
     * Same flow as genreOnClick, but it filters the master list by the city label in the row.
     */
    private View.OnClickListener cityOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder != null && holder.message != null) {
                ArrayList<MultistationItem> stations = multistation.getStationsByCity(holder.message);
                SelectMultistationParameters paramerer = new SelectMultistationParameters();
                paramerer.setItems(stations);

                Intent intent = new Intent();
                intent.putExtra(SelectMultistationParameters.class.getSimpleName(), paramerer);

                intent.putExtra("is_first", isFirst);
                intent.putExtra("name", holder.message);
                intent.setClass(MultistationActivity.this, SelectStationActivity.class);
                startActivityForResult(intent, 100);
            }
        }
    };
    /**
     * Station row click for the nearby and flat lists. There is no second screen here: it calls
     * onActivityResult directly with request code 100 and the "select" action, exactly as
     * SelectStationActivity's reply is handled.
     */
    private View.OnClickListener nearOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            final StationListAdapter.ViewHolder holder = (StationListAdapter.ViewHolder) v.getTag();
            if (holder != null) {
                int stationId = holder.stationId;
                Intent intent = new Intent();
                intent.setAction("select");
                // The selected station id is passed as the result code
                onActivityResult(100, stationId, intent);
            }
        }
    };
    /**
     * Counter bumped each time setupList runs for genre, city or near, and on every near visit. A
     * near request remembers its id, and its replies are used only while the id is still current.
     * It starts at -1, so the first request gets 0.
     */
    private int lastRequestId;
    /**
     * Tab that the near flow falls back to when location is refused or fails. It is TAB_NO_FULL in
     * flat-list mode.
     */
    private int prevNotNearTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here so request ids restart at 0 for each new instance.
        lastRequestId = -1;
        Intent intent = getIntent();

        setContentView(R.layout.multistation);
        // Profile stored in temporary storage under "StationProfile_Master". onCreate calls
        // isFullMultistationMenu on it directly, so a stored profile is expected.
        stationProfile = (StationProfile) storageDAO.restoreDataFromTempWithParam(StationProfile.class, "StationProfile_Master", Boolean.FALSE);

        layoutInfalter = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        isFirst = intent.getBooleanExtra("is_first", false);

        // Starts with the genre tab artwork; onTabChanged swaps the background image for each tab.
        switcherContainer.setBackgroundResource(TAB_IMG_GENRE);

        // Each tab button hides the loading indicator first, so a pending near-location spinner
        // does not stay on screen over another tab.
        buttonTabCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoadingImage();
                onTabChanged(TAB_CITY);
            }
        });
        buttonTabGenre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoadingImage();
                onTabChanged(TAB_GENRE);
            }
        });
        buttonTabNear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoadingImage();
                onTabChanged(TAB_NEAR);
            }
        });

        // Shared by the back and play buttons. Setting TAB_UNKNOWN makes pending location
        // callbacks quit, and the caller receives RESULT_CANCELED with the action "back".
        View.OnClickListener backPresed = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabState = TAB_UNKNOWN;
                setResult(RESULT_CANCELED, new Intent("back"));
                finish();
            }
        };
        buttonBack.setOnClickListener(backPresed);
        buttonPlay.setOnClickListener(backPresed);

        // The back button is never shown. The play button appears only when the screen was not
        // opened as the first screen.
        buttonBack.setVisibility(View.GONE);
        if (isFirst) {
            buttonPlay.setVisibility(View.GONE);
        } else {
            buttonPlay.setVisibility(View.VISIBLE);
        }

        // In flat-list mode the fallback is TAB_NO_FULL, because the tab bar and header are
        // hidden.
        prevNotNearTab = TAB_GENRE;
        if (stationProfile.isFullMultistationMenu()) {
            headerLabel.setVisibility(View.VISIBLE);
            switcherContainer.setVisibility(View.VISIBLE);
            prevNotNearTab = TAB_GENRE;
        } else {
            headerLabel.setVisibility(View.GONE);
            switcherContainer.setVisibility(View.GONE);
            prevNotNearTab = TAB_NO_FULL;
        }

        // The indicator stays up and the tabs stay disabled until loadMultistations gets an
        // answer; onReady turns the tabs back on.
        showLoadingimage();

        buttonTabCity.setEnabled(false);
        buttonTabGenre.setEnabled(false);
        buttonTabNear.setEnabled(false);

        loadMultistations();
    }

    /**
     * Loads the master list and decides the next step. A timeout or error shows "Fail to load
     * multistation" and finishes the activity when the box is closed. onReady stores the data,
     * re-enables the tabs and builds the UI only for non-null data; with null data the list stays
     * empty.
     */
    private void loadMultistations() {

        DataCallback<MultistationMaster> callback = new DataCallback<MultistationMaster>() {
            @Override
            public void onTimeout(SocketTimeoutException exception) {
                hideLoadingImage();
                DialogUtils.showMessageBox(MultistationActivity.this,
                        "Fail to load multistation",
                        new Runnable() {

                            @Override
                            public void run() {
                                finish();
                            }
                        });
            }

            @Override
            public void onReady(MultistationMaster data) {
                multistation = data;
                hideLoadingImage();
                buttonTabCity.setEnabled(true);
                buttonTabGenre.setEnabled(true);
                buttonTabNear.setEnabled(true);
                if (data != null) {
                    initializeUi();
                }
            }

            @Override
            public void onError(Exception exception) {
                hideLoadingImage();
                DialogUtils.showMessageBox(MultistationActivity.this,
                        "Fail to load multistation",
                        new Runnable() {

                            @Override
                            public void run() {
                                finish();
                            }
                        });
            }
        };

        // The master list comes from the profile's station-list URL, or from storage if the helper
        // finds it there.
        StationLoaderHelper.restoreOrLoadMultistations(this,
                stationProfile.getStationListUrl(),
                mirabexHttpUtils,
                storageDAO,
                handlerWrapper,
                callback);
    }

    /**
     * Must run after multistation is set, because setupLoadHelper hands it to the loader and the
     * tab adapters are built from it. tabState is forced to TAB_UNKNOWN so that onTabChanged
     * treats the first tab as a change and builds its list.
     */
    private void initializeUi() {

        setupLoadHelper();

        if (stationProfile.isFullMultistationMenu()) {
            tabState = TAB_UNKNOWN;
            onTabChanged(TAB_GENRE);
        } else {
            tabState = TAB_UNKNOWN;
            onTabChanged(TAB_NO_FULL);
        }
    }

    /**
     * Synchronized because location and network callbacks on other threads compare their id
     * against getCurrentRequestId.
     */
    private synchronized int getNextRequestId() {
        lastRequestId++;
        return lastRequestId;
    }

    private synchronized int getCurrentRequestId() {
        return lastRequestId;
    }

    /**
     * Builds a fresh StationLoaderHelper and gives it this activity's services, the master list
     * and the callback runnables above. openMainActivity(MultistationItem) depends on this helper,
     * so station selection works only after initializeUi.
     */
    public void setupLoadHelper() {
        loaderHelper = new StationLoaderHelper(this, this);
        loaderHelper.setStationProfile(stationProfile);
        loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
        loaderHelper.setImageLoader(imageLoader);
        loaderHelper.setImageDecoder(imageDecoder);
        loaderHelper.setConfig(config);
        loaderHelper.setContext(this);
        loaderHelper.setStorageDAO(storageDAO);
        loaderHelper.setOmnitureHelper(omnitureHelper);
        loaderHelper.setInterstitialController(interstitialController);
        loaderHelper.setAdSyncController(adSyncController);
        loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
        loaderHelper.setExecutor(getExecutor());

        loaderHelper.setMultistationMaster(multistation);
        loaderHelper.setContinueStartMultistation(continueStartMultistation);
        loaderHelper.setContinueStartMaster(continueStartMaster);

        loaderHelper.setOpenMainActivity(openMainActivity);
        loaderHelper.setOnShowErrorMessage(onShowErrorMessage);
        loaderHelper.setStationProfileImageLoaded(stationProfileImageLoaded);
    }

    /**
     * Only posts callMainActivity to the handler; it does not show anything itself.
     */
    private void callAdVideo() {
        this.handlerWrapper.post(new Runnable() {
            public void run() {
                callMainActivity();
            }
        });
    }

    /**
     * The first call sets the flag and posts runMainActivity. Any later call only logs an error,
     * until onLoad clears the flag or onRestore restores it.
     */
    private void callMainActivity() {

        if (!isMainActivityCalled) {
            isMainActivityCalled = true;
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    runMainActivity();
                }
            });
        } else {
            LogFactory.get().e(InterstitialController.class, "Multistation: Problem! - Main activity calls twice!!!");
        }
    }

    /**
     * Disposes the audio UI controller if it was set up. In first-launch mode it starts
     * MainActivity once and finishes. Otherwise it returns result code 600 to the caller and
     * finishes.
     */
    public void runMainActivity() {

        if (audioUiController.isInitialized()) {
            audioUiController.dispose();
        }

        if (isFirst) {
            if (!isMainStarted && !isClosed()) {
                isMainStarted = true;
                // The action is Class.toString(), which yields "class " followed by the full class
                // name, i.e. "class com.mirabex.tunekast3.activities.MainActivity".
                Intent intent = new Intent(MainActivity.class.toString());
                intent.setClass(getApplicationContext(), MainActivity.class);
                intent.setPackage(getPackageName());
                startActivity(intent);

                System.gc();
                this.finish();
            }
        } else {
            Intent intent = new Intent(MainActivity.class.toString());
            setResult(600, intent);
            System.gc();
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume so an error after this resume can show its toast again.
        errorMessageShowed = false;
        super.onResume();
    }

    /**
     * TAB_NO_FULL always rebuilds and reattaches the flat list; other tabs act only when they
     * differ from tabState. Before switching it saves the current tab as prevNotNearTab unless
     * that tab is near. Example: from genre, pick near, so prevNotNearTab becomes TAB_GENRE; if
     * location then fails, onTabChanged(TAB_GENRE) runs while tabState is TAB_NEAR, so the saved
     * fallback is left unchanged.
     */
    private void onTabChanged(int newTab) {

        if (newTab == TAB_NO_FULL) {
            tabState = newTab;
            setupList(multistation);
            setUdapter();
        } else if (newTab != tabState) {
            if (tabState != TAB_NEAR) {
                prevNotNearTab = tabState;
            }
            switch (newTab) {
                case TAB_GENRE:
                    switcherContainer.setBackgroundResource(TAB_IMG_GENRE);
                    // tabState must change before setupList, which chooses what to build from
                    // tabState and not from its argument.
                    tabState = newTab;
                    setupList(multistation);
                    setUdapter();
                    break;
                case TAB_CITY:
                    switcherContainer.setBackgroundResource(TAB_IMG_CITY);
                    tabState = newTab;
                    setupList(multistation);
                    setUdapter();
                    break;
                case TAB_NEAR:
                    switcherContainer.setBackgroundResource(TAB_IMG_NEAR);
                    tabState = newTab;
                    setupList(multistation);
                    setUdapter();
                    break;
            }
        }
    }

    /**
     * A fresh load clears the flag, so this instance may call MainActivity again.
     */
    @Override
    protected void onLoad() {
        super.onLoad();
        isMainActivityCalled = false;
    }

    /**
     * Persists the guard flag so a restored instance does not launch MainActivity a second time.
     */
    @Override
    protected void onSave() {
        super.onSave();
        preferences.edit().putBoolean("SHARED_MULTISTATION_IS_MAIN_CALLED", isMainActivityCalled).commit();
    }

    /**
     * Reads back the flag written by onSave; it defaults to false if onSave never ran.
     */
    @Override
    protected void onRestore() {
        super.onRestore();
        isMainActivityCalled = preferences.getBoolean("SHARED_MULTISTATION_IS_MAIN_CALLED", false);
        LogFactory.get().e(SplashActivity.class, "Multistation was restored!");
    }

    /**
     * Posts the check so the toast and the flag are handled on the handler's thread; a second
     * error before the next onResume is silent.
     */
    private void showErrorMessage() {

        handlerWrapper.post(new Runnable() {
            public void run() {

                if (!errorMessageShowed) {
                    Toast.makeText(MultistationActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                    errorMessageShowed = true;
                }
            }
        });
    }

    /**
     * Attaches the cached adapter for the current tab. For near, nearAdapter stays null until a
     * location reply arrives, so the list shows nothing until showNearStations sets it. Flat-list
     * mode always uses noFullAdapter.
     */
    private void setUdapter() {

        if (stationProfile.isFullMultistationMenu()) {
            switch (tabState) {
                case TAB_GENRE:
                    this.multistationList.setAdapter(genreAdapter);
                    break;
                case TAB_CITY:
                    this.multistationList.setAdapter(cityAdapter);
                    break;
                case TAB_NEAR:
                    this.multistationList.setAdapter(nearAdapter);
                    break;
            }
        } else {
            this.multistationList.setAdapter(noFullAdapter);
        }
    }

    /**
     * Builds the adapter for tabState if it is missing. Each genre, city or near visit takes a new
     * request id, which makes any pending near request stale. In flat-list mode the adapter is
     * built once and never while tabState is TAB_UNKNOWN.
     */
    private void setupList(MultistationMaster data) {

        if (stationProfile.isFullMultistationMenu()) {

            switch (tabState) {
                case TAB_GENRE: {
                    getNextRequestId();
                    if (genreAdapter == null) {
                        // The adapter reads labels straight from the genre list returned by the
                        // master list.
                        final List<String> itemsGenre = data.getGenres();
                        genreAdapter = new ArrayAdapter<String>(this, R.layout.multistation_list_item, itemsGenre) {
                            public View getView(int position, View convertView, ViewGroup parent) {

                                // Rows are recycled: a new row is inflated only when convertView
                                // is null, and otherwise its ViewHolder is taken from the tag.
                                ViewHolder holder;
                                String item = itemsGenre.get(position);
                                if (convertView == null) {
                                    holder = new ViewHolder();
                                    convertView = layoutInfalter.inflate(R.layout.multistation_list_item, null);
                                    VerticalViewAdapter.disableDrawingCaches(convertView);
                                    holder.title = (TextView) convertView.findViewById(R.id.multistation_item_text);
                                    convertView.setTag(holder);
                                } else {
                                    holder = (ViewHolder) convertView.getTag();
                                }
                                // The label is stored on the holder because genreOnClick reads it
                                // back from the row's tag.
                                holder.message = item;
                                convertView.setOnClickListener(genreOnClick);
                                holder.title.setText(item);

                                return convertView;
                            }
                        };
                    }
                }
                break;
                case TAB_CITY: {
                    getNextRequestId();
                    if (cityAdapter == null) {
                        // Uses the master list's getCites result the same way the genre adapter
                        // uses its genre list.
                        final List<String> itemsCity = data.getCites();
                        cityAdapter = new ArrayAdapter<String>(this, R.layout.multistation_list_item, itemsCity) {
                            public View getView(int position, View convertView, ViewGroup parent) {
                                ViewHolder holder;
                                String item = itemsCity.get(position);
                                if (convertView == null) {
                                    holder = new ViewHolder();
                                    convertView = layoutInfalter.inflate(R.layout.multistation_list_item, null);
                                    VerticalViewAdapter.disableDrawingCaches(convertView);
                                    holder.title = (TextView) convertView.findViewById(R.id.multistation_item_text);
                                    convertView.setTag(holder);
                                } else {
                                    holder = (ViewHolder) convertView.getTag();
                                }
                                // cityOnClick reads this label from the tag to filter stations by
                                // city.
                                holder.message = item;
                                convertView.setOnClickListener(cityOnClick);
                                holder.title.setText(item);

                                return convertView;
                            }
                        };
                    }
                }
                break;
                case TAB_NEAR: {
                    // The near list is built only once. On a later visit the else branch still
                    // bumps the id, so callbacks from any earlier request are ignored.
                    if (nearAdapter == null) {
                        final int currentRequestId = getNextRequestId();
                        // Location is used only after the "gps_enabled" preference is true. If it
                        // is false the user is asked first; if it is true but no provider is on,
                        // the settings dialog opens; otherwise stations are fetched right away.
                        if (preferences.getBoolean("gps_enabled", false)) {
                            if (locationProvider.isAnyLocationProviderEnabled()) {
                                showNearStations(currentRequestId);
                            } else {
                                showGPSSettingsDialog(currentRequestId);
                            }

                        } else {
                            showEnableGPSDialog(currentRequestId);
                        }
                    } else {
                        getNextRequestId();
                    }
                }
                break;
            }
        } else if (noFullAdapter == null && tabState != TAB_UNKNOWN) {

            noFullAdapter = new StationListAdapter(this,
                    R.layout.select_station_item,
                    multistation.getStations());
            ((StationListAdapter) noFullAdapter).setProperties(handlerWrapper, getLayoutInflater(), nearOnClick, atlasCache);
            // Scrolling cache is disabled on the list before the station adapter is attached.
            this.multistationList.setScrollingCacheEnabled(false);
            this.multistationList.setAdapter(noFullAdapter);
        }
    }

    /**
     * Asks whether location may be used. The positive button and cancelling both store
     * "gps_enabled" as false and go back to prevNotNearTab. The negative button stores true and
     * continues with the same request id, either to a fetch or to the settings dialog.
     */
    private void showEnableGPSDialog(final int requestId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MultistationActivity.this);

        builder.setMessage(R.string.use_your_current_location_message)
                .setPositiveButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean("gps_enabled", false).commit();
                        onTabChanged(prevNotNearTab);
                    }
                })
                .setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Posted so that the preference write and the next dialog run after this
                        // dialog's click handling ends.
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                preferences.edit().putBoolean("gps_enabled", true).commit();

                                if (locationProvider.isAnyLocationProviderEnabled()) {
                                    showNearStations(requestId);
                                } else {
                                    showGPSSettingsDialog(requestId);
                                }
                            }
                        });
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        preferences.edit().putBoolean("gps_enabled", false).commit();
                        onTabChanged(prevNotNearTab);
                        dialog.dismiss();
                    }
                })
        ;
        builder.create().show();
    }

    /**
     * Shown when no location provider is on. Every outcome returns to prevNotNearTab, so the user
     * must choose the near tab again once location is on. If launchGPSOptions returns false, a
     * no-GPS message is also shown.
     */
    private void showGPSSettingsDialog(final int requestId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MultistationActivity.this);
        builder.setMessage(R.string.gps_disabled_all_providers)
                .setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!locationProvider.launchGPSOptions()) {
                            handlerWrapper.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoadingImage();
                                    DialogUtils.showMessageBox(MultistationActivity.this, getString(R.string.alarm_no_gps));
                                }
                            });

                        }
                        onTabChanged(prevNotNearTab);
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onTabChanged(prevNotNearTab);
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onTabChanged(prevNotNearTab);
                        dialog.dismiss();
                    }
                })
        ;
        builder.create().show();
    }

    /**
     * Fetches stations near the device. The URL comes from the "StationListUrl" preference, with
     * "" as default. The loading indicator shows until a reply or a failure hides it.
     */
    private void showNearStations(final int requestId) {
        final String stationsUrl = preferences.getString("StationListUrl", "");
        final List<MultistationItem> itemsNear = new ArrayList<MultistationItem>();

        showLoadingimage();
        getLocation(new LocationReceiver() {
            // The location provider may report more than once; only the first report is acted on.
            boolean received = false;

            @Override
            public void gotLocation(final Location location, final LocationPair locationPair) {
                if (!received) {

                    received = true;
                    // The report is dropped if the screen is leaving (TAB_UNKNOWN) or the user
                    // switched tabs since the request (the id is no longer current).
                    if (tabState != TAB_UNKNOWN) {
                        if (requestId == getCurrentRequestId()) {

                            if (locationPair != null) {

                                mirabexHttpUtils.getLocalMultistations(stationsUrl,
                                        locationPair.getLon(),
                                        locationPair.getLat(),
                                        handlerWrapper,
                                        new DataCallback<MultistationMaster>() {
                                            @Override
                                            public void onTimeout(SocketTimeoutException exception) {
                                                hideLoadingImage();
                                                LogFactory.get().e(MultistationActivity.class, "Timeout Exception");
                                            }

                                            @Override
                                            public void onReady(MultistationMaster data) {
                                                // The id is checked again, since the network reply
                                                // can arrive after a later tab switch.
                                                if (requestId == getCurrentRequestId()) {
                                                    final MultistationMaster localMultistation = data;
                                                    handlerWrapper.post(new Runnable() {
                                                        public void run() {
                                                            // A null reply still yields an adapter, with an
                                                            // empty list, so the near tab shows an empty list
                                                            // and not a stale one.
                                                            if (localMultistation != null) {
                                                                itemsNear.addAll(localMultistation.getStations());
                                                            }
                                                            nearAdapter = new StationListAdapter(MultistationActivity.this, R.layout.select_station_item,
                                                                    itemsNear);
                                                            ((StationListAdapter) nearAdapter).setProperties(handlerWrapper, getLayoutInflater(), nearOnClick,
                                                                    atlasCache);
                                                            hideLoadingImage();
                                                            multistationList.setAdapter(nearAdapter);
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onError(Exception exception) {
                                                hideLoadingImage();
                                                LogFactory.get().e(MultistationActivity.class, "OnError");
                                            }
                                        });
                            } else {
                                // No coordinates: the message appears only if the near tab is
                                // still shown, but the fallback tab is restored either way.
                                handlerWrapper.post(new Runnable() {
                                    public void run() {

                                        if (tabState == TAB_NEAR) {
                                            hideLoadingImage();
                                            DialogUtils.showMessageBox(MultistationActivity.this,
                                                    getString(R.string.gps_get_location_problems));
                                        }
                                        onTabChanged(prevNotNearTab);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Runs the provider call on a new thread. A null location while the near tab is shown triggers
     * the location-problems message and the fallback. The result, null or not, is always passed on
     * to the caller's receiver.
     */
    private void getLocation(final LocationReceiver locationReceiver) {
        new Thread(new Runnable() {
            public void run() {
                locationProvider.getLocation(new LocationReceiver() {
                    @Override
                    public void gotLocation(final Location location, LocationPair locationPair) {
                        if (location == null && tabState == TAB_NEAR) {
                            handlerWrapper.post(new Runnable() {
                                public void run() {
                                    hideLoadingImage();
                                    DialogUtils.showMessageBox(MultistationActivity.this,
                                            getString(R.string.gps_get_location_problems));
                                    onTabChanged(prevNotNearTab);
                                }
                            });
                        }
                        locationReceiver.gotLocation(location, locationPair);
                    }
                });
            }
        }).start();
    }

    /**
     * Posted to the handler. The animation starts in a later view post, after the animation
     * drawable has been set as the view's background.
     */
    private void showLoadingimage() {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                multistationIndicatiorLayout.setVisibility(View.VISIBLE);
                indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);
                final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImageView.getBackground();
                indicatorImageView.post(new Runnable() {
                    public void run() {
                        indicatorAnimation.start();
                    }
                });
            }
        });
    }

    /**
     * Stops the animation only if a background drawable is present, then hides the indicator
     * layout.
     */
    private void hideLoadingImage() {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                // Stop loading image
                AnimationDrawable LoadingImage = (AnimationDrawable) indicatorImageView.getBackground();
                if (LoadingImage != null) {
                    LoadingImage.stop();
                }

                multistationIndicatiorLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stops the interstitial poll timer, shows a spinner that cannot be cancelled, with the
     * station's display name, and hands the station to the loader helper. The helper later reaches
     * runMainActivity through the openMainActivity runnable. loaderHelper must already be set.
     */
    public void openMainActivity(MultistationItem station) {
        interstitialController.stopPollTimer();

        progressDialog = ProgressDialog.show(this, getString(R.string.load_station_message_header),
                getString(R.string.load_station_message_label) +
                        station.getDisplayStationName());

        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Centers the message text of the dialog that ProgressDialog.show has just created.
        TextView textView = (TextView) progressDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        loaderHelper.useSelectedMultiStation(station);
    }

    /**
     * Handles request 100 only when there is an intent. With the "select" action the result code
     * is the station id: for example, a near-row click on station 42 arrives with resultCode 42.
     * Choosing the last-played station just returns "back". Any other id is looked up and opened
     * on the handler, and an unknown id is only logged. The "now" action also returns "back".
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100 && data != null) {
            String action = data.getAction();
            if ("select".equals(action)) {

                int selectedStationId = resultCode;
                if (selectedStationId == multistation.getLastPlayedStationId()) {
                    setResult(RESULT_CANCELED, new Intent("back"));
                    this.finish();
                } else {
                    final MultistationItem station = multistation.getStationByStationId(selectedStationId);

                    if (station == null) {
                        LogFactory.get().e(MultistationActivity.class,
                                "Selected station not find, stationId=" + selectedStationId);
                    } else {
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                openMainActivity(station);
                            }
                        });
                    }
                }

            } else if ("now".equals(action)) {
                setResult(RESULT_CANCELED, new Intent("back"));
                this.finish();
            }
        }
    }

    /**
     * Releases the indicator drawable, disposes the loader helper and stops the executor.
     * TAB_UNKNOWN makes any location callback still running quit.
     */
    @Override
    protected void onDestroy() {
        if (indicatorImageView != null) {
            indicatorImageView.setBackgroundDrawable(null);
        }

        if (loaderHelper != null) {
            loaderHelper.dispose();
            loaderHelper = null;
        }
        if (executor != null) {
            executor.shutdown();
        }

        tabState = TAB_UNKNOWN;

        super.onDestroy();
    }

    /**
     * Same result as the back button: RESULT_CANCELED with the action "back". TAB_UNKNOWN stops
     * pending near requests.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent("back"));
        tabState = TAB_UNKNOWN;
        super.onBackPressed();
    }

    /**
     * Dismisses the station-loading spinner only when the activity is finishing, so a plain pause
     * keeps it showing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.isFinishing() && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Builds a fixed pool of four threads on first use; the same pool is returned afterwards until
     * onDestroy shuts it down.
     */
    private Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(4);
        }
        return executor;
    }

    /**
     * Row state for the genre and city lists: message is the label that the click listeners read
     * back from the row tag, and title is the TextView that shows it.
     */
    private static class ViewHolder {
        public String message;
        public TextView title;
    }
}
