package com.norvazo.logging;

import java.util.HashMap;

/**
 * The app's logging interface. LogFactory.get() hands out the shared
 * implementation (FilesLogger).
 */
public interface Log {

	void i(Class<?> clazz, String msg);

	void w(Class<?> clazz, String msg);

	void w(Class<?> clazz, String msg, Throwable tr);

	void e(Class<?> clazz, String msg);

	void e(Class<?> clazz, String msg, Throwable tr);

	/**
	 * Updates the logger's parameters from string pairs.
	 */
	void updateParams(HashMap<String, String> params);
}
