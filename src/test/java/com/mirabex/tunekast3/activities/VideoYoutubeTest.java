/*
 * Tests the video player and the two YouTube screens, using the ContentScreens helpers and the
 * server at BASE. The video tests build VideoActivity from videoIntent and check the VideoView's
 * URI, when the close button shows, the order of the start and stop broadcasts, and that the radio
 * waits while the video plays and then goes on. The YouTube tests open the channel list and the
 * player with intents, and compare the rows with the server's own search JSON. They also read the
 * player view's private player field by reflection.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.ContentScreens.BASE;
import static com.mirabex.tunekast3.activities.ContentScreens.app;
import static com.mirabex.tunekast3.activities.ContentScreens.json;
import static com.mirabex.tunekast3.activities.ContentScreens.loadStation;
import static com.mirabex.tunekast3.activities.ContentScreens.open;
import static com.mirabex.tunekast3.activities.ContentScreens.phone;
import static com.mirabex.tunekast3.activities.ContentScreens.scrollToEnd;
import static com.mirabex.tunekast3.activities.ContentScreens.started;
import static com.mirabex.tunekast3.activities.ContentScreens.text;
import static com.mirabex.tunekast3.activities.ContentScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.utils.ads.InterstitialController;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * J35 the video player, J36 a YouTube channel and J37 a YouTube video.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoYoutubeTest extends ContentScreens {

	/**
	 * The same string is expected back from the VideoView as its URI.
	 */
	private static final String VIDEO = BASE + "/audio/video_s01.wav?seconds=10";

	/** What a video episode and a song's video sample give the player. */
	private static Intent videoIntent() {
		// finish_on_completion is what the first test relies on when the end of the video closes
		// the screen.
		return new Intent(app(), VideoActivity.class).putExtra("uri", VIDEO).putExtra("finish_on_completion", true);
	}

	/** The video start and stop broadcasts, as they arrive. */
	private static List<String> videoBroadcasts() {
		final List<String> actions = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(VideoActivity.VIDEO_START_ACTION);
		filter.addAction(VideoActivity.VIDEO_STOP_ACTION);
		// The receiver goes on the application context and records actions in arrival order, so a
		// test can check that start comes before stop.
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
		return actions;
	}

	@Test
	public void aVideoPlaysWhileTheRadioWaitsAndClosesWhenItEnds() {
		loadStation(101);
		phone();
		// the radio plays, set up as every screen sets it up
		ObjectManagerHelper.Builder.create(app(), RoboGuice.getInjector(app()).getInstance(ObjectManagerHelper.class), 3)
				.prepareAll();
		AudioServiceController radio = RoboGuice.getInjector(app()).getInstance(AudioServiceController.class);
		RoboGuice.getInjector(app()).getInstance(AudioUiController.class).onPlayRadio();
		// Raw context 0 and STATE_PLAYING are the same check the test uses later to see the radio
		// playing again.
		waitFor("the radio", () -> radio.getRawAudioServiceContext() == 0
				&& radio.getRawAudioServiceState() == MediaServiceFacade.STATE_PLAYING);

		ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, videoIntent()).setup();
		VideoView video = screen.get().findViewById(R.id.video_view);
		assertEquals(VIDEO, shadowOf(video).getVideoURIString());
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.video_close).getVisibility());
		// Once the video screen is set up, the radio is expected to stop playing.
		waitFor("the radio waits", () -> !radio.isRadioPlaying());

		// the end of the video closes the screen, and the radio goes on
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(screen.get().isFinishing());
		// The screen finishes with RESULT_OK at completion.
		assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
		screen.pause().stop().destroy();
		waitFor("the radio again", () -> radio.getRawAudioServiceContext() == 0
				&& radio.getRawAudioServiceState() == MediaServiceFacade.STATE_PLAYING);
	}

	@Test
	public void withAPreRollAdTheVideoWaitsForTheAdAndBackWaitsForTheVideo() {
		List<String> broadcasts = videoBroadcasts();
		// With partner and site ad video data saved, the video waits for a pre-roll. The close
		// button stays GONE and back does nothing while the screen is only created.
		RoboGuice.getInjector(app()).getInstance(InterstitialController.class).prefs()
				.savePageMasterAdVideoData("", "partner-1", "site-1");
		// Only create runs here, so the pre-roll wait can be checked before the screen starts.
		ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, videoIntent()).create();
		VideoActivity activity = screen.get();
		assertEquals(View.GONE, activity.findViewById(R.id.video_close).getVisibility());
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		// no ad is served: the video starts, and now back leaves
		screen.start().resume();
		waitFor("the video", () -> activity.findViewById(R.id.video_close).getVisibility() == View.VISIBLE);
		assertEquals(VIDEO, shadowOf((VideoView) activity.findViewById(R.id.video_view)).getVideoURIString());
		activity.findViewById(R.id.video_close).performClick();
		assertTrue(activity.isFinishing());
		screen.pause();
		// Both broadcasts are expected after close and pause, start first.
		waitFor("start and stop", () -> broadcasts.size() == 2);
		assertEquals(VideoActivity.VIDEO_START_ACTION, broadcasts.get(0));
		assertEquals(VideoActivity.VIDEO_STOP_ACTION, broadcasts.get(1));
	}

	@Test
	public void aVideoLeftForAWhileGoesOnWhereItWasWhenTheUserComesBack() {
		ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, videoIntent()).setup();
		VideoView video = screen.get().findViewById(R.id.video_view);
		// playing, 4 s in
		video.start();
		video.seekTo(4000);

		// Pausing and stopping, then starting and resuming again, should leave the video playing
		// at the 4000 ms it was sought to.
		screen.pause().stop().start().resume();
		assertTrue(video.isPlaying());
		assertEquals(4000, video.getCurrentPosition());
	}

	@Test
	public void aChannelListsItsNewestVideosPageByPageAndATapOpensTheVideo() throws Exception {
		// what the menu gives for "Youtube": the channel id from the URL's last segment
		String channel = YoutubeChannelActivity.getChannelId(BASE + "/youtube/channel/UCsample101");
		// Counting before and after isolates the searches made during this test.
		int before = server.getRequestCount("/youtube/v3/search");
		YoutubeChannelActivity activity = open(YoutubeChannelActivity.class,
				new Intent().putExtra("nxt_scrn_url", channel).putExtra("nxt_scrn_title", "Our Channel"));
		ListView list = activity.findViewById(R.id.youtube_channel_listview);
		waitFor("the first page", () -> list.getAdapter() != null && list.getChildCount() > 0);
		assertEquals("Our Channel", text(activity, R.id.header_title_textview));
		// The test fetches the same search itself to learn the titles and ids. This request adds
		// one to the server's count.
		JSONArray videos = json(BASE + "/youtube/v3/search?key=k&maxResults=20&channelId=" + channel).getJSONArray("items");
		assertEquals(videos.getJSONObject(0).getJSONObject("snippet").getString("title"),
				text(list.getChildAt(0), R.id.podcast_title_textview));

		// Position 1 with id 1 is the second video. Its videoId is expected in the intent of the
		// player that gets started.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent player = started(YoutubeEpisodeActivity.class);
		assertEquals(videos.getJSONObject(1).getJSONObject("id").getString("videoId"),
				player.getStringExtra(YoutubeChannelActivity.EXTRA_VIDEO_ID));

		// 22 videos: the newest 20, then the rest by the page token
		scrollToEnd(list, 22);
		// Example: with before = 5 and the count at 8, 8 − 5 − 1 = 2. Taking off the test's own
		// json call leaves two screen requests, the first page and the page fetched by token.
		assertEquals(2, server.getRequestCount("/youtube/v3/search") - before - 1);
	}

	@Test
	public void theYoutubePlayerLoadsTheVideoAndTellsTheRadioWhenItStartsAndEnds() throws Exception {
		List<String> broadcasts = videoBroadcasts();
		ActivityController<YoutubeEpisodeActivity> screen = Robolectric.buildActivity(YoutubeEpisodeActivity.class,
				new Intent(app(), YoutubeEpisodeActivity.class).putExtra(YoutubeChannelActivity.EXTRA_VIDEO_ID, "vidNoraVale1"))
				.setup();
		YouTubePlayerView view = screen.get().findViewById(R.id.youtube_player);
		// The player view hands out its player after setup, so the test waits until one exists and
		// holds the requested video id.
		waitFor("the video", () -> player(view) != null && "vidNoraVale1".equals(player(view).getVideoId()));
		assertTrue(player(view).isPlaying());

		screen.get().finish();
		screen.pause();
		// Finishing and then pausing is expected to release the player.
		assertTrue(player(view).isReleased());
		waitFor("start and stop", () -> broadcasts.size() == 2);
		assertEquals(VideoActivity.VIDEO_START_ACTION, broadcasts.get(0));
		assertEquals(VideoActivity.VIDEO_STOP_ACTION, broadcasts.get(1));
	}

	@Test
	public void withoutADeveloperKeyBothYoutubeScreensSaySoAndClose() {
		// Storing a null key makes the channel screen finish with the connection_error toast.
		YoutubeChannelActivity.storeYoutubeDeveloperKey(app(), null);
		YoutubeChannelActivity channel = open(YoutubeChannelActivity.class,
				new Intent().putExtra("nxt_scrn_url", "UCsample101").putExtra("nxt_scrn_title", "Our Channel"));
		waitFor("the error", () -> channel.isFinishing());
		assertEquals(app().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());

		YoutubeEpisodeActivity player = open(YoutubeEpisodeActivity.class,
				new Intent().putExtra(YoutubeChannelActivity.EXTRA_VIDEO_ID, "vidNoraVale1"));
		// The player screen is expected to finish while it opens, with its own toast text.
		assertTrue(player.isFinishing());
		assertEquals("Fail to get video id or developer key id", ShadowToast.getTextOfLatestToast());
	}

	/** The stand-in player the view handed out (the real one draws the video). */
	private static YouTubePlayerView.StandInPlayer player(YouTubePlayerView view) {
		// The private field "player" is read by reflection and cast to StandInPlayer, so the test
		// can ask for the video id and for the playing and released state.
		try {
			Field field = YouTubePlayerView.class.getDeclaredField("player");
			field.setAccessible(true);
			return (YouTubePlayerView.StandInPlayer) field.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
