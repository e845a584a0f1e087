/*
 * Checks FilesLogger writing into log_0.log, log_1.log and log_2.log under the app's external
 * files folder. Its tests cover the level markers, the rotation from file to file when a file
 * outgrows MAX_FILE_SIZE, and the report getLastLogs builds from the previous file's end and the
 * current file. A last test shows the logger falls back to the internal files folder when external
 * storage is unavailable.
 */
package com.norvazo.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * FilesLogger writes its lines into three rotating files under <external files>/logs (the folder
 * the Application gives LogFactory) and hands back the latest of them for a log report.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesLoggerTest {

	private final File logs = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs");

	private String read(int index) throws IOException {
		return new String(Files.readAllBytes(new File(logs, "log_" + index + ".log").toPath()), "UTF-8");
	}

	@Test
	public void writesEachLevelIntoTheFirstFile() throws IOException {
		FilesLogger logger = new FilesLogger();
		logger.i(FilesLoggerTest.class, "first line");
		// A null class and a null message are written as "<null class>" and "<no log message>".
		logger.w(null, null);
		logger.e(FilesLoggerTest.class, "failed", new IllegalStateException("boom"));

		String text = read(0);
		// Lines logged with i are marked with the letter D.
		assertTrue(text, text.contains("D/FilesLoggerTest("));
		assertTrue(text.contains("first line"));
		assertTrue(text.contains("W/<null class>(") && text.contains("<no log message>"));
		assertTrue(text.contains("E/FilesLoggerTest(") && text.contains("IllegalStateException: boom"));
		// log_1 is still empty because no rotation has happened yet.
		assertEquals(0, new File(logs, "log_1.log").length());
		assertTrue(logger.getLastLogs().contains("first line"));
	}

	@Test
	public void rotatesThroughThreeFilesAndReportsTheLatest() throws IOException {
		FilesLogger logger = new FilesLogger();
		StringBuilder kilobyte = new StringBuilder();
		while (kilobyte.length() < 1024) {
			kilobyte.append("0123456789abcdef");
		}
		// write until log_0 is started afresh after log_1 and log_2, then a few lines more
		File first = new File(logs, "log_0.log");
		int line = 0;
		long previous;
		logger.i(FilesLoggerTest.class, "line " + line++ + " " + kilobyte);
		// The loop stops on the first write that leaves log_0 shorter, so the logger has truncated
		// log_0 and restarted it. That write used number k and left line at k + 1, so
		// lastBeforeWrap is k - 1, the last line to land in log_2.
		do {
			previous = first.length();
			logger.i(FilesLoggerTest.class, "line " + line++ + " " + kilobyte);
		} while (first.length() >= previous);
		int lastBeforeWrap = line - 2;
		for (int i = 0; i < 5; i++) {
			logger.i(FilesLoggerTest.class, "line " + line++ + " " + kilobyte);
		}
		int lastLine = line - 1;

		// Each line is about 1100 bytes, so more lines than three full files could hold must have
		// been written.
		assertTrue(line > 3 * FilesLogger.MAX_FILE_SIZE / 1100);
		for (int i = 1; i < FilesLogger.MAX_FILES; i++) {
			long length = new File(logs, "log_" + i + ".log").length();
			// A file is left only after it passes MAX_FILE_SIZE, so it may run past the limit by
			// up to one line, here less than 2048 bytes.
			assertTrue(length >= FilesLogger.MAX_FILE_SIZE && length < FilesLogger.MAX_FILE_SIZE + 2048);
		}
		assertFalse(read(0).contains("line 0 "));
		assertTrue(read(2).contains("line " + lastBeforeWrap + " "));

		// the report: the end of the previous file (log_2), then the current one (log_0)
		String last = logger.getLastLogs();
		assertTrue(last.indexOf("line " + lastBeforeWrap + " ") >= 0);
		assertTrue(last.indexOf("line " + lastBeforeWrap + " ") < last.indexOf("line " + lastLine + " "));
		// The report is held near MAX_LAST_SAVED_SIZE, with 200 characters of slack.
		assertTrue(last.length() <= FilesLogger.MAX_LAST_SAVED_SIZE + 200);
	}

	@Test
	public void writesIntoTheAppsOwnFilesWhileExternalStorageIsUnavailable() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		new FilesLogger().i(FilesLoggerTest.class, "no card");
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/log_0.log");
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("no card"));
	}
}
