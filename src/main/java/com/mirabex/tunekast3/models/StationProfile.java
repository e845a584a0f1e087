/*
 * Carries a station's profile as settable fields. These cover identity and names, logo and
 * no-cover images with their md5s, web and sharing URLs, stream URLs, the URLs of the station's
 * other feeds, ad timing settings and flags, and the app version on offer. Nothing here fetches or
 * parses data; each value is stored as passed to its setter and returned unchanged by its getter.
 * Numbers start at 0, flags at false, strings at null, and the stream URL list starts empty.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The station's profile from its server: names, images, stream and audio URLs, the URLs of the
 * station's other feeds, ad settings and the current app version.
 */
public class StationProfile implements Serializable {
	/**
	 * A fixed id, so deserialization rejects a stored profile only when the fields change
	 * incompatibly, not on every recompile.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * An int, unlike the string ids of the other models; it is 0 until setStationId is called.
	 */
	private int stationId;
	private String displayStationName;
	private String callSign;
	private String multistationCallSign;
	private String groupName;
	private String logoUrl;
	/**
	 * Each md5 sits beside its image URL; the class pairs them only by name and never checks one
	 * against the other.
	 */
	private String logoMd5;
	private String noCoverUrl;
	private String noCoverMd5;
	private String webSiteUrl;
	private String appSharingUrl;
	private String streamUrlSrc;
	/**
	 * Starts as an empty list. setStreamUrls stores the caller's list object itself, not a copy,
	 * so later changes the caller makes to that list show up here.
	 */
	private List<String> streamUrls = new ArrayList<String>();
	private String prerollAudioUrl;
	private String breakingNewsUrl;
	private String streamAlertUrl;
	private String alarmIntro;
	private String alarmUrl;
	private int audioMessageDuration;
	private String stationListUrl;
	/**
	 * Flags like this one start false, so a profile built without them reads as having each option
	 * off.
	 */
	private boolean fullMultistationMenu;
	private int rssHeadlines;
	private String pageMasterUrl;
	private String navigationControlUrl;
	/**
	 * The three pre-roll video ad settings are strings handed on without parsing.
	 */
	private String adPrerollVideoParameters;
	private String adPrerollVideoPartnerId;
	private String adPrerollVideoSiteId;
	/**
	 * Seconds, as an int, with no unit conversion here; for example, 30 means thirty seconds
	 * before the first interstitial.
	 */
	private int adInerstitialDelay;
	private boolean adInerstitialSkip;
	private boolean adInerstitialBackgroundSkip;
	private int adPrerollVideoRestartInBackground;
	private boolean prerollVideoPrerollAudioEnabled;
	/**
	 * Kept as text, so comparing versions is left to callers. A plain string comparison would
	 * wrongly rank "3.10.0" below "3.9.0".
	 */
	private String appVersion;
	private String appUpdateUrl;

	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public String getDisplayStationName() {
		return displayStationName;
	}

	public void setDisplayStationName(String displayStationName) {
		this.displayStationName = displayStationName;
	}

	public String getCallSign() {
		return callSign;
	}

	public void setCallSign(String callSign) {
		this.callSign = callSign;
	}

	public String getMultistationCallSign() {
		return multistationCallSign;
	}

	public void setMultistationCallSign(String multistationCallSign) {
		this.multistationCallSign = multistationCallSign;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getLogoMd5() {
		return logoMd5;
	}

	public void setLogoMd5(String logoMd5) {
		this.logoMd5 = logoMd5;
	}

	public String getNoCoverUrl() {
		return noCoverUrl;
	}

	public void setNoCoverUrl(String noCoverUrl) {
		this.noCoverUrl = noCoverUrl;
	}

	public String getNoCoverMd5() {
		return noCoverMd5;
	}

	public void setNoCoverMd5(String noCoverMd5) {
		this.noCoverMd5 = noCoverMd5;
	}

	public String getWebSiteUrl() {
		return webSiteUrl;
	}

	public void setWebSiteUrl(String webSiteUrl) {
		this.webSiteUrl = webSiteUrl;
	}

	public String getAppSharingUrl() {
		return appSharingUrl;
	}

	public void setAppSharingUrl(String appSharingUrl) {
		this.appSharingUrl = appSharingUrl;
	}

	/**
	 * @return the station's main stream URL
	 */
	public String getStreamUrlSrc() {
		return streamUrlSrc;
	}

	public void setStreamUrlSrc(String streamUrlSrc) {
		this.streamUrlSrc = streamUrlSrc;
	}

	/**
	 * @return the stream URLs in fail-over order, never null; the main stream URL alone when the
	 *         server lists none
	 */
	public List<String> getStreamUrls() {
		// Returns the live list, so adding to the result changes the profile.
		return streamUrls;
	}

	public void setStreamUrls(List<String> streamUrls) {
		this.streamUrls = streamUrls;
	}

	public String getPrerollAudioUrl() {
		return prerollAudioUrl;
	}

	public void setPrerollAudioUrl(String prerollAudioUrl) {
		this.prerollAudioUrl = prerollAudioUrl;
	}

	public String getBreakingNewsUrl() {
		return breakingNewsUrl;
	}

	public void setBreakingNewsUrl(String breakingNewsUrl) {
		this.breakingNewsUrl = breakingNewsUrl;
	}

	public String getStreamAlertUrl() {
		return streamAlertUrl;
	}

	public void setStreamAlertUrl(String streamAlertUrl) {
		this.streamAlertUrl = streamAlertUrl;
	}

	public String getAlarmIntro() {
		return alarmIntro;
	}

	public void setAlarmIntro(String alarmIntro) {
		this.alarmIntro = alarmIntro;
	}

	public String getAlarmUrl() {
		return alarmUrl;
	}

	public void setAlarmUrl(String alarmUrl) {
		this.alarmUrl = alarmUrl;
	}

	/**
	 * @return the longest voice message, in seconds
	 */
	public int getAudioMessageDuration() {
		return audioMessageDuration;
	}

	public void setAudioMessageDuration(int audioMessageDuration) {
		this.audioMessageDuration = audioMessageDuration;
	}

	public String getStationListUrl() {
		return stationListUrl;
	}

	public void setStationListUrl(String stationListUrl) {
		this.stationListUrl = stationListUrl;
	}

	public boolean isFullMultistationMenu() {
		return fullMultistationMenu;
	}

	public void setFullMultistationMenu(boolean fullMultistationMenu) {
		this.fullMultistationMenu = fullMultistationMenu;
	}

	public int getRssHeadlines() {
		return rssHeadlines;
	}

	public void setRssHeadlines(int rssHeadlines) {
		this.rssHeadlines = rssHeadlines;
	}

	public String getPageMasterUrl() {
		return pageMasterUrl;
	}

	public void setPageMasterUrl(String pageMasterUrl) {
		this.pageMasterUrl = pageMasterUrl;
	}

	public String getNavigationControlUrl() {
		return navigationControlUrl;
	}

	public void setNavigationControlUrl(String navigationControlUrl) {
		this.navigationControlUrl = navigationControlUrl;
	}

	public String getAdPrerollVideoParameters() {
		return adPrerollVideoParameters;
	}

	public void setAdPrerollVideoParameters(String adPrerollVideoParameters) {
		this.adPrerollVideoParameters = adPrerollVideoParameters;
	}

	public String getAdPrerollVideoPartnerId() {
		return adPrerollVideoPartnerId;
	}

	public void setAdPrerollVideoPartnerId(String adPrerollVideoPartnerId) {
		this.adPrerollVideoPartnerId = adPrerollVideoPartnerId;
	}

	public String getAdPrerollVideoSiteId() {
		return adPrerollVideoSiteId;
	}

	public void setAdPrerollVideoSiteId(String adPrerollVideoSiteId) {
		this.adPrerollVideoSiteId = adPrerollVideoSiteId;
	}

	/**
	 * @return seconds before the first interstitial
	 */
	public int getAdInerstitialDelay() {
		return adInerstitialDelay;
	}

	public void setAdInerstitialDelay(int adInerstitialDelay) {
		this.adInerstitialDelay = adInerstitialDelay;
	}

	public boolean getAdInerstitialSkip() {
		return adInerstitialSkip;
	}

	public void setAdInerstitialSkip(boolean adInerstitialSkip) {
		this.adInerstitialSkip = adInerstitialSkip;
	}

	public boolean getAdInerstitialBackgroundSkip() {
		return adInerstitialBackgroundSkip;
	}

	public void setAdInerstitialBackgroundSkip(boolean adInerstitialBackgroundSkip) {
		this.adInerstitialBackgroundSkip = adInerstitialBackgroundSkip;
	}

	/**
	 * @return seconds in the background after which the pre-roll video plays again
	 */
	public int getAdPrerollVideoRestartInBackground() {
		return adPrerollVideoRestartInBackground;
	}

	public void setAdPrerollVideoRestartInBackground(int adPrerollVideoRestartInBackground) {
		this.adPrerollVideoRestartInBackground = adPrerollVideoRestartInBackground;
	}

	public boolean isPrerollVideoPrerollAudioEnabled() {
		return prerollVideoPrerollAudioEnabled;
	}

	public void setPrerollVideoPrerollAudioEnabled(boolean prerollVideoPrerollAudioEnabled) {
		this.prerollVideoPrerollAudioEnabled = prerollVideoPrerollAudioEnabled;
	}

	/**
	 * @return the newest app version name the station offers, e.g. "3.1.0"; empty when unknown
	 */
	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * @return where the newest app version can be had
	 */
	public String getAppUpdateUrl() {
		return appUpdateUrl;
	}

	public void setAppUpdateUrl(String appUpdateUrl) {
		this.appUpdateUrl = appUpdateUrl;
	}

	@Override
	public String toString() {
		// Prints only the id, names and main stream URL, leaving out the URL list and the ad
		// settings.
		return "StationProfile [stationId=" + stationId + ", displayStationName=" + displayStationName
				+ ", callSign=" + callSign + ", streamUrlSrc=" + streamUrlSrc + "]";
	}
}
