/*
 * Robolectric tests for the podcast show list, a show's episode list and the episode player, each
 * opened with the extras the menu or the screen before sends. The static helpers chain:
 * showsIntent builds the menu's intent, firstShow opens the show list with it and returns the
 * intent its first row starts, and episode opens that episode list and returns the intent a chosen
 * row starts. Later tests reach the deeper screens by walking through the earlier ones. Expected
 * values come from json() on the same URLs, and paging is checked through request counts on the
 * shared server, taken as differences from a starting value.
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

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.EpisodeHistoryController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.parsers.DownloadItemParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import roboguice.RoboGuice;

/**
 * J30 podcast shows, J31 a show's episodes and J32 listening to an episode, each opened with what
 * the menu or the screen before gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest extends ContentScreens {

	/**
	 * Audio show list of station 101; the video list is the same URL with ?video=1 added.
	 */
	private static final String SHOWS = BASE + "/station/101/podcasts";

	/** What MenuBroadcastReceiver puts for "Podcasts" (video false) and "Videos" (video true). */
	static Intent showsIntent(boolean video) {
		// One boolean picks the URL, the title and isVideo together, so the audio and video
		// settings can't mismatch.
		return new Intent().putExtra("nxt_scrn_url", video ? SHOWS + "?video=1" : SHOWS)
				.putExtra("nxt_scrn_title", video ? "Videos" : "Podcasts").putExtra("isVideo", video)
				.putExtra("share_name", "Sample Rock 101.1").putExtra("share_url", BASE + "/web/app?station=101");
	}

	/** Opens the show list and taps the first show: the intent of its episode screen. */
	static Intent firstShow(boolean video) {
		PodcastActivity shows = open(PodcastActivity.class, showsIntent(video));
		ListView list = shows.findViewById(R.id.podcast_listview);
		waitFor("the shows", () -> list.getAdapter() != null && list.getChildCount() > 0);
		// Clicks row 0 with position 0 and id 0, as a tap on the first visible row would.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return started(PodcastEpisodeActivity.class);
	}

	/** Opens the first show's episodes and taps the episode: the intent of its episode screen. */
	static Intent episode(int position) {
		// Always goes through an audio show; position must be a row already on screen, since
		// getChildAt counts only laid-out children.
		PodcastEpisodeActivity episodes = open(PodcastEpisodeActivity.class, firstShow(false));
		ListView list = episodes.findViewById(R.id.podcast_episode_listview);
		waitFor("the episodes", () -> list.getAdapter() != null && list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(position), position, position);
		return started(EpisodeActivity.class);
	}

	@Test
	public void podcastShowsLoadPageByPageAndATapOpensTheShowsEpisodes() throws Exception {
		// Counted before the screen opens, so earlier tests on the same path don't affect the
		// paging check.
		int before = server.getRequestCount("/station/101/podcasts");
		PodcastActivity activity = open(PodcastActivity.class, showsIntent(false));
		ListView list = activity.findViewById(R.id.podcast_listview);
		waitFor("the first page", () -> list.getAdapter() != null && list.getChildCount() > 0);
		assertEquals("Podcasts", text(activity, R.id.header_title_textview));
		JSONObject show = json(SHOWS).getJSONArray("items").getJSONObject(0);
		assertEquals(show.getString("line1"), text(list.getChildAt(0), R.id.podcast_title_textview));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent episodes = started(PodcastEpisodeActivity.class);
		// The show travels as a Serializable extra keyed by PodcastItem's simple class name.
		PodcastItem item = (PodcastItem) episodes.getSerializableExtra(PodcastItem.class.getSimpleName());
		assertEquals(show.getString("nxt_scrn_url"), item.getNxtScrnUrl());
		assertEquals(show.getString("line2"), episodes.getStringExtra(PodcastActivity.EXTRA_PODCAST_DESCRIPTION));
		assertEquals(show.getString("line3"), episodes.getStringExtra(PodcastActivity.EXTRA_PODCAST_ADDITONAL_DESCRIPTION));
		// Default true, so a missing extra fails the check as surely as a wrong one.
		assertFalse(episodes.getBooleanExtra("isVideo", true));
		assertEquals("Sample Rock 101.1", episodes.getStringExtra("share_name"));

		// five audio shows in pages of four
		scrollToEnd(list, 5);
		// Five shows in pages of four make two pages: four, then one.
		assertEquals(2, server.getRequestCount("/station/101/podcasts") - before - 1);
	}

	@Test
	public void episodesPageAndAnAudioEpisodeOpensTheEpisodeScreenWithItsDownloadItem() throws Exception {
		Intent show = firstShow(false);
		// Counted after firstShow has run, so only requests made from here on are checked.
		int before = server.getRequestCount("/station/101/podcasts/p1/episodes");
		PodcastEpisodeActivity activity = open(PodcastEpisodeActivity.class, show);
		ListView list = activity.findViewById(R.id.podcast_episode_listview);
		waitFor("the episodes", () -> list.getAdapter() != null && list.getChildCount() > 0);
		JSONObject page = json(BASE + "/station/101/podcasts/p1/episodes");
		assertEquals(app().getString(R.string.podcast_episodes), text(activity, R.id.header_title_textview));
		assertEquals(page.getString("line1"), text(activity, R.id.podcast_title_textview));
		// The show's additional description, passed on by the show list, is shown here as the
		// podcast name.
		assertEquals(show.getStringExtra(PodcastActivity.EXTRA_PODCAST_ADDITONAL_DESCRIPTION),
				text(activity, R.id.podcast_name_textview));
		JSONObject first = page.getJSONArray("items").getJSONObject(0);
		assertEquals(first.getString("line1"), text(list.getChildAt(0), R.id.podcast_episode_title_textview));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent episode = started(EpisodeActivity.class);
		// Default true, so the episode screen must be told explicitly not to use downloads.
		assertFalse(episode.getBooleanExtra(EpisodeActivity.EXTRA_USE_DOWNLOADS, true));
		// The DownloadItem travels as a string, so the extra must be one DownloadItemParser can
		// read back.
		DownloadItem item = new DownloadItemParser().parse(episode.getStringExtra(DownloadItem.class.getSimpleName()));
		assertEquals(first.getString("episode_id"), item.getId());
		assertEquals(first.getString("audio_url"), item.getEpisode().getAudioUrl());
		// Podcast name and image come from the episode page's own fields, not from the episode
		// item.
		assertEquals(page.getString("line1"), item.getPodcastName());
		assertEquals(page.getString("img_url"), item.getPodcastImgUrl());
		assertEquals("Sample Rock 101.1", item.getStationName());

		// seven episodes in pages of five
		scrollToEnd(list, 7);
		// Seven episodes in pages of five make two pages: five, then two.
		assertEquals(2, server.getRequestCount("/station/101/podcasts/p1/episodes") - before - 1);
	}

	@Test
	public void thePagingRowBoundAgainBeforeItsPageIsInAsksForThatPageOnce() {
		ListView list = open(PodcastEpisodeActivity.class, firstShow(false)).findViewById(R.id.podcast_episode_listview);
		waitFor("the first page", () -> list.getAdapter() != null && list.getChildCount() > 0);
		ListAdapter adapter = list.getAdapter();
		// The first page holds five episodes plus the paging row, so the count is 6 and the paging
		// row is position 5.
		int pagingRow = adapter.getCount() - 1;
		// The row must be off screen so that only the two getView calls below bind it.
		assertTrue(list.getLastVisiblePosition() < pagingRow);
		// bound twice, as layout passes do, while the next page is on its way
		adapter.getView(pagingRow, null, list);
		adapter.getView(pagingRow, null, list);
		// Waits for the next page; 7 is five first-page episodes plus the two of the next page
		// with no paging row left, while the same page added twice would give 9.
		ContentScreens.runFor(1000);
		// seven episodes in pages of five
		assertEquals(7, adapter.getCount());
	}

	@Test
	public void aVideoShowsEpisodeOpensTheVideoPlayer() throws Exception {
		PodcastEpisodeActivity activity = open(PodcastEpisodeActivity.class, firstShow(true));
		ListView list = activity.findViewById(R.id.podcast_episode_listview);
		waitFor("the episodes", () -> list.getAdapter() != null && list.getChildCount() > 0);
		// Through firstShow(true) the episode list gets isVideo and must use the video header.
		assertEquals(app().getString(R.string.video_episodes), text(activity, R.id.header_title_textview));

		// The second row is tapped so the check can't pass by reading the first item.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent video = started(VideoActivity.class);
		JSONObject second = json(BASE + "/station/101/podcasts/v1/episodes").getJSONArray("items").getJSONObject(1);
		// The tapped episode's nxt_scrn_url must reach the player as uri, with the player set to
		// close when done.
		assertEquals(second.getString("nxt_scrn_url"), video.getStringExtra("uri"));
		assertTrue(video.getBooleanExtra("finish_on_completion", false));
	}

	@Test
	public void anEpisodePlaysAfterThePreRollSeeksPausesAndStartsAgainWhereItWasLeft() throws Exception {
		loadStation(101);
		// opened collects the URLs handed out in order; the pre-roll is expected first and the
		// episode last.
		List<String> opened = phone();
		Intent intent = episode(0);
		DownloadItem item = new DownloadItemParser().parse(intent.getStringExtra(DownloadItem.class.getSimpleName()));
		String audio = item.getEpisode().getAudioUrl();
		AudioServiceController player = RoboGuice.getInjector(app()).getInstance(AudioServiceController.class);

		ActivityController<EpisodeActivity> screen = Robolectric.buildActivity(EpisodeActivity.class, intent).setup();
		EpisodeActivity activity = screen.get();
		assertEquals(item.getEpisode().getEpisodeTitle(), text(activity, R.id.header_title_textview));
		View play = activity.findViewById(R.id.episode_button_frame_layout);
		SeekBar seekBar = activity.findViewById(R.id.episode_seekbar);
		// The download button turning on is used as the sign that the episode screen is ready.
		waitFor("the player", () -> activity.findViewById(R.id.episode_download_button).isEnabled());

		play.performClick();
		waitFor("the pre-roll", () -> !opened.isEmpty());
		assertTrue(opened.get(0), opened.get(0).contains("/audio/preroll_"));
		assertFalse("no seeking during the pre-roll", seekBar.isEnabled());
		waitFor("the episode", () -> opened.contains(audio) && player.isEpisodePlaying() && seekBar.isEnabled());
		assertEquals(audio, opened.get(opened.size() - 1));

		// dragging the seekbar moves the episode
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		// Drives the listener as a drag would, start, progress change, stop, and the position is
		// checked only after tracking stops.
		drag.onStartTrackingTouch(seekBar);
		seekBar.setProgress(20000);
		drag.onStopTrackingTouch(seekBar);
		waitFor("the seek", () -> player.getEpisodePosition() >= 20000);

		play.performClick();
		waitFor("paused", () -> !player.isEpisodePlaying());
		// Pausing must have stored a position at least as far as the 20000 sought to.
		int saved = RoboGuice.getInjector(app()).getInstance(EpisodeHistoryController.class).getEpsiodePosition(item.getId());
		assertTrue("saved " + saved, saved >= 20000);

		// closed and stopped; opened again, it plays on from where it was left
		activity.findViewById(R.id.header_back_button).performClick();
		// The screen runs through its full end of life and the player is stopped, so the next
		// screen has only the stored position to go on.
		screen.pause().stop().destroy();
		player.stopEpisode();
		waitFor("stopped", () -> player.isStopped());
		EpisodeActivity again = open(EpisodeActivity.class, intent);
		waitFor("the player again", () -> again.findViewById(R.id.episode_download_button).isEnabled());
		again.findViewById(R.id.episode_button_frame_layout).performClick();
		waitFor("the episode again", () -> player.isEpisodePlaying() && audio.equals(player.getCurrentServiceUrl()));
		int position = player.getEpisodePosition();
		// Playback must resume within two seconds after the stored point: with 20400 saved,
		// positions from 20400 to 22399 pass.
		assertTrue("started at " + position + ", saved " + saved, position >= saved && position < saved + 2000);
	}

	@Test
	public void anEpisodeScreenDestroyedWithoutFinishingLeavesNoReceiverBehind() {
		Intent intent = episode(0);
		// The broadcast action the episode screen listens for; receiver counts for it before and
		// after show whether a receiver stays registered.
		Intent play = new Intent("com.mirabex.SAMPLE_STATIONAudioUiController.PlayEpisode");
		int before = shadowOf(app()).getReceiversForIntent(play).size();
		// Paused, stopped and destroyed without finish, as when the system destroys the screen.
		Robolectric.buildActivity(EpisodeActivity.class, intent).setup().pause().stop().destroy();
		assertEquals(before, shadowOf(app()).getReceiversForIntent(play).size());
	}

	@Test
	public void listsComeBackFromTheirStoredCopyAfterProcessDeath() throws Exception {
		ActivityController<PodcastActivity> shows = Robolectric.buildActivity(PodcastActivity.class,
				showsIntent(false).setClass(app(), PodcastActivity.class)).setup();
		ListView list = shows.get().findViewById(R.id.podcast_listview);
		waitFor("the first page", () -> list.getAdapter() != null);
		// All pages are loaded before recreate, so the restore covers a fully paged list.
		scrollToEnd(list, 5);
		shows.recreate();
		ListView again = shows.get().findViewById(R.id.podcast_listview);
		assertEquals("Podcasts", text(shows.get(), R.id.header_title_textview));
		waitFor("the shows again", () -> again.getAdapter() != null && again.getChildCount() > 0);

		ActivityController<PodcastEpisodeActivity> episodes = Robolectric.buildActivity(PodcastEpisodeActivity.class,
				firstShow(true)).setup();
		waitFor("the episodes", () -> ((ListView) episodes.get().findViewById(R.id.podcast_episode_listview)).getAdapter() != null);
		episodes.recreate();
		// The video header after recreate shows isVideo is kept, and a tap must still open the
		// video player.
		assertEquals(app().getString(R.string.video_episodes), text(episodes.get(), R.id.header_title_textview));
		ListView episodeList = episodes.get().findViewById(R.id.podcast_episode_listview);
		waitFor("the episodes again", () -> episodeList.getAdapter() != null && episodeList.getChildCount() > 0);
		episodeList.performItemClick(episodeList.getChildAt(0), 0, 0);
		started(VideoActivity.class);
	}

	@Test
	public void aFailedLoadKeepsTheSpinnerAndAnEpisodeWithoutDataCloses() {
		// This later nxt_scrn_url replaces the one showsIntent set, pointing the list at station
		// 999.
		PodcastActivity shows = open(PodcastActivity.class, showsIntent(false).putExtra("nxt_scrn_url", BASE + "/station/999/podcasts"));
		waitFor("the request", () -> server.getRequestCount("/station/999/podcasts") == 1);
		// Time for the failed answer to be handled; the spinner must still show and no adapter be
		// set.
		ContentScreens.runFor(300);
		assertEquals(View.VISIBLE, shows.findViewById(R.id.indicator_image_layout).getVisibility());
		assertEquals(null, ((ListView) shows.findViewById(R.id.podcast_listview)).getAdapter());

		ActivityController<EpisodeActivity> episode = Robolectric.buildActivity(EpisodeActivity.class,
				new Intent(app(), EpisodeActivity.class).putExtra(DownloadItem.class.getSimpleName(), "{")).setup();
		assertEquals("Fail to get Episode", ShadowToast.getTextOfLatestToast());
		waitFor("closed", () -> episode.get().isFinishing());
		episode.pause().stop().destroy();
	}
}
