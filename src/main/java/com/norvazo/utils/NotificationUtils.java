package com.norvazo.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * Shows short messages to the user.
 */
public class NotificationUtils {

	private NotificationUtils() {
	}

	/**
	 * Posts a toast with the message on the handler, so it may be called from
	 * any thread.
	 */
	public static void showMessage(final Context context, Handler handler,
			final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
