/*
 * Appends query parameters to a base URL one call at a time, using '?' or '&' depending on whether
 * a query already exists, and returns the result through toString.
 */
package com.mirabex.tunekast3.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds "base?a=b&c=d" with URL-encoded names and values; a null value is sent as empty.
 */
public class UrlBuilder {

	private final StringBuilder url;
	private boolean hasQuery;

	private UrlBuilder(String base) {
		url = new StringBuilder(base == null ? "" : base);
		// A base such as "a?x=1" already has a query, so the first add gives "a?x=1&n=v".
		hasQuery = url.indexOf("?") >= 0;
	}

	public static UrlBuilder fromStr(String base) {
		return new UrlBuilder(base);
	}

	public UrlBuilder add(String name, String value) {
		url.append(hasQuery ? '&' : '?');
		hasQuery = true;
		url.append(encode(name)).append('=').append(encode(value));
		return this;
	}

	static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires UTF-8 support, so this unencoded fallback should not occur.
			return value;
		}
	}

	@Override
	public String toString() {
		return url.toString();
	}
}
