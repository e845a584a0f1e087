// Stand-in for the YouTube Android Player API (not served by Maven Central): the player interface.
package com.google.android.youtube.player;

/**
 * Controls a video in a YouTubePlayerView.
 */
public interface YouTubePlayer {

	/** Sets the video and starts playing it. */
	void loadVideo(String videoId);

	/** Sets the video without playing it. */
	void cueVideo(String videoId);

	void play();

	void pause();

	boolean isPlaying();

	/** Frees the player; it must not be used afterwards. */
	void release();

	/** The view that provides players. */
	interface Provider {
	}

	/** Answer of YouTubePlayerView.initialize. */
	interface OnInitializedListener {

		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
