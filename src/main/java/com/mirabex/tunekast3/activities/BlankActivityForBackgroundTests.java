package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <br>
 * Activity to check work Tunekast in background from other applications <br>
 * While it is shown Tunekast App is in background; it finishes itself after a timeout.
 */
public class BlankActivityForBackgroundTests extends Activity {

	/** Broadcast action to stop this activity **/
	public static final String BROADCAST_ACTION_STOP = "com.mirabex.SAMPLE_STATION.BROADCAST_ACTION_STOP";

	/** Put to Extra STOP_TYPE for stop type like one of STOP_TYPE_* **/
	public static final String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";

	/** Stop type by default timeout **/
	public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT = 0;

	/** Stop type by timeout of period from now **/
	public static final int STOP_TYPE_BY_TIMEOUT = 1;

	/** Stop type by broadcast **/
	public static final int STOP_TYPE_BY_BROADCAST = 2;

	/** Extra with timeout before stop **/
	public static final String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT";

	/** Default timeout **/
	public static final int DEFAULT_STOP_TIMEOUT = 30000;

	/** Title of activity **/
	private TextView titleTextView;

	/** Called type **/
	private TextView callTypeTextView;

	/** Additional information **/
	private TextView additionalTextView;

	/** Timer for waiting before activity stop **/
	private Timer timer;

	/** Timeout reference **/
	private long timeout;

	/** Finishes the activity on BROADCAST_ACTION_STOP **/
	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank_for_background_tests);
		titleTextView = (TextView) findViewById(R.id.title_text);
		callTypeTextView = (TextView) findViewById(R.id.call_type_text);
		additionalTextView = (TextView) findViewById(R.id.additional_text_view);
		registerReceiver(stopReceiver, new IntentFilter(BROADCAST_ACTION_STOP));
		int type = getIntent().getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT);
		switch (type) {
		// No timer is created for this type, so the activity stays until BROADCAST_ACTION_STOP
		// finishes it.
		case STOP_TYPE_BY_BROADCAST:
			break;
		case STOP_TYPE_BY_TIMEOUT:
			// Falls back to -1 when the extra is missing. The first tick then takes it to -1001,
			// at or below 500, so the activity finishes about one second after start.
			int timeout = getIntent().getIntExtra(EXTRA_STOP_TIMEOUT, -1);
			callTypeTextView.setText("Called for timer (" + timeout / 1000 + ")");
			additionalTextView.setText("Activity will stop after : " + timeout / 1000 + " sec");
			createStopTimer(timeout);
			break;
		default:
			// DEFAULT_STOP_TIMEOUT is in milliseconds. Dividing by 1000 shows seconds, so 30000 is
			// displayed as 30.
			callTypeTextView.setText("Called for default timer (" + DEFAULT_STOP_TIMEOUT / 1000 + ")");
			additionalTextView.setText("Activity will stop after : " + DEFAULT_STOP_TIMEOUT / 1000 + " sec");
			createStopTimer(DEFAULT_STOP_TIMEOUT);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		cancelTimer();
		unregisterReceiver(stopReceiver);
		super.onDestroy();
	}

	/**
	 * Cancel timer
	 **/
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Create timer for stopping activity
	 * 
	 * @param timeBeforeStop
	 *            time before stop activity (from now)
	 **/
	private void createStopTimer(long timeBeforeStop) {
		// Any earlier timer is cancelled first, so calling this again replaces the countdown
		// instead of running two timers that both call finish().
		cancelTimer();
		timeout = timeBeforeStop;
		timer = new Timer("BlankActivityForBackgroundTimer");
		timer.schedule(new TimerTask() {

			// Runs on the timer thread once per second, starting one second after scheduling.
			// Views are only touched through runOnUiThread.
			public void run() {

				timeout = timeout - 1000;
				// Uses 500 rather than 0 as the cut-off, so the last tick finishes even if the
				// start value isn't a multiple of 1000. With 30000 the activity finishes on the
				// 30th tick, when timeout is 0.
				if (timeout <= 500) {
					// the countdown is over: this was its last tick
					cancel();
					runOnUiThread(new Runnable() {

						public void run() {
							CustomToast.showToast(getApplicationContext(), "Stop blank activity -> go foraground");
							finish();
						}
					});
				} else {
					runOnUiThread(new Runnable() {

						public void run() {
							additionalTextView.setText("Activity will stop after : " + timeout / 1000 + " sec");
						}
					});
				}
			}

		}, 1000, 1000);
	}
}
