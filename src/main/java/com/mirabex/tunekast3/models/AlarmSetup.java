package com.mirabex.tunekast3.models;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mirabex.tunekast3.activities.ActivatedAlarmActivity;
import com.mirabex.tunekast3.utils.AlarmReceiver;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.norvazo.logging.LogFactory;

import java.io.Serializable;
import java.util.Calendar;

import roboguice.RoboGuice;

/**
 * The alarm clock and sleep timer set-up (stored by StorageDAO), with the helpers that schedule
 * the alarm: one minute before the alarm time the app is started to get ready (pre-alarm), at the
 * alarm time it is started to play the alarm. Both go through AlarmReceiver.
 */
public class AlarmSetup implements Serializable {

	/**
	 * Changing this makes copies serialized under the old value fail to read back.
	 */
	private static final long serialVersionUID = 1L;

	/** Broadcast action of the pre-alarm, one minute before the alarm */
	public static final String ACTION_PRE_ALARM = "com.mirabex.SAMPLE_STATION.PRE_ALARM";
	/** Broadcast action of the alarm */
	public static final String ACTION_ALARM = "com.mirabex.SAMPLE_STATION.ALARM";
	/** Extra with the request code the alarm was scheduled with */
	public static final String EXTRA_REQUEST_CODE = "EXTRA_ALARM_REQUEST_CODE";

	/** ms the pre-alarm comes before the alarm */
	public static final long PRE_ALARM_TIME = 60 * 1000L;

	private boolean alarmSet = false;
	private boolean alarmSetExternal = false;
	private boolean alarmPlayed = false;
	private boolean needPlayRadio = false;
	/**
	 * The alarm time defaults to 07:00, and the pre-start time starts equal to it.
	 */
	private int alarmHour = 7;
	private int alarmMinute = 0;
	private int preStartHour = 7;
	private int preStartMinute = 0;
	/** ms of the sleep timer, -1 for none */
	private long shutdownDelay = -1;
	private long shutdownSetTime = 0;
	private boolean useGPS = false;
	/** 0 beep then radio, 1 the own recording then radio */
	private int preAlarmType = 0;
	/** 0..1 */
	private float alarmVolume = 1f;
	private int lastPendingIntentCode = 0;

	public boolean isAlarmSet() {
		return alarmSet;
	}

	public void setAlarmSet(boolean alarmSet) {
		this.alarmSet = alarmSet;
	}

	/**
	 * @return true when the app was started by the alarm
	 */
	public boolean isAlarmSetExternal() {
		return alarmSetExternal;
	}

	public void setAlarmSetExternal(boolean alarmSetExternal) {
		this.alarmSetExternal = alarmSetExternal;
	}

	public boolean isAlarmPlayed() {
		return alarmPlayed;
	}

	public void setAlarmPlayed(boolean alarmPlayed) {
		this.alarmPlayed = alarmPlayed;
	}

	public boolean isNeedPlayRadio() {
		return needPlayRadio;
	}

	public void setNeedPlayRadion(boolean needPlayRadio) {
		this.needPlayRadio = needPlayRadio;
	}

	public int getAlarmHour() {
		return alarmHour;
	}

	public void setAlarmHour(int alarmHour) {
		this.alarmHour = alarmHour;
	}

	public int getAlarmMinute() {
		return alarmMinute;
	}

	public void setAlarmMinute(int alarmMinute) {
		this.alarmMinute = alarmMinute;
	}

	/**
	 * @return hour the alarm goes off next (the alarm time, or the snooze time)
	 */
	public int getPreStartHour() {
		return preStartHour;
	}

	public void setPreStartHour(int preStartHour) {
		this.preStartHour = preStartHour;
	}

	public int getPreStartMinute() {
		return preStartMinute;
	}

	public void setPreStartMinute(int preStartMinute) {
		this.preStartMinute = preStartMinute;
	}

	public long getShutdownDelay() {
		return shutdownDelay;
	}

	public void setShutdownDelay(long shutdownDelay) {
		this.shutdownDelay = shutdownDelay;
	}

	public long getShutdownSetTime() {
		return shutdownSetTime;
	}

	public void setShutdownSetTime(long shutdownSetTime) {
		this.shutdownSetTime = shutdownSetTime;
	}

	public boolean isUseGPS() {
		return useGPS;
	}

	public void setUseGPS(boolean useGPS) {
		this.useGPS = useGPS;
	}

	public int getPreAlarmType() {
		return preAlarmType;
	}

	public void setPreAlarmType(int preAlarmType) {
		this.preAlarmType = preAlarmType;
	}

	public float getAlarmVolume() {
		return alarmVolume;
	}

	public void setAlarmVolume(float alarmVolume) {
		this.alarmVolume = alarmVolume;
	}

	public int getLastPendingIntentCode() {
		return lastPendingIntentCode;
	}

	public void setLastPendingIntentCode(int lastPendingIntentCode) {
		this.lastPendingIntentCode = lastPendingIntentCode;
	}

	/**
	 * @param base the time to count from; null for now
	 * @return wall-clock ms of the next hour:minute after the base (today or tomorrow)
	 */
	public static long getNextAlarmTime(int hour, int minute, Calendar base) {
		// Both calendars are copies, so the caller's base is never changed.
		Calendar now = base != null ? (Calendar) base.clone() : Calendar.getInstance();
		Calendar next = (Calendar) now.clone();
		// Calendar is lenient by default, so hour 24 or minute 60 rolls into the next day or hour
		// instead of throwing.
		next.set(Calendar.HOUR_OF_DAY, hour);
		next.set(Calendar.MINUTE, minute);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// A time equal to the base counts as passed. E.g. base 07:30:20 with 7:30 gives 07:30:00,
		// not after the base, so the result is 07:30 tomorrow.
		if (!next.after(now)) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		return next.getTimeInMillis();
	}

	/**
	 * Schedules the alarm for the wall-clock time alarmTime (see getNextAlarmTime), and the
	 * pre-alarm one minute before it when that is still ahead. A later call with the same request
	 * code replaces them. AlarmReceiver acts only while the stored set-up is set and has this code.
	 */
	public static void startWaitPediod(Context context, int hour, int minute, long alarmTime, int requestCode) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// E.g. alarmTime 07:00:00.000 puts the pre-alarm at 06:59:00.000.
		long preAlarmTime = alarmTime - PRE_ALARM_TIME;
		// With a minute or less left, only the alarm itself is scheduled.
		if (preAlarmTime > System.currentTimeMillis()) {
			setAlarm(alarmManager, preAlarmTime, createPendingIntent(context, ACTION_PRE_ALARM, requestCode));
		}
		setAlarm(alarmManager, alarmTime, createPendingIntent(context, ACTION_ALARM, requestCode));
		LogFactory.get().i(AlarmSetup.class, "alarm " + hour + ":" + minute + " at " + alarmTime + ", code " + requestCode);
	}

	private static PendingIntent createPendingIntent(Context context, String action, int requestCode) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(action);
		// The system tells PendingIntents apart by request code and action, not by extras; the
		// code also goes in the extra so the receiver can read it.
		intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
		// A later call with the same code and action replaces the extras of the earlier
		// PendingIntent.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// FLAG_IMMUTABLE exists from API 23; from API 31 every PendingIntent must state
			// whether it is mutable.
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getBroadcast(context, requestCode, intent, flags);
	}

	private static void setAlarm(AlarmManager alarmManager, long time, PendingIntent intent) {
		// From KitKat, set() may be batched and delivered late, so setExact keeps the alarm on
		// time. RTC_WAKEUP counts wall-clock ms and wakes the device.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, intent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, intent);
		}
	}

	/**
	 * Opens the alarm screen with the weather page alarmUrl and marks the stored alarm as played.
	 *
	 * @param newTask true to start it in a new task
	 */
	public static void openAlarmActivity(Context context, String alarmUrl, boolean newTask) {
		StorageDAO storageDAO = RoboGuice.getBaseApplicationInjector((Application) context.getApplicationContext())
				.getInstance(StorageDAO.class);
		AlarmSetup alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
		// Saved before the screen starts, so the played flag is stored even if startActivity
		// throws.
		alarmSetup.setAlarmPlayed(true);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);

		Intent intent = new Intent(context, ActivatedAlarmActivity.class);
		intent.putExtra("alarm_url", alarmUrl);
		// A context that is not an Activity, such as a receiver, needs FLAG_ACTIVITY_NEW_TASK to
		// start an activity, so it is added there whatever newTask says.
		if (newTask || !(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
