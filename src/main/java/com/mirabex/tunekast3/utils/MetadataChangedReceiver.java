package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norvazo.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes now-playing metadata (MediaPlayerService.METADATA_RECEIVED) on to the live now-playing
 * block. The extra "CurrentMasterIntentType" says what arrived: 0 stream data, 1 a breaking news
 * item (its JSON under "BREAING_NEWS_DATA", whose "line2" and "line3" become the block's two text
 * lines), 2 the end of the news. The block is whatever CurrentMasterAccess was linked last with
 * setCurrentMasterAccess; nothing is passed while it is closed or has no page yet.
 */
public class MetadataChangedReceiver extends TunekastReceiver {

	/**
	 * The now-playing block as the receiver sees it (CurrentMasterFactory).
	 */
	public interface CurrentMasterAccess {
		boolean isUIReady();

		boolean isClosed();

		void updateUi(String line2, String line3, int intentType);

		void startTimerForText();

		void cancelTimerForText();
	}

	private static final String EXTRA_INTENT_TYPE = "CurrentMasterIntentType";

	private static final String EXTRA_BREAKING_NEWS_DATA = "BREAING_NEWS_DATA";

	private static final int TYPE_BREAKING_NEWS_FINISH = 2;

	/**
	 * The block is rebuilt on every poll and owned by the content list, while the receiver belongs
	 * to MainActivity; the link is kept here, so the newest block is found by every receiver. Only
	 * this link holds the block (the list keeps its views, not the factory), so it is held strongly
	 * and dropped when the main screen's receiver is unregistered.
	 */
	private static CurrentMasterAccess currentMasterAccess;

	/**
	 * Links the live now-playing block. Call it each time a CurrentMasterFactory is created; the
	 * latest one wins.
	 */
	public static synchronized void setCurrentMasterAccess(CurrentMasterAccess access) {
		currentMasterAccess = access;
	}

	private static synchronized CurrentMasterAccess getCurrentMasterAccess() {
		return currentMasterAccess;
	}

	@Override
	public synchronized void unregisterReceiver(Context context) {
		super.unregisterReceiver(context);
		// After this, any broadcast still delivered finds no block and is ignored.
		setCurrentMasterAccess(null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Read once, so a relink during this call does not switch blocks halfway through.
		CurrentMasterAccess access = getCurrentMasterAccess();
		// A block that was closed, or one that has no page yet, gets nothing.
		if (access == null || access.isClosed() || !access.isUIReady()) {
			return;
		}

		// A missing extra reads as 0, which means stream data.
		int intentType = intent.getIntExtra(EXTRA_INTENT_TYPE, 0);
		if (intentType == TYPE_BREAKING_NEWS_FINISH) {
			// End of news restarts the block's own text timer; no JSON is read for it.
			access.startTimerForText();
			return;
		}

		String data = intent.getStringExtra(EXTRA_BREAKING_NEWS_DATA);
		// Any type with no JSON under this key stops here.
		if (TextUtils.isEmpty(data)) {
			return;
		}

		try {
			JSONObject json = new JSONObject(data);
			// The timer is stopped only after the JSON parsed, so bad data leaves it running.
			access.cancelTimerForText();
			// A missing line shows as empty text.
			access.updateUi(json.optString("line2", ""), json.optString("line3", ""), intentType);
		} catch (JSONException e) {
			LogFactory.get().e(MetadataChangedReceiver.class, "Bad metadata: " + data, e);
		}
	}
}
