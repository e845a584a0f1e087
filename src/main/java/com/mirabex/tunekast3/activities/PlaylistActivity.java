/*
 * Shows a station's playlist as rows of three entries, fetched page by page over HTTP, with an ad
 * banner whose request settings come from the loaded playlist. onCreate takes the url, title and
 * station name from the intent, or from the restored playlist, and then initializePlaylist fetches
 * the first page. Its callback stores the playlist, refreshes the ad banner and builds the list
 * adapter. While the playlist is not at its end, the adapter reports one extra hidden row, and
 * drawing that row calls loadNextPlaylist, which merges the next page into the same playlist
 * object. Cover art comes from atlasCache, which is cancelled in onPause and reactivated in
 * onResume. The playlist is backed up and restored through storageDAO in onSave and onRestore.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.PlaylistCell;
import com.mirabex.tunekast3.models.PlaylistItem;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Random;

import roboguice.inject.InjectView;

public class PlaylistActivity extends BaseAdActivity {

    /**
     * Number of retries allowed after a cover image load returns no drawable. With 3, one image
     * view can trigger up to four loads, spaced 500 ms apart.
     */
    protected static final int MAX_TRIES_COUNT = 3;

    /**
     * Intent extra key that carries the page url. This activity reads its own url under it, and
     * openSongInfo passes a song's url under it.
     */
    public static final String NXT_SCRN_URL = "nxt_scrn_url";

    @InjectView(R.id.admarvel_container)
    private RelativeLayout adMarvelContainer;

    @InjectView(R.id.admarvel_view)
    private AdMarvelView adMarvelView;

    @Inject
    @Named("podcasts_playlist")
    private AtlasCache atlasCache;

    @InjectView(R.id.header_back_button_area)
    private View buttonArea;

    @InjectView(R.id.header_back_button)
    private Button headerBackButton;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    private ArrayAdapter<PlaylistCell> listAdapter;

    @InjectView(R.id.playlist_listview)
    private ListView playListView;

    private Playlist playlist;

    /**
     * True while a next-page request is in flight, so repeated draws of the hidden last row start
     * only one request.
     */
    private boolean loadingNext;

    @InjectView(R.id.playlist_layout)
    private ViewGroup playlistLayout;

    private String stationName;

    private String title;

    @InjectView(R.id.playlist_header_title_textview)
    private TextView titleTextView;

    @InjectView(R.id.playlist_header_title_textview2)
    private TextView titleTextView2;

    private String url;

    /**
     * The cell image size is computed once from the screen width on the first real row, then
     * reused for every row.
     */
    private boolean playListItemSizeCalculated = false;

    /**
     * Stays -1 until getView computes the size.
     */
    private int playListItemWidth = -1;
    private int playListItemHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On re-creation, if storageDAO has no saved playlist, the activity closes, because the
        // restore branch below needs one.
        if (savedInstanceState != null && storageDAO.hasEmptyRestore(Playlist.class)) {
            finish();
            return;
        }

        setContentView(R.layout.playlist_layout);

        // A fresh start reads the extras from the intent. A re-created activity reads them from
        // the playlist set by onRestore, which must be non-null at this point or the getters
        // throw.
        if (savedInstanceState == null) {
            url = getIntent().getStringExtra(NXT_SCRN_URL);
            title = getIntent().getStringExtra("nxt_scrn_title");
            stationName = getIntent().getStringExtra("station_name");
        } else {
            url = playlist.getUrl();
            stationName = playlist.getStationName();
            title = playlist.getTitle();
        }

        titleTextView.setText(title);
        titleTextView2.setText("on " + stationName);

        showIndicator(indicatorImageView);
        makeTransparentListOnMotorola(playListView);

        headerBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        expandTouchArea(buttonArea, headerBackButton);

        // The first page is fetched again even after a restore, since the restored playlist only
        // supplies url, title and station name here.
        initializePlaylist();
        // Called before any playlist exists, so createAdBannerProperties falls back to the base
        // properties. It is called again once the playlist loads.
        initializeAdBanner();
    }

    @Override
    protected void onDestroy() {
        if (playListView != null) {
            // Detaches the adapter so the list no longer holds it or the views it created.
            playListView.setAdapter(null);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops pending cover-art loads while the activity is not visible. Their callbacks would
        // otherwise touch image views in the background.
        atlasCache.cancelAll();
    }

    @Override
    protected void onResume() {
        super.onResume();

        atlasCache.activate();
    }

    @Override
    protected void onSave() {
        super.onSave();

        // Backs up the whole playlist, including every page appended so far and the url, title and
        // station name copied onto it in onReady.
        storageDAO.backupData(Playlist.class, playlist);
    }

    @Override
    protected void onRestore() {
        super.onRestore();

        playlist = (Playlist) storageDAO.restoreData(Playlist.class);
    }

    private void initializePlaylist() {
        // Response callbacks run through handlerWrapper. A timeout or error only logs and shows a
        // toast, and no list is built.
        mirabexHttpUtils.getPlaylist(url, handlerWrapper, new DataCallback<Playlist>() {

            @Override
            public void onTimeout(SocketTimeoutException t) {
                Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - timeput exception", t);
                Toast.makeText(PlaylistActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReady(Playlist data) {
                // Copies the screen's own url, station and title onto the response so a backed-up
                // playlist can rebuild the header after re-creation.
                data.setUrl(url);
                data.setStationName(stationName);
                data.setTitle(title);
                playlist = data;

                hideIndicator(indicatorImageView);

                // The ad banner is set up again now that createAdBannerProperties can read the
                // playlist's ad fields, and the banner timer is started with no delay.
                initializeAdBanner();
                startAdBannerTimer(0, "loadPlaylist");
                
                initializeLisView();
            }

            @Override
            public void onError(Exception e) {
                Log.e(PlaylistActivity.class.getSimpleName(), e.getMessage());
                Toast.makeText(PlaylistActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the page at playlist.getNextListUrl() and merges it into the current playlist
     * instead of replacing it, so rows already shown keep their positions.
     */
    private void loadNextPlaylist() {
        if (loadingNext) {
            return;
        }
        // The flag is cleared in every callback, so a failed or timed-out request lets the next
        // draw of the hidden row try again.
        loadingNext = true;
        showIndicator(indicatorImageView);

        mirabexHttpUtils.getPlaylist(playlist.getNextListUrl(), handlerWrapper, new DataCallback<Playlist>() {

            @Override
            public void onTimeout(SocketTimeoutException t) {
                loadingNext = false;
                Log.e(PlaylistActivity.class.getSimpleName(), "getPlaylist - timeput exception", t);
                Toast.makeText(PlaylistActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReady(Playlist data) {
                loadingNext = false;
                // The end-of-list flag and next-page url come from the new page. When eol becomes
                // true, getCount stops adding the hidden loader row.
                playlist.setNextListUrl(data.getNextListUrl());
                playlist.setEol(data.getEol());
                // New cells are appended to the list the adapter was built on.
                // notifyDataSetChanged below makes the list view ask for the new count and rows.
                playlist.getPlaylistCells().addAll(data.getPlaylistCells());
                // The ad settings follow the latest page, and requestPropertiesCache is reset
                // together with the ad fields that createAdBannerProperties reads.
                playlist.setAdListPartnerId(data.getAdListPartnerId());
                playlist.setAdListParameters(data.getAdListParameters());
                playlist.setAdListSiteId(data.getAdListSiteId());
                playlist.setAdListPollTime(data.getAdListPollTime());
                requestPropertiesCache = null;

                hideIndicator(indicatorImageView);
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e) {
                loadingNext = false;
                Log.e(PlaylistActivity.class.getSimpleName(), e.getMessage());
            }
        });
    }

    @Override
    protected ViewGroup getAdBannerContainer() {
        return adMarvelContainer;
    }

    @Override
    protected AdMarvelView getAdMarvelView() {
        return adMarvelView;
    }
    
    @Override
    protected AdRequestProperties createAdBannerProperties() {
        AdRequestProperties result;

        if(playlist != null) {
            result = new AdRequestProperties();
            
            result.setAdParameters(playlist.getAdListParameters());
            result.setHeightFromString(playlist.getAdListHeight());
            result.setWidthFromString(playlist.getAdListWidth());
            result.setPartnerId(playlist.getAdListPartnerId());
            result.setSiteId(playlist.getAdListSiteId());
            result.setPollTimeFromString(playlist.getAdListPollTime());
            
        } else {
            result = super.createAdBannerProperties();
        }
        
        return result;
    }

    private void initializeLisView() {
        // The adapter is built over playlist.getPlaylistCells(). Each list position is one
        // PlaylistCell holding three items, one for each column of the row layout.
        listAdapter = new ArrayAdapter<PlaylistCell>(this, R.layout.playlist_item, 0, playlist.getPlaylistCells()) {

            private Bitmap loadingBitmap;

            // Seeded from the clock. It makes a fresh token for each image bind so later callbacks
            // can tell whether their view has been rebound.
            private Random random = new Random(System.currentTimeMillis());

            private void loadImage(final PlaylistItem playlistItem, final ImageView imageView, final int w, final int h) {
                // A new token replaces any earlier one on this view, so loads started for a row
                // previously shown in the recycled view are ignored when they finish. The retry
                // budget is reset to MAX_TRIES_COUNT for the new bind.
                final long randomNumber = random.nextLong();

                // tag the imageView with a random number, so that a late load
                // isn't set to a recycled imageView
                imageView.setTag(R.id.random_number, randomNumber);
                imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);

                internalLoadImage(playlistItem, imageView, w, h, randomNumber);
            }

            // Requests the cover art at size w by h and retries on a null drawable until the
            // view's left_tries tag runs out. Each retry keeps the original token, so a retry for
            // a rebound view is dropped as well.
            private void internalLoadImage(final PlaylistItem playlistItem, final ImageView imageView, final int w, final int h, final long randomNumber) {

                atlasCache.loadOrGetDrawable(playlistItem.getCoverArt(), null, null, w, h, true, null, new AtlasCache.LoadDrawableCallback() {

                    @Override
                    public void loaded(Drawable drawable, Object context) {
                        // A view without a token has never been bound through loadImage, so the
                        // result has nowhere valid to go.
                        if (!(imageView.getTag(R.id.random_number) instanceof Long)) {
                            return;
                        }
                        Long localRandomNumber = (Long) imageView.getTag(R.id.random_number);
                        // Unboxes the stored Long and compares it with this load's token. Only the
                        // latest bind may set the image.
                        if (localRandomNumber == randomNumber) {
                            if (drawable != null) {
                                imageView.setImageDrawable(drawable);
                            } else {
                                LogFactory.get().i(PlaylistActivity.class, "Bitmap is not loaded");

                                //Check if left tries set
                                boolean canRetry = false;
                                // Without a budget tag, the tag is set to 0 and one retry is
                                // allowed. The next failure then finds 0 and stops.
                                if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
                                    LogFactory.get().w(PlaylistActivity.class, "Left tries not found. Trying only once");
                                    imageView.setTag(R.id.left_tries, 0);
                                    canRetry = true;
                                } else {
                                    Integer leftTries = (Integer) imageView.getTag(R.id.left_tries);
                                    // Trace with the initial 3: failures set the tag to 2, 1 and
                                    // then 0, each followed by a retry. The fourth failure finds 0
                                    // and gives up.
                                    if (leftTries <= 0) {
                                        LogFactory.get().i(PlaylistActivity.class, "Can't load image. Skipping.");
                                    } else {
                                        imageView.setTag(R.id.left_tries, --leftTries);
                                        LogFactory.get().i(PlaylistActivity.class, "Left " + leftTries + " tries. Retrying");
                                        canRetry = true;
                                    }
                                }

                                if (canRetry) {
                                    handlerWrapper.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            internalLoadImage(playlistItem, imageView, w, h, randomNumber);
                                        }
                                    }, 500);
                                }
                            }
                        }
                    }
                }, handlerWrapper.getHandler());
            }

            // Shows a shared loading image until the real cover arrives. The image is decoded from
            // the raw resource once, then kept for every later row.
            private void refreshImageBackground(PlaylistItem playlistItem, ImageView imageView) {
                if (loadingBitmap == null) {
                    InputStream is = getResources().openRawResource(R.drawable.loading);
                    try {
                        loadingBitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            LogFactory.get().w(PlaylistActivity.class, "can't close stream", e);
                        }
                    }
                }
                imageView.setImageBitmap(loadingBitmap);
            }

            private boolean isListEnd() {
                return playlist.isEol();
            }

            // Adds one row past the cells while more pages exist. For example, 5 cells with eol
            // false gives 6, and position 5 becomes the loader row.
            @Override
            public int getCount() {
                int count = super.getCount();

                if (!isListEnd()) {
                    count++;
                }

                return count;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                LayoutInflater inflator;
                if (convertView == null) {
                    inflator = getLayoutInflater();
                    convertView = inflator.inflate(R.layout.playlist_item, null);
                    VerticalViewAdapter.disableDrawingCaches(convertView);
                }

                // the extra last row exists only while more cells can be loaded
                if (position == getCount() - 1 && !isListEnd()) {
                    convertView.setVisibility(View.GONE);
                    loadNextPlaylist();
                } else {
                    // A recycled view may have been the hidden loader row, so it must be made
                    // visible again.
                    convertView.setVisibility(View.VISIBLE);

                    RelativeLayout cellLayout1 = (RelativeLayout) convertView.findViewById(R.id.cell_layout1);
                    RelativeLayout cellLayout2 = (RelativeLayout) convertView.findViewById(R.id.cell_layout2);
                    RelativeLayout cellLayout3 = (RelativeLayout) convertView.findViewById(R.id.cell_layout3);

                    // The listeners capture position and look the cell up when tapped, so they
                    // open whatever cell sits at that index at that time.
                    cellLayout1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PlaylistCell playlistCell = playlist.getPlaylistCell(position);
                            PlaylistItem playlistItem = playlistCell.getFirstPlaylistItem();
                            openSongInfo(playlistItem.getNextScreenUrl());
                        }
                    });

                    cellLayout2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PlaylistCell playlistCell = playlist.getPlaylistCell(position);
                            PlaylistItem playlistItem = playlistCell.getSecondPlaylistItem();
                            openSongInfo(playlistItem.getNextScreenUrl());
                        }
                    });

                    cellLayout3.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PlaylistCell playlistCell = playlist.getPlaylistCell(position);
                            PlaylistItem playlistItem = playlistCell.getThirdPlaylistItem();
                            openSongInfo(playlistItem.getNextScreenUrl());
                        }
                    });

                    ImageView cellImageView1 = (ImageView) convertView.findViewById(R.id.cell1_imageview);
                    ImageView cellImageView2 = (ImageView) convertView.findViewById(R.id.cell2_imageview);
                    ImageView cellImageView3 = (ImageView) convertView.findViewById(R.id.cell3_imageview);

                    if (!playListItemSizeCalculated) {
                        int padding = (int) getResources().getDimension(R.dimen.playlist_cell_image_full_padding);
                        // Each image gets a third of the screen width minus the padding dimension
                        // and is square. For example, a 720 px width with 20 px padding gives 720
                        // / 3 - 20 = 220 px on each side.
                        playListItemWidth = uiCalculations.getScreenWidth() / 3 - padding;
                        playListItemHeight = playListItemWidth;
                        playListItemSizeCalculated = true;
                    }

                    PlaylistCell playlistCell = playlist.getPlaylistCell(position);

                    // The placeholder is set before the async load, so a recycled view never shows
                    // another row's cover while the new one loads.
                    refreshImageBackground(playlistCell.getFirstPlaylistItem(), cellImageView1);
                    refreshImageBackground(playlistCell.getSecondPlaylistItem(), cellImageView2);
                    refreshImageBackground(playlistCell.getThirdPlaylistItem(), cellImageView3);

                    // Only the height is set from the computed size. The width stays as the row
                    // layout gives it.
                    ViewGroup.LayoutParams params = cellImageView1.getLayoutParams();
                    params.height = playListItemHeight;
                    cellImageView1.setLayoutParams(params);
                    params = cellImageView2.getLayoutParams();
                    params.height = playListItemHeight;
                    cellImageView2.setLayoutParams(params);
                    params = cellImageView3.getLayoutParams();
                    params.height = playListItemHeight;
                    cellImageView3.setLayoutParams(params);

                    TextView cell1Line1 = (TextView) convertView.findViewById(R.id.cell1_first_line_textview);
                    TextView cell1Line2 = (TextView) convertView.findViewById(R.id.cell1_second_line_textview);
                    TextView cell1Line3 = (TextView) convertView.findViewById(R.id.cell1_third_line_textview);

                    TextView cell2Line1 = (TextView) convertView.findViewById(R.id.cell2_first_line_textview);
                    TextView cell2Line2 = (TextView) convertView.findViewById(R.id.cell2_second_line_textview);
                    TextView cell2Line3 = (TextView) convertView.findViewById(R.id.cell2_third_line_textview);

                    TextView cell3Line1 = (TextView) convertView.findViewById(R.id.cell3_first_line_textview);
                    TextView cell3Line2 = (TextView) convertView.findViewById(R.id.cell3_second_line_textview);
                    TextView cell3Line3 = (TextView) convertView.findViewById(R.id.cell3_third_line_textview);

                    // Images are requested at the computed square size, so the cache is asked for
                    // bitmaps already scaled to the cell.
                    loadImage(playlistCell.getFirstPlaylistItem(), cellImageView1, playListItemWidth, playListItemHeight);
                    loadImage(playlistCell.getSecondPlaylistItem(), cellImageView2, playListItemWidth, playListItemHeight);
                    loadImage(playlistCell.getThirdPlaylistItem(), cellImageView3, playListItemWidth, playListItemHeight);

                    cell1Line1.setText(playlistCell.getFirstPlaylistItem().getLine1());
                    cell1Line2.setText(playlistCell.getFirstPlaylistItem().getLine2());
                    cell1Line3.setText(playlistCell.getFirstPlaylistItem().getLine3());

                    cell2Line1.setText(playlistCell.getSecondPlaylistItem().getLine1());
                    cell2Line2.setText(playlistCell.getSecondPlaylistItem().getLine2());
                    cell2Line3.setText(playlistCell.getSecondPlaylistItem().getLine3());

                    cell3Line1.setText(playlistCell.getThirdPlaylistItem().getLine1());
                    cell3Line2.setText(playlistCell.getThirdPlaylistItem().getLine2());
                    cell3Line3.setText(playlistCell.getThirdPlaylistItem().getLine3());
                }

                return convertView;
            }
        };

        // Scrolling cache is disabled on this list along with the row drawing caches set in
        // getView.
        playListView.setScrollingCacheEnabled(false);
        playListView.setAdapter(listAdapter);
    }

    /**
     * Opens SongInfoActivity for one entry, passing that entry's url under NXT_SCRN_URL, the same
     * key this screen reads its own url from.
     */
    private void openSongInfo(String url) {
        Intent intent = new Intent();
        intent.putExtra(NXT_SCRN_URL, url);

        intent.setClass(this, SongInfoActivity.class);
        // Restricts the intent to this app's own package.
        intent.setPackage(getPackageName());
        MirabexAppUtils.openActivity(this, SongInfoActivity.class, intent);
    }
}
