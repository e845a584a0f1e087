package com.mirabex.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.norvazo.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The playback engine, on android.media.MediaPlayer. The stream part plays the live stream from a
 * list of URLs, failing over to the next URL when one cannot be played or drops, and sends the
 * *_CLIB, STREAM_BUFERRING and RECONNECTED actions (context 0). The native part plays one clip or
 * episode (URL or file) from a position and sends the *_NATIVE and BUFFER_UPDATE actions with the
 * context it was given. Only one part plays at a time: starting one stops the other with stop
 * context 2. The state is shared by every instance (there is one engine per process) and is
 * updated before each broadcast, because the receivers read it back.
 * The trailing boolean of the commands is taken for the callers' form and not used: every command
 * acts at once on the calling (main) thread.
 */
public class MediaServiceFacade {

	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_BUFFERING = 2;
	public static final int STATE_PAUSED = 3;

	/** Action sent when every stream URL failed; AudioServiceController shows the stream error. */
	private static final String ERROR_NOTIFY_STOP_ACTION = "com.mirabex.tunekast3.errorNotifyStop";

	private static Context appContext;
	private static boolean ready;
	/**
	 * These are the {Runnable, Handler} pairs queued by isReadyAsync until initialize runs.
	 * onDestroy drops them unrun.
	 */
	private static final List<Object[]> waitingForReady = new ArrayList<Object[]>();

	private static int state = STATE_STOPPED;
	private static int playContext = 0;
	private static String url = "";
	private static String episodeAudioUrl = "";

	// stream part
	private static MediaPlayer streamPlayer;
	private static List<String> streamUrls;
	private static int streamIndex;
	private static int streamFailures;
	private static boolean streamWasPlaying;

	// native part
	private static MediaPlayer nativePlayer;
	private static boolean nativePrepared;

	public MediaServiceFacade() {
	}

	private static void log(String message) {
		LogFactory.get().i(MediaServiceFacade.class, message);
	}

	// ---- lifecycle

	/**
	 * Makes the engine ready; repeated calls only run what waits for it.
	 */
	public void initialize(Context context) {
		// The application context is kept rather than the caller's, and every broadcast goes
		// through it.
		appContext = context.getApplicationContext();
		ready = true;
		// The queue is copied and cleared before posting. ready is already true at this point, so
		// isReadyAsync calls from the posted runnables post directly instead of queuing.
		List<Object[]> waiting = new ArrayList<Object[]>(waitingForReady);
		waitingForReady.clear();
		for (Object[] pair : waiting) {
			((Handler) pair[1]).post((Runnable) pair[0]);
		}
	}

	/**
	 * Releases both players without broadcasting; the engine is not ready until initialized again.
	 */
	public void onDestroy() {
		releaseStream();
		releaseNative();
		state = STATE_STOPPED;
		ready = false;
		waitingForReady.clear();
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Posts the runnable to the handler once the engine is ready (at once if it is).
	 */
	public void isReadyAsync(Runnable runnable, Handler handler) {
		if (ready) {
			handler.post(runnable);
		} else {
			waitingForReady.add(new Object[] { runnable, handler });
		}
	}

	// ---- state

	/**
	 * @return 0 stopped, 1 playing, 2 buffering, 3 paused
	 */
	public int getState() {
		return state;
	}

	/**
	 * @return the play context of the last clip (0 for the stream)
	 */
	public int getContext() {
		return playContext;
	}

	public String getUrl() {
		return url;
	}

	/** The id of the episode in play (a plain slot, despite the name). */
	public void setEpisodeAudioUrl(String episodeId) {
		episodeAudioUrl = episodeId;
	}

	public String getEpisodeAudioUrl() {
		return episodeAudioUrl;
	}

	// ---- stream

	/**
	 * Plays the stream from urls[startIndex], failing over through the list. A clip in play is
	 * stopped with stop context 2.
	 */
	public void play(List<String> urls, int startIndex, boolean flag) {
		// A null or empty list acts as a user stop (stop context 0) of a stream in play.
		if (urls == null || urls.isEmpty()) {
			stop(0, flag);
			return;
		}
		// The clip's STOP_NATIVE (stop context 2) goes out before the stream's BUFFERING_CLIB.
		stopNative(2, flag);
		// a stream already on is restarted without a stop broadcast: the radio stays "on"
		releaseStream();
		state = STATE_STOPPED;
		// The list is copied, so later changes to the caller's list do not shift the failover
		// order.
		streamUrls = new ArrayList<String>(urls);
		// The start index is clamped into the list, e.g. with 3 URLs, 5 becomes 2 and -1 becomes
		// 0.
		streamIndex = Math.max(0, Math.min(startIndex, streamUrls.size() - 1));
		streamFailures = 0;
		streamWasPlaying = false;
		playContext = 0;
		startStreamUrl();
	}

	public void stop(boolean flag) {
		stop(0, flag);
	}

	/**
	 * Stops the stream if it plays or connects; does nothing otherwise.
	 */
	public void stop(int stopContext, boolean flag) {
		// streamPlayer is set from the connect until release, so a stream that is still connecting
		// is stopped too.
		if (streamPlayer == null) {
			return;
		}
		log("stop stream, stop context " + stopContext);
		releaseStream();
		// The state is set before the broadcast because receivers read getState back.
		state = STATE_STOPPED;
		Intent intent = intent(MediaPlayerService.STOP_CLIB_ACTION, 0);
		intent.putExtra("stop_context", stopContext);
		send(intent);
	}

	private void startStreamUrl() {
		// url is shared with the native part, so getUrl gives the stream URL now being tried.
		url = streamUrls.get(streamIndex);
		log("stream: connect to " + url);
		state = STATE_BUFFERING;
		send(intent(MediaPlayerService.BUFFERING_CLIB_ACTION, 0));
		final MediaPlayer player = new MediaPlayer();
		// The player is stored before its listeners can fire. Each callback compares itself with
		// this field, so callbacks from a released or replaced player are ignored.
		streamPlayer = player;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp != streamPlayer) {
					return;
				}
				mp.start();
				// streamWasPlaying only turns true after the first successful prepare in this play
				// call. So the first start sends START_CLIB only, and each later start also sends
				// RECONNECTED.
				boolean reconnected = streamWasPlaying;
				streamWasPlaying = true;
				// The failure count is reset so that a later drop gets a full round of the list.
				streamFailures = 0;
				state = STATE_PLAYING;
				send(intent(MediaPlayerService.START_CLIB_ACTION, 0));
				if (reconnected) {
					send(intent(MediaPlayerService.RECONNECTED_STREAM_ACTION, 0));
				}
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (mp == streamPlayer) {
					Intent intent = intent(MediaPlayerService.STREAM_BUFERRING_ACTION, 0);
					intent.putExtra(MediaPlayerService.BUFFER_PERCENT, percent);
					send(intent);
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mp == streamPlayer) {
					onStreamFailed("error " + what + "/" + extra);
				}
				// Returning true marks the error handled, so MediaPlayer does not also call
				// onCompletion for it.
				return true;
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// A live stream only ends when the connection drops.
				if (mp == streamPlayer) {
					onStreamFailed("stream ended");
				}
			}
		});
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			LogFactory.get().e(MediaServiceFacade.class, "stream: can`t open " + url, e);
			// This runs synchronously inside startStreamUrl. Each nested attempt raises
			// streamFailures, so the depth is bounded by the list size.
			onStreamFailed(e.toString());
		}
	}

	/**
	 * Tries the next URL. A stream that dropped while playing is reconnected through the whole list,
	 * its own URL last. When every URL failed in a row the stream stops with stop context 3 and the
	 * error action is sent.
	 */
	private void onStreamFailed(String reason) {
		log("stream: " + url + " failed: " + reason);
		// A drop while playing resets the count. E.g. with 3 URLs and URL 1 dropping, URLs 2, 0
		// and 1 are tried, and the stream stops after three failures in a row. A connect failure
		// counts, so each URL is tried once.
		if (state == STATE_PLAYING) {
			streamFailures = 0;
		} else {
			streamFailures++;
		}
		// The failed player is released before the next URL, so its late callbacks no longer match
		// streamPlayer.
		releaseStream();
		if (streamFailures < streamUrls.size()) {
			streamIndex = (streamIndex + 1) % streamUrls.size();
			startStreamUrl();
		} else {
			state = STATE_STOPPED;
			Intent intent = intent(MediaPlayerService.STOP_CLIB_ACTION, 0);
			intent.putExtra("stop_context", 3);
			send(intent);
			send(intent(ERROR_NOTIFY_STOP_ACTION, 0));
		}
	}

	private static void releaseStream() {
		if (streamPlayer != null) {
			MediaPlayer player = streamPlayer;
			// The field is cleared before release, so from here on the listeners' identity checks
			// reject this player.
			streamPlayer = null;
			player.release();
		}
	}

	// ---- native (clips, episodes)

	/**
	 * Plays one clip or episode from startMs in the given play context.
	 *
	 * @param playContextName the caller's name for the play (not used by this engine)
	 */
	public void playNative(String playContextName, String clipUrl, int startMs, final int context,
		boolean flag) {
		// Both parts stop with stop context 2 before the new clip starts: the stream first, then
		// any previous clip.
		stop(2, flag);
		stopNative(2, flag);
		// url and playContext are set before BUFFERING_NATIVE because receivers read them back.
		url = clipUrl;
		playContext = context;
		state = STATE_BUFFERING;
		log("native: play " + clipUrl + " from " + startMs + " in context " + context);
		send(intent(MediaPlayerService.BUFFERING_NATIVE_ACTION, context));
		final int seekTo = startMs;
		final MediaPlayer player = new MediaPlayer();
		nativePlayer = player;
		// Until onPrepared runs, position, seek and pause are not asked of the player.
		nativePrepared = false;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp != nativePlayer) {
					return;
				}
				nativePrepared = true;
				// A start of 0 or less plays from the beginning.
				if (seekTo > 0) {
					mp.seekTo(seekTo);
				}
				mp.start();
				state = STATE_PLAYING;
				send(intent(MediaPlayerService.START_NATIVE_ACTION, context));
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (mp == nativePlayer) {
					Intent intent = intent(MediaPlayerService.BUFFER_UPDATE_ACTION, context);
					intent.putExtra(MediaPlayerService.BUFFER_PERCENT, percent);
					send(intent);
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == nativePlayer) {
					// A finished clip ends with stop context 1 and its final position.
					endNative(1, mp.getCurrentPosition());
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mp == nativePlayer) {
					log("native: error " + what + "/" + extra + " on " + url);
					// After an error the position is unknown and is sent as -1.
					endNative(3, -1);
				}
				return true;
			}
		});
		try {
			player.setDataSource(clipUrl);
			player.prepareAsync();
		} catch (Exception e) {
			LogFactory.get().e(MediaServiceFacade.class, "native: can`t open " + clipUrl, e);
			// A source that cannot be opened sends STOP_NATIVE (stop context 3) straight after
			// BUFFERING_NATIVE.
			endNative(3, -1);
		}
	}

	public void stopNative(boolean flag) {
		stopNative(0, flag);
	}

	/**
	 * Stops the clip if it plays, connects or is paused; does nothing otherwise.
	 */
	public void stopNative(int stopContext, boolean flag) {
		if (nativePlayer != null) {
			// The position is only read from a prepared player; otherwise it is -1.
			endNative(stopContext, nativePrepared ? nativePlayer.getCurrentPosition() : -1);
		}
	}

	/**
	 * Pauses a playing clip. A clip still connecting cannot pause and is stopped (stop context 0).
	 */
	public void pauseNative(boolean flag) {
		if (nativePlayer == null) {
			return;
		}
		if (!nativePrepared) {
			stopNative(0, flag);
		} else if (state == STATE_PLAYING) {
			nativePlayer.pause();
			state = STATE_PAUSED;
			Intent intent = intent(MediaPlayerService.PAUSE_NATIVE_ACTION, playContext);
			intent.putExtra("native_position", nativePlayer.getCurrentPosition());
			send(intent);
		}
	}

	public void resumeNative(boolean flag) {
		if (nativePlayer != null && state == STATE_PAUSED) {
			nativePlayer.start();
			state = STATE_PLAYING;
			send(intent(MediaPlayerService.RESUME_NATIVE_ACTION, playContext));
		}
	}

	public void seekNative(int ms) {
		if (nativePlayer != null && nativePrepared) {
			nativePlayer.seekTo(ms);
		}
	}

	/**
	 * @return the clip position in ms, 0 when no clip is loaded
	 */
	public int getNativePosition() {
		return nativePlayer != null && nativePrepared ? nativePlayer.getCurrentPosition() : 0;
	}

	/**
	 * @return the clip duration in ms, 0 when no clip is loaded or it is unknown
	 */
	public int getNativeDuration() {
		// MediaPlayer gives -1 for an unknown duration, and that is reported as 0.
		return nativePlayer != null && nativePrepared ? Math.max(0, nativePlayer.getDuration()) : 0;
	}

	private void endNative(int stopContext, int position) {
		log("native: stop context " + stopContext + " at " + position);
		int context = playContext;
		releaseNative();
		// The state is set before STOP_NATIVE because receivers read it back.
		state = STATE_STOPPED;
		Intent intent = intent(MediaPlayerService.STOP_NATIVE_ACTION, context);
		intent.putExtra("stop_context", stopContext);
		intent.putExtra("native_position", position);
		send(intent);
	}

	private static void releaseNative() {
		if (nativePlayer != null) {
			MediaPlayer player = nativePlayer;
			nativePlayer = null;
			nativePrepared = false;
			player.release();
		}
	}

	// ---- broadcasts

	private static Intent intent(String action, int context) {
		Intent intent = new Intent(action);
		intent.putExtra("context", context);
		return intent;
	}

	private static void send(Intent intent) {
		// Broadcasts before the first initialize are dropped. onDestroy leaves appContext set.
		if (appContext != null) {
			appContext.sendBroadcast(intent);
		}
	}
}
