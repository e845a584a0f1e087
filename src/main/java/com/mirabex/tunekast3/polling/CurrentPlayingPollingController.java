package com.mirabex.tunekast3.polling;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.utils.EmptyRunnable;
import com.norvazo.logging.LogFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the now-playing feed on its own timer, at the interval the feed asks for (or
 * DEFAULT_POLL_INTERVAL), from the URL the feed names. When the feed changed it becomes the model
 * and the UI adapter hears of it. The model is never null: without data it is an empty feed.
 */
public class CurrentPlayingPollingController {

	/** Seconds between polls when the feed names no interval. */
	public static final int DEFAULT_POLL_INTERVAL = 30;

	/**
	 * Starts as an empty feed so getModel never returns null.
	 */
	private CurrentMaster model = new CurrentMaster();
	private String pollUrl;
	private Timer timer;
	private CurrentMasterModelAdapter modelAdapter;
	private UIAdapter<CurrentMaster> uiAdapter;

	public synchronized CurrentMaster getModel() {
		return model;
	}

	/**
	 * @param model the feed now shown; null stands for an empty feed. Its poll URL, when it has
	 *              one, is polled from now on.
	 */
	public synchronized void setModel(CurrentMaster model) {
		this.model = model != null ? model : new CurrentMaster();
		// An empty feed or one without a poll URL keeps the URL polled so far.
		if (!TextUtils.isEmpty(this.model.getPollUrl())) {
			pollUrl = this.model.getPollUrl();
		}
	}

	/**
	 * (Re)starts polling; a running timer is stopped first.
	 *
	 * @param afterInterval true to poll first after one interval (the model is fresh), false to
	 *                      poll at once
	 */
	public synchronized void start(CurrentMasterModelAdapter modelAdapter, UIAdapter<CurrentMaster> uiAdapter, boolean afterInterval) {
		// Only one timer runs at a time. The old timer's pending poll is cancelled.
		finish();
		this.modelAdapter = modelAdapter;
		this.uiAdapter = uiAdapter;
		// The timer runs on a daemon thread, so the timer alone does not keep the process alive.
		timer = new Timer("CurrentMasterPolling", true);
		schedule(timer, afterInterval ? getIntervalMillis() : 0);
	}

	/**
	 * Stops polling; a poll under way finishes without telling the UI.
	 */
	public synchronized void finish() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private long getIntervalMillis() {
		int interval = model.getPollInterval() > 0 ? model.getPollInterval() : DEFAULT_POLL_INTERVAL;
		// The interval is read from the current model each cycle, so a feed can change the pace. A
		// poll value of 10 gives 10,000 ms, and 0 or a missing value gives 30,000 ms. The long
		// multiply cannot overflow int.
		return interval * 1000L;
	}

	private void schedule(final Timer owner, long delay) {
		owner.schedule(new TimerTask() {
			@Override
			public void run() {
				poll(owner);
			}
		}, delay);
	}

	/**
	 * One poll on the timer thread, then the next is scheduled unless polling was stopped or
	 * restarted meanwhile.
	 */
	private void poll(Timer owner) {
		String url;
		CurrentMaster current;
		CurrentMasterModelAdapter adapter;
		UIAdapter<CurrentMaster> ui;
		// State is copied under the lock and the download runs outside it, so getModel and
		// setModel never wait on the network.
		synchronized (this) {
			if (timer != owner) {
				return;
			}
			url = pollUrl;
			current = model;
			adapter = modelAdapter;
			ui = uiAdapter;
		}

		if (TextUtils.isEmpty(url)) {
			LogFactory.get().w(CurrentPlayingPollingController.class, "No poll URL for the current master");
		} else {
			CurrentMaster fresh = adapter.load(url);
			if (fresh != null && adapter.isChanged(current, fresh)) {
				synchronized (this) {
					// Polling may have been stopped or restarted during the download, and then the
					// fresh feed is dropped.
					if (timer != owner) {
						return;
					}
					setModel(fresh);
				}
				adapter.preloadImage(fresh);
				ui.updateUI(fresh, EmptyRunnable.get());
			}
		}

		synchronized (this) {
			// A cancelled Timer refuses new tasks, so only the timer still current reschedules. An
			// empty URL still reschedules, so a later model that names one gets polled.
			if (timer == owner) {
				schedule(owner, getIntervalMillis());
			}
		}
	}
}
