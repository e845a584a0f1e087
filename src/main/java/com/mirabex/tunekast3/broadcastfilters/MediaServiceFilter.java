package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Base of the handlers for the playback engine's broadcasts. AudioServiceController hands each
 * broadcast to the filters of the broadcast's "context" extra; a hook returns true when it
 * consumed the event. Every hook returns false here, so a filter overrides only what it handles.
 */
public abstract class MediaServiceFilter {

	protected AudioServiceController audioServiceController;

	/**
	 * Kept for subclasses, which act on the player through it.
	 */
	public MediaServiceFilter(AudioServiceController audioServiceController) {
		this.audioServiceController = audioServiceController;
	}

	/**
	 * @return the play context handled: 0 radio, 1 episode, 2 ad before stream, 4 breaking news,
	 *         6 weather, 7 alarm intro
	 */
	public abstract int getFilterContext();

	public String getName() {
		return getClass().getSimpleName();
	}

	// native player (clips, episodes)

	public boolean onBufferingNative() {
		// Default for every hook is "not consumed", so an unhandled event goes on to the next
		// filter.
		return false;
	}

	public boolean onStartNative() {
		return false;
	}

	public boolean onResumeNative() {
		return false;
	}

	/**
	 * @param stopContext 0 user, 1 end, 2 interrupted by another play, 3 error
	 * @param positionMs position when stopped, -1 if unknown
	 */
	public boolean onStopNative(int stopContext, int positionMs) {
		// Subclasses that save a resume point must handle a positionMs of -1.
		return false;
	}

	public boolean onPauseNative(int positionMs) {
		return false;
	}

	public boolean onBufferingPercentNative(int percent) {
		return false;
	}

	// stream player

	public boolean onBufferingClib() {
		return false;
	}

	public boolean onStreamBuffering(int percent) {
		return false;
	}

	public boolean onStartClib() {
		return false;
	}

	public boolean onStopClib(int stopContext) {
		return false;
	}
}
