package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Base of the app's context-registered receivers. A second register is ignored, and an unregister
 * without a register does nothing; unregistering uses the context the receiver was registered on.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {

	private Context registeredContext;

	public synchronized void registerReceiver(Context context, IntentFilter filter) {
		if (registeredContext == null) {
			register(context, this, filter);
			// The context is recorded only after register returns, so a register that throws
			// leaves the receiver free to register again.
			registeredContext = context;
		}
	}

	/**
	 * @param context the caller's context; the receiver is removed from the one it was registered on
	 */
	public synchronized void unregisterReceiver(Context context) {
		if (registeredContext != null) {
			try {
				// Android requires unregistering on the context used to register.
				registeredContext.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				// already gone with its context
			}
			// This is cleared even when the receiver was already gone, so a later register goes
			// through.
			registeredContext = null;
		}
	}

	/**
	 * Registers for the app's own broadcasts; from API 33 on the receiver is marked not exported,
	 * as targets of API 34 and later require a flag.
	 */
	static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// Context.RECEIVER_NOT_EXPORTED exists only from API 33.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
}
