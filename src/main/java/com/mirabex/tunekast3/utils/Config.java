package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.norvazo.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Per-build settings, read once from assets/config.properties.
 */
@Singleton
public class Config {

	public static final String CONFIG_FILE = "config.properties";

	/**
	 * Stays empty when the file can't be read, so every key then reads as null.
	 */
	private final Properties properties = new Properties();

	@Inject
	public Config(Application application) {
		InputStream input = null;
		try {
			input = application.getAssets().open(CONFIG_FILE);
			properties.load(input);
		} catch (IOException e) {
			// A missing or unreadable file is logged, not thrown, and the app runs with no
			// settings.
			LogFactory.get().e(Config.class, "can't read " + CONFIG_FILE, e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					LogFactory.get().w(Config.class, "can't close " + CONFIG_FILE, e);
				}
			}
		}
	}

	/**
	 * @return the value of the key, or null when the key is absent
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
