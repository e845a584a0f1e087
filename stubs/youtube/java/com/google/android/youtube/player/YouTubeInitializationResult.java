// Stand-in for the YouTube Android Player API (not served by Maven Central): the initialisation outcome.
package com.google.android.youtube.player;

/**
 * Outcome of YouTubePlayerView.initialize. The stand-in always reports success; SERVICE_MISSING is
 * what the real library reports when the YouTube app is not on the device.
 */
public enum YouTubeInitializationResult {
	SUCCESS,
	SERVICE_MISSING
}
