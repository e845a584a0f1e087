// Stand-in for the YouTube Android Player API (not served by Maven Central): a view whose player only keeps state.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The player's view. initialize(key, listener) answers on the main looper with a player that keeps
 * the cued or loaded video and whether it plays; nothing is drawn and nothing is fetched.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private StandInPlayer player;

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Reports success through the listener on the main looper, as the real view does after it has
	 * bound to the YouTube service. A later call hands out a new player.
	 */
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		if (player != null) {
			player.release();
		}
		player = new StandInPlayer();
		final StandInPlayer created = player;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(YouTubePlayerView.this, created, false);
			}
		});
	}

	/**
	 * The stand-in player: the video id and the play state, nothing more.
	 */
	public static class StandInPlayer implements YouTubePlayer {

		private String videoId;

		private boolean playing;

		private boolean released;

		@Override
		public void loadVideo(String videoId) {
			checkNotReleased();
			this.videoId = videoId;
			playing = true;
		}

		@Override
		public void cueVideo(String videoId) {
			checkNotReleased();
			this.videoId = videoId;
			playing = false;
		}

		@Override
		public void play() {
			checkNotReleased();
			if (videoId != null) {
				playing = true;
			}
		}

		@Override
		public void pause() {
			checkNotReleased();
			playing = false;
		}

		@Override
		public boolean isPlaying() {
			return playing;
		}

		@Override
		public void release() {
			released = true;
			playing = false;
		}

		/** The video last cued or loaded, or null. */
		public String getVideoId() {
			return videoId;
		}

		public boolean isReleased() {
			return released;
		}

		private void checkNotReleased() {
			if (released) {
				throw new IllegalStateException("This YouTubePlayer has been released");
			}
		}
	}
}
