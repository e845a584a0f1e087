/*
 * Maps a station profile's JSON onto a StationProfile: names and logos, stream URLs, audio message
 * and alarm URLs, menu and page URLs, ad settings and app-update fields. Every field is optional,
 * with "" or 0 as its default, and each boolean setter here takes its value from isTrue. Only the
 * JSONObject constructor can throw, and malformed text becomes null. isTrue is package-private and
 * is also used by CurrentMasterParser.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.StationProfile;
import com.norvazo.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a station profile; returns null for empty or malformed input.
 */
public class StationProfileParser implements Parser<StationProfile> {

	@Override
	public StationProfile parse(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(content);
			StationProfile profile = new StationProfile();
			profile.setStationId(json.optInt("station_id", 0));
			profile.setDisplayStationName(json.optString("display_station_name", ""));
			profile.setCallSign(json.optString("call_sign", ""));
			profile.setMultistationCallSign(json.optString("multistation_call_sign", ""));
			profile.setGroupName(json.optString("group_name", ""));
			profile.setLogoUrl(json.optString("logo_url", ""));
			profile.setLogoMd5(json.optString("logo_md5", ""));
			profile.setNoCoverUrl(json.optString("no_cover_url", ""));
			profile.setNoCoverMd5(json.optString("no_cover_md5", ""));
			profile.setWebSiteUrl(json.optString("web_site_url", ""));
			profile.setAppSharingUrl(json.optString("app_sharing_url", ""));
			profile.setStreamUrlSrc(json.optString("stream_url_src", ""));
			JSONArray streams = json.optJSONArray("stream_urls");
			if (streams != null) {
				for (int i = 0; i < streams.length(); i++) {
					// Empty entries are skipped, so the list holds only non-empty strings.
					String url = streams.optString(i, "");
					if (!TextUtils.isEmpty(url)) {
						profile.getStreamUrls().add(url);
					}
				}
			}
			// When "stream_urls" is absent or holds only empty strings, stream_url_src becomes the
			// only stream URL: {"stream_url_src":"A"} gives [A], while
			// {"stream_urls":["B"],"stream_url_src":"A"} gives [B].
			if (profile.getStreamUrls().isEmpty() && !TextUtils.isEmpty(profile.getStreamUrlSrc())) {
				profile.getStreamUrls().add(profile.getStreamUrlSrc());
			}
			profile.setPrerollAudioUrl(json.optString("preroll_audio_url", ""));
			profile.setBreakingNewsUrl(json.optString("breaking_news_url", ""));
			profile.setStreamAlertUrl(json.optString("stream_alert_url", ""));
			profile.setAlarmIntro(json.optString("alarm_intro", ""));
			profile.setAlarmUrl(json.optString("alarm_url", ""));
			profile.setAudioMessageDuration(json.optInt("audio_message_duration", 0));
			profile.setStationListUrl(json.optString("station_list_url", ""));
			profile.setFullMultistationMenu(isTrue(json, "full_multistation_menu"));
			profile.setRssHeadlines(json.optInt("rss_headlines", 0));
			profile.setPageMasterUrl(json.optString("page_master_url", ""));
			profile.setNavigationControlUrl(json.optString("nav_cntrl_url", ""));
			profile.setAdPrerollVideoParameters(json.optString("ad_preroll_video_parameters", ""));
			profile.setAdPrerollVideoPartnerId(json.optString("ad_preroll_video_partner_id", ""));
			profile.setAdPrerollVideoSiteId(json.optString("ad_preroll_video_site_id", ""));
			profile.setAdInerstitialDelay(json.optInt("ad_interstitial_delay", 0));
			profile.setAdInerstitialSkip(isTrue(json, "ad_interstitial_skip"));
			profile.setAdInerstitialBackgroundSkip(isTrue(json, "ad_interstitial_background_skip"));
			profile.setAdPrerollVideoRestartInBackground(json.optInt("ad_preroll_video_restart_in_background", 0));
			profile.setPrerollVideoPrerollAudioEnabled(isTrue(json, "preroll_video_preroll_audio_enabled"));
			profile.setAppVersion(json.optString("app_version", ""));
			profile.setAppUpdateUrl(json.optString("app_update_url", ""));
			return profile;
		} catch (JSONException e) {
			LogFactory.get().e(StationProfileParser.class, "can't parse station profile", e);
			return null;
		}
	}

	/**
	 * Accepts true, "true", "yes" and any non-zero number.
	 */
	static boolean isTrue(JSONObject json, String key) {
		// optString renders a JSON true as "true" and a number 1 as "1", so booleans, numbers and
		// strings share the checks below. A missing key gives "", which matches neither check and
		// ends false.
		String value = json.optString(key, "").trim();
		// Case is ignored, so "TRUE" and "Yes" also count.
		if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) {
			return true;
		}
		try {
			// Whole numbers decide by zero: "2" and "-1" give true, and "0" gives false. Words
			// such as "no" or "on", and numbers with a fraction such as "0.5", throw and give
			// false.
			return Integer.parseInt(value) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
