package com.mirabex.tunekast3.utils.smartlog;

import com.google.inject.Singleton;
import com.norvazo.logging.LogFactory;

/**
 * A short diagnostic log of the screens' lifecycle and of ad events, written to the app log.
 */
@Singleton
public class SmartLog {

	/**
	 * Writes the message at info level, with SmartLog as the source class.
	 */
	public void i(String message) {
		LogFactory.get().i(SmartLog.class, message);
	}
}
