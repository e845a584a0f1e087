package com.norvazo.utils;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * @return true when the string is not null and not empty
	 */
	public static boolean isNotEmpty(String value) {
		return value != null && value.length() > 0;
	}

	/**
	 * @return true when both are null or both hold the same text
	 */
	public static boolean equals(String first, String second) {
		if (first == null) {
			return second == null;
		}
		return first.equals(second);
	}
}
