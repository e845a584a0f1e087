package com.mirabex.tunekast3;

import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/**
 * The URL or path a media player was given, for the tests' media info providers.
 */
public final class DataSources {

	private DataSources() {
	}

	/** The URL a player was given (DataSource keeps it private). */
	public static String urlOf(DataSource dataSource) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return (String) field.get(dataSource);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
