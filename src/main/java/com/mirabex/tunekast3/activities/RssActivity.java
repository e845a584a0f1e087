/*
 * Shows an RSS feed as a list. onCreate reads the feed URLs, title, station name and headline
 * limit from the launching intent, then requests the channel through mirabexHttpUtils. Its
 * callback stores the channel, hides the loading indicator and builds the list adapter. Each row
 * shows an item's title and its first image, loaded through the injected AtlasCache. A per-view
 * random token drops late results for recycled rows, and a retry count kept in view tags limits
 * repeated loads. Tapping a row broadcasts an intent for either a video episode or a web link.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.Random;

import roboguice.inject.InjectView;

public class RssActivity extends BaseAdActivity {

	/**
	 * The first three keys serve both as intent extra names read in onCreate and as preference
	 * keys written in onSave.
	 */
	public static final String SHARED_RSS_URL = "SHARED_RSS_URL";
	public static final String SHARED_RSS_TITLE = "SHARED_RSS_TITLE";
	public static final String SHARED_RSS_STATION_NAME = "SHARED_RSS_STATION_NAME";
	public static final String SHARED_RSS_HEADLINES = "SHARED_RSS_HEADLINES";
	public static final String SHARED_RSS_STYLE = "SHARED_RSS_STYLE";
	public static final String SHARED_RSS_NO_COVER_URL = "SHARED_RSS_NO_COVER_URL";

	public static final String NXT_SCRN_URL = "nxt_scrn_url";
	
    public static final short DEFAULT_LAST_LINE_STYLE = 2;

	/**
	 * Retries of a failing image URL before the no-cover image is used. With 3, the real URL is
	 * requested four times (tags 3→2→1→0), then the fourth failure at 0 sets -1 and loads the
	 * no-cover image once.
	 */
	protected static final int MAX_TRIES_COUNT = 3;
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache playListAtlasCache;
	@InjectView(R.id.rss_header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.rss_listview)
	private ListView rssListView;

	
	@InjectView(R.id.header_back_button)
	private Button headerBackButton;
	@InjectView(R.id.header_back_button_area)
	private View buttonArea;
	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;
	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;
	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;
	
	private String url;
	private String title;
	private String stationName;

	/**
	 * onCreate overwrites this from the intent, where a missing extra gives 20, so 10 only remains
	 * on the path that finishes immediately.
	 */
	private int maxHeadlines = 10;
	private RssChannel rssChannel;
	private ArrayAdapter<RssItem> listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance is closed before any view is inflated or injected view is touched.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.rss_activity);

			// The URL extra must be present: initializeRsslist splits it on newlines, so one extra
			// can carry several channel URLs.
			this.url = getIntent().getStringExtra(SHARED_RSS_URL);
			this.title = getIntent().getStringExtra(SHARED_RSS_TITLE);
			this.stationName = getIntent()
					.getStringExtra(SHARED_RSS_STATION_NAME);
			this.maxHeadlines = getIntent().getIntExtra(SHARED_RSS_HEADLINES,
					20);

			titleTextView.setText(title);

			showIndicator(indicatorImageView);
			makeTransparentListOnMotorola(rssListView);
			headerBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});

			expandTouchArea(buttonArea, headerBackButton);

			initializeRsslist();
			initializeAdBanner();
		}
	}

	
	@Override
	protected AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}
	
	@Override
	protected ViewGroup getAdBannerContainer() {
		return adMarvelContainer;
	}

	@Override
	protected void onDestroy() {
		// Detaching the adapter drops the list's reference to the anonymous adapter, which holds
		// the channel and row views, before teardown.
		if (rssListView != null) {
			rssListView.setAdapter(null);
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Pending cache work is cancelled while the activity is not in the foreground; onResume
		// re-activates the same cache, which also serves every row image load below.
		playListAtlasCache.cancelAll();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		playListAtlasCache.activate();
	}

	@Override
	protected void onSave() {
		super.onSave();
		// Only the URL, title and station name are persisted; the headline limit is not.
		preferences.edit().putString(SHARED_RSS_URL, url)
				.putString(SHARED_RSS_TITLE, title)
				.putString(SHARED_RSS_STATION_NAME, stationName).commit();
	}

	@Override
	protected void onRestore() {
		super.onRestore();
	}

	private void initializeRsslist() {
		// Each line of the extra becomes one channel URL, so "a\nb" gives two channels;
		// maxHeadlines is passed as the per-request limit.
		String[] urls = this.url.split("\n");
		mirabexHttpUtils.getRssFromChannels(urls, handlerWrapper,
				new DataCallback<RssChannel>() {

					@Override
					public void onTimeout(SocketTimeoutException ex) {
						// On timeout or error the indicator stays visible and no adapter is built,
						// so the list stays empty.
						Log.e(RssActivity.class.getSimpleName(),
								"getPlaylist - timeput exception", ex);
						Toast.makeText(RssActivity.this,
								R.string.connection_error, Toast.LENGTH_LONG)
								.show();
					}

					@Override
					public void onReady(RssChannel data) {
						// The channel must be stored before initializeLisView, because the
						// adapter's backing list and getView both read rssChannel.
						rssChannel = data;
						hideIndicator(indicatorImageView);
						initializeLisView();
					}

					@Override
					public void onError(Exception error) {
						Log.e(PlaylistActivity.class.getSimpleName(),
								error.getMessage());
						Toast.makeText(RssActivity.this,
								R.string.connection_error, Toast.LENGTH_LONG)
								.show();
					}

				}, maxHeadlines);
	}

	private void initializeLisView() {
		// The text view id 0 is never used for binding, because getView is overridden and inflates
		// and fills each row itself.
		listAdapter = new ArrayAdapter<RssItem>(this, R.layout.rss_item_layout,
				0, rssChannel.getItems()) {

			// Supplies the per-binding tokens that let a callback tell whether its ImageView still
			// shows the same row.
			private Random random = new Random(System.currentTimeMillis());

			// Each bind gets a fresh token and a full retry budget, so attempts still in flight
			// for the view's previous item are ignored from here on.
			private void loadImage(final String url, final String md5,
					final String logicalName, final ImageView imageView,
					final Integer width, final Integer height) {
				final long randomNumber = random.nextLong();
				imageView.setTag(R.id.random_number, Long.valueOf(randomNumber));
				imageView.setTag(R.id.left_tries,
						Integer.valueOf(MAX_TRIES_COUNT));

				internalLoadImage(url, logicalName, md5, playListAtlasCache,
						imageView, width, height, randomNumber);
			}

			// Retries reuse the caller's token, so a row rebound before a retry fires makes the
			// callback skip that retry's result.
			private void internalLoadImage(final String url,
					final String logicalName, final String md5,
					final AtlasCache atlasCache, final ImageView imageView,
					final Integer width, final Integer height,
					final long randomNumber) {
				atlasCache.loadOrGetDrawable(url, logicalName, md5,
						width, height, // target width and height
						true,
						null, // do not attach context
						new AtlasCache.LoadDrawableCallback() {

							@Override
							public void loaded(Drawable drawable, Object context) {
								// ignore results for a view that was rebound to another image
								if (imageView.getTag(R.id.random_number) instanceof Long) {
									long localRandomNumber = ((Long) imageView
											.getTag(R.id.random_number))
											.longValue();
									if (localRandomNumber == randomNumber) {
										if (drawable != null) {
											imageView.setImageDrawable(drawable);
										} else {
											LogFactory
													.get()
													.i(
															PlaylistActivity.class,
															"Bitmap is not loaded");
											// Failure handling by remaining tries: above 0 it
											// decrements and retries the real URL, at 0 it sets -1
											// and loads the no-cover image, and below 0 it gives
											// up.
											boolean canRetry = false;
											boolean useNoCover = false;
											// Without a count the tag is set to 0 and one retry
											// runs; if that also fails, the 0 branch switches to
											// the no-cover image.
											if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
												LogFactory
														.get()
														.w(PlaylistActivity.class,
																"Left tries not found. Trying only once");
												imageView
														.setTag(
																R.id.left_tries,
																Integer.valueOf(0));
												canRetry = true;
											} else {
												int leftTries = ((Integer) imageView
														.getTag(R.id.left_tries))
														.intValue();
												if (leftTries == 0) {
													imageView
															.setTag(
																	R.id.left_tries,
																	Integer.valueOf(leftTries - 1));
													useNoCover = true;
													canRetry = true;
													LogFactory
															.get()
															.i(
																	PlaylistActivity.class,
																	"Can't load image. Use no cover.");
												} else if (leftTries < 0) {
													LogFactory
															.get()
															.i(PlaylistActivity.class,
																	"Can't load image. Skipping.");
												} else {
													imageView
															.setTag(
																	R.id.left_tries,
																	Integer.valueOf(leftTries - 1));
													LogFactory
															.get()
															.i(PlaylistActivity.class,
																	"Left "
																			+ (leftTries - 1)
																			+ " tries. Retrying");
													canRetry = true;
												}
											}
											if (canRetry) {
												// The no-cover image comes from default preferences,
												// has no target size, and is posted without delay
												// under the logical name "nocover".
												if (useNoCover) {
													SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RssActivity.this);
													final String noCoverUrl = prefs.getString("SHARED_NO_COVER_FILE_NAME", "");
													final String noCoverMd5 = prefs.getString("SHARED_NO_COVER_FILE_MD5", "");
													handlerWrapper
															.post(new Runnable() {
																@Override
																public void run() {
																	internalLoadImage(
																			noCoverUrl,
																			"nocover",
																			noCoverMd5,
																			atlasCache,
																			imageView,
																			null,
																			null,
																			randomNumber);
																}
															});
												} else {
													// Real-URL retries wait 500 ms and pass no logical
													// name or md5, so only the first attempt carries
													// them.
													handlerWrapper
															.postDelayed(
																	new Runnable() {
																		@Override
																		public void run() {
																			internalLoadImage(
																					url,
																					null,
																					null,
																					atlasCache,
																					imageView,
																					width,
																					height,
																					randomNumber);
																		}
																	},
																	500L);
												}
											}
										}
									}
								}
							}

						}, handlerWrapper.getHandler());
			}

			// Clears the recycled row's previous picture so it is not shown while the new load is
			// pending.
			private void refreshImageBackground(ImageView imageView) {
				imageView.setImageDrawable(null);
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = convertView;
				// Only freshly inflated rows get their drawing caches disabled; recycled views
				// already had this done.
				if (view == null) {
					view = RssActivity.this.getLayoutInflater().inflate(
							R.layout.rss_item_layout, null);
					VerticalViewAdapter.disableDrawingCaches(view);
				}
				view.setVisibility(View.VISIBLE);

				RssItem rssItem = rssChannel.getItem(position);
				ImageView rssImageView = ((ImageView) view
						.findViewById(R.id.rss_imageview));
				refreshImageBackground(rssImageView);

				AutoEllipsizedTextView line1 = ((AutoEllipsizedTextView) view
						.findViewById(R.id.rss_title_textview));
				// Titles wrap to at most six lines before being ellipsized.
				line1.setMaxLines(6);
				line1.setTextWithEllipsizing(rssItem.getTitle());

				RssItem.ImageInfo imageInfo = null;

				// Only the first image of an item is shown; items with none keep imageInfo null
				// and get the placeholder.
				if (rssItem.getImages().size() > 0) {
					imageInfo = (RssItem.ImageInfo) rssItem.getImages().get(0);
				}

				String imageUrl = null;
				String imageMd5 = null;
				// The cache name follows the row position, e.g. row 4 uses "img_4".
				String logicalName = "img_" + position;
				Integer imageWidth = null;
				Integer ImageHeight = null;

				if (imageInfo != null) {
					if (!TextUtils.isEmpty(imageInfo.url)) {
						imageUrl = imageInfo.url;
						imageMd5 = imageInfo.md5;
					}

					// A target size is passed only when both dimensions are positive; for example,
					// 120x0 sends null for both.
					if (imageInfo.width > 0 && imageInfo.height > 0) {
						imageWidth = imageInfo.width;
						ImageHeight = imageInfo.height;
					} else {
						imageWidth = null;
						ImageHeight = null;
					}
				}

				// Rows without a usable image URL get the static placeholder and start no cache
				// load; dropping the token ignores a load still pending for the row's last item.
				if (TextUtils.isEmpty(imageUrl)) {
					rssImageView.setTag(R.id.random_number, null);
					rssImageView.setImageResource(R.drawable.no_image);
				} else {
					loadImage(imageUrl, imageMd5, logicalName, rssImageView,
							imageWidth, ImageHeight);
				}

				
				return view;
			}

		};

		// The adapter is attached only after the channel has arrived, so taps can always resolve
		// an item through rssChannel.
		rssListView.setScrollingCacheEnabled(false);
		rssListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		rssListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				final RssItem rssItem = rssChannel.getItem(position);

				// A position that yields no item sends nothing.
				if (rssItem != null) {
					final Intent intent = new Intent();
					intent.setAction("com.mirabex.SAMPLE_STATION.sliderOrCurrentMasterItemClicked");

					// Items whose source is "youtube" in any case and that have a non-empty guid
					// are sent as video episodes. These carry the feed URL and the guid, not the
					// item link. All other items go out as "web1" with their link.
					if (!TextUtils.isEmpty(rssItem.getSource())
							&& "youtube".equalsIgnoreCase(rssItem.getSource())
							&& !TextUtils.isEmpty(rssItem.getGuid())) {
						intent.putExtra("action_type",
								"video_episode");
						intent.putExtra("line2", title);
						intent.putExtra("action_url", url);
						intent.putExtra("action_guid",
								rssItem.getGuid());
					} else {
						intent.putExtra("action_type",
								"web1");
						intent.putExtra("action_url",
								rssItem.getLink());
						intent.putExtra("line2", title);
					}

					sendBroadcast(intent);
				}
			}
		});
	}

}
