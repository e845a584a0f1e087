package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.norvazo.logging.LogFactory;

/**
 * Remembers the resume position (ms) of each episode, keyed by episode id, in SharedPreferences.
 * The episode being played is set first; positions are then saved for it. A null or empty id
 * (a preview with no episode) has no position and saves nothing.
 */
@Singleton
public class EpisodeHistoryController {

	private static final String PREFS_NAME = "EpisodeHistory";

	private final Context appContext;
	private String currentPlayingEpisodeId;

	@Inject
	public EpisodeHistoryController(android.app.Application application) {
		appContext = application;
	}

	private SharedPreferences prefs() {
		// Episode ids are used directly as keys. Nothing here removes an entry, so the file grows
		// with each episode played.
		return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Passing null or "" makes later saves do nothing until another id is set.
	 */
	public void setCurrentPlayingEpisodeId(String episodeId) {
		currentPlayingEpisodeId = episodeId;
	}

	/**
	 * @return the saved position in ms, or -1 when none is saved
	 */
	public int getEpsiodePosition(String episodeId) {
		if (TextUtils.isEmpty(episodeId)) {
			return -1;
		}
		// -1 also when the id was never saved.
		return prefs().getInt(episodeId, -1);
	}

	public void savePositionForCurrentEpisode(int positionMs) {
		if (TextUtils.isEmpty(currentPlayingEpisodeId)) {
			return;
		}
		LogFactory.get().i(EpisodeHistoryController.class, "save position " + positionMs + " for " + currentPlayingEpisodeId);
		// apply writes to disk in the background. The in-memory preferences, and so
		// getEpsiodePosition, see the value at once.
		prefs().edit().putInt(currentPlayingEpisodeId, positionMs).apply();
	}
}
