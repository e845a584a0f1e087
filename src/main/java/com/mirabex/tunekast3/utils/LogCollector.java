package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Debug;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.norvazo.logging.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the log files of FilesLogger (external files/logs), and optionally a heap dump, into one
 * zip for mailing, and remembers the last zip that was sent.
 */
@Singleton
public class LogCollector {

	private static final String SHARED_LAST_SENT_LOG = "SHARED_LAST_SENT_LOG";

	private final Application application;

	@Inject
	public LogCollector(Application application) {
		this.application = application;
	}

	private File getRoot() {
		File root = application.getExternalFilesDir(null);
		// getExternalFilesDir is null when external storage is unavailable; the internal files
		// folder then holds the logs and zips.
		return root != null ? root : application.getFilesDir();
	}

	/**
	 * @return the zip with the current logs (and a heap dump when asked), or null when it could not
	 *         be written
	 */
	public synchronized File saveLog(boolean withHprof) {
		File logsFolder = new File(getRoot(), "logs");
		File outFolder = new File(getRoot(), "saved_logs");
		outFolder.mkdirs();
		// Names are only unique to the second. The method is synchronized so two calls in the same
		// second never write one file together; the later call replaces the earlier zip.
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File hprof = null;
		if (withHprof) {
			hprof = new File(outFolder, "heap_" + stamp + ".hprof");
			try {
				// A failed heap dump only leaves the heap out of the zip; the logs are still
				// packed.
				Debug.dumpHprofData(hprof.getAbsolutePath());
			} catch (Exception e) {
				LogFactory.get().w(LogCollector.class, "no heap dump", e);
				hprof = null;
			}
		}
		File zip = new File(outFolder, "logs_" + stamp + ".zip");
		ZipOutputStream output = null;
		try {
			output = new ZipOutputStream(new FileOutputStream(zip));
			// This is null when the logs folder is missing; the zip then holds no log entries.
			File[] logs = logsFolder.listFiles();
			if (logs != null) {
				for (File log : logs) {
					if (log.isFile()) {
						addToZip(output, log);
					}
				}
			}
			if (hprof != null && hprof.exists()) {
				addToZip(output, hprof);
			}
		} catch (IOException e) {
			LogFactory.get().e(LogCollector.class, "can't save logs", e);
			// A partly written zip stays on disk but is not returned.
			zip = null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					LogFactory.get().w(LogCollector.class, "can't close log zip", e);
				}
			}
			if (hprof != null) {
				// The heap dump is only needed inside the zip, so it is removed whether or not the
				// zip succeeded.
				hprof.delete();
			}
		}
		return zip;
	}

	private static void addToZip(ZipOutputStream output, File file) throws IOException {
		// Entries are flat, named by file name only.
		output.putNextEntry(new ZipEntry(file.getName()));
		InputStream input = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
		} finally {
			input.close();
		}
		output.closeEntry();
	}

	/**
	 * Remembers the file as the last one sent, for sending it again.
	 */
	public void addToSentLogs(File file) {
		if (file != null) {
			getPreferences().edit().putString(SHARED_LAST_SENT_LOG, file.getAbsolutePath()).commit();
		}
	}

	/**
	 * @return the last file sent, or null when there is none
	 */
	public File getLastSentLog() {
		String path = getPreferences().getString(SHARED_LAST_SENT_LOG, null);
		if (path == null) {
			return null;
		}
		File file = new File(path);
		// A zip deleted since it was sent reads as none.
		return file.exists() ? file : null;
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(application);
	}
}
