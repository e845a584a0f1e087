/*
 * Builds one view per current-master item for a view switcher, each page showing an image loaded
 * through AtlasCache and two rows of switching text. createPage inflates the page and fills
 * textLine2, textLine3 and the row colors from the item, then calls setupText, which sizes, fills
 * and shows or hides both rows. Each createPage overwrites the layout and switcher fields, so
 * updateUi later refills the rows of the page created last. Row and image heights come from
 * default SharedPreferences and are cached in fields until set again. checkClick broadcasts the
 * current item's action, and dispose tears down the switchers and marks the factory closed.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.mirabex.tunekast3.views.TextLinesSwitcher;
import com.norvazo.cache.atlas.AtlasCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class CurrentMasterFactory extends BaseViewSwitcherFactory implements MetadataChangedReceiver.CurrentMasterAccess, ClosableEntity {

    public static final String INTENT_TYPE = "CurrentMasterIntentType";
    public static final String INTENT_BREAING_NEWS_DATA = "BREAING_NEWS_DATA";

    private static final String SHARED_NOW_PLAYING_HEIGHT = "SHARED_NOW_PLAYING_HEIGHT";

    private static final String SHARED_CURRENT_MASTER_IMAGE_HEIGHT = "SHARED_CURRENT_MASTER_IMAGE_HEIGHT";

    public static int INTENT_DEFAULT = 0;

    public static int INTENT_BREAKING_NEWS = 1;

    public static int INTENT_BREAKING_NEWS_FINISH = 2;

    /**
     * Items of the CurrentMaster given to the constructor. When this is null the factory has zero
     * pages and every lookup yields null.
     */
    private List<CurrentMasterItem> currentMasterItems;

    private RelativeLayout currentMasterTitleLayout;

    private RelativeLayout currentMasterTextLayout;

    private TextLinesSwitcher titleTextView;

    private TextLinesSwitcher textTextView;


    private boolean isBreakingNews;

    /**
     * Lines for the title row and the text row. createPage and updateUi clear and refill them, and
     * setupText hides a row whose list is empty.
     */
    private ArrayList<String> textLine2 = new ArrayList<String>();

    private ArrayList<String> textLine3 = new ArrayList<String>();

    private int textColor2;

    private int textColor3;

    private Timer timerForText;

    private HandlerWrapper handlerWrapper;

    private int width = 0;

    /**
     * -1 means the value has not been read yet. The getter then loads it from preferences, where
     * -1 is also the default when nothing was stored.
     */
    private int cachedNowPlayingHeight = -1;

    private int cachedCurrentMasterImageHeight = -1;

    private boolean isClosed;

    private AtlasCache currentMasterAtlasCache;

    public CurrentMasterFactory(Context context, CurrentMaster currentMaster, AtlasCache currentMasterAtlasCache, int width) {
        this.context = context;
        this.currentMasterAtlasCache = currentMasterAtlasCache;
        this.width = width;
        pageQuantity = 0;

        currentMasterItems = currentMaster.getCurrentMasterItems();
        isClosed = false;
        // The handler runs on the main looper, so image callbacks posted through it touch views on
        // the UI thread.
        handlerWrapper = new HandlerWrapper(context, new Handler(Looper.getMainLooper()),
                this);
        if (currentMasterItems != null) {
            pageQuantity = currentMasterItems.size();
        }

    }

    /**
     * Returns null for a null list or a position outside 0..size-1. With 3 items, position 3 or -1
     * gives null.
     */
    private CurrentMasterItem getCurrentMasterItem(int position) {
        CurrentMasterItem result = null;
        if (currentMasterItems != null && position >= 0 && position < currentMasterItems.size()) {
            result = currentMasterItems.get(position);
        }
        return result;
    }

    /**
     * The switcher fields point at the page created last, so only those switchers get
     * onActivityDestroy. Nulling them makes isUIReady false afterwards.
     */
    public void dispose() {
        if (textTextView != null) {
            textTextView.onActivityDestroy();
            textTextView = null;
        }

        if (titleTextView != null) {
            titleTextView.onActivityDestroy();
            titleTextView = null;
        }
        isClosed = true;
        handlerWrapper.dispoce();
        if (timerForText != null) {
            cancelTimerForText();

        }

    }

    /**
     * Requires a prior createPage, because the two layout fields are only set there. With a
     * non-null item each list holds at least one entry, so a row is hidden only when the page had
     * no item.
     */
    private void setupText() {

        ViewGroup.LayoutParams params = currentMasterTitleLayout.getLayoutParams();
        // A stored height of -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so before any height
        // is saved the row fills its parent.
        params.height = getNowPlayingBlockHeight();
        currentMasterTitleLayout.setLayoutParams(params);
        params = currentMasterTextLayout.getLayoutParams();
        params.height = getNowPlayingBlockHeight();
        currentMasterTextLayout.setLayoutParams(params);

        if (titleTextView != null) {
            titleTextView.setTextColor(textColor2);
            titleTextView.setTextLinesAndRestart(textLine2);
        }

        if (textTextView != null) {
            textTextView.setTextColor(textColor3);
            textTextView.setTextLinesAndRestart(textLine3);
        }

        if (textLine2.size() == 0) {
            currentMasterTitleLayout.setVisibility(View.GONE);
        } else {
            currentMasterTitleLayout.setVisibility(View.VISIBLE);
        }
        if (textLine3.size() == 0) {
            currentMasterTextLayout.setVisibility(View.GONE);
        } else {
            currentMasterTextLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Updates the cache and writes the value with commit, which saves synchronously. A factory
     * created later starts at -1 and reads this stored value.
     */
    public void setNowPlayingBlockHeight(int resultNowPlayingHeight) {
        cachedNowPlayingHeight = resultNowPlayingHeight;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(SHARED_NOW_PLAYING_HEIGHT, resultNowPlayingHeight).commit();
    }

    /**
     * While nothing is stored the cache stays -1, so preferences are read again on each call.
     */
    private int getNowPlayingBlockHeight() {
        if (cachedNowPlayingHeight == -1) {
            cachedNowPlayingHeight = PreferenceManager.getDefaultSharedPreferences(context).getInt(SHARED_NOW_PLAYING_HEIGHT, -1);
        }
        return cachedNowPlayingHeight;
    }

    public void setCurrentMasterImageHeight(int cachedCurrentMasterImageHeight) {
        this.cachedCurrentMasterImageHeight = cachedCurrentMasterImageHeight;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(SHARED_CURRENT_MASTER_IMAGE_HEIGHT, cachedCurrentMasterImageHeight).commit();
    }

    private int getCurrentMasterImageHeight() {
        if (cachedCurrentMasterImageHeight == -1) {
            cachedCurrentMasterImageHeight = PreferenceManager.getDefaultSharedPreferences(context).getInt(SHARED_CURRENT_MASTER_IMAGE_HEIGHT, -1);
        }
        return cachedCurrentMasterImageHeight;
    }

    /**
     * Ignores the argument; the page count stays the item list size set in the constructor.
     */
    @Override
    public void setPageQuantity(int pageQuantity) {
    }

    @Override
    public View createPage(int position) {
        cancelTimerForText();
        CurrentMasterItem currentMasterItem = getCurrentMasterItem(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new page and repoints the layout and switcher fields at it, so
        // setupText and updateUi afterwards act on this page.
        View view = inflater.inflate(R.layout.curent_master_item, null);
        currentMasterTitleLayout = (RelativeLayout) view.findViewById(R.id.currentMasterTextLayoutTitle);
        currentMasterTextLayout = (RelativeLayout) view.findViewById(R.id.currentMasterTextLayoutText);
        ViewGroup.LayoutParams params = currentMasterTitleLayout.getLayoutParams();
        params.height = getNowPlayingBlockHeight();
        currentMasterTitleLayout.setLayoutParams(params);
        params = currentMasterTextLayout.getLayoutParams();
        params.height = getNowPlayingBlockHeight();
        currentMasterTextLayout.setLayoutParams(params);

        final ImageView imageCurrentView = (ImageView) view.findViewById(R.id.currentMasterImageView);

        ViewGroup.LayoutParams containerParam = imageCurrentView.getLayoutParams();
        // The same -1 rule as the text rows applies: without a stored image height, the image view
        // matches its parent's height.
        containerParam.height = getCurrentMasterImageHeight();
        imageCurrentView.setLayoutParams(containerParam);

        titleTextView = new TextLinesSwitcher(context);
        titleTextView.initializeUi(currentMasterTitleLayout,
                R.layout.current_master_text_lines_switcher);
        textTextView = new TextLinesSwitcher(context);
        textTextView.initializeUi(currentMasterTextLayout,
                R.layout.current_master_text_lines_switcher);
        isBreakingNews = false;
        if (currentMasterItem != null) {
            isBreakingNews = currentMasterItem.isBreakingNews();

            // Loads the cell image by its URL, encoded URL, MD5 and the factory width. The
            // callback captures this page's final ImageView, so a late result still lands on this
            // page even after another page was created.
            currentMasterAtlasCache.loadOrGetDrawable(currentMasterItem.getCellImageUrl(),
                    MirabexAppUtils.encodeParameter(currentMasterItem.getCellImageUrl()),
                    currentMasterItem.getCellImageMd5(), width, null, true, null, new AtlasCache.LoadDrawableCallback() {
                        @Override
                        public void loaded(final Drawable drawable, Object context) {
                            // The result is posted to the main-looper handler before it touches
                            // the view. A null drawable falls back to the cache's empty drawable,
                            // as does a position with no item.
                            handlerWrapper.getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    if (drawable == null) {
                                        imageCurrentView.setImageDrawable(currentMasterAtlasCache.getEmptyDrawable());
                                    } else {
                                        imageCurrentView.setImageDrawable(drawable);
                                    }
                                }
                            });

                        }

                    }, handlerWrapper.getHandler());
        } else {
            imageCurrentView.setImageDrawable(currentMasterAtlasCache.getEmptyDrawable());
        }
        textLine2.clear();
        textLine3.clear();
        if (currentMasterItem != null) {

            // The raw lines are added even when null or empty, so each list then has at least one
            // entry.
            textLine2.add(currentMasterItem.getLine2());
            textLine3.add(currentMasterItem.getLine3());
            // Colors are hex digits without the leading #, so "FF0000" becomes "#FF0000", which is
            // red. An empty or null value gives white, and a string Color.parseColor cannot read
            // throws IllegalArgumentException.
            if (TextUtils.isEmpty(currentMasterItem.getLine2Color())) {
                textColor2 = Color.WHITE;
            } else {
                textColor2 = Color.parseColor("#" + currentMasterItem.getLine2Color());
            }
            if (TextUtils.isEmpty(currentMasterItem.getLine3Color())) {
                textColor3 = Color.WHITE;
            } else {
                textColor3 = Color.parseColor("#" + currentMasterItem.getLine3Color());
            }

            // If either line is empty, the item's extra text lines are appended to the title row
            // after line2. With line2 "" and text lines ["A","B"], the title row cycles through
            // "", "A" and "B".
            if (TextUtils.isEmpty(currentMasterItem.getLine2()) || TextUtils.isEmpty(currentMasterItem.getLine3())) {
                textLine2.addAll(currentMasterItem.getTextLines());
            }
        }

        setupText();
        return view;
    }

    @Override
    public void checkClick(MotionEvent event) {
        // Uses the base class's current page number. Nothing is broadcast when that page has no
        // item.
        CurrentMasterItem currentMasterItem = getCurrentMasterItem(getCurrentPageNumber());
        if (currentMasterItem != null) {
            Intent intent = new Intent();
            // The item's action type and URL, display lines and image reference travel as
            // string-keyed extras on this broadcast action.
            intent.setAction("com.mirabex.SAMPLE_STATION.sliderOrCurrentMasterItemClicked");
            intent.putExtra("action_type", currentMasterItem.getCellAtmType());
            intent.putExtra("action_url", currentMasterItem.getCellAtmUrl());
            intent.putExtra("line1", currentMasterItem.getLine1());
            intent.putExtra("line2", currentMasterItem.getLine2());
            intent.putExtra("img_url", currentMasterItem.getCellImageUrl());
            intent.putExtra("img_md5", currentMasterItem.getCellImageMd5());
            context.sendBroadcast(intent);
        }
    }

    @Override
    public boolean isUIReady() {
        // True from the first createPage until dispose nulls the switchers. updateUi goes through
        // setupText, which needs a created page.
        return titleTextView != null && textTextView != null;
    }

    @Override
    public void updateUi(String currentMaterText2, String currentMasterText3, int intentType) {

        // Replaces both rows with exactly one line each, so both rows become visible, and restarts
        // the switchers through setupText.
        this.textLine2.clear();
        this.textLine2.add(currentMaterText2);
        this.textLine3.clear();
        this.textLine3.add(currentMasterText3);

        this.setupText();

    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public void startTimerForText() {

    }


    @Override
    public void cancelTimerForText() {


    }

}
