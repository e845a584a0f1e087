package com.norvazo.logging;

import android.content.Context;

/**
 * Hands out the one shared logger (a FilesLogger, created on first use) and
 * keeps the context getter the logger uses to find its folder.
 */
public class LogFactory {

	private static volatile Log log;

	private static volatile ContextGetter contextGetter;

	private LogFactory() {
	}

	/**
	 * @return the shared logger, created lazily and only once
	 */
	public static Log get() {
		Log result = log;
		if (result == null) {
			synchronized (LogFactory.class) {
				result = log;
				if (result == null) {
					result = new FilesLogger();
					log = result;
				}
			}
		}
		return result;
	}

	public static void setContextGetter(ContextGetter getter) {
		contextGetter = getter;
	}

	/**
	 * @return the context from the getter, or null while no getter is set
	 */
	public static Context getContext() {
		ContextGetter getter = contextGetter;
		return getter == null ? null : getter.getContext();
	}

	/**
	 * Takes the wanted level (android.util.Log levels, 4 = INFO). The files
	 * logger writes every level, so the level is not used.
	 */
	public static void setLogLevel(int level) {
	}
}
