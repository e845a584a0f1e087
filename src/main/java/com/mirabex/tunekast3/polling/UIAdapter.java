package com.mirabex.tunekast3.polling;

/**
 * Receives fresh polled data. It may be called off the main thread; callback may be left unrun.
 */
public interface UIAdapter<T> {

	/**
	 * Post any view changes to the main thread, since the caller may not be on it.
	 */
	public void updateUI(T data, Runnable callback);
}
