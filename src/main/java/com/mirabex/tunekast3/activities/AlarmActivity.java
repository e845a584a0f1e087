/*
 * Alarm set-up screen that holds one AlarmSetup in memory: onLoad and onRestore read it from
 * StorageDAO, the button and seek-bar listeners change it and call updateUi to redraw, and onSave
 * stops any recording or playback, reschedules the alarm if its time changed, and stores it.
 * Recording and playback are each tracked by a field that is non-null only while active, and
 * updateUi marks their buttons from that. The sleep timer lives in static fields so it keeps
 * running after the screen closes, and it reads the stored set-up back when it fires.
 */
package com.mirabex.tunekast3.activities;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.CardUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;

import java.io.File;
import java.util.Calendar;

import roboguice.inject.InjectView;

/**
 * Alarm set-up: alarm on/off, time, volume, spoken weather, the pre-alarm sound (0 = radio with
 * the beep as fallback, 1 = the recording made here, preAmarm.mp3 in the alarms directory) and
 * the sleep timer. Reads and stores AlarmSetup through StorageDAO; switching the alarm on, or
 * changing its time while it is on, schedules it with AlarmSetup.startWaitPediod under a new
 * request code, the way snooze does.
 */
public class AlarmActivity extends BaseAdActivity {

	/**
	 * Both startRecording and startPlaying resolve this name in the alarms directory through
	 * cardUtils, so playback finds the file that was recorded.
	 */
	public static final String ALARM_FILE_NAME = "preAmarm.mp3";

	/** The longest pre-alarm recording. */
	public static final int MAX_RECORD_SECONDS = 30;

	/**
	 * The sleep choices and updateUi both compare the stored delay against multiples of this, e.g.
	 * 30 minutes is 1800000 ms.
	 */
	private static final long MINUTE_MS = 60 * 1000L;

	/** The pending sleep-timer stop; it outlives this screen, the radio goes on playing. */
	private static final Handler sleepHandler = new Handler(Looper.getMainLooper());
	/**
	 * The SleepTimer waiting on sleepHandler, or null. It is static so a later instance of this
	 * screen can remove it before posting a new one; run() clears it when it fires.
	 */
	private static Runnable sleepTimer;

	@Inject
	private CardUtils cardUtils;

	@InjectView(R.id.header_back_button)
	private Button headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.alarm_on_off_button)
	private View onOffButton;

	@InjectView(R.id.alarm_hour_up_button)
	private View hourUpButton;

	@InjectView(R.id.alarm_hour_down_button)
	private View hourDownButton;

	@InjectView(R.id.alarm_minute_up_button)
	private View minuteUpButton;

	@InjectView(R.id.alarm_minute_down_button)
	private View minuteDownButton;

	@InjectView(R.id.alarm_hour_textview)
	private TextView hourTextView;

	@InjectView(R.id.alarm_minute_textview)
	private TextView minuteTextView;

	@InjectView(R.id.alarm_morning_textview)
	private TextView amPmTextView;

	@InjectView(R.id.alarm_volume_seekbar)
	private SeekBar volumeSeekBar;

	@InjectView(R.id.alarm_volume_textiview)
	private TextView volumeTextView;

	@InjectView(R.id.alarm_weather_on_button)
	private View weatherOnButton;

	@InjectView(R.id.alarm_weather_off_button)
	private View weatherOffButton;

	@InjectView(R.id.alarm_pre_off_button)
	private View preOffButton;

	@InjectView(R.id.alarm_pre_custom_button)
	private View preCustomButton;

	@InjectView(R.id.alarm_record_button)
	private View recordButton;

	@InjectView(R.id.alarm_record_progress)
	private ProgressBar recordProgress;

	@InjectView(R.id.alarm_play_button)
	private View playButton;

	@InjectView(R.id.alarm_sleep_off_button)
	private View sleepOffButton;

	@InjectView(R.id.alarm_sleep_30_button)
	private View sleep30Button;

	@InjectView(R.id.alarm_sleep_60_button)
	private View sleep60Button;

	@InjectView(R.id.alarm_sleep_120_button)
	private View sleep120Button;

	/**
	 * Changes stay in memory until backupData is called in setAlarmOn, scheduleAlarm,
	 * setSleepTimer or onSave.
	 */
	private AlarmSetup alarmSetup;

	/** The alarm time changed while the alarm is on: it is scheduled again on save. */
	private boolean timeChanged = false;

	/**
	 * Non-null only between a successful start and stopRecording; the record button toggles on
	 * this.
	 */
	private MediaRecorder recorder;
	/**
	 * Wall-clock start of the recording, used to show elapsed whole seconds on the progress bar.
	 */
	private long recordStartTime;
	/**
	 * Non-null only while the recording is playing back; the play button toggles on this.
	 */
	private MediaPlayer player;

	private final Runnable recordProgressUpdate = new Runnable() {
		@Override
		public void run() {
			// Once stopRecording has nulled the recorder, the next tick does not repost, so the
			// loop ends by itself. Integer division shows whole seconds, e.g. 12700 ms elapsed
			// shows 12.
			if (recorder != null) {
				recordProgress.setProgress((int) ((System.currentTimeMillis() - recordStartTime) / 1000));
				handlerWrapper.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm);

		titleTextView.setText(R.string.alarm_title);
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		onOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAlarmOn(!alarmSetup.isAlarmSet());
			}
		});

		// Each button moves only one field by one step; TimeStep does the wrap-around.
		hourUpButton.setOnClickListener(new TimeStep(1, 0));
		hourDownButton.setOnClickListener(new TimeStep(-1, 0));
		minuteUpButton.setOnClickListener(new TimeStep(0, 1));
		minuteDownButton.setOnClickListener(new TimeStep(0, -1));

		// The bar's 0-100 maps to a volume of 0 to 1, e.g. 75 stores 0.75.
		volumeSeekBar.setMax(100);
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// updateUi calls setProgress, which reports fromUser false; skipping those calls
				// keeps the redraw from writing the volume back again.
				if (fromUser) {
					alarmSetup.setAlarmVolume(progress / 100f);
					updateUi();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		weatherOnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarmSetup.setUseGPS(true);
				updateUi();
			}
		});
		weatherOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarmSetup.setUseGPS(false);
				updateUi();
			}
		});

		preOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarmSetup.setPreAlarmType(0);
				updateUi();
			}
		});
		preCustomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alarmSetup.setPreAlarmType(1);
				updateUi();
			}
		});

		// The bar counts whole seconds, so its maximum matches the recording limit.
		recordProgress.setMax(MAX_RECORD_SECONDS);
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

		// -1 means no sleep timer; the other choices are delays in ms.
		sleepOffButton.setOnClickListener(new SleepChoice(-1));
		sleep30Button.setOnClickListener(new SleepChoice(30 * MINUTE_MS));
		sleep60Button.setOnClickListener(new SleepChoice(60 * MINUTE_MS));
		sleep120Button.setOnClickListener(new SleepChoice(120 * MINUTE_MS));

		updateUi();
	}

	@Override
	protected void onLoad() {
		super.onLoad();
		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
	}

	@Override
	protected void onRestore() {
		super.onRestore();
		alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
	}

	@Override
	protected void onSave() {
		super.onSave();
		// Stopping first releases the microphone and the player before the screen leaves.
		stopRecording();
		stopPlaying();
		// Only a time edited while the alarm is on needs a new schedule. Switching the alarm on
		// already schedules it, and scheduleAlarm resets timeChanged so the same change is not
		// scheduled twice.
		if (timeChanged && alarmSetup.isAlarmSet()) {
			scheduleAlarm();
		}
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
	}

	private void setAlarmOn(boolean on) {
		alarmSetup.setAlarmSet(on);
		// Switching on marks the alarm as not yet played and schedules it (which also stores it);
		// switching off only stores the flag.
		if (on) {
			alarmSetup.setAlarmPlayed(false);
			scheduleAlarm();
		} else {
			storageDAO.backupData(AlarmSetup.class, alarmSetup);
		}
		updateUi();
	}

	/**
	 * Schedules the alarm at its hour and minute under a new request code and stores the set-up;
	 * the pre-start time (the countdown of the main screen) is the alarm time.
	 */
	private void scheduleAlarm() {
		int hour = alarmSetup.getAlarmHour();
		int minute = alarmSetup.getAlarmMinute();
		alarmSetup.setPreStartHour(hour);
		alarmSetup.setPreStartMinute(minute);
		// Each schedule uses the next request code, e.g. 4 becomes 5, and the code is stored
		// before it is passed to startWaitPediod.
		alarmSetup.setLastPendingIntentCode(alarmSetup.getLastPendingIntentCode() + 1);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		timeChanged = false;

		long sleepTime = AlarmSetup.getNextAlarmTime(hour, minute, null);
		AlarmSetup.startWaitPediod(this, hour, minute, sleepTime, alarmSetup.getLastPendingIntentCode());
		LogFactory.get().i(AlarmActivity.class, "Alarm set to " + hour + ":" + minute);
	}

	private void updateUi() {
		int hour = alarmSetup.getAlarmHour();
		// Converts the 24-hour value for display: 0 shows 12 AM, 12 shows 12 PM, 13 shows 1 PM.
		int hour12 = hour % 12 == 0 ? 12 : hour % 12;
		hourTextView.setText(String.valueOf(hour12));
		minuteTextView.setText(String.format("%02d", alarmSetup.getAlarmMinute()));
		amPmTextView.setText(hour < 12 ? R.string.alarm_am : R.string.alarm_pm);

		onOffButton.setSelected(alarmSetup.isAlarmSet());

		// Rounds the stored 0-1 volume to a percent, e.g. 0.5 shows 50 on both the bar and the
		// label.
		int volume = Math.round(alarmSetup.getAlarmVolume() * 100);
		volumeSeekBar.setProgress(volume);
		volumeTextView.setText(volume + "%");

		weatherOnButton.setSelected(alarmSetup.isUseGPS());
		weatherOffButton.setSelected(!alarmSetup.isUseGPS());

		preOffButton.setSelected(alarmSetup.getPreAlarmType() == 0);
		preCustomButton.setSelected(alarmSetup.getPreAlarmType() == 1);

		// An exact match is needed, so a stored delay other than these four leaves every sleep
		// button unselected.
		long delay = alarmSetup.getShutdownDelay();
		sleepOffButton.setSelected(delay == -1);
		sleep30Button.setSelected(delay == 30 * MINUTE_MS);
		sleep60Button.setSelected(delay == 60 * MINUTE_MS);
		sleep120Button.setSelected(delay == 120 * MINUTE_MS);

		recordButton.setSelected(recorder != null);
		playButton.setSelected(player != null);
	}

	/**
	 * Records the pre-alarm sound from the microphone into the alarms directory, for up to
	 * MAX_RECORD_SECONDS.
	 */
	private void startRecording() {
		stopPlaying();
		// Without storage there is no path for the recording, so the user is told and nothing
		// starts.
		if (!cardUtils.isSDCardAvailable()) {
			DialogUtils.showMessageBox(this, getString(R.string.alarm_no_sd_card));
			return;
		}
		File file = cardUtils.getPathToAlarmsDir(this, ALARM_FILE_NAME);
		// Creates the alarms directory so the output path can be opened by the recorder.
		file.getParentFile().mkdirs();

		MediaRecorder mediaRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs the source set before the format, the format before the encoder,
			// and prepare before start.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// At 30000 ms the recorder reports MAX_DURATION_REACHED, and the listener below stops
			// it.
			mediaRecorder.setMaxDuration(MAX_RECORD_SECONDS * 1000);
			mediaRecorder.setOutputFile(file.getAbsolutePath());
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
			LogFactory.get().e(AlarmActivity.class, "Fail to record " + file, e);
			// On any failure the recorder is released and the field stays null, so the screen
			// remains in its not-recording state.
			mediaRecorder.release();
			DialogUtils.showMessageBox(this, getString(R.string.alarm_cant_record));
			return;
		}
		// The field is set only after start succeeded, so stopRecording never stops a recorder
		// that did not start.
		recorder = mediaRecorder;
		recordStartTime = System.currentTimeMillis();
		recordProgress.setProgress(0);
		handlerWrapper.post(recordProgressUpdate);
		updateUi();
	}

	private void stopRecording() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() right after start() leaves no valid file
			LogFactory.get().w(AlarmActivity.class, "Recording too short", e);
		}
		// Release runs even when stop threw, so the microphone is always freed.
		recorder.release();
		recorder = null;
		updateUi();
	}

	/**
	 * Plays the recording once at the alarm volume.
	 */
	private void startPlaying() {
		// A missing card and a missing recording both give the same message.
		File file = cardUtils.isSDCardAvailable() ? cardUtils.getPathToAlarmsDir(this, ALARM_FILE_NAME) : null;
		if (file == null || !file.exists()) {
			DialogUtils.showMessageBox(this, getString(R.string.alarm_cant_plat));
			return;
		}
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(file.getAbsolutePath());
			mediaPlayer.prepare();
			// setVolume takes a 0-1 gain per channel, the same range as the stored alarm volume.
			mediaPlayer.setVolume(alarmSetup.getAlarmVolume(), alarmSetup.getAlarmVolume());
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The player is released when the sound ends, which also resets the play
					// button.
					stopPlaying();
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
			LogFactory.get().e(AlarmActivity.class, "Fail to play " + file, e);
			mediaPlayer.release();
			DialogUtils.showMessageBox(this, getString(R.string.alarm_cant_plat));
			return;
		}
		player = mediaPlayer;
		updateUi();
	}

	private void stopPlaying() {
		if (player == null) {
			return;
		}
		// stop is called only while playing; a player that has completed is just released.
		if (player.isPlaying()) {
			player.stop();
		}
		player.release();
		player = null;
		updateUi();
	}

	/**
	 * Sets the sleep timer: the radio is paused when the delay has passed since now; -1 switches
	 * the timer off.
	 */
	private void setSleepTimer(long delay) {
		alarmSetup.setShutdownDelay(delay);
		// The set time tags this timer; SleepTimer compares it with the stored value to tell
		// whether it is still current.
		alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
		storageDAO.backupData(AlarmSetup.class, alarmSetup);

		// Removing the previous timer leaves only the latest choice pending.
		if (sleepTimer != null) {
			sleepHandler.removeCallbacks(sleepTimer);
			sleepTimer = null;
		}
		if (delay != -1) {
			// The timer is given the DAO and audio controller rather than the screen, so it holds
			// no reference to this activity while it waits.
			sleepTimer = new SleepTimer(storageDAO, audioUiController, alarmSetup.getShutdownSetTime());
			sleepHandler.postDelayed(sleepTimer, delay);
		}
		updateUi();
	}

	/** Pauses the radio when the sleep timer it was made for is still the one set. */
	private static class SleepTimer implements Runnable {

		private final StorageDAO storage;
		private final AudioUiController audio;
		private final long setTime;

		SleepTimer(StorageDAO storage, AudioUiController audio, long setTime) {
			this.storage = storage;
			this.audio = audio;
			this.setTime = setTime;
		}

		@Override
		public void run() {
			// Cleared first so a screen opened later does not try to remove a timer that has
			// already run.
			sleepTimer = null;
			AlarmSetup setup = (AlarmSetup) storage.restoreData(AlarmSetup.class);
			// The stored set-up decides: if the user chose off (-1) or set a newer timer (a
			// different set time) since this one was posted, it does nothing.
			if (setup.getShutdownDelay() == -1 || setup.getShutdownSetTime() != setTime) {
				return;
			}
			LogFactory.get().i(AlarmActivity.class, "Sleep timer: pause the radio");
			if (!audio.isRadioStopped()) {
				audio.onPauseRadio();
			}
			// Storing -1 marks the timer as spent, so the screen shows the sleep timer off.
			setup.setShutdownDelay(-1);
			storage.backupData(AlarmSetup.class, setup);
		}
	}

	private class SleepChoice implements View.OnClickListener {
		private final long delay;

		SleepChoice(long delay) {
			this.delay = delay;
		}

		@Override
		public void onClick(View v) {
			setSleepTimer(delay);
		}
	}

	/** Moves the alarm time by whole hours or minutes, wrapping round the day or the hour. */
	private class TimeStep implements View.OnClickListener {
		private final int hours;
		private final int minutes;

		TimeStep(int hours, int minutes) {
			this.hours = hours;
			this.minutes = minutes;
		}

		@Override
		public void onClick(View v) {
			// Adding 24 or 60 before the modulo keeps a step below zero in range, e.g. hour 0
			// minus 1 gives 23, minute 0 minus 1 gives 59. Minutes do not carry into hours: 59
			// plus 1 gives 0 with the hour unchanged.
			alarmSetup.setAlarmHour((alarmSetup.getAlarmHour() + hours + 24) % 24);
			alarmSetup.setAlarmMinute((alarmSetup.getAlarmMinute() + minutes + 60) % 60);
			timeChanged = true;
			updateUi();
		}
	}
}
