package com.mirabex.media;

import android.util.Pair;

/**
 * Reports whether the engine's native code is usable. The engine runs on android.media.MediaPlayer
 * and has no native library of its own, so it is always ready.
 */
public class LibraryLoader {

	private LibraryLoader() {
	}

	/**
	 * @return (true, null) when loaded; (false, cause) otherwise
	 */
	public static Pair<Boolean, Throwable> testIsNativeLibraryLoaded() {
		// Always reports loaded, because there is no native library that could fail to load, so
		// the cause is always null.
		return Pair.create(Boolean.TRUE, (Throwable) null);
	}
}
