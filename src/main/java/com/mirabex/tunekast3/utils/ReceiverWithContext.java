package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver that remembers the context it was registered on, so it can unregister itself. A second
 * register is ignored, and an unregister without a register does nothing.
 */
public abstract class ReceiverWithContext extends BroadcastReceiver {

	private Context registeredContext;

	public synchronized void registerReceiver(Context context, IntentFilter filter) {
		if (registeredContext == null) {
			// The context is stored only after register returns, so a register that throws leaves
			// the receiver unregistered and can be retried.
			TunekastReceiver.register(context, this, filter);
			registeredContext = context;
		}
	}

	public synchronized void unregisterReceiver() {
		if (registeredContext != null) {
			try {
				// The receiver must be unregistered on the same context it was registered on.
				registeredContext.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				// already gone with its context
			}
			// The context is cleared even when unregister threw, so the receiver can be registered
			// again.
			registeredContext = null;
		}
	}
}
