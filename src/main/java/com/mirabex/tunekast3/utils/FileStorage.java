package com.mirabex.tunekast3.utils;

import com.norvazo.logging.LogFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File-name helpers for stored downloads.
 */
public class FileStorage {

	private FileStorage() {
	}

	/**
	 * @return the SHA-1 of the UTF-8 text as 40 lower-case hex digits, or null for null text
	 */
	public static String getSHA_1(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder result = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// b & 0xff gives 0..255, so each byte prints as exactly two digits; for example,
				// byte -1 prints as ff.
				result.append(String.format("%02x", b & 0xff));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			LogFactory.get().e(FileStorage.class, "no SHA-1", e);
		} catch (UnsupportedEncodingException e) {
			LogFactory.get().e(FileStorage.class, "no UTF-8", e);
		}
		// Reached only when SHA-1 or UTF-8 is unavailable, so callers must handle null.
		return null;
	}
}
