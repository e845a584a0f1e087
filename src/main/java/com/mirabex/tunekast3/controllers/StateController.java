package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * App-wide start and playback state: the alarm start flags, the splash video ad, and the stages
 * and request times of breaking news and the pre-roll audio ad that run before the stream.
 * Stage values: 0 not requested, 1 requesting, 2 received, 3 failed, 4 playing, 6 finished.
 * Times are SystemClock.elapsedRealtime stamps in ms. Flags, times and intervals are kept in
 * SharedPreferences (each setter writes through), the stages only in memory.
 */
@Singleton
public class StateController {

	private static final String PREFS_NAME = "StateController";
	private static final String KEY_CALLED_FOR_ALARM = "called_for_alarm";
	private static final String KEY_CALLED_FOR_PRE_ALARM = "called_for_pre_alarm";
	private static final String KEY_AD_VIDEO_DISPLAYED = "ad_video_displayed";
	private static final String KEY_NEWS_TIME = "last_request_breaking_news_time";
	private static final String KEY_NEWS_INTERVAL = "breaking_news_interval";
	private static final String KEY_PREROLL_TIME = "last_request_preroll_audio_time";
	private static final String KEY_PREROLL_INTERVAL = "preroll_audio_interval";

	/**
	 * Not final: setAppContext replaces it, and prefs() reads whichever context is current.
	 */
	private Context appContext;

	private boolean calledForAlarm;
	private boolean calledForPreAlarm;
	private boolean adVideoDisplayed;

	/**
	 * Stages live only in memory: they are 0 after every process start and after clearOnResume.
	 */
	private int breakingNewsState;
	/**
	 * The played flags are also memory-only and are not reset by clearOnResume.
	 */
	private boolean breakingNewsPlayed;
	private long lastRequestBreakingNewsTime;
	private long breakingNewsInterval;

	private int preRollAudioState;
	private boolean audioAdPlayed;
	private long lastRequestPreRollAudioTime;
	private long preRollAudioInterval;

	@Inject
	public StateController(android.app.Application application) {
		appContext = application;
		// Loading here makes flags, times and intervals survive a process restart.
		load();
	}

	public void setAppContext(Context context) {
		// The application context is kept so that the singleton holds no activity.
		appContext = context.getApplicationContext();
	}

	private SharedPreferences prefs() {
		return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// ---- lifecycle

	/**
	 * Reads the stored flags, times and intervals.
	 */
	public void load() {
		SharedPreferences p = prefs();
		calledForAlarm = p.getBoolean(KEY_CALLED_FOR_ALARM, false);
		calledForPreAlarm = p.getBoolean(KEY_CALLED_FOR_PRE_ALARM, false);
		adVideoDisplayed = p.getBoolean(KEY_AD_VIDEO_DISPLAYED, false);
		// 0 stands for "never requested"; isItTime treats 0 or less as due.
		lastRequestBreakingNewsTime = p.getLong(KEY_NEWS_TIME, 0);
		breakingNewsInterval = p.getLong(KEY_NEWS_INTERVAL, 0);
		lastRequestPreRollAudioTime = p.getLong(KEY_PREROLL_TIME, 0);
		preRollAudioInterval = p.getLong(KEY_PREROLL_INTERVAL, 0);
	}

	/**
	 * Writes the flags, times and intervals at once (synchronously).
	 */
	public void save() {
		// commit blocks the calling thread until the write finishes. The setters use apply
		// instead.
		prefs().edit()
			.putBoolean(KEY_CALLED_FOR_ALARM, calledForAlarm)
			.putBoolean(KEY_CALLED_FOR_PRE_ALARM, calledForPreAlarm)
			.putBoolean(KEY_AD_VIDEO_DISPLAYED, adVideoDisplayed)
			.putLong(KEY_NEWS_TIME, lastRequestBreakingNewsTime)
			.putLong(KEY_NEWS_INTERVAL, breakingNewsInterval)
			.putLong(KEY_PREROLL_TIME, lastRequestPreRollAudioTime)
			.putLong(KEY_PREROLL_INTERVAL, preRollAudioInterval)
			.commit();
	}

	/**
	 * A new app start from the splash: no video ad shown yet, news and pre-roll start over.
	 */
	public void onStart() {
		setAdVideoDisplayed(false);
		// The stored times and intervals stay, so the interval gate still applies after a new
		// start.
		clearOnResume();
	}

	/**
	 * Resets the news and pre-roll stages to "not requested".
	 */
	public void clearOnResume() {
		// Request times and intervals are left as they are.
		breakingNewsState = 0;
		preRollAudioState = 0;
	}

	// ---- alarm start

	public boolean isStartedForAlarm() {
		// True for either the alarm or the pre-alarm start.
		return calledForAlarm || calledForPreAlarm;
	}

	public boolean isCalledForAlarm() {
		return calledForAlarm;
	}

	public boolean isCalledForPreAlarm() {
		return calledForPreAlarm;
	}

	public void setCalledForAlarm(boolean calledForAlarm) {
		this.calledForAlarm = calledForAlarm;
		prefs().edit().putBoolean(KEY_CALLED_FOR_ALARM, calledForAlarm).apply();
	}

	public void setCalledForPreAlarm(boolean calledForPreAlarm) {
		this.calledForPreAlarm = calledForPreAlarm;
		prefs().edit().putBoolean(KEY_CALLED_FOR_PRE_ALARM, calledForPreAlarm).apply();
	}

	// ---- splash video ad

	public void onAdVideoDisplayed() {
		setAdVideoDisplayed(true);
	}

	public boolean isAdVideoDisplayed() {
		return adVideoDisplayed;
	}

	private void setAdVideoDisplayed(boolean displayed) {
		adVideoDisplayed = displayed;
		prefs().edit().putBoolean(KEY_AD_VIDEO_DISPLAYED, displayed).apply();
	}

	// ---- breaking news

	/**
	 * Reads the stored time and interval of the last breaking news.
	 */
	public void loadBreakingNewsLastPlayed() {
		// Overwrites the in-memory values with the stored ones, so any change not yet stored is
		// lost.
		SharedPreferences p = prefs();
		lastRequestBreakingNewsTime = p.getLong(KEY_NEWS_TIME, 0);
		breakingNewsInterval = p.getLong(KEY_NEWS_INTERVAL, 0);
	}

	public int getBreakingNewsState() {
		return breakingNewsState;
	}

	/**
	 * Any int is accepted. Only 1, 2 and 4 count as processing.
	 */
	public void setBreakingNewsState(int state) {
		breakingNewsState = state;
	}

	public boolean isBreakingNewsPlayed() {
		return breakingNewsPlayed;
	}

	public void setBreakingNewsPlayed(boolean played) {
		breakingNewsPlayed = played;
	}

	public long getLastRequestBreakingNewsTime() {
		return lastRequestBreakingNewsTime;
	}

	public void setLastRequestBreakingNewsTime(long time) {
		lastRequestBreakingNewsTime = time;
		prefs().edit().putLong(KEY_NEWS_TIME, time).apply();
	}

	/**
	 * @param interval ms between breaking news requests
	 */
	public void setUpdateIntervalForBreakingNews(long interval) {
		breakingNewsInterval = interval;
		prefs().edit().putLong(KEY_NEWS_INTERVAL, interval).apply();
	}

	public long getRequestIntervalForBreakingNews() {
		return breakingNewsInterval;
	}

	/**
	 * @return true when no news was recorded yet or the interval has passed since the last one
	 */
	public boolean isItTimeToBreakingNews() {
		return isItTime(lastRequestBreakingNewsTime, breakingNewsInterval);
	}

	public boolean isProcessingBreakingNews() {
		return isProcessing(breakingNewsState);
	}

	// ---- pre-roll audio ad

	public int getPreRollAudioState() {
		return preRollAudioState;
	}

	public void setPreRollAudioState(int state) {
		preRollAudioState = state;
	}

	public void setAudioAdPlayed(boolean played) {
		audioAdPlayed = played;
	}

	public long getLastRequestPreRollAudioTime() {
		return lastRequestPreRollAudioTime;
	}

	public void setLastRequestPreRollAudioTime(long time) {
		lastRequestPreRollAudioTime = time;
		prefs().edit().putLong(KEY_PREROLL_TIME, time).apply();
	}

	/**
	 * @param interval ms between pre-roll audio ads
	 */
	public void setUpdateIntervalForPreRollAudio(long interval) {
		preRollAudioInterval = interval;
		prefs().edit().putLong(KEY_PREROLL_INTERVAL, interval).apply();
	}

	public long getRequestIntervalForPreRollAudio() {
		return preRollAudioInterval;
	}

	/**
	 * @return true when no pre-roll was recorded yet or the interval has passed since the last one
	 */
	public boolean isItTimeToPreRollAudio() {
		return isItTime(lastRequestPreRollAudioTime, preRollAudioInterval);
	}

	public boolean isProcessingPreRollAudio() {
		return isProcessing(preRollAudioState);
	}

	private static boolean isItTime(long lastTime, long interval) {
		// Interval 0 is always due. Example: last 1 000 and interval 600 000 is due once
		// elapsedRealtime reaches 601 000. elapsedRealtime restarts at boot, and a stamp stored
		// before a reboot is compared as is.
		return lastTime <= 0 || SystemClock.elapsedRealtime() - lastTime >= interval;
	}

	private static boolean isProcessing(int state) {
		// 0 not requested, 3 failed, 6 finished and any other value count as not processing.
		return state == 1 || state == 2 || state == 4;
	}
}
