package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.MenuController;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.utils.FramedProgressBar;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastViewSwitcher;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;
import stubserver.StationServer;

/**
 * The slide-out main menu of the main screen (MenuController in menuFrame, MenuBroadcastReceiver
 * routing its taps): pages of 3x3 buttons built from the stand-in server's navigation control,
 * page dots, the version label, opening by the player's menu icon or the MENU key, closing by
 * MENU, BACK, the dimmed screen or 10 s without a touch; and an "ad" item, which the AdMarvel
 * stand-in never fills, so the grid is rebuilt without its slot (the stand-in answers the menu's
 * ad request with no ad even without such an item, so every grid is built twice).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuTest.PlatformViewAnimator.class)
public class MenuTest {

	/**
	 * The platform's ViewAnimator, sliding the panels with the flipper's animations, whose listeners
	 * show the dimmed screen and the ad tile (Robolectric's stand-in only switches visibility).
	 */
	@Implements(ViewAnimator.class)
	public static class PlatformViewAnimator extends ShadowViewGroup {
	}

	private static StationServer server;

	private MainScreenHarness screen;
	/** the main screen started again over a navigation control with one more item (restartWith) */
	private ActivityController<MainActivity> restarted;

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
		// Every test starts on the harness's screen. restartWith closes it and builds a
		// replacement.
		screen = MainScreenHarness.start();
	}

	@After
	public void tearDown() {
		// After a restart the harness's screen is already closed, so only the restarted one is
		// torn down.
		if (restarted == null) {
			screen.close();
			return;
		}
		restarted.get().finish();
		restarted.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- jobs

	@Test
	public void menuIconOpensPagesOfNineButtonsFromTheNavigationControlWithDotsAndVersion() {
		openByIcon();
		assertEquals(View.VISIBLE, activity().findViewById(R.id.menuFrameBackground).getVisibility());

		// the 21 items of nav_control.json in server order, 9 a page, the last page filled up
		TunekastViewSwitcher pages = pages();
		// 21 items at 9 a page gives 9 + 9 + 3, so three pages, with the last padded with six
		// blanks.
		assertEquals(3, pages.getChildCount());
		assertEquals(Arrays.asList("Playlist", "Most Played", "Podcasts", "Videos", "Youtube", "Schedule",
				"rss_list_display", "Weather", "Alarm"), page(0));
		assertEquals("Stations", page(1).get(0));
		assertEquals(Arrays.asList("Twitter", "Website", "Exit", "", "", "", "", "", ""), page(2));
		assertTrue("images loaded", ((ImageView) button(0, 0)).getDrawable() != null);
		assertEquals("Version 3.0 (30)", ((TextView) activity().findViewById(R.id.menuVersionText)).getText().toString());

		// a swipe turns to the next page and moves the dot (before the one-time hint has run, the
		// hint's walk used to take over and run on to the last page and back to the first)
		FramedProgressBar dots = find(activity().findViewById(R.id.menuOpenFrame), FramedProgressBar.class);
		// Reads FramedProgressBar's private fields by name. A renamed field fails here with an
		// AssertionError.
		assertEquals(3, field(dots, FramedProgressBar.class, "count"));
		swipeLeft();
		assertEquals(1, pages.getCurrentScreen());
		// Page 1 is scrolled exactly one page width.
		assertEquals(pages.getWidth(), pages.getScrollX());
		assertEquals(1, field(dots, FramedProgressBar.class, "current"));
	}

	@Test
	public void tapOnAButtonSendsItsItemAndPlaylistOpensItsScreen() {
		openByIcon();
		shadowOf(screen.app).clearNextStartedActivities();

		tap(button(0, 0));

		List<Intent> clicks = screen.broadcasts(MenuController.ACTION_MENU_ITEM_CLICKED);
		Intent click = clicks.get(clicks.size() - 1);
		assertEquals("Playlist", click.getStringExtra(MenuController.EXTRAS_MENU_ITEM));
		assertEquals("Recently Played", click.getStringExtra("nxt_scrn_title"));
		String url = server.getBaseUrl() + "/station/101/playlist";
		assertEquals(url, click.getStringExtra("nxt_scrn_url"));
		MainScreenHarness.frames(100);
		Intent started = shadowOf(screen.app).getNextStartedActivity();
		assertEquals(PlaylistActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getStringExtra("nxt_scrn_url"));
		assertEquals("Recently Played", started.getStringExtra("nxt_scrn_title"));
	}

	@Test
	public void menuKeyOpensAndClosesAndBackClosesWithoutTheExitDialog() {
		waitForMenu();
		pressKey(KeyEvent.KEYCODE_MENU);
		assertTrue(isOpen());
		pressKey(KeyEvent.KEYCODE_MENU);
		assertFalse(isOpen());

		pressKey(KeyEvent.KEYCODE_MENU);
		assertTrue(isOpen());
		pressKey(KeyEvent.KEYCODE_BACK);
		assertFalse(isOpen());
		assertEquals(View.GONE, activity().findViewById(R.id.menuFrameBackground).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(activity().isFinishing());
	}

	@Test
	public void menuClosesAfterTenSecondsWithoutATouchAndASwipeRestartsTheWait() {
		openByIcon();
		// Six seconds of real time, under the ten-second close.
		MainScreenHarness.runFor(6000);
		assertTrue(isOpen());

		swipeLeft();
		long touched = System.currentTimeMillis();
		MainScreenHarness.waitFor("the menu closed", 15000, () -> !isOpen());
		// Nine seconds rather than ten, to allow for the 100 ms steps of the wait. The 15 s
		// timeout covers the restarted wait.
		assertTrue(System.currentTimeMillis() - touched >= 9000);
		assertEquals(View.GONE, activity().findViewById(R.id.menuFrameBackground).getVisibility());
	}

	// ---- rules

	@Test
	public void anEmptySlotSendsNothingAndATapOnTheDimmedScreenCloses() {
		openByIcon();
		swipeLeft();
		swipeLeft();
		assertEquals(2, pages().getCurrentScreen());
		// The last page has three items, so slot 4, the middle one, is blank.
		assertEquals("", page(2).get(4));
		int sent = screen.broadcasts(MenuController.ACTION_MENU_ITEM_CLICKED).size();

		tap(button(2, 4));
		assertEquals(sent, screen.broadcasts(MenuController.ACTION_MENU_ITEM_CLICKED).size());
		assertTrue(isOpen());

		View dim = activity().findViewById(R.id.menuFrameBackground);
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart make a tap.
		dim.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		dim.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertFalse(isOpen());
		assertEquals(View.GONE, dim.getVisibility());
	}

	/** J21: the stand-in serves no ad, so the "ad" item's slot goes and the items move up. */
	@Test
	public void adItemWithoutAnAdIsDroppedAndTheGridRebuiltWithoutItsSlot() {
		restartWith("ad");

		waitForMenu();
		assertEquals("Playlist", page(0).get(0));
		assertEquals(Arrays.asList("Twitter", "Website", "Exit", "", "", "", "", "", ""), page(2));

		// the first opening on the ad's page runs the one-time swipe hint over the pages and back
		pressKey(KeyEvent.KEYCODE_MENU);
		TunekastViewSwitcher pages = pages();
		// The hint walks to the last page and then back, so the wait has two stages.
		MainScreenHarness.waitFor("the hint on the last page", () -> pages.getCurrentScreen() == 2);
		MainScreenHarness.waitFor("the hint back", () -> pages.getCurrentScreen() == 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(screen.app).getBoolean("SHARED_IS_MENU_SWIPE_SHOWED", false));
		assertTrue(isOpen());
		// The ad tile is hidden through its parent.
		assertEquals(View.GONE, ((View) activity().findViewById(R.id.ad_button_view).getParent()).getVisibility());
	}

	/** An "empty" item keeps its slot blank: the menu is still shown, and a tap on the slot sends nothing. */
	@Test
	public void anEmptyItemLeavesABlankSlotThatATapIgnores() {
		restartWith("empty");

		waitForMenu();
		pressKey(KeyEvent.KEYCODE_MENU);
		MainScreenHarness.frames(500);
		// The empty item was put first, so the other items move one slot on.
		assertEquals(Arrays.asList("", "Playlist", "Most Played"), page(0).subList(0, 3));
		int sent = screen.broadcasts(MenuController.ACTION_MENU_ITEM_CLICKED).size();
		tap(button(0, 0));
		assertEquals(sent, screen.broadcasts(MenuController.ACTION_MENU_ITEM_CLICKED).size());
		assertTrue(isOpen());
	}

	// ---- helpers

	private MainActivity activity() {
		return restarted == null ? screen.activity : restarted.get();
	}

	/**
	 * Closes the main screen and starts it again, as MainScreenHarness starts it, over the stored
	 * navigation control with an item of the name first (an "ad" item in the with-ad list only).
	 */
	private void restartWith(String name) {
		waitForMenu();
		// Lets the rebuilt menu settle before the screen is closed.
		MainScreenHarness.frames(500);
		screen.close();
		StorageDAO storage = RoboGuice.getInjector(screen.app).getInstance(StorageDAO.class);
		NavigationControl navigation = (NavigationControl) storage.restoreData(NavigationControl.class);
		MenuItem item = new MenuItem();
		item.setName(name);
		navigation.getMenuItems().add(0, item);
		// The ad-free list is what the rebuilt grid uses. It gets the item too, except for "ad",
		// so the grid keeps Playlist first.
		if (!name.equals("ad")) {
			navigation.getMenuItemsWithoutAd().add(0, item);
		}
		storage.backupData(NavigationControl.class, navigation);
		Intent intent = new Intent(MainActivity.class.toString()).setClass(screen.app, MainActivity.class);
		restarted = Robolectric.buildActivity(MainActivity.class, intent.setPackage(screen.app.getPackageName())).setup();
	}

	/** The pager of the open panel; none while the grid is being built */
	private TunekastViewSwitcher pages() {
		return find(activity().findViewById(R.id.menuOpenFrame), TunekastViewSwitcher.class);
	}

	/**
	 * The menu shown after its rebuild: the stand-in answers the menu's ad request with no ad, so
	 * the grid is built a second time from the ad-free list (withAd false).
	 */
	private void waitForMenu() {
		View flipper = ((ViewGroup) activity().findViewById(R.id.menuFrame)).getChildAt(0);
		// The menu counts as ready only when the flipper is shown, the pager exists and withAd is
		// false, which happens after the second build.
		MainScreenHarness.waitFor("the menu built", () -> flipper.getVisibility() == View.VISIBLE && pages() != null
				&& !(Boolean) field(activity().getMenuController(), MenuController.class, "withAd"));
	}

	private void openByIcon() {
		waitForMenu();
		screen.view(R.id.menu_image_view).performClick();
		MainScreenHarness.waitFor("the menu open", () -> isOpen());
		MainScreenHarness.frames(500);
	}

	private boolean isOpen() {
		return activity().getMenuController().getMenuState() == MenuController.OPEN;
	}

	private void pressKey(int keyCode) {
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		MainScreenHarness.frames(100);
	}

	/** The slots of a page, row by row: an item's name, "(ad)" for the ad slot, "" when empty. */
	private List<String> page(int index) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 9; i++) {
			View slot = button(index, i);
			Object item = slot.getTag();
			// An ImageView with no MenuItem tag is the ad slot.
			names.add(item instanceof MenuItem ? ((MenuItem) item).getName() : slot instanceof ImageView ? "(ad)" : "");
		}
		return names;
	}

	private View button(int page, int slot) {
		// Worked example: slot 4 is in row 1, column 1, the middle of the grid.
		ViewGroup row = (ViewGroup) ((ViewGroup) pages().getChildAt(page)).getChildAt(slot / 3);
		return row.getChildAt(slot % 3);
	}

	/** A finger taps the slot on the current page, as the pager passes taps to the menu. */
	private void tap(View slot) {
		View row = (View) slot.getParent();
		float x = slot.getLeft() + slot.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		// A width of zero means the pager is not laid out yet, and a tap at that point would hit
		// nothing.
		assertTrue("the menu is laid out", slot.getWidth() > 0);
		// The same x twice gives a down and an up with no move between them.
		touch(new float[] { x, x }, y);
	}

	/** A finger drags the page from right to left. */
	private void swipeLeft() {
		int width = pages().getWidth();
		// Worked example: at 720 px wide the points are 576, 432, 288 and 144. The first is the
		// down, the middle two are moves and the last is the up.
		touch(new float[] { width * 0.8f, width * 0.6f, width * 0.4f, width * 0.2f }, pages().getHeight() / 2f);
		MainScreenHarness.frames(1000);
	}

	private void touch(float[] xs, float y) {
		TunekastViewSwitcher pages = pages();
		long down = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xs[0], y, 0));
		// Only the inner points become moves, 40 ms apart. With four points the moves come at 40
		// and 80 ms and the up at 160 ms.
		for (int i = 1; i < xs.length - 1; i++) {
			pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 40 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
		}
		long up = down + 40 * xs.length;
		pages.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
		MainScreenHarness.frames(50);
	}

	/** The first view of the type under root, or null. */
	private static <T extends View> T find(View root, Class<T> type) {
		// Pre-order, depth first: the root itself, then each child's subtree in turn.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A private field (the dots keep their count and page to themselves). */
	private static Object field(Object owner, Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
