/*
 * Shows one podcast's episodes as a paged list and opens the episode the user taps. onCreate
 * finishes at once if saved state exists but a stored PodcastItem or PodcastEpisode came back
 * empty. Otherwise it sets titles from isVideo, shows the loading indicator and fetches the first
 * page from podcastItem's next-screen URL. When that page arrives, the header, list and ad banner
 * are built from podcastEpisode. The list's hidden trailing row calls loadNext, which merges each
 * later page into the same PodcastEpisode, so the adapter's list grows in place.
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
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import javax.annotation.Nullable;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class PodcastEpisodeActivity extends BaseAdActivity {
	
	/**
	 * Picks the header text and whether a tap opens the video player or the episode screen; it is
	 * also copied into podcastEpisode so a restored episode brings it back.
	 */
	private boolean isVideo = false;

	@InjectView(R.id.header_back_button_area)
	private View buttonArea;
	@InjectView(R.id.header_back_button)
	private Button headerBackButton;
	@InjectView(R.id.podcast_imageview)
	private ImageView podcastImageView;
	@InjectView(R.id.podcast_title_textview)
	private TextView podcastTitleTextView;
	@InjectView(R.id.podcast_name_textview)
	private TextView podcastNameTextView;
	@InjectView(R.id.podcast_desc_textview)
	private TextView podcastDescTextView;
	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;
	@InjectView(R.id.indicator_image_layout)
	private View indicatorImageLayout;
	@InjectView(R.id.podcast_episode_listview)
	private ListView podcastEpisodeListView;
	@InjectView(R.id.podcast_episode_layout)
	private ViewGroup podcastEpisodeLayout;
	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelConteiner;
	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;
	
	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;
	@InjectView(R.id.podcast_episode_titlebar_textview)
	private TextView titleEpisodeTextView;
	
	@InjectResource(R.string.podcast_episodes)
	private String podcastTitle;
	@InjectResource(R.string.video_episodes)
	private String videoTitle;
	
	/**
	 * Optional sharing extras, passed unchanged into the DownloadItem built for an audio episode.
	 */
	@Nullable
	@InjectExtra("share_name")
	private String stationName;
	@Nullable
	@InjectExtra("share_url")
	private String stationUrl;
	
	/**
	 * Created only once the first page is in, over podcastEpisode's own episode list, so episodes
	 * added to that list appear after notifyDataSetChanged.
	 */
	private ArrayAdapter<Episode> listAdapter;
	
	private PodcastEpisode podcastEpisode;
	/**
	 * True while a next-page request is in flight; each callback in loadNext clears it, so a
	 * failed load can be retried when the trailing row is bound again.
	 */
	private boolean loadingNext;
	private PodcastItem podcastItem;
	
	/**
	 * Comes from an intent extra on a fresh start and is stored as the episode's name, which is
	 * how it is recovered after a restore; it fills podcastNameTextView and the download item's
	 * track name.
	 */
	private String podcastAdditonalDescription;
	
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache podcastAtlasCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Later code dereferences both restored objects, so an empty restore ends the activity
		// instead of building the screen.
		if (savedInstanceState != null && (storageDAO.hasEmptyRestore(PodcastItem.class)
				|| storageDAO.hasEmptyRestore(PodcastEpisode.class))) {
			finish();
		} else {
			setContentView(R.layout.podcast_episode_activity);

			if (savedInstanceState == null) {
				this.podcastAdditonalDescription = getIntent().getStringExtra("EXTRA_PODCAST_ADDITONAL_DESCRIPTION");
				isVideo = getIntent().getBooleanExtra("isVideo", false);
			} else {
				// Reached only when neither stored copy is empty, so podcastEpisode is expected to
				// hold the restored episode and supplies the values the intent gave on first
				// start.
				this.podcastAdditonalDescription = this.podcastEpisode.getName();
				isVideo = this.podcastEpisode.isVideo();
			}
			
			if (isVideo) {
				titleTextView.setText(videoTitle);
				titleEpisodeTextView.setText(videoTitle);
			} else {
				titleTextView.setText(podcastTitle);
				titleEpisodeTextView.setText(podcastTitle);
			}
			
			// Stays visible until the first page arrives; a timeout or error on that request
			// leaves it showing.
			showIndicator(indicatorImageView);
			indicatorImageLayout.setVisibility(View.VISIBLE);
			
			makeTransparentListOnMotorola(podcastEpisodeListView);
	
			headerBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			expandTouchArea(buttonArea, headerBackButton);
	
			// Does nothing when podcastItem is null, so the list is never built in that case.
			initializePodcastEpisodes();
			
			// On a fresh start podcastEpisode is still null here, so the banner uses the base
			// class properties; onReady calls this again with the episode's ad fields.
			initializeAdBanner();
		}
	}
	
	@Override
	protected ViewGroup getAdBannerContainer() {
		return adMarvelConteiner;
	}
	
	@Override
	protected AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}
	
	@Override
	protected AdRequestProperties createAdBannerProperties() {
		AdRequestProperties properties;

		// Ad size, partner, site, parameters and poll time come from the loaded episode feed;
		// height and width stay as the first page set them, because loadNext does not copy them.
		if (podcastEpisode != null) {
			properties = new AdRequestProperties();
			properties.setAdParameters(podcastEpisode.getAdListParameters());
			properties.setHeightFromString(podcastEpisode.getAdListHeight());
			properties.setWidthFromString(podcastEpisode.getAdListWidth());
			properties.setPartnerId(podcastEpisode.getAdListPartnerId());
			properties.setSiteId(podcastEpisode.getAdListSiteId());
			properties.setPollTimeFromString(podcastEpisode.getAdListPollTime());
		} else {
			properties = super.createAdBannerProperties();
		}

		return properties;
	}
	
	@Override
	protected void onLoad() {
		super.onLoad();

		// podcastItem comes from data handed to the activity under the class's simple name, not
		// from the intent extras read in onCreate.
		podcastItem = (PodcastItem) getSerializableData(PodcastItem.class.getSimpleName());
	}
	
	@Override
	protected void onSave() {
		super.onSave();
		
		// Both are stored for onRestore; the name and video flag written onto podcastEpisode
		// travel with it.
		storageDAO.backupData(PodcastItem.class, podcastItem);
		storageDAO.backupData(PodcastEpisode.class, podcastEpisode);
	}
	
	@Override
	protected void onRestore() {
		super.onRestore();
		
		podcastItem = (PodcastItem) storageDAO.restoreData(PodcastItem.class);
		podcastEpisode = (PodcastEpisode) storageDAO.restoreData(PodcastEpisode.class);
	}

	/**
	 * The first page replaces podcastEpisode entirely, which is why name and isVideo are written
	 * back onto the new object in onReady before anything reads them.
	 */
	private void initializePodcastEpisodes() {
		if (podcastItem != null) {
			mirabexHttpUtils.getPodcastEpisodes(podcastItem.getNxtScrnUrl(),
					handlerWrapper, new DataCallback<PodcastEpisode>() {
						@Override
						public void onTimeout(SocketTimeoutException e) {
							// Only logs and warns; the indicator stays and no retry is made.
							LogFactory.get().e(PlaylistActivity.class,
									"getPodcastEpisode - timeout exception", e);
							Toast.makeText(PodcastEpisodeActivity.this,
									R.string.connection_error,
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onReady(PodcastEpisode episode) {
							podcastEpisode = episode;
							
							podcastEpisode.setName(podcastAdditonalDescription);
							podcastEpisode.setVideo(isVideo);

							hideIndicator(indicatorImageView);
							indicatorImageLayout.setVisibility(View.GONE);
							initializePodcastEpisodesUi();
							initializeListView();
							initializeAdBanner();
							startAdBannerTimer(0L, "loadEpisodes");// refresh adbanner
						}

						@Override
						public void onError(Exception e) {
							// Only logs, with no toast, unlike the matching case in loadNext.
							LogFactory.get().e(PodcastEpisodeActivity.class, e.getMessage());
						}
					});
		}
	}
	
	/**
	 * Relies on podcastEpisode being non-null; it is called only from the adapter, which exists
	 * only after the first page set it.
	 */
	private boolean isListEnd() {
		return podcastEpisode.isEol();
	}
	
	private void loadNext() {
		// All three checks must pass: no request in flight, an episode loaded, and a next-page URL
		// present. With an empty URL but eol still false, the hidden row stays and each bind of it
		// does nothing.
		if (!loadingNext && podcastEpisode != null && !TextUtils.isEmpty(podcastEpisode.getNextListUrl())) {
			loadingNext = true;
			showIndicator(indicatorImageView);
			indicatorImageLayout.setVisibility(View.VISIBLE);

			mirabexHttpUtils.getPodcastEpisodes(podcastEpisode.getNextListUrl(),
					handlerWrapper, new DataCallback<PodcastEpisode>() {
						@Override
						public void onTimeout(SocketTimeoutException e) {
							loadingNext = false;
							Log.e(
									PlaylistActivity.class.getSimpleName(),
									"getPodcast - timeout exception", e);
							Toast.makeText(PodcastEpisodeActivity.this,
									R.string.connection_error,
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onReady(PodcastEpisode episode) {
							loadingNext = false;
							// The new page is merged into the existing object rather than
							// replacing it, because listAdapter holds podcastEpisode's episode
							// list and would not see a new one.
							podcastEpisode.setNextListUrl(episode.getNextListUrl());
							podcastEpisode.getEpisodes().addAll(episode.getEpisodes());
							podcastEpisode.setEol(episode.getEol());
							podcastEpisode.setAdListPartnerId(episode.getAdListPartnerId());
							podcastEpisode.setAdListParameters(episode.getAdListParameters());
							podcastEpisode.setAdListSiteId(episode.getAdListSiteId());
							podcastEpisode.setAdListPollTime(episode.getAdListPollTime());
							
							requestPropertiesCache = null;
							listAdapter.notifyDataSetChanged();

							hideIndicator(indicatorImageView);
							indicatorImageLayout.setVisibility(View.GONE);
						}

						@Override
						public void onError(Exception e) {
							loadingNext = false;
							Log.e(PodcastActivity.class.getSimpleName(),
									e.getMessage());
							Toast.makeText(PodcastEpisodeActivity.this,
									R.string.connection_error,
									Toast.LENGTH_LONG).show();
						}
					});
		}
	}
	
	private void initializeListView() {
		// The text view id of 0 is never used, since getView is overridden and binds its own
		// views.
		listAdapter = new ArrayAdapter<Episode>(this,
				R.layout.podcast_episode, 0, podcastEpisode.getEpisodes()) {

			@Override
			public int getCount() {
				int count = super.getCount();
				// extra trailing row triggers loading of the next page
				if (!isListEnd()) {
					count++;
				}
				return count;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (convertView == null) {
					// Inflated without a parent, and drawing caches are turned off on each new
					// row.
					view = getLayoutInflater().inflate(R.layout.podcast_episode, null);
					VerticalViewAdapter.disableDrawingCaches(view);
				} else {
					view = convertView;
				}

				// The extra last row is never shown and only starts loadNext. For example, with 20
				// episodes and more pages left, getCount is 21 and position 20 starts the load.
				// This row may be bound again before the page arrives, and each time it calls
				// loadNext again, which asks for nothing until that page is in or failed.
				if (position == getCount() - 1 && !isListEnd()) {
					view.setVisibility(View.GONE);

					loadNext();
				} else {
					view.setVisibility(View.VISIBLE);

					// Reached only for positions below the real episode count, so a position
					// matches an index in the episode list.
					Episode episode = podcastEpisode.getEpisode(position);

					TextView lineName = (TextView) view.findViewById(R.id.podcast_episode_title_textview);
					TextView lineDescription = (TextView) view.findViewById(R.id.podcast_episode_desc_textview);

					lineName.setText(episode.getEpisodeTitle());
					lineDescription.setText(episode.getEpisodeDescription());
				}
				return view;
			}
		};
		podcastEpisodeListView.setScrollingCacheEnabled(false);
		podcastEpisodeListView.setAdapter(listAdapter);

		podcastEpisodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// The null check skips any position with no episode behind it.
				Episode episode = podcastEpisode.getEpisode(pos);
				if (episode != null) {
					Intent activityIntent = new Intent();
					if (isVideo) {
						// The video player gets the episode's next-screen URL as its uri and is
						// told to close when playback ends.
						activityIntent.putExtra("uri", episode.getNxtScrnUrl());
						activityIntent.putExtra("finish_on_completion", true);
						activityIntent.setClass(PodcastEpisodeActivity.this, VideoActivity.class);
						activityIntent.setPackage(getPackageName());
						MirabexAppUtils.openActivity(PodcastEpisodeActivity.this, VideoActivity.class, activityIntent);
					} else {
						// The audio path packs episode and podcast details into a DownloadItem and
						// passes it as a JSON string under the class's simple name, with downloads
						// switched off for the episode screen.
						DownloadItem downloadObject = new DownloadItem();
						downloadObject.setEpisode(episode);
						downloadObject.setPodcastImgUrl(podcastEpisode.getImgUrl());
						downloadObject.setPodcastImgMd5(podcastEpisode.getImgUrlMd5());
						downloadObject.setPodcastImgHeight(podcastEpisode.getImgHeight());
						downloadObject.setPodcastImgWidth(podcastEpisode.getImgWidth());
						downloadObject.setPodcastName(podcastEpisode.getPodcastName());
						// Falls back in order: the feed's description, then the intent's
						// description extra, then an empty string, so the item never holds null
						// here.
						String desc = podcastEpisode.getPodcastDescription();
						if (TextUtils.isEmpty(desc)) {
							desc = getIntent().getStringExtra("EXTRA_PODCAST_DESCRIPTION");
							if (TextUtils.isEmpty(desc)) {
								desc = "";
							}
						}
						downloadObject.setPodcastDescription(desc);
						downloadObject.setStationName(stationName);
						downloadObject.setStationUrl(stationUrl);
						
						downloadObject.setTrackName(podcastAdditonalDescription);

						activityIntent.putExtra("EXTRA_USE_DOWNLOADS", false);
						activityIntent.setClass(PodcastEpisodeActivity.this, EpisodeActivity.class);
						String json = downloadObject.getJson().toString();
						activityIntent.putExtra(DownloadItem.class
								.getSimpleName(), json);
						MirabexAppUtils.openActivity(PodcastEpisodeActivity.this, EpisodeActivity.class, activityIntent);
					}
				}
			}
		});
	}
	
	private void initializePodcastEpisodesUi() {

		// Used for both width and height, so the image is requested square.
		int imageWidth = (int) getResources().getDimension(R.dimen.podcast_image_width);

		// The image is fetched only when URL, checksum and podcast name are all present; the name
		// is URL-encoded before it is passed to the cache.
		if (!TextUtils.isEmpty(podcastEpisode.getImgUrl())
				&& !TextUtils.isEmpty(podcastEpisode.getImgUrlMd5())
				&& !TextUtils.isEmpty(podcastEpisode.getPodcastName())) {
			podcastAtlasCache.loadOrGetDrawable(podcastEpisode.getImgUrl(),
					URLEncoder.encode(podcastEpisode.getPodcastName()),
					podcastEpisode.getImgUrlMd5(), imageWidth, imageWidth, true, null,
					new AtlasCache.LoadDrawableCallback() {

						@Override
						public void loaded(Drawable result, Object context) {
							// A failed load leaves whatever image the view already shows.
							if (result != null) {
								podcastImageView.setImageDrawable(result);
							}
						}
					}, handlerWrapper.getHandler());
		}
		
		podcastTitleTextView.setText(podcastEpisode.getPodcastName());
		podcastDescTextView.setText(podcastEpisode.getPodcastDescription());
		podcastNameTextView.setText(podcastAdditonalDescription);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Paired with cancelAll in onPause, so cache loads run only while the activity is in the
		// foreground.
		podcastAtlasCache.activate();
	}
	
	@Override
	protected void onPause() {
		// Pending image loads are cancelled before the base class pauses, so their callbacks do
		// not update a paused screen.
		podcastAtlasCache.cancelAll();
		
		super.onPause();
	}
}
