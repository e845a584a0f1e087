package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Environment;

import com.google.inject.Singleton;

import java.io.File;

/**
 * External storage ("SD card") helpers for the alarm recordings.
 */
@Singleton
public class CardUtils {

	public boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return the file in the alarm recordings folder (created when missing), e.g. preAmarm.mp3
	 */
	public File getPathToAlarmsDir(Context context, String fileName) {
		// This is null when external storage is unavailable; the internal files folder is used
		// then.
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		File folder = new File(root, "alarms");
		// mkdirs returns false when the folder already exists, so its result is not checked.
		folder.mkdirs();
		return new File(folder, fileName);
	}
}
