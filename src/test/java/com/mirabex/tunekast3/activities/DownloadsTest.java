/*
 * Exercises episode downloads against the test server: the episode screen's download button, the
 * DownloadManager worker, DownloadService and the downloads list. setUp loads station 101, sets up
 * storage and the player through phone(), and records every download-change and service-status
 * broadcast in arrival order. tearDown removes every stored item so tests do not see each other's
 * downloads. Several tests build a DownloadManager on a ContextWrapper whose sendBroadcast acts at
 * a chosen moment in the worker's run, to reproduce timing between the worker and the screens.
 * Files are checked in temp under the app's external files dir, named by the URL-encoded item id.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.ContentScreens.app;
import static com.mirabex.tunekast3.activities.ContentScreens.loadStation;
import static com.mirabex.tunekast3.activities.ContentScreens.open;
import static com.mirabex.tunekast3.activities.ContentScreens.phone;
import static com.mirabex.tunekast3.activities.ContentScreens.started;
import static com.mirabex.tunekast3.activities.ContentScreens.text;
import static com.mirabex.tunekast3.activities.ContentScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.utils.DownloadManager;
import com.mirabex.tunekast3.utils.DownloadService;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import roboguice.RoboGuice;

/**
 * J33 downloading an episode from its screen and J34 the downloads list.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends ContentScreens {

	/**
	 * Sources the player opened, in order; used to see the downloaded file being played.
	 */
	private List<String> opened;
	/** The download broadcasts (type and data) and the service's status, as they arrived. */
	private final List<Intent> changes = new ArrayList<Intent>();

	/**
	 * Station 101 is loaded before any screen opens, because the pre-roll the player checks for
	 * comes from its profile.
	 */
	@Before
	public void setUp() {
		loadStation(101);
		opened = phone();
		// Two receivers, one per action, append to the same list so the order between the two
		// kinds is kept.
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				changes.add(intent);
			}
		}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_SERVICE_DATA_CHANGED));
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				changes.add(intent);
			}
		}, new IntentFilter(DownloadService.ACTION_DOWNLOAD_SERVICE_STATUS_CHANGED));
	}

	@After
	public void tearDown() {
		// Removes every item through the accessor, so the next test starts with an empty download
		// list.
		accessor().getAll().forEach(item -> accessor().removeItem(item.getId()));
	}

	private static DownloadServiceAccessor accessor() {
		// Fetched from the injector on each call rather than held in a field.
		return RoboGuice.getInjector(app()).getInstance(DownloadServiceAccessor.class);
	}

	private static DownloadItem item(Intent episode) {
		// The episode intent carries the item as JSON under DownloadItem's simple class name.
		return new DownloadItemParser().parse(episode.getStringExtra(DownloadItem.class.getSimpleName()));
	}

	private static File temp(DownloadItem item) {
		// The id is URL-encoded to form a single file name; for example "a/b" becomes "a%2Fb".
		return new File(new File(app().getExternalFilesDir(null), "temp"), URLEncoder.encode(item.getId()));
	}

	/** Opens the episode screen and waits until the downloads are loaded and its buttons work. */
	private static EpisodeActivity openEpisode(Intent intent) {
		EpisodeActivity activity = open(EpisodeActivity.class, intent);
		// Clicks before the button is enabled would be lost, so the helper returns only once it
		// is.
		waitFor("the player", () -> activity.findViewById(R.id.episode_download_button).isEnabled());
		return activity;
	}

	/**
	 * Reads the whole response body in 8 KB chunks, to compare its length with the downloaded
	 * file.
	 */
	private static byte[] served(String url) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream input = new URL(url).openStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = input.read(buffer)) != -1;) {
			bytes.write(buffer, 0, read);
		}
		input.close();
		return bytes.toByteArray();
	}

	@Test
	public void anEpisodeDownloadsWithProgressIntoTempAndThenPlaysFromTheFile() throws Exception {
		Intent intent = PodcastEpisodeTest.episode(0);
		DownloadItem item = item(intent);
		EpisodeActivity activity = openEpisode(intent);
		View download = activity.findViewById(R.id.episode_download_button);

		download.performClick();
		// The toast and the progress area appear right on the click, before any looper run.
		assertEquals("Added to download", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.episode_download_area_progress).getVisibility());
		waitFor("the download", () -> "Download complete".equals(ShadowToast.getTextOfLatestToast()));

		File file = temp(item);
		// The file is exactly as long as what the server serves at the audio URL.
		assertEquals(served(item.getEpisode().getAudioUrl()).length, file.length());
		DownloadItem stored = accessor().getOne(item.getId());
		assertTrue(stored.isDownloadComplete());
		assertEquals(file.getAbsolutePath(), stored.getFilePath());
		assertFalse(download.isEnabled());
		// the progress came as growing fractions of the whole file
		float last = 0;
		int steps = 0;
		for (Intent change : changes) {
			if ("progress".equals(change.getStringExtra("type"))) {
				float progress = change.getFloatExtra("data", -1);
				assertTrue("progress " + progress, progress > last && progress <= 1);
				last = progress;
				steps++;
			}
		}
		// More than ten steps means progress was reported during the transfer, not only at the
		// end.
		assertTrue("progress steps " + steps, steps > 10);

		// the player now plays the file, after the station's pre-roll
		activity.findViewById(R.id.episode_button_frame_layout).performClick();
		waitFor("the file plays", () -> opened.contains(file.getAbsolutePath()));
		assertTrue(opened.get(0), opened.get(0).contains("/audio/preroll_"));
	}

	@Test
	public void aSecondTapStopsTheDownloadAndItsFileGoes() throws Exception {
		Intent intent = PodcastEpisodeTest.episode(1);
		DownloadItem item = item(intent);
		EpisodeActivity activity = openEpisode(intent);
		View download = activity.findViewById(R.id.episode_download_button);

		download.performClick();
		// the screen hears that the episode was added, then the user taps again
		shadowOf(Looper.getMainLooper()).idle();
		download.performClick();
		assertEquals("Stopping...", ShadowToast.getTextOfLatestToast());
		// The cancel toast comes after "Stopping..."; only then are the progress area hidden and
		// the item gone.
		waitFor("the cancel", () -> "Download canceled".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, activity.findViewById(R.id.episode_download_area_progress).getVisibility());
		assertTrue(accessor().getAll().isEmpty());
		// The file is removed after the item, so 1.2 s of real time passes before checking.
		ContentScreens.runFor(1200);
		assertFalse(temp(item).exists());
	}

	@Test
	public void aDownloadThatFailsSaysWhyAndLetsTheEpisodeBeDownloadedAgain() throws Exception {
		Intent intent = PodcastEpisodeTest.episode(2);
		DownloadItem item = item(intent);

		// storage full
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		EpisodeActivity full = openEpisode(intent);
		full.findViewById(R.id.episode_download_button).performClick();
		waitFor("no room", () -> ShadowToast.showedToast(app().getString(R.string.downloads_error_not_engoght_disk_space)));
		waitFor("the item dropped", () -> accessor().getAll().isEmpty());
		assertEquals(View.GONE, full.findViewById(R.id.episode_download_area_progress).getVisibility());
		// Restores room on storage for the cases below.
		phone();

		// an address the server does not have, and one that is no address
		String[] urls = { ContentScreens.BASE + "/audio/missing", "no address" };
		int[] errors = { R.string.downloads_error_fail_to_open_connection, R.string.downloads_error_incorrect_podcast_url };
		for (int i = 0; i < urls.length; i++) {
			item.getEpisode().setAudioUrl(urls[i]);
			Intent broken = new Intent(intent).putExtra(DownloadItem.class.getSimpleName(), item.getJson().toString());
			EpisodeActivity activity = openEpisode(broken);
			activity.findViewById(R.id.episode_download_button).performClick();
			String error = app().getString(errors[i]);
			waitFor(error, () -> ShadowToast.showedToast(error));
			waitFor("the item dropped", () -> accessor().getAll().isEmpty());
		}

		// the good address downloads after all that
		EpisodeActivity activity = openEpisode(intent);
		activity.findViewById(R.id.episode_download_button).performClick();
		waitFor("the download", () -> "Download complete".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(temp(item).exists());
	}

	@Test
	public void aRemoveOfTheFailedItemBeforeTheWorkerLetsGoOfItDoesNotCancelTheNextDownload() throws Exception {
		DownloadItem broken = item(PodcastEpisodeTest.episode(2));
		broken.getEpisode().setAudioUrl("no address");
		DownloadItem next = item(PodcastEpisodeTest.episode(3));
		// Held in an array so the anonymous wrapper can reach the manager that is built after it.
		DownloadManager[] manager = new DownloadManager[1];
		// the screen's reset on the error broadcast removes the item while the worker still holds it
		Context context = new ContextWrapper(app()) {
			@Override
			public void sendBroadcast(Intent intent) {
				super.sendBroadcast(intent);
				if (DownloadManager.COMMAND_ERROR.equals(intent.getStringExtra(DownloadManager.COMMANDS_TYPE_EXTRA))) {
					manager[0].removeItem(broken.getId(), 0);
				}
			}
		};
		// A manager of its own on the wrapped context, so every broadcast it sends passes through
		// the override.
		manager[0] = new DownloadManager(context, RoboGuice.getInjector(app()).getInstance(StorageDAO.class));
		// Items are added only after the stored list has loaded.
		waitFor("the list loaded", manager[0]::isLoaded);
		manager[0].addItem(broken, 0);
		// An empty list means the error broadcast went out and the remove ran.
		waitFor("the error", () -> manager[0].getAll(0).isEmpty());
		manager[0].addItem(next, 0);
		// The next item must complete: the late remove of the broken item must not stop the worker
		// for the new one.
		waitFor("the next download", () -> manager[0].getOne(next.getId(), 0) != null && manager[0].getOne(next.getId(), 0).isDownloadComplete());
	}

	@Test
	public void aStopDuringADownloadKeepsItsItemAndAQuickReturnLeavesOneWorkerOnIt() throws Exception {
		DownloadItem item = item(PodcastEpisodeTest.episode(3));
		DownloadManager[] manager = new DownloadManager[1];
		// Records the thread that sent each progress broadcast, to tell the workers apart.
		List<Thread> progress = new CopyOnWriteArrayList<Thread>();
		// the app closes as the first progress goes out, and opens again before that worker reads on
		Context context = new ContextWrapper(app()) {
			@Override
			public void sendBroadcast(Intent intent) {
				super.sendBroadcast(intent);
				if (DownloadManager.COMMAND_PROGRESS.equals(intent.getStringExtra(DownloadManager.COMMANDS_TYPE_EXTRA))) {
					progress.add(Thread.currentThread());
					// Only the first progress triggers this. Stop, pause, the 10 s wait and resume
					// all run on that worker's own thread inside its broadcast, so the return
					// happens before it reads its next chunk.
					if (progress.size() == 1) {
						manager[0].setNeedStop();
						manager[0].pause();
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						manager[0].resume();
					}
				}
			}
		};
		manager[0] = new DownloadManager(context, RoboGuice.getInjector(app()).getInstance(StorageDAO.class));
		waitFor("the list loaded", manager[0]::isLoaded);
		manager[0].addItem(item, 0);
		waitFor("the download after the return", () -> manager[0].getOne(item.getId(), 0) != null && manager[0].getOne(item.getId(), 0).isDownloadComplete());
		// Exactly one progress came from the first thread, so after the return it sent no more and
		// the rest came from another thread.
		assertEquals("progress from the stopped worker", 1, progress.stream().filter(thread -> thread == progress.get(0)).count());
	}

	@Test
	public void anItemAddedWhileTheListLoadsIsKeptAndStoredAtOnce() throws Exception {
		DownloadItem stored = item(PodcastEpisodeTest.episode(3));
		stored.setDownloadComplete(true);
		DownloadItem added = item(PodcastEpisodeTest.episode(4));
		// both finished, so no download saves the list
		added.setDownloadComplete(true);
		// Every restore waits 500 ms, so the manager is still loading when addItem runs.
		StorageDAO storage = new StorageDAO(app()) {
			@Override
			public <T> T restoreDataFromPersistence(Class<T> cls) {
				ContentScreens.sleep(500);
				return super.restoreDataFromPersistence(cls);
			}
		};
		DownloadMaster master = new DownloadMaster();
		master.getItems().add(stored);
		// The earlier item is already stored before the manager starts.
		storage.backupDataToPersistence(master);

		DownloadManager manager = new DownloadManager(app(), storage);
		// Added during the load; it must be written at once without losing the earlier item, as
		// the read right after shows.
		manager.addItem(added, 0);
		master = storage.restoreDataFromPersistence(DownloadMaster.class);
		assertNotNull("added is stored", master.getItemById(added.getId()));
		assertNotNull("the earlier item is stored", master.getItemById(stored.getId()));
		// Once loaded, the in-memory list holds both items as well.
		waitFor("the list loaded", manager::isLoaded);
		assertNotNull(manager.getOne(added.getId(), 0));
		assertNotNull(manager.getOne(stored.getId(), 0));
	}

	@Test
	public void theDownloadServiceLetsGoOfItsReceiverOnStopAndDownloadsAfterARestart() throws Exception {
		// destroyed without a start
		Robolectric.buildService(DownloadService.class).create().destroy();
		Intent start = new Intent(DownloadService.ACTION_START_DOWNLOAD_SERVICE);
		// Start id 1; the receiver for the start action is registered here.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		// a stop with nothing downloading, then a start and an add
		app().sendBroadcast(new Intent(start).putExtra(DownloadService.COMMANDS_TYPE_EXTRA, DownloadService.COMMAND_STOP));
		// Stopping unregisters the receiver, seen as no receiver left for the start intent.
		waitFor("the receiver let go", () -> shadowOf(app()).getReceiversForIntent(start).isEmpty());
		waitFor("the stop", () -> changes.stream().anyMatch(change -> change.getIntExtra(DownloadService.EXTRA_SERVICE_STATUS, -1) == DownloadService.STATUS_SERVICE_STOPPED));
		service.startCommand(0, 2);
		// A second start registers exactly one receiver again, not a second one.
		assertEquals(1, shadowOf(app()).getReceiversForIntent(start).size());
		DownloadItem item = item(PodcastEpisodeTest.episode(3));
		// The add travels as a broadcast with the item's JSON, as other parts of the app would
		// send it.
		app().sendBroadcast(new Intent(start).putExtra(DownloadService.COMMANDS_TYPE_EXTRA, DownloadService.COMMAND_ADD)
				.putExtra(DownloadService.EXTRA_DATA_DOWNLOAD_ITEM, item.getJson().toString()));
		// The complete command for this item's id shows that the restarted service downloaded it.
		waitFor("the download", () -> changes.stream().anyMatch(change -> DownloadService.COMMAND_COMPLETE.equals(change.getStringExtra(DownloadService.COMMANDS_TYPE_EXTRA))
				&& item.getId().equals(change.getStringExtra(DownloadService.COMMAND_ID))));
		service.destroy();
		// Destroying the service leaves no receiver behind.
		assertTrue(shadowOf(app()).getReceiversForIntent(start).isEmpty());
	}

	@Test
	public void whileTheAppIsHiddenTheQueueIsFinishedThenTheWorkerWaitsForTheReturn() throws Exception {
		Intent first = PodcastEpisodeTest.episode(3);
		DownloadItem second = item(PodcastEpisodeTest.episode(4));
		// Built here rather than through open(), so the test pauses and resumes it by hand.
		ActivityController<EpisodeActivity> screen = Robolectric.buildActivity(EpisodeActivity.class, first).setup();
		waitFor("the player", () -> screen.get().findViewById(R.id.episode_download_button).isEnabled());
		screen.get().findViewById(R.id.episode_download_button).performClick();
		// The time the screen is hidden, used to pick how long to wait below.
		long hidden = System.currentTimeMillis();
		screen.pause();
		waitFor("the download while hidden", () -> accessor().getAll().get(0).isDownloadComplete());
		// nothing left: the stop check (1 s after hiding, then every 5 s) ends the worker
		ContentScreens.runFor(System.currentTimeMillis() - hidden < 800 ? 1500 : 6500);
		// Added while hidden, after the worker ended, so after 1.5 s it is neither complete nor
		// has a temp file.
		accessor().addItem(second);
		ContentScreens.runFor(1500);
		assertFalse(accessor().getOne(second.getId()).isDownloadComplete());
		assertFalse(temp(second).exists());

		screen.resume();
		// Resuming the screen brings a worker back, which downloads the waiting item.
		waitFor("the download after the return", () -> accessor().getOne(second.getId()).isDownloadComplete());
		assertTrue(temp(second).exists());
	}

	@Test
	public void theDownloadsListSearchesOpensAnEpisodeAndDeletesOneAfterAsking() throws Exception {
		Intent[] episodes = { PodcastEpisodeTest.episode(0), PodcastEpisodeTest.episode(1) };
		// Both episodes are queued from their own screens; the wait below needs two complete
		// items.
		for (Intent episode : episodes) {
			openEpisode(episode).findViewById(R.id.episode_download_button).performClick();
		}
		waitFor("both downloaded", () -> accessor().getAll().size() == 2
				&& accessor().getAll().stream().allMatch(DownloadItem::isDownloadComplete));
		DownloadItem first = item(episodes[0]);
		DownloadItem second = item(episodes[1]);

		// The nxt_scrn_title extra is shown as the header.
		DownloadsActivity activity = open(DownloadsActivity.class, new Intent().putExtra("nxt_scrn_title", "Downloads"));
		assertEquals("Downloads", text(activity, R.id.header_title_textview));
		ListView list = activity.findViewById(R.id.downloads_listview);
		waitFor("the list", () -> list.getChildCount() == 2);
		assertEquals(first.getEpisode().getEpisodeTitle(), text(list.getChildAt(0), R.id.episode_title_textview));
		assertEquals(first.getPodcastName(), text(list.getChildAt(0), R.id.podcast_title_textview));

		// the search waits for typing to pause, ignores case and looks in the descriptions too
		EditText search = activity.findViewById(R.id.downloads_search_edit);
		search.performClick();
		search.setText("PANCAKE");
		// Polled because the filter runs only after typing pauses; "PANCAKE" matches only the
		// second episode.
		waitFor("one found", () -> list.getAdapter().getCount() == 1);
		assertEquals(second.getEpisode().getEpisodeTitle(), text(list.getChildAt(0), R.id.episode_title_textview));
		// A row click starts EpisodeActivity with the downloads flag set, carrying the complete
		// item.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent opened = started(EpisodeActivity.class);
		assertTrue(opened.getBooleanExtra(EpisodeActivity.EXTRA_USE_DOWNLOADS, false));
		DownloadItem chosen = item(opened);
		assertEquals(second.getId(), chosen.getId());
		assertTrue(chosen.isDownloadComplete());
		// Cancelling the search brings back every row.
		activity.findViewById(R.id.downloads_search_cancel).performClick();
		waitFor("all again", () -> list.getAdapter().getCount() == 2);

		// delete mode: the row's delete area asks first
		activity.findViewById(R.id.downloads_header_button_edit).performClick();
		assertEquals(app().getString(R.string.string_done), text(activity, R.id.downloads_header_button_edit));
		waitFor("the delete areas", () -> list.getChildAt(0).findViewById(R.id.download_accept_delete_area).getVisibility() == View.VISIBLE);
		list.getChildAt(0).findViewById(R.id.download_accept_delete_area).performClick();
		AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The negative answer leaves both rows.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, list.getAdapter().getCount());
		list.getChildAt(0).findViewById(R.id.download_accept_delete_area).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("one left", () -> list.getAdapter().getCount() == 1);
		assertEquals(1, accessor().getAll().size());
		assertEquals(second.getId(), accessor().getAll().get(0).getId());
		waitFor("its file deleted", () -> !temp(first).exists());
		assertTrue(temp(second).exists());
	}

	@Test
	public void anEpisodeOpenedFromTheDownloadsThatIsGoneClosesItsScreen() throws Exception {
		// The downloads flag is set but no item is stored in this test, so the screen finishes
		// itself.
		Intent intent = PodcastEpisodeTest.episode(0).putExtra(EpisodeActivity.EXTRA_USE_DOWNLOADS, true);
		ActivityController<EpisodeActivity> screen = Robolectric.buildActivity(EpisodeActivity.class, intent).setup();
		waitFor("closed", () -> screen.get().isFinishing());
	}
}
