/*
 * Shows the newest videos of one YouTube channel in a paged list, built from the YouTube Data API
 * v3 search endpoint, with an ad banner beneath. onCreate takes the channel id and title from the
 * launching intent, saves them to the default preferences, and reads the developer key that
 * storeYoutubeDeveloperKey saved. It then calls initializeYoutubeChannel to request the first
 * page; when that page arrives, initializeListView binds an adapter over the channel's episodes.
 * While the channel is not at its end, the adapter adds one hidden row; binding that row calls
 * loadNext, which fetches the following page with the saved page token and appends it, guarded by
 * loadingNext. Tapping a row opens YoutubeEpisodeActivity with that video's id.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.models.YoutubeVideoEpisode;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.UrlBuilder;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.Random;

import roboguice.inject.InjectView;

public class YoutubeChannelActivity extends BaseAdActivity {
	
	/**
	 * Keys in the default SharedPreferences: the developer key and test channel are written by the
	 * static store methods below, and the channel id and title are rewritten on each fresh
	 * creation of the screen.
	 */
	public static final String SHARED_YOUTUBE_DEVELOPER_KEY = "SHARED_YOUTUBE_DEVELOPER_KEY";
	public static final String SHARED_YOUTUBE_TEST_CHANNEL = "SHARED_YOUTUBE_TEST_CHANNEL";
	public static final String SHARED_YOUTUBE_CHANNEL_CHANNEL_ID = "SHARED_YOUTUBE_CHANNEL_CHANNEL_ID";
	public static final String SHARED_YOUTUBE_CHANNEL_TITLE = "SHARED_YOUTUBE_CHANNEL_TITLE";
	
	private String developerKey;
	
	/**
	 * Base endpoint only; initializeYoutubeChannel and loadNext add the query parameters.
	 */
	private static final String youtubeBaseUrl = "https://www.googleapis.com/youtube/v3/search";
	
	@InjectView(R.id.header_back_button)
	private Button headerBackButton;
	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;
	@InjectView(R.id.youtube_channel_listview)
	private ListView channelListView;
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;
	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;
	@InjectView(R.id.indicator_image_layout)
	private View indicatorImageLayout;
	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;
	@InjectView(R.id.header_back_button_area)
	private View buttonArea;
	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;
	@Inject
	private TestingHelper testingHelper;
	
	private String title;
	private String channelId;
	/**
	 * URL of the most recent request, overwritten by every fetch; each onReady stamps it onto the
	 * page it received.
	 */
	private String url;
	
	/**
	 * Null until the first page arrives; isListEnd, the adapter and the click listener all
	 * dereference it, so they must only run after onReady has set it.
	 */
	private YoutubeChannel youtubeChannel;
	/**
	 * True while a next-page request is pending; loadNext sets it, and each of its three callbacks
	 * clears it, so at most one page request is in flight at a time.
	 */
	private boolean loadingNext;
	
	private ArrayAdapter<YoutubeVideoEpisode> listAdapter;
	
	/**
	 * Sent as maxResults on every request, so each page holds at most 20 videos.
	 */
	public static final int MAX_RESULT_ITEMS = 20;
	
	/**
	 * Retries allowed after a thumbnail comes back empty: with 2, one image gets up to three
	 * attempts (the first plus two retries), 500 ms apart.
	 */
	protected static final int MAX_TRIES_COUNT = 2;
	
	/**
	 * Intent extra carrying the tapped video's id to YoutubeEpisodeActivity.
	 */
	public static final String EXTRA_VIDEO_ID = "EXTRA_VIDEO_ID";
	
	/**
	 * A null key removes the entry rather than storing null; commit writes synchronously before
	 * returning.
	 */
	public static void storeYoutubeDeveloperKey(Context context, String developerKey) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (developerKey == null) {
			preferences.edit().remove(SHARED_YOUTUBE_DEVELOPER_KEY).commit();
		}
		else {
			preferences.edit().putString(SHARED_YOUTUBE_DEVELOPER_KEY, developerKey).commit();
		}
	}
	
	/**
	 * Returns null when no key has been stored or after it was removed.
	 */
	public static String loadYoutubeDeveloperKey(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(SHARED_YOUTUBE_DEVELOPER_KEY, null);
	}
	
	/**
	 * Same rule as the developer key: null removes the entry.
	 */
	public static void storeYoutubeTestChannel(Context context, String testChannel) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (testChannel == null) {
			preferences.edit().remove(SHARED_YOUTUBE_TEST_CHANNEL).commit();
		}
		else {
			preferences.edit().putString(SHARED_YOUTUBE_TEST_CHANNEL, testChannel).commit();
		}
	}
	
	public static String loadYoutubeTestChannel(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(SHARED_YOUTUBE_TEST_CHANNEL, null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// When the activity is being recreated, the screen is closed instead of rebuilt.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.youtube_channel_activity);
			
			if (savedInstanceState == null) {
				// Both values come from intent extras and are null if the launcher did not supply
				// them.
				channelId = getIntent().getStringExtra("nxt_scrn_url");
				title = getIntent().getStringExtra("nxt_scrn_title");
				
				// Saves the pair so it can later be read back from the same preferences.
				preferences.edit()
						   .putString(SHARED_YOUTUBE_CHANNEL_TITLE, title)
						   .putString(SHARED_YOUTUBE_CHANNEL_CHANNEL_ID, channelId)
						   .commit();
			} else {
				channelId = preferences.getString(SHARED_YOUTUBE_CHANNEL_CHANNEL_ID, "");
				title = preferences.getString(SHARED_YOUTUBE_CHANNEL_TITLE, "");
			}
			
			// Sent as the key parameter on every request; null when no key has been stored.
			developerKey = loadYoutubeDeveloperKey(this);
			
			titleTextView.setText(title);
			makeTransparentListOnMotorola(channelListView);
			headerBackButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					finish();
				}
			});
			
			expandTouchArea(buttonArea, headerBackButton);
		
			// Cleared before the request so nothing keeps a channel from an earlier load until
			// onReady replaces it.
			youtubeChannel = null;
			initializeYoutubeChannel();
			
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
		// The banner's request properties are read as JSON from the same preferences under a fixed
		// key.
		return JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
	}
	
	// Returns the last path segment of the channel URL.
	public static String getChannelId(String channelUrl) {
		String channelId = channelUrl;
		// Example: "a/b/xyz" yields "xyz"; a string without '/' comes back unchanged, and a
		// trailing '/' yields an empty string.
		int pos = channelUrl.lastIndexOf('/');
		
		if (pos >= 0) {
			channelId = channelUrl.substring(pos + 1, channelUrl.length());
		}
		
		return channelId;
	}
	
	/**
	 * Loads the first page while the busy indicator is shown; on timeout or error there is nothing
	 * to display, so it toasts and closes the screen.
	 */
	private void initializeYoutubeChannel() {
		showIndicator(indicatorImageView);
		indicatorImageLayout.setVisibility(View.VISIBLE);
		
		// No pageToken here, so the API returns the first page: videos only, newest first
		// (order=date), up to 20, from channelId.
		url = UrlBuilder.fromStr(youtubeBaseUrl).add("part", "id,snippet").add("type", "video").add("order", "date")
				         .add("maxResults", Integer.toString(MAX_RESULT_ITEMS)).add("channelId", channelId).add("key", developerKey).toString();
		
		mirabexHttpUtils.getYoutubeChannel(url, handlerWrapper, new DataCallback<YoutubeChannel>() {
			
			@Override
			public void onTimeout(final SocketTimeoutException ste) {
				Log.e(YoutubeChannelActivity.class.getSimpleName(), "getYoutubeChannel- timeout exception", ste);
				Toast.makeText(YoutubeChannelActivity.this,
						R.string.connection_error,
						Toast.LENGTH_LONG).show();
				finish();
			}
			
			@Override
			public void onReady(YoutubeChannel data) {
				// The response is stamped with the request URL and the title taken from the
				// intent.
				data.setUrl(url);
				data.setTitle(title);
				
				// Must be assigned before initializeListView, which builds the adapter from this
				// channel's episodes.
				youtubeChannel = data;
				
				hideIndicator(indicatorImageView);
				indicatorImageLayout.setVisibility(View.GONE);				
				
				initializeListView();
			}
			
			@Override
			public void onError(Exception exception) {
				Log.e(PlaylistActivity.class.getSimpleName(), exception.getMessage());
				
				Toast.makeText(YoutubeChannelActivity.this,
							   R.string.connection_error,
							   Toast.LENGTH_LONG).show();
				
				finish();
			}
		});
	}
	
	/**
	 * Fetches the next page and appends it; returns at once while a request is still pending.
	 */
	private void loadNext() {
		if (loadingNext) {
			return;
		}
		loadingNext = true;
		showIndicator(indicatorImageView);
		indicatorImageLayout.setVisibility(View.VISIBLE);
		
		// Same query as the first page plus the pageToken from the last response, so the API
		// continues after the rows already shown.
		url = UrlBuilder.fromStr(youtubeBaseUrl).add("part", "id,snippet").add("type", "video").add("order", "date")
		         .add("maxResults", Integer.toString(MAX_RESULT_ITEMS)).add("pageToken", youtubeChannel.getNextPageToken()).add("channelId", channelId).add("key", developerKey).toString();
		
		mirabexHttpUtils.getYoutubeChannel(url, handlerWrapper, new DataCallback<YoutubeChannel>() {
			
			@Override
			public void onTimeout(final SocketTimeoutException ste) {
				Log.e(YoutubeChannelActivity.class.getSimpleName(), "getYoutubeChannel- timeout exception", ste);
				Toast.makeText(YoutubeChannelActivity.this,
						R.string.connection_error,
						Toast.LENGTH_LONG).show();
				// On failure the flag is cleared and the list refreshed, so a still-visible
				// trailing row is bound again and can start a new request.
				loadingNext = false;
				listAdapter.notifyDataSetChanged();
				hideIndicator(indicatorImageView);
				indicatorImageLayout.setVisibility(View.GONE);
			}
			
			@Override
			public void onReady(YoutubeChannel data) {
				loadingNext = false;
				data.setUrl(url);
				data.setTitle(title);
				
				// New episodes go after the existing ones and the token is replaced; isListEnd
				// then decides from the updated channel whether the trailing loader row remains.
				youtubeChannel.getEpisodes().addAll(data.getEpisodes());
				youtubeChannel.setNextPageToken(data.getNextPageToken());
				
				listAdapter.notifyDataSetChanged();
				hideIndicator(indicatorImageView);
				indicatorImageLayout.setVisibility(View.GONE);
			}
			
			@Override
			public void onError(Exception exception) {
				Log.e(PlaylistActivity.class.getSimpleName(), exception.getMessage());
				
				Toast.makeText(YoutubeChannelActivity.this,
							   R.string.connection_error,
							   Toast.LENGTH_LONG).show();
				
				loadingNext = false;
				listAdapter.notifyDataSetChanged();
				hideIndicator(indicatorImageView);
				indicatorImageLayout.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Requires youtubeChannel to be set; delegates to its end-of-list flag.
	 */
	private boolean isListEnd() {
		return youtubeChannel.isEol();
	}
	
	private void initializeListView()
	{
		// Thumbnails are requested at this width in pixels; height is passed as null.
		final int imageWidth = (int)getResources().getDimension(R.dimen.podcast_image_width);
		
		listAdapter = new ArrayAdapter<YoutubeVideoEpisode>(this, R.layout.podcast_show, 0, youtubeChannel.getEpisodes())
		{			
			// Each image request is tagged with a fresh random number on its ImageView; when a
			// recycled view is bound to another row its tag changes, so callbacks from the earlier
			// request no longer match and are dropped.
			private Random random = new Random(System.currentTimeMillis());
			
			// Resets the view's token and retry budget before the first attempt.
			private void loadImage(final YoutubeVideoEpisode podcastItem, final ImageView imageView, final Integer width, final Integer height)
			{
				final long randomNumber = random.nextLong();
				imageView.setTag(R.id.random_number, randomNumber);
				imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);
				
				internalLoadImage(podcastItem, imageView, width, height, randomNumber);
			}
			
			private void internalLoadImage(final YoutubeVideoEpisode podcastItem, final ImageView imageView, final Integer width, final Integer height, final long randomNumber)
			{
				atlasCache.loadOrGetDrawable(podcastItem.getDefaultThumbnailsUrl(),
						null, null,
						width, 
						height, 
						true,
						null,
						new AtlasCache.LoadDrawableCallback() {
							
							@Override
							public void loaded(final Drawable drawable, final Object tag) {
								// Results are applied only if the view still carries this
								// request's token, so a slow load never overwrites the thumbnail
								// of a row bound later.
								if (imageView.getTag(R.id.random_number) instanceof Long) {
									final long localRandomNumber = (Long)imageView.getTag(R.id.random_number);
									if (localRandomNumber == randomNumber) {
										if (drawable != null) {
											imageView.setImageDrawable(drawable);
										}
										else {
											LogFactory.get().i(PlaylistActivity.class, "Bitmap is not loaded");
											
											boolean canRetry = false;
											
											// A view without a retry count gets exactly one retry:
											// the count is set to 0, so the next failure stops.
											if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
												LogFactory.get().w(PlaylistActivity.class, "Left tries not found. Trying only once");
												imageView.setTag(R.id.left_tries, 0);
												canRetry = true;
											}
											else {
												final int leftTries = (Integer)imageView.getTag(R.id.left_tries);
												
												if (leftTries <= 0) {
													LogFactory.get().i(PlaylistActivity.class, "Can't load image. Skipping.");
												}
												else {
													imageView.setTag(R.id.left_tries, leftTries - 1);
													LogFactory.get().i(PlaylistActivity.class, "Left " + (leftTries - 1) + " tries. Retrying");
													canRetry = true;
												}
											}
											
											if (canRetry) {
												// The retry reuses the same token, so if the view is
												// rebound within the 500 ms its result is discarded
												// as well.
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
							}
						},
						handlerWrapper.getHandler());
			}
			
			// An extra trailing row is used to trigger loading of the next page.
			@Override
			public int getCount()
			{
				// Example: 20 episodes and not at the end gives 21, and position 20 is the hidden
				// loader row.
				int count = super.getCount();
				if (!isListEnd()) {
					count++;
				}
				return count;
			}
			
			private void refreshImageBackground(final YoutubeVideoEpisode youtubeEpisode, final ImageView imageView)
			{
				// Clears the previous thumbnail so a recycled row does not show another video's
				// image while its own loads.
				imageView.setImageDrawable(null);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view;
				if(convertView == null)
				{
					view = getLayoutInflater().inflate(R.layout.podcast_show, null);
					
					VerticalViewAdapter.disableDrawingCaches(view);
				}
				else
				{
					view = convertView;
				}
				
				// The extra last row is hidden and starts loading the next page when bound; this
				// can run once per binding of that row, and loadNext asks for nothing while a page
				// is on its way.
				if (position == getCount()-1 && !isListEnd()) {
					view.setVisibility(View.GONE);
					loadNext();
				}
				else {
					// Visibility is restored because a recycled view may have been the hidden
					// loader row.
					view.setVisibility(View.VISIBLE);
					// Here position is below the episode count, since the loader row was handled
					// above.
					final YoutubeVideoEpisode podcastItem = youtubeChannel.getEpisode(position);
					
					final ImageView podcastImageView = (ImageView)view.findViewById(R.id.podcast_imageview);
					refreshImageBackground(podcastItem, podcastImageView);
					final TextView line1 = (TextView) view.findViewById(R.id.podcast_title_textview);
					final AutoEllipsizedTextView line2 = (AutoEllipsizedTextView) view.findViewById(R.id.podcast_desc_textview);
					
					loadImage(podcastItem, podcastImageView, imageWidth, null);
					line1.setText(podcastItem.getTitle());
					line2.setTextWithEllipsizing(podcastItem.getDescription());
				}
				
				return view;
			}
		};
		
		channelListView.setScrollingCacheEnabled(false);
		channelListView.setAdapter(listAdapter);
		channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Position maps straight to an episode index; rows for which getEpisode returns
				// null are ignored.
				final YoutubeVideoEpisode videoEpisode = youtubeChannel.getEpisode(position);
				
				if (videoEpisode != null) {
					Bundle extras = new Bundle();
					
					Intent activityIntent = new Intent();
					
					String videoId = videoEpisode.getVideoId();
					
					activityIntent.putExtra(EXTRA_VIDEO_ID, videoId);
					
					activityIntent.setClass(YoutubeChannelActivity.this, YoutubeEpisodeActivity.class);
					// Limits the intent to this app's package.
					activityIntent.setPackage(getPackageName());
					activityIntent.putExtras(extras);
					startActivity(activityIntent);
				}
			}
		});
	}
	
}
