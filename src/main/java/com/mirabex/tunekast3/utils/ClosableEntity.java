package com.mirabex.tunekast3.utils;

/**
 * An owner of pending work; once it is closed, work posted for it is dropped.
 */
public interface ClosableEntity {

	/**
	 * This is checked each time queued work comes up to run, not when it is posted.
	 */
	boolean isClosed();
}
