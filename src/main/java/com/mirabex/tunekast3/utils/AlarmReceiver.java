package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.norvazo.logging.LogFactory;

import roboguice.RoboGuice;

/**
 * Receives the alarms AlarmSetup.startWaitPediod schedules. The pre-alarm sets the preference
 * EXTRA_START_APP_ONE_MINUTE_BEFORE, the alarm sets EXTRA_START_APP_AND_PLAY_ALARM and marks the
 * stored set-up as started by the alarm and not yet played; both then start SplashActivity, which
 * reads the preference. An alarm that was turned off or replaced since is ignored.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A missing extra reads as -1. It is then compared with the last code the stored set-up
		// scheduled.
		int requestCode = intent.getIntExtra(AlarmSetup.EXTRA_REQUEST_CODE, -1);
		// A receiver is not injected, so the storage is taken from the application's injector.
		StorageDAO storageDAO = RoboGuice.getBaseApplicationInjector((Application) context.getApplicationContext())
				.getInstance(StorageDAO.class);
		AlarmSetup alarmSetup = (AlarmSetup) storageDAO.restoreData(AlarmSetup.class);
		// Ends here both when the alarm was turned off and when a newer schedule replaced this
		// request code.
		if (!alarmSetup.isAlarmSet() || alarmSetup.getLastPendingIntentCode() != requestCode) {
			LogFactory.get().i(AlarmReceiver.class, "ignore " + action + ", code " + requestCode);
			return;
		}
		LogFactory.get().i(AlarmReceiver.class, action + ", code " + requestCode);
		if (AlarmSetup.ACTION_PRE_ALARM.equals(action)) {
			// Uses commit, not apply: the flag is written before SplashActivity starts and reads
			// it.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(MainActivity.EXTRA_START_APP_ONE_MINUTE_BEFORE, true).commit();
		} else if (AlarmSetup.ACTION_ALARM.equals(action)) {
			// Uses commit, not apply: the flag is written before SplashActivity starts and reads
			// it.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(MainActivity.EXTRA_START_APP_AND_PLAY_ALARM, true).commit();
			alarmSetup.setAlarmSetExternal(true);
			alarmSetup.setAlarmPlayed(false);
			alarmSetup.setNeedPlayRadion(true);
			// Saved before the activity starts, so the new flags are already stored when it runs.
			storageDAO.backupData(AlarmSetup.class, alarmSetup);
		} else {
			// Any other action sets no flag and does not start the app.
			return;
		}
		Intent start = new Intent(context, SplashActivity.class);
		// Needed because a receiver's context is not an Activity.
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(start);
	}
}
