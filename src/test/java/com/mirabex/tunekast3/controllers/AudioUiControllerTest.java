package com.mirabex.tunekast3.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.MainScreenHarness;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ViewContainer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;
import stubserver.StationServer;

/**
 * The player strip of the main screen (AudioUiController as MainActivity adds it): its three
 * states follow the audio service, the volume bar and mute, the station logo, and the episode
 * seekbar's buffer mark.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioUiControllerTest {

	/**
	 * One stub server serves every test in the class. The episode test builds its audio address
	 * from this server's base URL.
	 */
	private static StationServer server;

	private MainScreenHarness screen;
	private AudioServiceController service;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new StationServer();
		server.start(8765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		screen = MainScreenHarness.start();
		// Taken from the app's injector, the one the screen under test was built with.
		service = RoboGuice.getInjector(screen.app).getInstance(AudioServiceController.class);
	}

	@After
	public void tearDown() {
		// Closed after every test so that each test starts from a newly started screen.
		screen.close();
	}

	// ---- jobs

	@Test
	public void playerStripFollowsTheServiceFromConnectingToPlayingToPausedAndCancels() {
		// J11: the radio starts on its own and shows the spinner while it connects
		MainScreenHarness.waitFor("connecting", () -> visible(R.id.loading_view_layout));
		assertOnly(R.id.loading_view_layout);

		waitForStream();
		assertOnly(R.id.play_view_layout);

		// J12: a tap on the pulsing icon stops the radio
		screen.view(R.id.play_image_button).performClick();
		MainScreenHarness.waitFor("paused", () -> visible(R.id.pause_view_layout));
		assertOnly(R.id.pause_view_layout);
		assertFalse(service.isRadioPlaying());

		// the play button connects again; the buffering percent shows, kept within 0..100
		screen.view(R.id.pause_image_button).performClick();
		MainScreenHarness.waitFor("connecting", () -> visible(R.id.loading_view_layout));
		assertOnly(R.id.loading_view_layout);
		// The percent text stays hidden until the engine's first buffering report arrives.
		assertEquals(View.GONE, screen.view(R.id.buffering_text_view).getVisibility());
		streamBuffering(57);
		assertEquals("57", text(R.id.buffering_text_view));
		assertEquals(View.VISIBLE, screen.view(R.id.buffering_text_view).getVisibility());
		assertEquals(View.VISIBLE, screen.view(R.id.buffering_percent_text_view).getVisibility());
		streamBuffering(250);
		assertEquals("100", text(R.id.buffering_text_view));

		// a tap on the connecting button cancels: the radio stays stopped
		screen.view(R.id.connect_image_button).performClick();
		MainScreenHarness.waitFor("cancelled", () -> visible(R.id.pause_view_layout));
		// Keeps the clock running after the pause layout shows, so a reconnect that follows the
		// cancel would still be caught.
		MainScreenHarness.runFor(500);
		assertOnly(R.id.pause_view_layout);
		assertTrue(service.isStopped());
	}

	@Test
	public void stationLogoOpensTheStationSiteThroughTheItemClick() {
		StationProfile profile = (StationProfile) RoboGuice.getInjector(screen.app).getInstance(StorageDAO.class)
				.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
		View logo = screen.view(R.id.station_image_view);
		MainScreenHarness.waitFor("the logo's action", () -> logo.hasOnClickListeners());

		logo.performClick();

		List<Intent> clicks = screen.broadcasts(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);
		assertEquals(1, clicks.size());
		assertEquals("web1", clicks.get(0).getStringExtra(MainActivity.ATN_TYPE));
		assertEquals(profile.getWebSiteUrl(), clicks.get(0).getStringExtra(MainActivity.ATN_URL));
		assertTrue(profile.getWebSiteUrl(), profile.getWebSiteUrl().endsWith("/web/home?station=101"));
	}

	@Test
	public void muteSwitchesTheMusicVolumeAndIconAndTheBarFollowsTheSystemVolume() {
		AudioManager audio = screen.app.getSystemService(AudioManager.class);
		assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		SeekBar bar = (SeekBar) screen.view(R.id.volume_bar_player_seekbar);
		ImageView barMute = (ImageView) screen.view(R.id.volume_bar_mute_image_view);
		ImageView bottomMute = (ImageView) screen.view(R.id.bottom_mute_image_view);

		// the bar follows a volume change made elsewhere (the phone's keys)
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
		MainScreenHarness.waitFor("the bar at 9", () -> bar.getProgress() == 9);
		assertEquals(15, bar.getMax());
		// 9 of 15 steps: 9 × 100 / 15 = 60.
		assertEquals("60%", text(R.id.bottom_volume_menu_text_view));

		// mute and back, from either icon
		barMute.performClick();
		// Muting sets the stream itself to 0, and un-muting from the other icon gives back the 9
		// from before, so both icons share one muted state.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.speaker_mute, imageOf(barMute));
		bottomMute.performClick();
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.speaker, imageOf(bottomMute));

		// the bar slides in and hides itself about 5 s after it is up
		screen.view(R.id.bottom_volume_menu_image_view).performClick();
		assertEquals(View.VISIBLE, screen.view(R.id.volume_bar_layout).getVisibility());
		assertEquals(View.VISIBLE, screen.view(R.id.main_volume_menu_clickable).getVisibility());
		// Lets the slide-in run before the clock starts, so the time is measured from the bar
		// being up.
		MainScreenHarness.frames(500);
		long shown = System.currentTimeMillis();
		MainScreenHarness.waitFor("the bar hidden", 10000, () -> screen.view(R.id.volume_bar_layout).getVisibility() == View.GONE);
		// Only a lower bound. Hiding well before 5 s fails, and the 10 s wait limits the late
		// side.
		assertTrue(System.currentTimeMillis() - shown > 4000);
		assertEquals(View.GONE, screen.view(R.id.main_volume_menu_clickable).getVisibility());
	}

	// ---- rules

	@Test
	public void draggingTheBarWhileMutedSetsTheVolumeAndTheNextMuteMutesAgain() {
		AudioManager audio = screen.app.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
		SeekBar bar = (SeekBar) screen.view(R.id.volume_bar_player_seekbar);
		ImageView barMute = (ImageView) screen.view(R.id.volume_bar_mute_image_view);
		screen.view(R.id.bottom_volume_menu_image_view).performClick();
		MainScreenHarness.frames(500);
		barMute.performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Dragging while muted sets the level directly and lifts the mute, shown by the speaker
		// icon coming back.
		drag(bar, 4);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.speaker, imageOf(barMute));

		// the level before the mute is forgotten: mute mutes, and un-mute gives the dragged level
		barMute.performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		barMute.performClick();
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** The volume bar rises in when it is opened and sinks out when it is closed. */
	@Test
	public void volumeBarPlaysItsShowAnimationOnOpeningAndItsHideAnimationOnClosing() {
		View bar = screen.view(R.id.volume_bar_layout);
		screen.view(R.id.bottom_volume_menu_image_view).performClick();
		// The animation is read straight after the click, so it must be set on the bar at once and
		// not on a later frame.
		assertTrue(bar.getAnimation().getInterpolator() instanceof DecelerateInterpolator);
		screen.view(R.id.main_volume_menu_clickable).performClick();
		assertTrue(bar.getAnimation().getInterpolator() instanceof AccelerateInterpolator);
	}

	/** SLIPS B5: the episode's buffer percent is marked on the seekbar's millisecond scale. */
	@Test
	public void episodeBufferPercentIsMarkedOnTheSeekbarsMillisecondScale() {
		waitForStream();
		// as EpisodeActivity adds its player for a streamed episode
		View episodeScreen = LayoutInflater.from(screen.activity).inflate(R.layout.episode_activity, null);
		ViewGroup player = (ViewGroup) episodeScreen.findViewById(R.id.episode_player_relative_layout);
		AudioUiController ui = RoboGuice.getInjector(screen.app).getInstance(AudioUiController.class);
		// seconds=600 makes the seekbar's maximum 600 × 1000 = 600000 ms.
		String url = server.getBaseUrl() + "/audio/episode_e101.wav?seconds=600";
		ui.addEpisodePlayerView(player, "e101", url, "", false);
		ui.onPlayEpisode();
		MainScreenHarness.waitFor("the episode plays", () -> service.isEpisodePlaying() && !service.isBuffering()
				&& service.getRawAudioServiceContext() == 1);
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.episode_seekbar);
		MainScreenHarness.waitFor("the seekbar's duration", () -> seekBar.getMax() == 600000);
		// the radio's strip shows it stopped
		assertOnly(R.id.pause_view_layout);

		Intent buffered = new Intent(MediaPlayerService.BUFFER_UPDATE_ACTION);
		// Sent for context 1, so it belongs to the episode's seekbar and not to the radio strip.
		buffered.putExtra("context", 1);
		buffered.putExtra(MediaPlayerService.BUFFER_PERCENT, 40);
		screen.app.sendBroadcast(buffered);
		MainScreenHarness.waitFor("the buffer mark", () -> seekBar.getSecondaryProgress() > 0);

		// 40 % of 600000 ms is 240000 ms on the seekbar's scale.
		assertEquals(240000, seekBar.getSecondaryProgress());
	}

	/**
	 * The station logo's loader thread looks its view up in the strip's ViewContainer while the
	 * main thread goes on setting up the strip through the same container: every lookup still
	 * gives the view with the asked id.
	 */
	@Test
	public void lookupsFromTheLogoLoaderThreadAndTheMainThreadAtOnceEachGiveTheirOwnView() throws InterruptedException {
		List<Integer> ids = new ArrayList<Integer>();
		List<View> pending = new ArrayList<View>();
		pending.add(screen.view(R.id.playerFrame));
		// Walks the strip breadth first to collect every view id under playerFrame; views without
		// an id are left out.
		while (!pending.isEmpty()) {
			View view = pending.remove(0);
			if (view.getId() != View.NO_ID) {
				ids.add(view.getId());
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				pending.add(((ViewGroup) view).getChildAt(i));
			}
		}
		// Many rounds make it likely that the two threads overlap inside the container at least
		// once.
		for (int round = 0; round < 100; round++) {
			// A new container each round, so every round's lookups start on a container nobody has
			// asked yet.
			ViewContainer container = new ViewContainer(screen.view(R.id.playerFrame));
			Thread loader = new Thread(() -> ids.forEach(container::getView));
			loader.start();
			// The main thread walks the ids in reverse, so the two threads ask for different ids
			// at the same time.
			for (int i = ids.size() - 1; i >= 0; i--) {
				container.getView(ids.get(i));
			}
			loader.join();
			for (int id : ids) {
				assertEquals(screen.activity.getResources().getResourceEntryName(id), id, container.getView(id).getId());
			}
		}
	}

	// ---- helpers

	private void waitForStream() {
		// Context 0 in the playing state, with the play layout showing, means the radio stream is
		// up.
		MainScreenHarness.waitFor("the stream plays", () -> service.getRawAudioServiceContext() == 0
				&& service.getRawAudioServiceState() == MediaServiceFacade.STATE_PLAYING && visible(R.id.play_view_layout));
	}

	/** The engine reports how far the stream is buffered. */
	private void streamBuffering(int percent) {
		Intent intent = new Intent(MediaPlayerService.STREAM_BUFERRING_ACTION);
		intent.putExtra("context", 0);
		intent.putExtra(MediaPlayerService.BUFFER_PERCENT, percent);
		screen.app.sendBroadcast(intent);
		MainScreenHarness.frames(50);
	}

	/** Exactly one of the player's three layouts shows. */
	private void assertOnly(int shownId) {
		for (int id : new int[] { R.id.loading_view_layout, R.id.play_view_layout, R.id.pause_view_layout }) {
			assertEquals(screen.activity.getResources().getResourceEntryName(id), id == shownId ? View.VISIBLE : View.GONE,
					screen.view(id).getVisibility());
		}
	}

	private boolean visible(int id) {
		return screen.view(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) screen.view(id)).getText().toString();
	}

	private static int imageOf(ImageView view) {
		// The resource the drawable was created from, so icons compare by resource id and not by
		// instance.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** A finger drags the seekbar's thumb to the value. */
	private void drag(SeekBar bar, int value) {
		assertTrue("the bar is laid out", bar.getWidth() > 0);
		int left = bar.getPaddingLeft();
		int range = bar.getWidth() - left - bar.getPaddingRight();
		// The thumb's x for the value. With width 300 and 10 px padding each side, the range is
		// 280, so value 4 of 15 lands at 10 + 280 × 4 / 15 ≈ 84.7.
		float x = left + range * (value / (float) bar.getMax());
		float y = bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down, move and up at one point, 50 ms apart, make a full touch, so the seekbar reports
		// the change as coming from the user.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
		MainScreenHarness.frames(50);
	}
}
