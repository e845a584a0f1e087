/*
 * Drives the RSS, schedule and web screens with Robolectric against the server at BASE, opening
 * each activity with the extras its menu entry would pass. RSS tests build the intent with
 * rssIntent, wait in loadedList until rows are laid out, then compare the adapter's titles with
 * those in stubs/server/data/rss.json sorted by minutes_ago. Taps are caught by the receiver from
 * itemClicks and replayed into SliderOrCurrentMasterBroadcastReceiver to see which screen it
 * starts. Schedule and web tests read header texts, row views and each WebView's last loaded URL,
 * and a failed load shows up as the connection_error toast.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.ContentScreens.BASE;
import static com.mirabex.tunekast3.activities.ContentScreens.app;
import static com.mirabex.tunekast3.activities.ContentScreens.open;
import static com.mirabex.tunekast3.activities.ContentScreens.started;
import static com.mirabex.tunekast3.activities.ContentScreens.text;
import static com.mirabex.tunekast3.activities.ContentScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.MirabexAppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


/**
 * J38 RSS headlines, J39 the schedule and J40 the web pages, opened with the menu's extras.
 */
@RunWith(RobolectricTestRunner.class)
public class RssScheduleWebTest extends ContentScreens {

	/**
	 * Joined with a newline, these two feeds of station 101 make the multi-feed value that
	 * rssIntent sends as SHARED_RSS_URL.
	 */
	private static final String NEWS = BASE + "/station/101/rss/news";
	private static final String SPORTS = BASE + "/station/101/rss/sports";

	/** What MenuBroadcastReceiver puts for "rss_list_display": the feeds one a line, 20 headlines. */
	private static Intent rssIntent(String urls, int headlines) {
		// headlines is the cap on merged items; the failure test passes 3 and expects exactly 3
		// rows.
		return new Intent().putExtra("SHARED_RSS_URL", urls).putExtra("SHARED_RSS_TITLE", "News")
				.putExtra("SHARED_RSS_STATION_NAME", "Sample Rock 101.1").putExtra("SHARED_RSS_HEADLINES", headlines);
	}

	private static ListView loadedList(RssActivity activity) {
		ListView list = activity.findViewById(R.id.rss_listview);
		// The feeds come from the server, so the adapter and rows appear only after waitFor has
		// run the main looper long enough for the results to arrive.
		waitFor("the headlines", () -> list.getAdapter() != null && list.getChildCount() > 0);
		return list;
	}

	private static List<String> titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Titles come from the adapter, not from child views, so items scrolled off screen are
			// covered too; an item that is not an RssItem fails with ClassCastException.
			titles.add(((RssItem) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	/** The item-click broadcasts (MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED). */
	private static List<Intent> itemClicks() {
		final List<Intent> clicks = new ArrayList<Intent>();
		// The receiver is registered on the application, so it catches broadcasts from any screen;
		// callers wait on the list's size because items are added as broadcasts arrive.
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				clicks.add(intent);
			}
		}, new IntentFilter(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED));
		return clicks;
	}

	@Test
	public void headlinesOfBothFeedsMergeNewestFirstAndATapOpensTheArticleOrTheVideo() throws Exception {
		// Registered before the activity opens, so no click broadcast goes uncounted.
		List<Intent> clicks = itemClicks();
		RssActivity activity = open(RssActivity.class, rssIntent(NEWS + "\n" + SPORTS, 20));
		ListView list = loadedList(activity);
		assertEquals("News", text(activity, R.id.rss_header_title_textview));
		// the server's items of both feeds, by age
		JSONObject feeds = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/rss.json").toPath()),
				"UTF-8")).getJSONObject("feeds");
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (String feed : new String[] { "news", "sports" }) {
			JSONArray array = feeds.getJSONObject(feed).getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				// put returns the same object, so each item keeps its feed name for building the
				// expected article URL later.
				items.add(array.getJSONObject(i).put("feed", feed));
			}
		}
		// Ascending minutes_ago puts the newest first: items 5, 40 and 12 minutes old come out as
		// 5, 12, 40. optInt gives 0 for a missing field, so such an item sorts as newest.
		items.sort((a, b) -> a.optInt("minutes_ago") - b.optInt("minutes_ago"));
		List<String> expected = new ArrayList<String>();
		for (JSONObject item : items) {
			expected.add(item.getString("title"));
		}
		assertEquals(expected, titles(list.getAdapter()));
		// The first laid-out row must show the same title, which ties the row binding to the
		// adapter's order.
		assertEquals(expected.get(0), text(list.getChildAt(0), R.id.rss_title_textview));

		// an article opens in the in-app browser through the item-click broadcast
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor("the click", () -> clicks.size() == 1);
		Intent click = clicks.get(0);
		assertEquals("web1", click.getStringExtra("action_type"));
		// The click only proves the broadcast was sent; replaying it into a receiver built with
		// null is what records the WebControlsActivity start checked next.
		new SliderOrCurrentMasterBroadcastReceiver(null).onReceive(app(), click);
		// Built from the newest item: feed news with id 7 would give
		// BASE/web/article?station=101&feed=news&id=7.
		assertEquals(BASE + "/web/article?station=101&feed=" + items.get(0).getString("feed") + "&id="
				+ items.get(0).getString("id"), started(WebControlsActivity.class).getStringExtra("content_url"));

		// a YouTube item opens the video player with its video id
		int video = 0;
		// Finds the first sorted item whose source is youtube; if none exists, get throws
		// IndexOutOfBoundsException and the test fails.
		while (!"youtube".equals(items.get(video).optString("source"))) {
			video++;
		}
		// A null view is passed because that row may be off screen; only the position picks the
		// item.
		list.performItemClick(null, video, video);
		waitFor("the click", () -> clicks.size() == 2);
		assertEquals("video_episode", clicks.get(1).getStringExtra("action_type"));
		new SliderOrCurrentMasterBroadcastReceiver(null).onReceive(app(), clicks.get(1));
		assertEquals(items.get(video).getString("video_id"),
				started(YoutubeEpisodeActivity.class).getStringExtra(YoutubeChannelActivity.EXTRA_VIDEO_ID));
	}

	@Test
	public void aFeedThatFailsIsLeftOutTheHeadlinesAreCappedAndNoFeedAtAllIsAnError() {
		// The nosuch feed fails while sports loads, and the cap of 3 must still give exactly 3
		// rows.
		RssActivity activity = open(RssActivity.class, rssIntent(BASE + "/station/101/rss/nosuch\n" + SPORTS, 3));
		ListView list = loadedList(activity);
		assertEquals(3, list.getAdapter().getCount());
		// The top item has to be from sports because the failed feed adds nothing.
		assertEquals("sports", feedOf(((RssItem) list.getAdapter().getItem(0)).getLink()));

		open(RssActivity.class, rssIntent(BASE + "/station/101/rss/nosuch", 20));
		// With the only feed failing, the failure appears as the connection_error toast.
		waitFor("the error", () -> app().getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aRowReusedForAHeadlineWithoutImageKeepsItsPlaceholder() {
		ListView list = loadedList(open(RssActivity.class, rssIntent(NEWS + "\n" + SPORTS, 20)));
		ListAdapter adapter = list.getAdapter();
		int last = adapter.getCount() - 1;
		// This guarantees there are more headlines than visible rows, so on a device the last
		// item's row would be a recycled view.
		assertTrue(last > list.getLastVisiblePosition());
		((RssItem) adapter.getItem(0)).getImages().clear();
		// the last headline's image is still on its way when its row is reused for the first
		View row = adapter.getView(last, null, list);
		// Rebinding the last item's row to item 0, whose images were just cleared, mimics
		// recycling while the last item's image may still be loading.
		adapter.getView(0, row, list);
		ImageView image = row.findViewById(R.id.rss_imageview);
		Drawable placeholder = image.getDrawable();
		// After a second of looper time, a late image for the last item must not have replaced the
		// placeholder; assertSame checks it is the same Drawable instance.
		ContentScreens.runFor(1000);
		assertSame(placeholder, image.getDrawable());
	}

	private static String feedOf(String link) {
		// Returns null when the link has no feed parameter, which fails the equality check in the
		// caller.
		return android.net.Uri.parse(link).getQueryParameter("feed");
	}

	@Test
	public void theScheduleListsTheWeekDayByDayAndAFailedLoadSaysSo() {
		ScheduleActivity activity = open(ScheduleActivity.class, new Intent()
				.putExtra("nxt_scrn_url", BASE + "/station/101/schedule").putExtra("nxt_scrn_title", "Schedule"));
		ListView list = activity.findViewById(R.id.schedule_listview);
		waitFor("the week", () -> list.getAdapter() != null && list.getChildCount() > 0);
		assertEquals("Schedule", text(activity, R.id.header_title_textview));
		ListAdapter week = list.getAdapter();
		// Monday to Friday four shows each, Saturday three, Sunday four, each day under its name
		assertEquals(7 + 5 * 4 + 3 + 4, week.getCount());
		assertEquals("Monday", text(week.getView(0, null, list), R.id.item_day_title));
		View show = week.getView(1, null, list);
		assertEquals("06:00 - 10:00", text(show, R.id.item_text_left));
		assertEquals("The Morning Show", text(show, R.id.item_text_right));
		// Row indexes follow from headers plus shows: Monday header 0 with shows 1-4, each weekday
		// five rows, so Saturday's header is 25 with shows 26-28, Sunday's header 29 and its last
		// show 33, out of 34 rows.
		assertEquals("Saturday", text(week.getView(25, null, list), R.id.item_day_title));
		assertEquals("Sunday", text(week.getView(29, null, list), R.id.item_day_title));
		assertEquals("Garden Hour", text(week.getView(33, null, list), R.id.item_text_right));

		// Station 999 has no schedule on the server, so the load fails; no title extra is needed
		// for that path.
		open(ScheduleActivity.class, new Intent().putExtra("nxt_scrn_url", BASE + "/station/999/schedule"));
		waitFor("the error", () -> app().getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void webPagesLoadTheirAddressAndCloseAndWeb3GoesToTheBrowser() {
		String page = BASE + "/web/facebook?station=101";
		WebContentActivity content = open(WebContentActivity.class,
				new Intent().putExtra("content_url", page).putExtra("content_title", "Facebook"));
		assertEquals("Facebook", text(content, R.id.header_title_textview));
		// The test expects the WebView as the container's first child rather than under its own
		// id.
		WebView view = (WebView) ((ViewGroup) content.findViewById(R.id.webview_container)).getChildAt(0);
		// The shadow records the URL handed to the WebView, so this checks the content_url extra
		// was loaded unchanged.
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
		content.findViewById(R.id.header_back_button).performClick();
		assertTrue(content.isFinishing());

		WebInfoActivity info = open(WebInfoActivity.class, new Intent().putExtra("content_url", page));
		assertEquals(page, shadowOf((WebView) info.findViewById(R.id.web_info_content)).getLastLoadedUrl());
		info.findViewById(R.id.web_info_close).performClick();
		assertTrue(info.isFinishing());

		WebControlsActivity controls = open(WebControlsActivity.class, new Intent().putExtra("content_url", page));
		assertEquals(page, shadowOf((WebView) controls.findViewById(R.id.web_controls_content)).getLastLoadedUrl());
		// With no page history yet, the back control starts disabled.
		assertFalse(controls.findViewById(R.id.web_controls_back).isEnabled());
		controls.findViewById(R.id.web_controls_exit).performClick();
		assertTrue(controls.isFinishing());

		// "web3": the phone's browser, as MenuBroadcastReceiver opens it
		MirabexAppUtils.openBrowser(controls, page);
		Intent browser = ContentScreens.nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(page, browser.getDataString());
		// An empty address starts nothing and leads to the cant_open_web_browser toast.
		MirabexAppUtils.openBrowser(controls, "");
		waitFor("no browser", () -> app().getString(R.string.cant_open_web_browser).equals(ShadowToast.getTextOfLatestToast()));
	}
}
