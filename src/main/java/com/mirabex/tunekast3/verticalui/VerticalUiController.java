/*
 * Drives a vertical list of block lines: it builds the blocks and adapter, auto-scrolls from one
 * block start to the next, and loads images into row views. configure must store a
 * ControllerInitializer before initialize(context, 1) reads it to wire the list, handler,
 * BlockController and adapter. A java.util.Timer only posts autoScrollTimerTick to the handler
 * once per second; the tick steps a state machine that touch gestures also write, and when a row's
 * pause runs out it posts scrollToNext, which smooth-scrolls and then posts setStateAfterScroll.
 * Each image load stamps the ImageView with a fresh id, and results whose id no longer matches are
 * dropped. onPauseActivity and onResumeActivity stop and restart the timer and forward to
 * registered listeners.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.AdMarvelRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Guice keeps one instance; its lifecycle as a managed object is configure, then initialize, then
 * dispose.
 */
@Singleton
public class VerticalUiController implements ObjectManager.ManagedObject
{
	public static final int INVALID_IMAGE_ID = -1;

	/**
	 * Length of the pause after a touch-down, counted down tick by tick from the first tick that
	 * sees START_USER_ACTION.
	 */
	public static final int DEFAULT_TIME_FOR_USER_ACTION = 30000; // in millis

	/**
	 * States of autoScrollTimerTick: START reads the shown row's pause, WAIT counts it down, NOOP
	 * covers a running smooth scroll, START_USER_ACTION counts down the touch pause,
	 * END_USER_ACTION goes back to START on the next tick.
	 */
	public static final int AUTO_SCROLL_START_USER_ACTION = 1;

	public static final int AUTO_SCROLL_WAIT = 3;

	public static final int AUTO_SCROLL_END_USER_ACTION = 2;

	public static final int AUTO_SCROLL_START = 0;

	public static final int AUTO_SCROLL_NOOP = 4;

	protected static final int MAX_LOAD_IMAGE_TRIES_COUNT = 1;

	/**
	 * Set by configure and read only by initialize; calling initialize first dereferences null.
	 */
	private ControllerInitializer initializer;

	/**
	 * getAtlasForViewStyle picks between this cache and currentMasterAtlasCache.
	 */
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache podcastPlaylistAtlasCache;
	
	@Inject
	@Named("titles")
	private AtlasCache titlesMasterAtlasCache;
	
	@Inject
	@Named("current_master")
	private AtlasCache currentMasterAtlasCache;
	
	@Inject
	private AdMarvelRequestController adMarvelRequestController;
	
	@Inject
	private AdSyncController adSyncController;

	private ChangeMultistationHelper changeMultistationHelper;

	private Typeface copperplateFont;
	private int rssHeadlines;

	private ListView listView;
	private VerticalViewAdapter adapter;
	private MainActivity context;

	/**
	 * Created in initialize; its block positions are the adapter's data.
	 */
	private BlockController blockMaster;

	@Inject
	private VerticalViewFactory viewFactory;

	private Random random = new Random(System.currentTimeMillis());
	/**
	 * Auto-scroll ticks, scrolls and image callbacks are all posted through this handler, so they
	 * touch the list view on its thread rather than the timer's or the cache's.
	 */
	private HandlerWrapper handler;

	// scrolling
	private Timer autoScrollTimer;
	/**
	 * Runs on the handler about once per second while the timer is active.
	 */
	private Runnable autoScrollTimerTick = new Runnable()
	{
		@Override
		public void run()
		{
			switch (autoScrollState)
			{
			case AUTO_SCROLL_START:
				int first = listView.getFirstVisiblePosition();
				// A scroll to a block start leaves the row above it counted first, its bottom on the
				// list's top; the pause is the shown row's, as scrollToNext picks that row.
				boolean firstGone = listView.getChildCount() > 1
						&& listView.getChildAt(0).getBottom() < startNextItemOffset;
				BlockLine line = (BlockLine) listView.getItemAtPosition(firstGone ? first + 1 : first);
	
				// The page pause is in seconds; a 5 s pause becomes 5000 ms here.
				autoScrollTimeout = line.getBlock().getPage().getLayoutPauseDuration() * 1000;
				// Kept so WAIT can see whether the list moved since the pause began.
				lastAutoScrollIndex = first;
				lastTimeout = Calendar.getInstance().getTimeInMillis();
				autoScrollState = AUTO_SCROLL_WAIT;
				break;
			case AUTO_SCROLL_END_USER_ACTION:
				// Gesture callbacks set wasUserAction together with this state, so the next tick
				// restarts at START and measures the pause for the row shown after the gesture.
				if (wasUserAction)
				{
					wasUserAction = false;
					autoScrollState = AUTO_SCROLL_START;
				}
				break;
			case AUTO_SCROLL_WAIT:
				if (lastAutoScrollIndex == listView.getFirstVisiblePosition())
				{ // now on same position
					// Elapsed time since the previous tick, about 1000 ms. A 5000 ms pause reaches
					// 0 after five ticks and goes below zero on the sixth, which triggers the
					// scroll.
					long tmp = Calendar.getInstance().getTimeInMillis() - lastTimeout;
					lastTimeout = Calendar.getInstance().getTimeInMillis();
					// A zero or negative difference, as after the wall clock is set back, is
					// skipped so it cannot lengthen the pause.
					if (tmp > 0)
					{
						autoScrollTimeout -= tmp;
						if (autoScrollTimeout < 0)
						{ // scroll now!!
							handler.post(scrollToNext);
							// NOOP makes later ticks do nothing until setStateAfterScroll returns
							// to START once the smooth scroll is done.
							autoScrollState = AUTO_SCROLL_NOOP;
						}
					}
				}
				else
				{ // moved to next position
					// Anything that moved the first row restarts the pause for the new row.
					autoScrollState = AUTO_SCROLL_START;
				}
				break;
			// Entered from onDown; any later gesture callback switches to END_USER_ACTION, which
			// replaces this 30 s pause.
			case AUTO_SCROLL_START_USER_ACTION:
				if (!wasUserAction)
				{ // first response after user started scroll
					autoScrollTimeout = DEFAULT_TIME_FOR_USER_ACTION;
					lastTimeout = Calendar.getInstance().getTimeInMillis();
					wasUserAction = true;
				}
				else
				{
					long tmp = Calendar.getInstance().getTimeInMillis() - lastTimeout;
					lastTimeout = Calendar.getInstance().getTimeInMillis();
					if (tmp > 0)
					{
						autoScrollTimeout -= tmp;
						if (autoScrollTimeout < 0)
						{
							wasUserAction = false;
							autoScrollState = AUTO_SCROLL_START;
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * Written by gesture callbacks, by the tick and by setStateAfterScroll.
	 */
	private int autoScrollState = AUTO_SCROLL_START;
	/**
	 * Remaining milliseconds of the current pause; the scroll fires once it is below zero, not at
	 * zero.
	 */
	private long autoScrollTimeout = 0;

	private int lastAutoScrollIndex = -1;

	/**
	 * Wall-clock time of the previous tick, used to measure elapsed time between ticks.
	 */
	private long lastTimeout = 0;

	/**
	 * Pixel threshold: a first row showing less than this is treated as scrolled past. The 30 is
	 * replaced in initialize by the calculated block_next_cell_offset height.
	 */
	private int startNextItemOffset = 30;

	private boolean wasUserAction = false;

	/**
	 * Works out the pixel distance to the next block start and smooth-scrolls there; with no next
	 * block, or with a fake line last on screen, it scrolls back up to the first block start in
	 * the list.
	 */
	private Runnable scrollToNext = new Runnable()
	{
		@Override
		public void run()
		{
			int currentBlockPosition = -1;
			int nextBlockPosition = -1;
			int currentBlockOffset = 0;
			int nextBlockOffset = 0;

			// Both visible positions are clamped into the adapter's range before rows are read.
			int firstVisibleIndex = listView.getFirstVisiblePosition();
			if (firstVisibleIndex < 0)
			{
				firstVisibleIndex = 0;
				LogFactory.get().w(VerticalViewAdapter.class, "FirstVisible less zero");
			}
			if (firstVisibleIndex >= getAdapter().getCount())
			{
				LogFactory.get().w(VerticalViewAdapter.class, "FirstVisible Out of bound = "
						+ firstVisibleIndex);
				firstVisibleIndex = getAdapter().getCount() - 1;
			}

			int lastVisibleIndex = listView.getLastVisiblePosition();
			if (lastVisibleIndex < 0)
			{
				lastVisibleIndex = 0;
				LogFactory.get().w(VerticalViewAdapter.class, "LastVisible less zero");
			}
			if (lastVisibleIndex >= getAdapter().getCount())
			{
				LogFactory.get().w(VerticalViewAdapter.class,
						"LastVisible Out of bound = " + lastVisibleIndex);
				lastVisibleIndex = getAdapter().getCount() - 1;
			}

			BlockLine firstVisibleLine = (BlockLine) listView.getItemAtPosition(firstVisibleIndex);
			BlockLine lastVisibleLine = (BlockLine) listView.getItemAtPosition(lastVisibleIndex);

			// Calculating invisible height on top
			int invisibleHeightOnBlockStart = 0;
			// Sums heights of visible rows above the first shown one; rows before the first block
			// start also go into invisibleHeightOnBlockStart. Example: rows of 40 (plain), 100
			// (block start) and 100 above the shown row give currentBlockOffset 240,
			// invisibleHeightOnBlockStart 40 and currentBlockPosition 1.
			for (int i = 0; i < firstVisibleIndex; i++)
			{
				BlockLine line = (BlockLine) listView.getItemAtPosition(i);

				if (line.isVisible())
				{
					currentBlockOffset += line.getLineHeight();
					if (line.isBlockStart() && currentBlockPosition == -1)
						currentBlockPosition = i;
					
					if( currentBlockPosition == -1 )
						invisibleHeightOnBlockStart+= line.getLineHeight();
				}
			}

			// Default positioning
			int offsetToScrollByNext = firstVisibleLine.getLineHeight();

			// Checking how much is currently visible
			if (listView.getChildCount() > 0)
				offsetToScrollByNext += listView.getChildAt(0).getTop();

			// scrolling
			if (offsetToScrollByNext < startNextItemOffset
					&& firstVisibleIndex < (listView.getCount() - 1))
			{

				currentBlockOffset += firstVisibleLine.getLineHeight();
				if (firstVisibleLine.isBlockStart() && currentBlockPosition == -1)
					currentBlockPosition = firstVisibleIndex;
				firstVisibleIndex += 1;
				
				if( currentBlockPosition == -1 )
					invisibleHeightOnBlockStart+= firstVisibleLine.getLineHeight();

				firstVisibleLine = (BlockLine) listView.getItemAtPosition(firstVisibleIndex);

				offsetToScrollByNext = firstVisibleLine.getLineHeight();
				if (listView.getChildCount() > 1)
					offsetToScrollByNext += listView.getChildAt(1).getTop();
			}

			// next initialization for next calculations
			for (int i = firstVisibleIndex + 1; i < listView.getAdapter().getCount(); i++)
			{
				BlockLine line = (BlockLine) listView.getAdapter().getItem(i);

				if (line != null && line.isVisible())
				{
					if (line.isBlockStart())
					{
						nextBlockPosition = i;
						break;
					}
					nextBlockOffset += line.getLineHeight();
				}
			}

			// next scroll by calculation
			int scrollByCount;
			// Scrolling by the rest of the first row plus the rows between puts the next block
			// start at the top: 60 px showing plus rows of 100 and 100 gives 260.
			if (nextBlockPosition != -1 && lastVisibleLine.getViewContentType() != BlockTypes.TYPE_FAKE)
			{
				scrollByCount = nextBlockOffset + offsetToScrollByNext;
			}
			else
			{
				// The part of the first row above the list's top; added to the height above it and
				// minus the height before the first block start, it gives the negative distance
				// back to that block start.
				int currentLineInvisibleAtEnd = firstVisibleLine.getLineHeight()
						- offsetToScrollByNext;

				scrollByCount = -(currentBlockOffset + currentLineInvisibleAtEnd
						- invisibleHeightOnBlockStart);

			}

			// The state reset is delayed by the same 2000 ms as the animation so ticks stay idle
			// while it runs.
			listView.smoothScrollBy(scrollByCount, 2000);
			handler.postDelayed(setStateAfterScroll, 2000);
		}
	};

	private Runnable setStateAfterScroll = new Runnable()
	{
		@Override
		public void run()
		{
			// Only resets NOOP; a gesture during the scroll has already set its own state, which
			// is kept.
			if (autoScrollState == AUTO_SCROLL_NOOP)
				autoScrollState = AUTO_SCROLL_START;
		}
	};

	/**
	 * Last image id handed out; the first id is 1.
	 */
	private int lastImageId = 0;

	private ArrayList<ActivityListener> activityListeners = new ArrayList<ActivityListener>();

	/**
	 * params must be a ControllerInitializer, or the cast throws ClassCastException.
	 */
	@Override
	public void configure(Context context, Object params)
	{
		this.initializer = (ControllerInitializer) params;
	}

	@Override
	public void initialize(Context context, int config)
	{
		// Only config 1 sets the controller up; any other value leaves it untouched.
		switch (config)
		{
		case 1:
			initialize((MainActivity) context, initializer.getListView(), initializer.getPageMaster(), 
					initializer.getHandler(), initializer.getChangeMultistationHelper());

			setRssHeadlines(initializer.getRssHeadlines());
			break;
		}
	}

	@Override
	public boolean isInitialized()
	{
		// Returns false whatever state the controller is in.
		return false;
	}

	/**
	 * Blocks are built before the adapter because the adapter takes their positions and error
	 * line; content loading starts last, after the adapter is attached.
	 */
	private void initialize(MainActivity context, ListView listView, PageMaster pageMaster, HandlerWrapper handler, ChangeMultistationHelper changeMultistationHelper)
	{
		this.listView = listView;
		this.handler = handler;
		this.context = context;
		
		this.changeMultistationHelper = changeMultistationHelper;
		
		listView.setScrollingCacheEnabled(false);
		blockMaster = new BlockController(handler);
		blockMaster.constructBlocks(context, pageMaster, viewFactory);

		// initialize size of scroll offset
		startNextItemOffset = viewFactory.getUiCalculations().get(R.id.block_next_cell_offset, CalculationTypes.Height);

		copperplateFont = Typeface.createFromAsset(context.getAssets(), "fonts/Copperplate.ttf");
		
		adapter = new VerticalViewAdapter(context, android.R.layout.simple_list_item_1,
				blockMaster.getBlockPositions(), viewFactory, blockMaster.getErrorFakeLine(),
				listView);

		listView.setAdapter(adapter);

		// Any touch gesture pauses auto scrolling
		final GestureDetector.OnGestureListener detectorListener = new GestureDetector.OnGestureListener()
		{

			// Does not set wasUserAction, so the first tick in START_USER_ACTION starts the 30 s
			// pause.
			@Override
			public boolean onDown(MotionEvent e)
			{
				autoScrollState = AUTO_SCROLL_START_USER_ACTION;
				return false;
			}

			// Each gesture after the down switches to END_USER_ACTION, so auto-scroll resumes on
			// the next tick instead of waiting 30 s.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				wasUserAction = true;
				autoScrollState = AUTO_SCROLL_END_USER_ACTION;
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				wasUserAction = true;
				autoScrollState = AUTO_SCROLL_END_USER_ACTION;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				wasUserAction = true;
				autoScrollState = AUTO_SCROLL_END_USER_ACTION;
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e)
			{
				wasUserAction = true;
				autoScrollState = AUTO_SCROLL_END_USER_ACTION;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				wasUserAction = true;
				autoScrollState = AUTO_SCROLL_END_USER_ACTION;
				return false;
			}
		};
		final GestureDetectorCompat detector = new GestureDetectorCompat(context, detectorListener);

		listView.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning false leaves the event to the list view's own scrolling; the detector
				// only observes it.
				detector.onTouchEvent(event);
				return false;
			}
		});

		adapter.notifyDataSetChanged();
		blockMaster.startLoadContent();
	}

	public Typeface getCopperplateFont()
	{
		return copperplateFont;
	}

	public UiCalculations getCalculations()
	{
		return viewFactory.getUiCalculations();
	}

	public int getRssHeadlines()
	{
		return rssHeadlines;
	}
	
	public ChangeMultistationHelper getChangeMultistationHelper()
	{
		return changeMultistationHelper;
	}

	public void setRssHeadlines(int rssHeadlines)
	{
		this.rssHeadlines = rssHeadlines;
	}

	public VerticalViewAdapter getAdapter()
	{
		return adapter;
	}

	public MainActivity getMainActivity()
	{
		return context;
	}

	public VerticalViewFactory getViewFactory()
	{
		return viewFactory;
	}

	public AtlasCache getCurrentMasterAtlasCache()
	{
		return currentMasterAtlasCache;
	}

	public AtlasCache getPodcastPlaylistAtlasCache()
	{
		return podcastPlaylistAtlasCache;
	}

	public AtlasCache getTitlesMasterAtlasCache()
	{
		return titlesMasterAtlasCache;
	}

	public HandlerWrapper getHandler()
	{
		return handler;
	}

	/**
	 * Cancels any earlier timer so only one ever posts ticks; the first tick comes after 2000 ms,
	 * then one every 1000 ms.
	 */
	private void startAutoScrollTimer()
	{
		cancelAutoScrollTimer();

		autoScrollState = AUTO_SCROLL_START;
		autoScrollTimer = new Timer();
		autoScrollTimer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				handler.post(autoScrollTimerTick);
			}
		}, 2000, 1000);
	}

	/**
	 * Runs scrollToNext directly on the caller's thread, without checking or changing the state
	 * first.
	 */
	public void _testDoScollToNext()
	{
		scrollToNext.run();
	}

	/**
	 * Nulling the field makes a repeat call a no-op; ticks already posted to the handler still
	 * run.
	 */
	private void cancelAutoScrollTimer()
	{
		if (autoScrollTimer != null)
		{
			autoScrollTimer.cancel();
			autoScrollTimer = null;
		}
	}

	/**
	 * Synchronized so concurrent callers get distinct ids; past Integer.MAX_VALUE the counter
	 * wraps to negative values.
	 */
	synchronized int getNextImageID()
	{
		lastImageId++;
		return lastImageId;
	}

	/**
	 * Stamping a new id makes any pending load for this view fail the id check, so a late image
	 * cannot replace the placeholder.
	 */
	public void refreshImageBackground(ImageView parentView)
	{
		parentView.setTag(R.id.block_id_image, Integer.valueOf(getNextImageID()));
		parentView.setImageResource(R.drawable.loading);
	}
	
	public void refreshImageBackgroundForAd(ImageView parentView)
	{
		parentView.setTag(R.id.block_id_image, Integer.valueOf(getNextImageID()));
		parentView.setImageResource(R.drawable.ad_loading);
	}

	public void setImageToNoImage(ImageView parentView)
	{
		parentView.setTag(R.id.block_id_image, Integer.valueOf(getNextImageID()));
		parentView.setImageResource(R.drawable.no_image);
	}

	public Random getRandom()
	{
		return random;
	}
	
	
	/**
	 * A failed load is retried once after 500 ms; a second failure falls back to the no-image
	 * drawable or the no-cover file; a failure after that is only logged.
	 */
	public void loadImage(String imageLogicalName, final String imagePath, String imageMd5, final ImageView imageView,
			final AtlasCache atlasCache, Integer imageWidth, Integer imageHeight, final boolean setNoLogoIfFail)
	{

		final int imageViewImageId = getNextImageID();

		LogFactory.get().i(VerticalUiController.class,
				"Start Load : " + (!TextUtils.isEmpty(imageLogicalName) ? ("<" + imageLogicalName + ">") : "<no name>") + ", md5=" + (!TextUtils.isEmpty(imageMd5) ? ("<" + imageMd5 + ">") : "<no md5>")
				+ "url=" + imagePath);

		imageView.setTag(R.id.block_id_image, Integer.valueOf(imageViewImageId));
		// One try left allows exactly one delayed retry before the fallback.
		imageView.setTag(R.id.left_tries, Integer.valueOf(1));

		internalLoadImage(imagePath, imageLogicalName, imageMd5, imageView, atlasCache, imageWidth, imageHeight, imageViewImageId, setNoLogoIfFail);

	}

	/**
	 * The same imageViewImageId is passed through retries and the fallback, so their results still
	 * match the view's tag.
	 */
	private void internalLoadImage(final String imagePath, final String imageLogicalName, final String imageMd5,
			final ImageView imageView, final AtlasCache atlasCache, final Integer imageWidth, final Integer imageHeight, final int imageViewImageId, 
			final boolean setNoLogoIfFail)
	{
		AtlasCache.LoadDrawableCallback callback = new AtlasCache.LoadDrawableCallback()
		{

			@Override
			public void loaded(final Drawable drawable, Object context)
			{
				// ui thread
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						// The instanceof test skips views whose id tag is missing or not an
						// Integer.
						if (imageView.getTag(R.id.block_id_image) instanceof Integer)
						{
							int identity = (Integer) imageView.getTag(R.id.block_id_image);

							// ignore results for an image view that has been reused since
							if (identity == imageViewImageId)
							{
								if (drawable != null)
								{
									LogFactory.get().i(
											VerticalUiController.class,
											"Loaded : " + (!TextUtils.isEmpty(imageLogicalName) ? ("<" + imageLogicalName + ">") : "<no name>") + ", md5=" + (!TextUtils.isEmpty(imageMd5) ? ("<" + imageMd5 + ">") : "<no md5>")
											+ "url=" + imagePath);
									imageView.setImageDrawable(drawable);
								}
								else
								{
									LogFactory.get().i(
											VerticalUiController.class,
											"Bitmap is not loaded : " + (!TextUtils.isEmpty(imageLogicalName) ? ("<" + imageLogicalName + ">") : "<no name>") + ", md5="
											+ (!TextUtils.isEmpty(imageMd5) ? ("<" + imageMd5 + ">") : "<no md5>") + "url=" + imagePath);

									boolean canTry = false;
									boolean setNoLogoAndRetry = false;
									// With no tries tag it stores 0 and retries, so the next
									// failure takes the fallback branch.
									if (!(imageView.getTag(R.id.left_tries) instanceof Integer))
									{
										LogFactory.get().w(VerticalUiController.class,
												"Left tries not found. Trying only once");
										imageView.setTag(R.id.left_tries, Integer.valueOf(0));
										canTry = true;
									}
									else
									{
										int triesLeft = ((Integer) imageView.getTag(R.id.left_tries)).intValue();

										// Drops the count to -1 so a failure of the fallback load
										// ends in the skip branch.
										if (triesLeft == 0)
										{
											imageView.setTag(R.id.left_tries, Integer.valueOf(triesLeft - 1));

											setNoLogoAndRetry = true;
											canTry = true;
											LogFactory.get().i(PlaylistActivity.class, "Can't load image. Use no cover.");
										}
										else if (triesLeft < 0)
										{
											LogFactory.get().i(PlaylistActivity.class, "Can't load image. Skipping.");
										}
										else
										{
											imageView.setTag(R.id.left_tries, Integer.valueOf(triesLeft - 1));
											LogFactory.get().i(VerticalUiController.class, "Left " + (triesLeft - 1) + " tries. Retrying");
											canTry = true;
										}
									}

									if (canTry)
									{
										if (setNoLogoAndRetry)
										{
											// setImageToNoImage stamps a new id, so later results
											// for the old id are dropped.
											if (setNoLogoIfFail)
												setImageToNoImage(imageView);
											else
											{
												// Both no-cover values come from default shared
												// preferences, with an empty string when unset.
												SharedPreferences prefs = PreferenceManager
														.getDefaultSharedPreferences(VerticalUiController.this.context);

												final String noCoverUrl = prefs.getString("SHARED_NO_COVER_FILE_NAME", "");
												final String noCoverMd5 = prefs.getString("SHARED_NO_COVER_FILE_MD5", "");

												handler.post(new Runnable()
												{

													@Override
													public void run()
													{
														// Rechecked because the view may have taken a new id
														// between posting and running.
														int identity = (Integer) imageView.getTag(R.id.block_id_image);

														if (identity == imageViewImageId)
														{
															// No size is passed for the no-cover image;
															// left_tries is already -1, so if it fails too the
															// callback only logs.
															internalLoadImage(noCoverUrl, "nocover", noCoverMd5, imageView, atlasCache, null, null, imageViewImageId, setNoLogoIfFail);
														}
													}
												});

											}
										}
										else
										{
											// Retried 500 ms later with the same path and size but
											// a null md5.
											handler.postDelayed(new Runnable()
											{

												@Override
												public void run()
												{
													int identity = (Integer) imageView.getTag(R.id.block_id_image);

													if (identity == imageViewImageId)
													{
														internalLoadImage(imagePath, imageLogicalName, null, imageView, atlasCache, imageWidth, imageHeight, imageViewImageId, setNoLogoIfFail);
													}
												}
											}, 500);
										}
									}
								}

							}
						}
					}
				});

			}
		};

		// The callback reposts to the handler before touching the view, whatever thread the cache
		// calls it on.
		atlasCache.loadOrGetDrawable(imagePath, imageLogicalName, imageMd5, imageWidth, imageHeight, true, null,
				callback, handler.getHandler());

	}

	/**
	 * True when the line's index lies in the visible range, both ends included.
	 */
	public boolean isOnScreen(BlockLine line)
	{
		int first = this.listView.getFirstVisiblePosition();
		int last = this.listView.getLastVisiblePosition();
		if (line.getIndex() >= first && line.getIndex() <= last)
			return true;
		else
			return false;
	}

	public BlockController getBlockController()
	{
		return blockMaster;
	}

	/**
	 * A listener added twice is notified twice; remove drops one occurrence.
	 */
	public void registerActivityListener(ActivityListener listener)
	{
		activityListeners.add(listener);
	}

	public void unregisterActivityListener(ActivityListener listener)
	{
		activityListeners.remove(listener);
	}

	/**
	 * Listeners are called in registration order while the list is iterated, so they must not
	 * register or unregister from inside the callback.
	 */
	public void onPauseActivity(Activity activity)
	{
		cancelAutoScrollTimer();
		adapter.pause();

		for (ActivityListener activityListener : activityListeners)
		{
			activityListener.onPause(activity);
		}

	}

	/**
	 * Restarting the timer resets the state to START; the first tick comes 2 s later.
	 */
	public void onResumeActivity(Activity activity)
	{
		startAutoScrollTimer();
		adapter.resume();

		for (ActivityListener activityListener : activityListeners)
		{
			activityListener.onResume(activity);
		}
	}

	public interface ActivityListener
	{
		public void onPause(Activity activity);

		public void onResume(Activity activity);
	}

	public AtlasCache getAtlasForViewStyle(int viewStyle)
	{
		// Style 1 maps to the current-master cache and any other value to the podcast playlist
		// cache.
		return viewStyle == 1 ? currentMasterAtlasCache : podcastPlaylistAtlasCache;
	}

	/**
	 * Needs initialize to have run, since it dereferences listView and adapter.
	 */
	@Override
	public void dispose()
	{
		cancelAutoScrollTimer();
		listView.setAdapter(null);
		adapter.clear();
		adapter.notifyDataSetChanged();
		activityListeners.clear();
	}

	@Override
	public int getName()
	{
		return 4;
	}

	
	/**
	 * Holds the values configure passes on; initialize(context, 1) reads them.
	 */
	public static class ControllerInitializer
	{
		private ListView listView;
		private PageMaster pageMaster;

		private HandlerWrapper handler;

		private ChangeMultistationHelper changeMultistationHelper;

		private int rssHeadlines;

		public ChangeMultistationHelper getChangeMultistationHelper()
		{
			return changeMultistationHelper;
		}
		
		public HandlerWrapper getHandler()
		{
			return handler;
		}

		public ListView getListView()
		{
			return listView;
		}

		public PageMaster getPageMaster()
		{
			return pageMaster;
		}

		public int getRssHeadlines()
		{
			return rssHeadlines;
		}

		public ControllerInitializer(ListView listView, PageMaster pageMaster,
				HandlerWrapper handler,
				ChangeMultistationHelper changeMultistationHelper, int rssHeadlines)
		{
			this.listView = listView;
			this.pageMaster = pageMaster;
			this.handler = handler;
			this.changeMultistationHelper = changeMultistationHelper;
			this.rssHeadlines = rssHeadlines;
		}
	}
	
	public InterstitialController getInterstitialController()
	{
		return interstitialController;
	}

	/**
	 * Injected like the other fields; the getter above returns it once injection has run.
	 */
	@Inject
	private InterstitialController interstitialController;

	public AdSyncController getAdSyncController()
	{
		return adSyncController;
	}
	
	public AdMarvelRequestController getAdMarvelRequestController()
	{
		return adMarvelRequestController;
	}

	@Inject
	private TestingHelper testingHelper;

}
