package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.norvazo.logging.LogFactory;

import java.util.Locale;

/**
 * Turns a raw value from the station's data (a "tel:" or "sms:"/"smsto:" URI, an http(s) URL or
 * a bare phone number) into an action. A number dials "tel:&lt;n&gt;" (ACTION_DIAL) or, in SMS mode
 * or for an sms URI, composes to "smsto:&lt;n&gt;"; fourceUsePhone / fourceUseSms pick the mode
 * whatever the scheme. An http(s) URL, or with setAutoCompleteToHttpAndOpen a bare address such
 * as "www.example.com" given "http://", opens the web activity with the URL under urlExtraKey
 * when setOpenUnknownUrls is on. With justReslobeUrl nothing is started: the result is only left
 * for getReslovedUrl. resloverUrl returns false when nothing usable came out. The setters return
 * this, and clear() turns every flag off.
 */
public class UriContentController {

	private boolean openUnknownUrls;

	private boolean autoCompleteToHttpAndOpen;

	private boolean justResolve;

	private boolean usePhone;

	private boolean useSms;

	private final Class<? extends Activity> webActivity;

	private final String urlExtraKey;

	private final String titleExtraKey;

	private final String title;

	private String resolvedUrl;

	/**
	 * @param titleExtraKey
	 *            when not null, the web activity also gets title under this extra
	 */
	public UriContentController(boolean openUnknownUrls, boolean autoCompleteToHttpAndOpen, boolean justResolve,
			Class<? extends Activity> webActivity, String urlExtraKey, String titleExtraKey, String title) {
		this.openUnknownUrls = openUnknownUrls;
		this.autoCompleteToHttpAndOpen = autoCompleteToHttpAndOpen;
		this.justResolve = justResolve;
		this.webActivity = webActivity;
		this.urlExtraKey = urlExtraKey;
		this.titleExtraKey = titleExtraKey;
		this.title = title;
	}

	/**
	 * Also drops the last resolved URL. The web activity, extra keys and title are final and stay.
	 */
	public UriContentController clear() {
		openUnknownUrls = false;
		autoCompleteToHttpAndOpen = false;
		justResolve = false;
		usePhone = false;
		useSms = false;
		resolvedUrl = null;
		return this;
	}

	public UriContentController setOpenUnknownUrls(boolean openUnknownUrls) {
		this.openUnknownUrls = openUnknownUrls;
		return this;
	}

	public UriContentController setAutoCompleteToHttpAndOpen(boolean autoCompleteToHttpAndOpen) {
		this.autoCompleteToHttpAndOpen = autoCompleteToHttpAndOpen;
		return this;
	}

	public UriContentController fourceUsePhone(boolean usePhone) {
		this.usePhone = usePhone;
		return this;
	}

	public UriContentController fourceUseSms(boolean useSms) {
		this.useSms = useSms;
		return this;
	}

	public UriContentController justReslobeUrl(boolean justResolve) {
		this.justResolve = justResolve;
		return this;
	}

	public String getReslovedUrl() {
		return resolvedUrl;
	}

	public boolean resloverUrl(String raw, Context context) {
		// Reset first so that a call returning false never leaves the previous call's result
		// readable.
		resolvedUrl = null;
		// A value made only of whitespace is rejected like an empty one.
		if (TextUtils.isEmpty(raw) || TextUtils.isEmpty(raw.trim())) {
			return false;
		}

		String value = raw.trim();
		// Locale.US keeps the scheme match independent of the device language. The number and URL
		// are still cut from the original, un-lowered text.
		String lower = value.toLowerCase(Locale.US);

		String number = null;
		boolean smsScheme = false;
		if (lower.startsWith("tel:")) {
			number = value.substring("tel:".length());
		} else if (lower.startsWith("smsto:")) {
			number = value.substring("smsto:".length());
			smsScheme = true;
		} else if (lower.startsWith("sms:")) {
			number = value.substring("sms:".length());
			smsScheme = true;
		} else if (isPhoneNumber(value)) {
			number = value;
		}

		if (number != null) {
			number = number.trim();
			// A scheme with nothing after it, such as "tel:" or "sms:  ", yields false and a null
			// result.
			if (number.length() == 0) {
				return false;
			}
			// useSms wins over everything. usePhone only turns an sms URI into dialing: "sms:123"
			// with usePhone gives "tel:123", and with both flags set gives "smsto:123".
			boolean sms = useSms || (smsScheme && !usePhone);
			resolvedUrl = (sms ? "smsto:" : "tel:") + number;
			// In resolve-only mode the result is ready and nothing is started.
			if (justResolve) {
				return true;
			}
			return start(context, new Intent(sms ? Intent.ACTION_SENDTO : Intent.ACTION_DIAL, Uri.parse(resolvedUrl)));
		}

		String url;
		// An explicit http(s) URL is accepted whatever autoCompleteToHttpAndOpen says. Only bare
		// addresses depend on that flag.
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			url = value;
		} else if (autoCompleteToHttpAndOpen && Patterns.WEB_URL.matcher(value).matches()) {
			url = "http://" + value;
		} else {
			return false;
		}
		// The URL is kept for getReslovedUrl even when it is not opened and the call returns
		// false.
		resolvedUrl = url;
		if (justResolve) {
			return true;
		}
		if (!openUnknownUrls || webActivity == null) {
			return false;
		}

		Intent intent = new Intent(context, webActivity);
		// Limits the intent to this app's own package.
		intent.setPackage(context.getPackageName());
		intent.putExtra(urlExtraKey, url);
		if (titleExtraKey != null) {
			intent.putExtra(titleExtraKey, title);
		}
		return start(context, intent);
	}

	private static boolean isPhoneNumber(String value) {
		// Optional leading "+", then a digit, then digits, spaces, parentheses, dashes or dots,
		// with at least 3 digits in all. "+1 555-0100" matches, "12" and "(555) 123" do not.
		return value.matches("\\+?[0-9][0-9 ()\\-.]*") && value.replaceAll("[^0-9]", "").length() >= 3;
	}

	private static boolean start(Context context, Intent intent) {
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			LogFactory.get().e(UriContentController.class, "No activity for " + intent, e);
			return false;
		}
	}
}
