package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeChannelActivity;
import com.mirabex.tunekast3.activities.YoutubeEpisodeActivity;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.norvazo.logging.LogFactory;

/**
 * Opens the target of a tapped content cell, now-playing block, RSS row or station logo
 * (MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED):
 * - action_type "video_episode": YoutubeEpisodeActivity with action_guid (the YouTube item's
 *   guid, its video id) as EXTRA_VIDEO_ID;
 * - a cell with an item_id (a podcast episode): EpisodeActivity playing that episode, with
 *   item_id as its id, line1 as its title, action_url as its audio and LINE_ADDITONAL_NAME as
 *   its show, handed over as a DownloadItem the way the episode list does;
 * - otherwise the web page at action_url, routed by type as the menu routes view_type: "web" to
 *   WebInfoActivity, "web1" to WebControlsActivity, "web3" to the browser, anything else to
 *   WebContentActivity with line2 (or line1) as its title.
 */
public class SliderOrCurrentMasterBroadcastReceiver extends TunekastReceiver {

	private final MainActivity activity;

	public SliderOrCurrentMasterBroadcastReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionType = intent.getStringExtra("action_type");
		String actionUrl = intent.getStringExtra("action_url");
		String itemId = intent.getStringExtra("item_id");

		// The checks run in order. A video item opens as video even when it has an item_id, and an
		// episode opens even when it has no action_url.
		if ("video_episode".equalsIgnoreCase(actionType)) {
			openVideoEpisode(context, intent.getStringExtra("action_guid"));
		} else if (!TextUtils.isEmpty(itemId)) {
			openEpisode(context, intent, itemId, actionUrl);
		} else if (TextUtils.isEmpty(actionUrl)) {
			LogFactory.get().w(SliderOrCurrentMasterBroadcastReceiver.class, "Item without url, type " + actionType);
		} else {
			openWeb(context, intent, actionType, actionUrl);
		}
	}

	private void openVideoEpisode(Context context, String videoId) {
		if (TextUtils.isEmpty(videoId)) {
			LogFactory.get().w(SliderOrCurrentMasterBroadcastReceiver.class, "Video episode without guid");
			return;
		}

		Intent i = new Intent();
		i.setClass(context, YoutubeEpisodeActivity.class);
		// The package is set so the intent stays within this app.
		i.setPackage(context.getPackageName());
		i.putExtra(YoutubeChannelActivity.EXTRA_VIDEO_ID, videoId);
		MirabexAppUtils.openActivity(context, YoutubeEpisodeActivity.class, i);
	}

	private void openEpisode(Context context, Intent intent, String episodeId, String audioUrl) {
		String showName = intent.getStringExtra("LINE_ADDITONAL_NAME");
		String showDescription = intent.getStringExtra("LINE_ADDITONAL_DESCRIPTION");

		Episode episode = new Episode();
		episode.setId(episodeId);
		episode.setEpisodeTitle(intent.getStringExtra("line1"));
		episode.setAudioUrl(audioUrl);

		DownloadItem downloadItem = new DownloadItem();
		downloadItem.setEpisode(episode);
		downloadItem.setPodcastImgUrl(intent.getStringExtra("img_url"));
		downloadItem.setPodcastImgMd5(intent.getStringExtra("img_md5"));
		downloadItem.setPodcastName(showName);
		// A missing description is stored as an empty string.
		downloadItem.setPodcastDescription(TextUtils.isEmpty(showDescription) ? "" : showDescription);
		// The station name and sharing URL come from MainActivity's station profile, which is why
		// this receiver holds the activity.
		downloadItem.setStationName(activity.getStationProfile().getDisplayStationName());
		downloadItem.setStationUrl(activity.getStationProfile().getAppSharingUrl());
		// The show name doubles as the track name.
		downloadItem.setTrackName(showName);

		Intent i = new Intent();
		i.setClass(context, EpisodeActivity.class);
		i.setPackage(context.getPackageName());
		i.putExtra(EpisodeActivity.EXTRA_USE_DOWNLOADS, false);
		// The key is the simple class name "DownloadItem", so renaming that class changes the key.
		i.putExtra(DownloadItem.class.getSimpleName(), downloadItem.getJson().toString());
		MirabexAppUtils.openActivity(context, EpisodeActivity.class, i);
	}

	private void openWeb(Context context, Intent intent, String actionType, String url) {
		// The type is compared ignoring case. A null type matches none of the checks and opens
		// WebContentActivity.
		if ("web3".equalsIgnoreCase(actionType)) {
			MirabexAppUtils.openBrowser(activity, url);
			return;
		}

		Class<?> target;
		if ("web".equalsIgnoreCase(actionType)) {
			target = WebInfoActivity.class;
		} else if ("web1".equalsIgnoreCase(actionType)) {
			target = WebControlsActivity.class;
		} else {
			target = WebContentActivity.class;
		}

		// The title falls back from line2 to line1; it may be null when both are missing.
		String title = intent.getStringExtra("line2");
		if (TextUtils.isEmpty(title)) {
			title = intent.getStringExtra("line1");
		}

		Intent i = new Intent();
		i.setClass(context, target);
		i.setPackage(context.getPackageName());
		i.putExtra("content_url", url);
		i.putExtra("content_title", title);
		MirabexAppUtils.openActivity(context, target, i);
	}
}
