/*
 * Keeps four pieces of state: the recorder, the player, the uploading flag and hasRecording. Each
 * action changes them and then calls updateButtons, so the buttons always follow that state. One
 * runnable, progressUpdate, is posted through handlerWrapper when recording or playback starts. It
 * reposts itself every second while either one runs and stops on its own once both are gone.
 * Recording, playback and upload all use one file in the cache directory. The upload reads it on a
 * worker thread and posts its result back through handlerWrapper.
 */
package com.mirabex.tunekast3.activities;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.Config;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Records a voice message for the station, up to SHARED_MAX_RECORD_DURATION seconds, plays it back
 * and uploads it. The upload is a POST of the recording (audio/mp4) to the config key
 * audioMessageUploadUrl, with the station name (extra share_name) as the station_name query
 * parameter. The seek bar and the two time labels follow the recording, then the playback.
 */
public class AudioRecorderActivity extends BaseAdActivity {

	/**
	 * Used as the extra's name; the extra's value is a number of seconds.
	 */
	public static final String SHARED_MAX_RECORD_DURATION = "SHARED_MAX_RECORD_DURATION";
	public static final String UPLOAD_URL_KEY = "audioMessageUploadUrl";

	/** Used when the station gives no maximum. */
	public static final int DEFAULT_MAX_RECORD_SECONDS = 60;

	@Inject
	private Config config;

	@InjectView(R.id.header_back_button)
	private Button headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.recording_record_button)
	private View recordButton;

	@InjectView(R.id.recording_play_button)
	private View playButton;

	@InjectView(R.id.recording_upload_button)
	private View uploadButton;

	@InjectView(R.id.recorder_seekbar)
	private SeekBar seekBar;

	@InjectView(R.id.recorder_start_time_textview)
	private TextView startTimeTextView;

	@InjectView(R.id.recorder_end_time_textview)
	private TextView endTimeTextView;

	@InjectExtra(value = "share_name", optional = true)
	private String stationName;

	/**
	 * When the extra is absent this stays 0, and onCreate replaces it with the default.
	 */
	@InjectExtra(value = SHARED_MAX_RECORD_DURATION, optional = true)
	private int maxDurationSeconds;

	/**
	 * Each new recording overwrites this same file, which the player and the upload then read.
	 */
	private File recordFile;
	/**
	 * Becomes true only after a recorder.stop() that succeeds, and false again when a new
	 * recording starts.
	 */
	private boolean hasRecording = false;
	/**
	 * Set on the main thread before the worker starts and cleared in the runnable it posts back,
	 * so both buttons and onDestroy see the upload as running.
	 */
	private boolean uploading = false;

	private MediaRecorder recorder;
	private long recordStartTime;
	private MediaPlayer player;

	/**
	 * While recording, the position is wall-clock time since the start. For example, 75,400 ms
	 * gives 75 seconds, shown as "1:15". While playing, it is the player's own position. When
	 * neither runs, nothing is reposted and the ticking stops.
	 */
	private final Runnable progressUpdate = new Runnable() {
		@Override
		public void run() {
			if (recorder != null) {
				int seconds = (int) ((System.currentTimeMillis() - recordStartTime) / 1000);
				seekBar.setProgress(seconds);
				startTimeTextView.setText(formatTime(seconds));
				handlerWrapper.postDelayed(this, 1000);
			} else if (player != null) {
				int seconds = player.getCurrentPosition() / 1000;
				seekBar.setProgress(seconds);
				startTimeTextView.setText(formatTime(seconds));
				handlerWrapper.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder_layout);

		// Catches both a missing extra (0) and a negative value.
		if (maxDurationSeconds <= 0) {
			maxDurationSeconds = DEFAULT_MAX_RECORD_SECONDS;
		}
		recordFile = new File(getCacheDir(), "voice_message.m4a");
		// A recording left from an earlier visit is not offered again.
		recordFile.delete();

		titleTextView.setText(R.string.audio_recorder_title_text);
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		uiCalculations.setup(R.id.recording_button_size_id, recordButton);
		uiCalculations.setup(R.id.recording_button_size_id, playButton);
		uiCalculations.setup(R.id.recording_button_size_id, uploadButton);

		// The bar only shows progress.
		seekBar.setEnabled(false);

		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recorder != null) {
					stopRecording();
				} else {
					startRecording();
				}
			}
		});
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player != null) {
					stopPlaying();
				} else {
					startPlaying();
				}
			}
		});
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});

		// Before any recording, the bar spans the whole allowed recording time.
		showTimes(0, maxDurationSeconds);
		updateButtons();
	}

	/**
	 * Releases the microphone and the player whenever the screen saves its state. A recording
	 * stopped here is still kept as a finished recording.
	 */
	@Override
	protected void onSave() {
		super.onSave();
		stopRecording();
		stopPlaying();
	}

	@Override
	protected void onDestroy() {
		// The file is kept while an upload's worker thread may still be reading it. When the
		// screen is not finishing, the file stays, but the next onCreate deletes it.
		if (isFinishing() && !uploading) {
			recordFile.delete();
		}
		super.onDestroy();
	}

	/**
	 * Record and play are selected while they run; play and upload are enabled only when there is
	 * a recording and nothing else runs.
	 */
	private void updateButtons() {
		boolean idle = recorder == null && player == null && !uploading;
		recordButton.setSelected(recorder != null);
		recordButton.setEnabled(player == null && !uploading);
		playButton.setSelected(player != null);
		playButton.setEnabled(hasRecording && recorder == null && !uploading);
		uploadButton.setEnabled(hasRecording && idle);
	}

	private void showTimes(int position, int end) {
		seekBar.setMax(end);
		seekBar.setProgress(position);
		startTimeTextView.setText(formatTime(position));
		endTimeTextView.setText(formatTime(end));
	}

	/**
	 * Minutes are not capped: 5 gives "0:05", 75 gives "1:15" and 600 gives "10:00".
	 */
	private static String formatTime(int seconds) {
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	private void startRecording() {
		MediaRecorder mediaRecorder = new MediaRecorder();
		try {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// The limit is in milliseconds, so 60 seconds becomes 60000. When it is reached, the
			// info listener below calls stopRecording.
			mediaRecorder.setMaxDuration(maxDurationSeconds * 1000);
			mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
			mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecording();
					}
				}
			});
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			LogFactory.get().e(AudioRecorderActivity.class, "Fail to record", e);
			// The fields stay unchanged, so the buttons still show the state from before the
			// attempt.
			mediaRecorder.release();
			Toast.makeText(this, R.string.audio_recorder_media_recorder_error, Toast.LENGTH_LONG).show();
			return;
		}
		// The fields are assigned only after start() succeeds, which is why every failure above
		// can just return.
		recorder = mediaRecorder;
		// The file is being overwritten, so the earlier recording can no longer be played or
		// uploaded.
		hasRecording = false;
		recordStartTime = System.currentTimeMillis();
		showTimes(0, maxDurationSeconds);
		handlerWrapper.post(progressUpdate);
		updateButtons();
	}

	private void stopRecording() {
		if (recorder == null) {
			return;
		}
		try {
			// stop() throws when no valid audio was captured; the catch below handles that case.
			recorder.stop();
			hasRecording = true;
		} catch (RuntimeException e) {
			// stop() right after start() leaves no valid file
			LogFactory.get().w(AudioRecorderActivity.class, "Recording too short", e);
			hasRecording = false;
		}
		recorder.release();
		recorder = null;
		// The time is clamped so the bar never passes its maximum. For example, 61 measured
		// seconds against a limit of 60 shows 60.
		int seconds = (int) ((System.currentTimeMillis() - recordStartTime) / 1000);
		showTimes(Math.min(seconds, maxDurationSeconds), maxDurationSeconds);
		updateButtons();
	}

	private void startPlaying() {
		// This happens when nothing has been recorded yet, or after onCreate deleted the file left
		// from an earlier visit.
		if (!recordFile.exists()) {
			Toast.makeText(this, R.string.audio_recorder_audio_file_not_found, Toast.LENGTH_LONG).show();
			return;
		}
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(recordFile.getAbsolutePath());
			mediaPlayer.prepare();
			// When playback reaches the end, stopPlaying releases the player and resets the bar
			// and the buttons.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
			LogFactory.get().e(AudioRecorderActivity.class, "Fail to play the recording", e);
			mediaPlayer.release();
			Toast.makeText(this, R.string.audio_recorder_media_player_error, Toast.LENGTH_LONG).show();
			return;
		}
		player = mediaPlayer;
		// A negative duration becomes 0. A 4,500 ms recording gives an end of 4 seconds, shown as
		// "0:04".
		showTimes(0, Math.max(player.getDuration() / 1000, 0));
		handlerWrapper.post(progressUpdate);
		updateButtons();
	}

	private void stopPlaying() {
		if (player == null) {
			return;
		}
		// After the completion callback the player is no longer playing, so only release() is
		// needed there.
		if (player.isPlaying()) {
			player.stop();
		}
		player.release();
		player = null;
		// Only the position is reset; the end label keeps the length of the recording.
		seekBar.setProgress(0);
		startTimeTextView.setText(formatTime(0));
		updateButtons();
	}

	/**
	 * Uploads the recording on a worker thread and shows the outcome as a toast; the screen closes
	 * after a success.
	 */
	private void upload() {
		// The config is read on the main thread, before the worker starts.
		final String baseUrl = config.getProperty(UPLOAD_URL_KEY);
		uploading = true;
		updateButtons();
		showIndicator(indicatorImageView);

		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean sent = post(baseUrl);
				// The result goes back through handlerWrapper, the same handler the progress ticks
				// use, so the views and flags are changed there and not on the worker thread.
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						uploading = false;
						hideIndicator(indicatorImageView);
						Toast.makeText(AudioRecorderActivity.this,
								sent ? R.string.audio_recorder_result_success : R.string.audio_recorder_result_fail,
								Toast.LENGTH_LONG).show();
						// uploading is already false at this point, so when finish() leads to
						// onDestroy, the file is deleted.
						if (sent) {
							finish();
						} else {
							updateButtons();
						}
					}
				});
			}
		}, "AudioUpload").start();
	}

	/**
	 * @return true when the server answered 2xx
	 */
	private boolean post(String baseUrl) {
		// A missing or empty URL counts as a failed upload, and the failure toast is shown.
		if (TextUtils.isEmpty(baseUrl)) {
			LogFactory.get().w(AudioRecorderActivity.class, "No " + UPLOAD_URL_KEY + " in the config");
			return false;
		}
		// A null station name is sent as an empty station_name value.
		String url = Uri.parse(baseUrl).buildUpon()
				.appendQueryParameter("station_name", stationName == null ? "" : stationName)
				.build().toString();
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "audio/mp4");
			// Streams the body with its length known in advance. The file's length is cast to int.
			connection.setFixedLengthStreamingMode((int) recordFile.length());
			in = new FileInputStream(recordFile);
			OutputStream out = connection.getOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
			int code = connection.getResponseCode();
			LogFactory.get().i(AudioRecorderActivity.class, "Recording uploaded, answer " + code);
			// Any other code counts as a failure, 3xx included.
			return code >= 200 && code < 300;
		} catch (IOException e) {
			LogFactory.get().e(AudioRecorderActivity.class, "Fail to upload the recording", e);
			return false;
		} finally {
			// Runs on every path, the successful return included, so the file stream is closed and
			// the connection released each time.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogFactory.get().w(AudioRecorderActivity.class, "Fail to close the recording", e);
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
