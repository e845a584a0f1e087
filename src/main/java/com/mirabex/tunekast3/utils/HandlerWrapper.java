package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Posts work to a Handler on behalf of one owner. A runnable is dropped when it comes up to run
 * after dispoce() was called or while the owner (a ClosableEntity) reports isClosed().
 */
public class HandlerWrapper {

	private final Handler handler;
	private final Object owner;
	/**
	 * volatile because dispoce may run on a different thread from the one running the guards.
	 */
	private volatile boolean disposed = false;

	/**
	 * @param context the owner's context (not used; the callers pass it)
	 * @param owner a ClosableEntity, or any other object (such as an Activity) that is never
	 *              treated as closed
	 */
	public HandlerWrapper(Context context, Handler handler, Object owner) {
		this.handler = handler;
		this.owner = owner;
	}

	public boolean post(Runnable runnable) {
		// Returns false, as the Handler does when nothing was queued.
		if (disposed) {
			return false;
		}
		// The runnable is wrapped so the disposed and closed checks also run when the work comes
		// up, not only now.
		return handler.post(new Guard(runnable));
	}

	public boolean postDelayed(Runnable runnable, long delayMillis) {
		if (disposed) {
			return false;
		}
		return handler.postDelayed(new Guard(runnable), delayMillis);
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Drops everything still queued and everything posted from now on. The Handler itself is left
	 * alone, since other wrappers may share it.
	 */
	public void dispoce() {
		disposed = true;
	}

	private boolean isOwnerClosed() {
		return owner instanceof ClosableEntity && ((ClosableEntity) owner).isClosed();
	}

	/** Checks the owner just before the work runs. */
	private class Guard implements Runnable {
		private final Runnable runnable;

		Guard(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void run() {
			if (disposed || isOwnerClosed()) {
				return;
			}
			runnable.run();
		}
	}
}
