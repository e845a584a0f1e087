package com.mirabex.tunekast3.activities.utils;

import android.os.Handler;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.HandlerWrapper;

import java.util.Calendar;

/**
 * Keeps the main screen's alarm strip up to date. Each run shows the time left until the alarm's
 * pre-start time (rolled over to tomorrow once passed, rounded up to the minute) and, while an
 * alarm is set, runs again a second later on the activity's handler. Each run replaces the
 * pending tick, so posting it again does not start a second chain, and the chain ends once the
 * activity is closed. With no alarm and no sleep timer the strip is hidden; a sleep timer alone
 * leaves the strip as MainActivity filled it.
 */
public class TimerViewSetup implements Runnable {

	private static final long TICK_MS = 1000;

	private final MainActivity activity;

	/**
	 * A fixed Runnable object gives removeCallbacks(tick) the same identity each time, so it finds
	 * the one pending post and only one tick chain exists.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			TimerViewSetup.this.run();
		}
	};

	public TimerViewSetup(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AlarmSetup alarmSetup = activity.getAlarmSetup();
		if (alarmSetup == null || activity.isClosed() || activity.timerLayout == null) {
			return;
		}

		if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()) {
			long now = System.currentTimeMillis();
			Calendar alarm = Calendar.getInstance();
			alarm.setTimeInMillis(now);
			alarm.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
			alarm.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
			alarm.set(Calendar.SECOND, 0);
			alarm.set(Calendar.MILLISECOND, 0);
			// With "<", a pre-start equal to now stays today and shows 0:00. A pre-start already
			// passed counts toward tomorrow: at 22:30 with pre-start 06:00 the target is 06:00 the
			// next day.
			if (alarm.getTimeInMillis() < now) {
				alarm.add(Calendar.DAY_OF_MONTH, 1);
			}
			// Rounds up to whole minutes: 61 000 ms left gives (61 000 + 59 999) / 60 000 = 2, and
			// 0 ms gives 0.
			long minutesLeft = (alarm.getTimeInMillis() - now + 59999) / 60000;
			// The largest value is just under a day, which rounds up to 1440 minutes and shows as
			// 0:00 because of % 24.
			int hours = (int) (minutesLeft / 60) % 24;
			int minutes = (int) (minutesLeft % 60);

			activity.timerTextHit.setText(activity.getString(R.string.main_timer_alarm_hint));
			activity.timerTextLabel.setText(activity.getString(R.string.main_timer_alarm_label));
			activity.timerTextTimer.setText(String.format(activity.getString(R.string.main_timer_alarm_timer), hours, minutes));
			activity.timerLayout.setVisibility(View.VISIBLE);

			HandlerWrapper handlerWrapper = activity.getHandler();
			if (handlerWrapper != null) {
				Handler handler = handlerWrapper.getHandler();
				// Removing the pending tick before posting keeps a run started from elsewhere from
				// adding a second chain.
				handler.removeCallbacks(tick);
				handler.postDelayed(tick, TICK_MS);
			}
		} else if (alarmSetup.getShutdownDelay() == -1) {
			activity.timerLayout.setVisibility(View.GONE);
		}
	}
}
