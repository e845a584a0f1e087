package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.norvazo.logging.LogFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Share panel shown inside MainActivity or EpisodeActivity (launchSingleActivity("5", ...)): E-mail,
 * Twitter, Facebook and Cancel. It slides in, hands the share text to another app, and slides out
 * through its parent like CarActivity. The station texts (email_share_*, fb_share_*,
 * twitter_share_message) take the station name and the share URL; the podcast texts (podcast_*)
 * take the track name, the station name and the share URL.
 * Extras: track_name_parameter, "share url", logo_url; for episodes also station_name_parameter
 * and is_podcast.
 */
public class ShareCodeActivity extends AnimatedOpenActivity implements ResponsibleForClose {

	/**
	 * These are the apps that Twitter and Facebook sharing try first; shareText falls back to a
	 * chooser when they are missing.
	 */
	private static final String TWITTER_PACKAGE = "com.twitter.android";
	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	@InjectView(R.id.Email)
	private View emailButton;

	@InjectView(R.id.Twitter)
	private View twitterButton;

	@InjectView(R.id.Facebook)
	private View facebookButton;

	@InjectView(R.id.Cancel)
	private View cancelButton;

	@InjectExtra(value = "track_name_parameter", optional = true)
	private String trackName;

	@InjectExtra(value = "share url", optional = true)
	private String shareUrl;

	@InjectExtra(value = "station_name_parameter", optional = true)
	private String stationName;

	@InjectExtra(value = "is_podcast", optional = true)
	private boolean isPodcast;

	private View rootLayout;

	private boolean closePressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_code_main);
		// The panel is the layout's root; it stays hidden until the open animation starts.
		rootLayout = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		rootLayout.setVisibility(View.INVISIBLE);

		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareByEmail();
			}
		});
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Podcast texts are formatted with three arguments and station texts with two, so
				// each format string must use exactly those.
				shareText(TWITTER_PACKAGE, null, isPodcast
						? getString(R.string.podcast_twitter_share_message, trackName, stationName, shareUrl)
						: getString(R.string.twitter_share_message, trackName, shareUrl));
			}
		});
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPodcast) {
					shareText(FACEBOOK_PACKAGE,
							getString(R.string.podcast_fb_share_subject_message, trackName, stationName, shareUrl),
							getString(R.string.podcast_fb_share_content_message, trackName, stationName, shareUrl));
				} else {
					shareText(FACEBOOK_PACKAGE,
							getString(R.string.fb_share_subject_message, trackName, shareUrl),
							getString(R.string.fb_share_content_message, trackName, shareUrl));
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		// Because this is posted, the open animation starts after onCreate has returned, not
		// during it.
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				getSlidingOpenAnimationChain(rootLayout, new AnimationEndAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						rootLayout.setVisibility(View.VISIBLE);
					}
				}).startAnimation();
			}
		});
	}

	private void shareByEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		if (isPodcast) {
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.podcast_email_share_subject_message, trackName, stationName, shareUrl));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.podcast_email_share_content_message, trackName, stationName, shareUrl));
		} else {
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_subject_message, trackName, shareUrl));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_share_content_message, trackName, shareUrl));
		}
		// The e-mail share always goes through a chooser. The message/rfc822 type limits the
		// choices to apps that handle mail.
		startShare(Intent.createChooser(intent, getString(R.string.share_title)));
	}

	/**
	 * Sends the text to the given app when it is installed, otherwise lets the user choose one.
	 */
	private void shareText(String preferredPackage, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The intent is first aimed at the preferred app. resolveActivity returns null when that
		// app is not installed.
		intent.setPackage(preferredPackage);
		if (getPackageManager().resolveActivity(intent, 0) == null) {
			// The package is cleared so the chooser can offer any app that takes text/plain.
			intent.setPackage(null);
			startShare(Intent.createChooser(intent, getString(R.string.share_title)));
		} else {
			startShare(intent);
		}
	}

	private void startShare(Intent intent) {
		LogFactory.get().i(ShareCodeActivity.class, "Share: " + intent);
		startActivity(intent);
		// The panel closes as soon as the share is handed off, whichever way it went.
		closeActivity();
	}

	/**
	 * Slides the panel out, then the parent group removes it. Repeated calls close it once.
	 */
	@Override
	public void closeActivity() {
		if (!closePressed) {
			closePressed = true;
			getSlidingCloseAnimationChain(rootLayout, new AnimationEndAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					((BaseExtendedActivity) getParent()).popActivity();
				}
			}).startAnimation();
		}
	}
}
