package com.mirabex.tunekast3.utils;

/**
 * A shared Runnable that does nothing.
 */
public class EmptyRunnable implements Runnable {

	private static final EmptyRunnable INSTANCE = new EmptyRunnable();

	private EmptyRunnable() {
	}

	/**
	 * Use this where a callback must not be null; one instance serves every caller.
	 */
	public static Runnable get() {
		return INSTANCE;
	}

	@Override
	public void run() {
	}
}
