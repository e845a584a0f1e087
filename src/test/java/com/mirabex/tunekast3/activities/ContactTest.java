/*
 * Tests the main screen's contact menu entries: call, SMS and the text-the-station form. Each test
 * starts the main screen on a loaded station and taps an entry by its label, sometimes with
 * another target address. It then checks the intent that was started, since under Robolectric a
 * started activity is only recorded. The form tests build TextStationActivity from that recorded
 * intent, fill its fields and send, counting requests at the form's path on the test server to
 * tell whether a post went out.
 */
package com.mirabex.tunekast3.activities;

import static com.mirabex.tunekast3.activities.StationFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.mirabex.tunekast3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;



/**
 * Reaching the station from the main screen's menu: call (J41), SMS (J42) and the in-app text
 * form (J43), and the rules of the number resolver and the form they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactTest extends StationFixture {

	/**
	 * Main screen controller, started fresh for each test.
	 */
	private ActivityController<MainActivity> main;

	/**
	 * Device, then station, then main screen, so the menu is built from the loaded station.
	 */
	@Before
	public void setUp() {
		device();
		loadStation();
		main = startMain();
	}

	// ---- jobs

	@Test
	public void callStationOpensTheDialerWithTheStationNumber() {
		// For the call entry the next-screen URL is already a tel: URI.
		String number = menuItem("call station").getNextScreenUrl();
		assertTrue(number, number.startsWith("tel:"));

		tapMenu("call station");

		// The intent recorded by the tap; no dialer actually runs.
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dialer gets the menu's URI unchanged.
		assertEquals(number, dial.getDataString());
	}

	@Test
	public void smsStationOpensTheComposerOrSaysTheDeviceCannot() {
		String number = menuItem("sms station").getNextScreenUrl();

		// no messaging app: the dialog, nothing started
		tapMenu("sms station");
		// With no app registered for SENDTO, nothing resolves, so the screen shows the unsupported
		// dialog and starts nothing.
		awaitDialog(app().getString(R.string.call_device_not_supperted));
		nothingStarted();

		// with one: the composer, addressed to the bare number
		ResolveInfo messaging = new ResolveInfo();
		// Registering a resolver for the exact smsto: intent is what makes it resolve; any other
		// URI would not match.
		messaging.activityInfo = new ActivityInfo();
		messaging.activityInfo.packageName = "com.example.sms";
		messaging.activityInfo.name = "Compose";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)), messaging);
		tapMenu("sms station");
		Intent compose = started();
		assertEquals(Intent.ACTION_SENDTO, compose.getAction());
		// The composer also gets compose_mode set to true and an empty sms_body extra, as checked
		// below.
		assertEquals("smsto:" + number, compose.getDataString());
		assertTrue(compose.getBooleanExtra("compose_mode", false));
		assertEquals("", compose.getStringExtra("sms_body"));
	}

	@Test
	public void textTheStationPostsTheFormAndTheMainScreenReportsSuccess() {
		String url = menuItem("Text The Station").getNextScreenUrl();
		tapMenuOnDevice(main.get(), "Text The Station");
		// The form gets its post address and the station's display name as extras.
		Intent open = started();
		assertEquals(TextStationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(url, open.getStringExtra("contentUrl"));
		assertEquals(main.get().getStationProfile().getDisplayStationName(), open.getStringExtra("stationName"));

		// The test builds the form itself from the recorded intent, as the system would.
		TextStationActivity form = Robolectric.buildActivity(TextStationActivity.class, open).setup().get();
		assertEquals(menuItem("Text The Station").getNextScreenTitle(), text(form, R.id.header_title_textview));
		// Request count taken before sending, so the check below needs exactly one more post
		// whatever came before.
		int posts = server.getRequestCount(Uri.parse(url).getPath());
		send(form, "Play more jazz", "fan@example.com");

		// The success toast comes from the main screen, not the form, and the form then finishes.
		waitFor("the main screen's report", () -> app().getString(R.string.sms_send_success_message)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(form.isFinishing());
		assertEquals(posts + 1, server.getRequestCount(Uri.parse(url).getPath()));
	}

	// ---- rules

	@Test
	public void callAndSmsResolveEachOthersSchemesAndAWebAddressOpensTheWebScreen() {
		// A call entry whose address is an smsto: URI dials the same number under tel:, and the
		// SMS entry below does the reverse.
		tapMenu("call station", "smsto:5550100");
		assertEquals("tel:5550100", started().getDataString());

		ResolveInfo messaging = new ResolveInfo();
		messaging.activityInfo = new ActivityInfo();
		messaging.activityInfo.packageName = "com.example.sms";
		messaging.activityInfo.name = "Compose";
		// The same resolver registration as above, for the converted address.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550100")), messaging);
		tapMenu("sms station", "tel:5550100");
		assertEquals("smsto:5550100", started().getDataString());

		String page = server.getBaseUrl() + "/web/home?station=1";
		// An http address on the call entry opens WebControlsActivity, with the address passed as
		// content_url.
		tapMenu("call station", page);
		Intent web = started();
		assertEquals(WebControlsActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(page, web.getStringExtra("content_url"));
	}

	@Test
	public void theFormCountsCharactersAndRefusesAnEmptyMessageOrABadAddress() {
		tapMenuOnDevice(main.get(), "Text The Station");
		Intent open = started();
		TextStationActivity form = Robolectric.buildActivity(TextStationActivity.class, open).setup().get();
		// Only the path is counted, so the host and port of the address do not affect the count.
		String path = Uri.parse(open.getStringExtra("contentUrl")).getPath();
		int posts = server.getRequestCount(path);

		EditText message = (EditText) form.findViewById(R.id.sms_text);
		message.setText("0123456789");
		// Ten characters leave MAX_MESSAGE_LENGTH minus 10. For example, a limit of 160 would show
		// 150.
		assertEquals(form.getString(R.string.text_characters, TextStationActivity.MAX_MESSAGE_LENGTH - 10),
				text(form, R.id.chars_left));
		// 200 x's are cut to the limit, which the assert below requires, and the counter then
		// shows 0.
		message.setText(new String(new char[200]).replace('\0', 'x'));
		assertEquals(TextStationActivity.MAX_MESSAGE_LENGTH, message.getText().length());
		assertEquals(form.getString(R.string.text_characters, 0), text(form, R.id.chars_left));

		// A message of spaces only is refused as empty.
		send(form, "   ", "fan@example.com");
		awaitDialog(form.getString(R.string.text_message_text_required));
		send(form, "Hello", "not an address");
		awaitDialog(form.getString(R.string.text_email_required));

		// After both refusals, no post reached the server and the form is still open.
		idle();
		assertEquals(posts, server.getRequestCount(path));
		assertFalse(form.isFinishing());
	}

	@Test
	public void aRefusedTextKeepsTheFormOpenAndTheMainScreenReportsTheFailure() {
		// the form as the menu opens it, for an address the server refuses
		tapMenuOnDevice(main.get(), "Text The Station");
		Intent open = started();
		// Same intent as the menu builds, but pointed at station 999, which the server refuses.
		open.putExtra("contentUrl", server.getBaseUrl() + "/station/999/text");
		TextStationActivity form = Robolectric.buildActivity(TextStationActivity.class, open).setup().get();

		send(form, "Play more jazz", "fan@example.com");
		// A failure re-enables the send button; the test waits on both that and the toast.
		waitFor("the failure", () -> form.findViewById(R.id.sms_send).isEnabled()
				&& app().getString(R.string.sms_send_failed_message).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		// The typed message stays in place for another try.
		assertEquals("Play more jazz", ((EditText) form.findViewById(R.id.sms_text)).getText().toString());
	}

	// ---- helpers

	private static void send(TextStationActivity form, String message, String email) {
		((EditText) form.findViewById(R.id.sms_text)).setText(message);
		((EditText) form.findViewById(R.id.email_address)).setText(email);
		// The click triggers validation and, if it passes, the post.
		form.findViewById(R.id.sms_send).performClick();
		// Runs the looper so a refusal dialog or the post's start is handled before the caller
		// checks.
		idle();
	}
}
