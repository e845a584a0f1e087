/*
 * Shows the episode list of a podcast fetched from the URL in the launching intent, adds more
 * pages as the user scrolls, and opens an episode screen when a row is tapped. onCreate reads the
 * URL, title and video flag, then initializePodcasts fetches the Podcast; its onReady keeps it in
 * the podcast field, rebuilds the ad banner from the podcast's ad settings and builds the list
 * adapter. The adapter reports one extra hidden row while the list is not at its end, and binding
 * that row calls loadNext, which appends the next page into the same item list. The podcast field
 * is shared by the adapter, the ad properties, the click handler and save/restore, and row images
 * come from atlasCache with per-view request tokens and delayed retries.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import javax.annotation.Nullable;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.Random;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class PodcastActivity extends BaseAdActivity {

	/**
	 * How many times a row image is retried after the cache hands back no drawable; it is the
	 * starting value of each image view's left_tries tag.
	 */
	protected static final int MAX_TRIES_COUNT = 3;
	public static final String EXTRA_SHARED_STATION_NAME = "share_name";
	public static final String EXTRA_SHARED_STATION_URL = "share_url";
	public static final String EXTRA_PODCAST_DESCRIPTION = "EXTRA_PODCAST_DESCRIPTION";
	public static final String EXTRA_PODCAST_ADDITONAL_DESCRIPTION = "EXTRA_PODCAST_ADDITONAL_DESCRIPTION";
	/**
	 * Image cache for the row artwork; onPause cancels its pending loads and onResume reactivates
	 * it.
	 */
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;
	private ArrayAdapter<PodcastItem> listAdapter;
	private Podcast podcast;
	/**
	 * True while a next-page request is pending; every callback of that request clears it, so a
	 * failure does not block later paging.
	 */
	private boolean loadingNext;
	@InjectView(R.id.podcast_listview)
	private ListView podcastListView;
	@InjectExtra("share_name")
	@Nullable
	private String stationName;
	@InjectExtra("share_url")
	@Nullable
	private String stationUrl;
	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;
	private String url;
	private boolean isVideo = false;
	private String title;
	@InjectView(R.id.header_back_button_area)
	private View buttonArea;
	@InjectView(R.id.header_back_button)
	private Button headerBackButton;
	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;
	@InjectView(R.id.indicator_image_layout)
	private View indicatorImageLayout;
	
	@InjectView(R.id.podcast_layout)
	private RelativeLayout podcastLayout;

	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;

	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A restored instance whose Podcast backup is empty closes right away instead of building
		// a screen with no data.
		if(savedInstanceState!=null && storageDAO.hasEmptyRestore(Podcast.class))
			finish();
		else{
			setContentView(R.layout.podcast_activity);

			if (savedInstanceState == null) {
				url = getIntent().getStringExtra("nxt_scrn_url");
				title = getIntent().getStringExtra("nxt_scrn_title");
				isVideo = getIntent().getBooleanExtra("isVideo", false);
			} else {
				// On restore these read the podcast field, so this branch needs onRestore to have
				// filled it from storageDAO; onReady stamps these three values onto each fetched
				// Podcast so they survive the backup.
				url = podcast.getUrl();
				title = podcast.getTitle();
				isVideo = podcast.isVideo();
			}
			titleTextView.setText(title);
			showIndicator(indicatorImageView);
			indicatorImageLayout.setVisibility(View.VISIBLE);
			makeTransparentListOnMotorola(podcastListView);
			headerBackButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			expandTouchArea(buttonArea, headerBackButton);
			// The list is fetched again on restore as well, and the banner is set up here before
			// any Podcast arrives, so it gets the base class's default properties.
			initializePodcasts();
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
	protected AdRequestProperties createAdBannerProperties() {
		// Before the first fetch completes podcast is null and the defaults are used; once onReady
		// sets it, the banner takes its size, partner, site and poll time from the podcast.
		if (podcast != null) {
			AdRequestProperties properties = new AdRequestProperties();
			properties.setAdParameters(podcast.getAdListParameters());
			properties.setHeightFromString(podcast.getAdListHeight());
			properties.setWidthFromString(podcast.getAdListWidth());
			properties.setPartnerId(podcast.getAdListPartnerId());
			properties.setSiteId(podcast.getAdListSiteId());
			properties.setPollTimeFromString(podcast.getAdListPollTime());
			return properties;
		} else {
			return super.createAdBannerProperties();
		}
	}

	@Override
	protected void onPause() {
		// Pending image loads are cancelled before the activity pauses, and onResume turns the
		// cache back on after the base class has resumed.
		atlasCache.cancelAll();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		atlasCache.activate();
	}

	@Override
	protected void onSave() {
		super.onSave();
		storageDAO.backupData(Podcast.class, podcast);
	}

	@Override
	protected void onRestore() {
		super.onRestore();
		podcast = (Podcast) storageDAO.restoreData(Podcast.class);
	}

	private void initializePodcasts() {
		mirabexHttpUtils.getPodcast(url, handlerWrapper, new DataCallback<Podcast>() {
			@Override
			public void onTimeout(SocketTimeoutException e) {
				Log.e(PlaylistActivity.class.getSimpleName(), "getPodcast - timeout exception", e);
				Toast.makeText(PodcastActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onReady(Podcast data) {
				// The fetched Podcast does not carry the request URL, title or video flag, so they
				// are copied onto it for onSave and for restore in onCreate.
				data.setUrl(url);
				data.setTitle(title);
				data.setVideo(isVideo);
				podcast = data;
				hideIndicator(indicatorImageView);
				indicatorImageLayout.setVisibility(View.GONE);
				// The banner is rebuilt now that podcast is set, so createAdBannerProperties
				// switches to the podcast's own ad settings.
				initializeAdBanner();
				startAdBannerTimer(0L, "loadPodcast");
				initializeListView();
			}

			@Override
			public void onError(Exception e) {
				Log.e(PlaylistActivity.class.getSimpleName(), e.getMessage());
			}
		});
	}
	
	private void loadNext() {
		// Does nothing while a page is loading, before the first page has arrived, or when the
		// podcast gives no next-page URL.
		if (!loadingNext && podcast != null && !TextUtils.isEmpty(podcast.getNextListUrl())) {
		loadingNext = true;
		showIndicator(indicatorImageView);
		indicatorImageLayout.setVisibility(View.VISIBLE);
		mirabexHttpUtils.getPodcast(podcast.getNextListUrl(), handlerWrapper, new DataCallback<Podcast>() {
			@Override
			public void onTimeout(SocketTimeoutException e) {
				loadingNext = false;
				Log.e(PlaylistActivity.class.getSimpleName(), "getPodcast - timeout exception", e);
				Toast.makeText(PodcastActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onReady(Podcast data) {
				loadingNext = false;
				// The new items go into the list the ArrayAdapter was built on, which ArrayAdapter
				// uses directly, so notifyDataSetChanged below is enough to show them.
				podcast.getPodcastItems().addAll(data.getPodcastItems());
				podcast.setNextListUrl(data.getNextListUrl());
				// The end-of-list flag is taken from the new page; once it is set, getCount stops
				// adding the hidden row and paging stops.
				podcast.setEol(data.getEol());
				podcast.setAdListPartnerId(data.getAdListPartnerId());
				podcast.setAdListParameters(data.getAdListParameters());
				podcast.setAdListSiteId(data.getAdListSiteId());
				podcast.setAdListPollTime(data.getAdListPollTime());

				listAdapter.notifyDataSetChanged();
				hideIndicator(indicatorImageView);
				indicatorImageLayout.setVisibility(View.GONE);
			}

			@Override
			public void onError(Exception e) {
				loadingNext = false;
				Log.e(PodcastActivity.class.getSimpleName(), e.getMessage());
			}
		});
		}
	}
	
	private boolean isListEnd(){
		// Needs podcast to be non-null; it is only called from the adapter, which is created after
		// onReady has set podcast.
		return podcast.isEol();
	}

	private void initializeListView() {
		final int imageWidth = (int) getResources().getDimension(R.dimen.podcast_image_width);
		// Each row is bound from position in podcast's item list, with one extra trailing row
		// while more pages remain.
		listAdapter = new ArrayAdapter<PodcastItem>(this, R.layout.podcast_show, 0, podcast.getPodcastItems()) {
			private Random random = new Random(System.currentTimeMillis());
			// A fresh random token tagged onto the view marks the newest image request for it, and
			// left_tries starts at MAX_TRIES_COUNT for its retries.
			private void loadImage(final PodcastItem podcastItem, final ImageView imageView, final Integer width, Integer height) {
				final long randomNumber = random.nextLong();
				imageView.setTag(R.id.random_number, randomNumber);
				imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);
				internalLoadImage(podcastItem, imageView, width, height, randomNumber);
			}
			
			private void internalLoadImage(final PodcastItem podcastItem, final ImageView imageView, final Integer width, final Integer height, final long randomNumber) {
				atlasCache.loadOrGetDrawable(podcastItem.getImgUrl(), null, null, width, height, true, null, new AtlasCache.LoadDrawableCallback() {
					@Override
					public void loaded(Drawable drawable, Object tag) {
						// Ignore results for a view that has since been rebound to another request
						if(imageView.getTag(R.id.random_number) instanceof Long && ((Long)imageView.getTag(R.id.random_number))==randomNumber){
							if(drawable!=null)
								imageView.setImageDrawable(drawable);
							else {
								boolean needRetry = false;
								LogFactory.get().i(PlaylistActivity.class, "Bitmap is not loaded");
								// A view without a retry count is set to 0 and retried once.
								// Otherwise, with a start of 3, failures retry and leave 2, 1,
								// then 0, and the fourth failure stops: at most four attempts in
								// all.
								if (!(imageView.getTag(R.id.left_tries)instanceof Integer)){
									LogFactory.get().w(PlaylistActivity.class, "Left tries not found. Trying only once");
									imageView.setTag(R.id.left_tries, 0);
									needRetry = true;
								} else {
									int leftTries = (Integer) imageView.getTag(R.id.left_tries);
									if (leftTries <= 0) {
										LogFactory.get().i(PlaylistActivity.class, "Can't load image. Skipping.");
									} else {
										imageView.setTag(R.id.left_tries, leftTries - 1);
										LogFactory.get().i(PlaylistActivity.class, "Left " + (leftTries - 1) + " tries. Retrying");
										needRetry = true;
									}
								}
								if (needRetry) {
									// The retry runs 500 ms later with the same token, so if the
									// view has been rebound in the meantime the token check
									// discards the result.
									handlerWrapper.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											internalLoadImage(podcastItem, imageView, width, height, randomNumber);
										}
									}, 500);
								}
							}
						}
					}
				}, handlerWrapper.getHandler());				
			}
			
			private void refreshImageBackground(PodcastItem podcastItem, ImageView imageView) {
					// Clears the image left over from a recycled row so it does not show while the
					// new image loads.
					imageView.setImageDrawable(null);
			}
			
			@Override
			public int getCount() {
				// With 20 loaded items and the end flag unset this returns 21; position 20 is the
				// hidden row that triggers loadNext.
				int count = super.getCount();
				// Extra hidden row triggers loading of the next page
				if (!isListEnd()) {
					count++;
				}
				return count;
			};
			
			@Override
			public View getView(final int position, View convertView, android.view.ViewGroup parent) {

				View rowView = convertView;
				if (rowView == null) {
					// Each new row also has drawing caches turned off, in line with the list's
					// scrolling cache being disabled below.
					rowView = getLayoutInflater().inflate(R.layout.podcast_show, null);
					VerticalViewAdapter.disableDrawingCaches(rowView);
				}
				if (position == getCount() - 1 && !isListEnd()) {
					rowView.setVisibility(View.GONE);
					// This can run on every rebind of the last row, including while a page is
					// still loading. loadNext then asks for nothing until that page is in or failed.
					loadNext();
				} else {
					rowView.setVisibility(View.VISIBLE);
					final PodcastItem podcastItem = podcast.getPodcastItem(position);
					final ImageView podcastImageView = (ImageView) rowView.findViewById(R.id.podcast_imageview);
					refreshImageBackground(podcastItem, podcastImageView);
					final TextView lineName = (TextView) rowView.findViewById(R.id.podcast_title_textview);
					final AutoEllipsizedTextView lineDescription = (AutoEllipsizedTextView) rowView.findViewById(R.id.podcast_desc_textview);
					// Only the width is fixed from the dimension resource; the height is passed as
					// null.
					loadImage(podcastItem, podcastImageView, imageWidth, null);
					lineName.setText(podcastItem.getPodcastName());
					lineDescription.setTextWithEllipsizing(podcastItem.getPodcastDescription());
				}
				
				return rowView;
			}
		};
		podcastListView.setScrollingCacheEnabled(false);
		podcastListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();

		podcastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is looked up again from the podcast by position, and the episode screen
				// opens only when it is non-null.
				final PodcastItem podcastItem = podcast.getPodcastItem(position);
				if (podcastItem != null) {
					final Bundle extras = new Bundle();
					// The item is passed whole as a Serializable under its class's simple name,
					// with its descriptions also sent as separate extras.
					extras.putSerializable(PodcastItem.class.getSimpleName(), podcastItem);

					final Intent intent = new Intent();
					intent.setClass(PodcastActivity.this, PodcastEpisodeActivity.class);
					intent.setPackage(getPackageName());
					intent.putExtras(extras);
					intent.putExtra(EXTRA_PODCAST_ADDITONAL_DESCRIPTION, podcastItem.getPodcastAdditionalDescription());
					intent.putExtra("isVideo", isVideo);
					// The station name and URL arrive under the same keys as these constants, so
					// they are passed on unchanged and may be null.
					intent.putExtra(EXTRA_SHARED_STATION_NAME, stationName);
					intent.putExtra(EXTRA_PODCAST_DESCRIPTION, podcastItem.getPodcastDescription());
					intent.putExtra(EXTRA_SHARED_STATION_URL, stationUrl);
					MirabexAppUtils.openActivity(PodcastActivity.this, PodcastEpisodeActivity.class, intent);
				}
			}
		});

	}

}
