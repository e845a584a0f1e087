package com.norvazo.logging;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * log information implementation via files. Implementation uses 3 circle files
 * to store logs. Maximum one file size is 300k. "getLastLogs" will return
 * latest logs (20k).
 * 
 */
public class FilesLogger implements Log {

	/**
	 * If true then logs will be stored as usually in android logs.
	 */
	public static final boolean DEFAULT_LOG_TO_ANDROID = true;
	/**
	 * Maximum file size. When reached - rotate to the next file (from the 3
	 * created).
	 */
	public static final long MAX_FILE_SIZE = 300 * 1024;
	/**
	 * How much log data to return as result of "getLastLogs"
	 */
	public static final long MAX_LAST_SAVED_SIZE = 20 * 1024;
	/**
	 * Files number. used to rotate records
	 */
	public static final int MAX_FILES = 3;
	/**
	 * Array with the files
	 */
	private ArrayList<File> files = null;
	/**
	 * Index of the current file. If -1 then can't log something.
	 */
	private int index = -1;
	/**
	 * Current file(i.e. current with pointer "index")
	 */
	private File currentFile = null;
	/**
	 * Current output stream (with current file)
	 */
	private FileOutputStream writer = null;
	/**
	 * If true then every write will be logged to android log. If something will
	 * go wrong with files - we can use adb logs for catching information about
	 * the problem.
	 */
	private boolean logToAndroid = DEFAULT_LOG_TO_ANDROID;

	/**
	 * Date format
	 */
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

	/**
	 * Separator string. Will add it after every message written
	 */
	final byte[] newLine = "\n".getBytes();
	/**
	 * Length of the new line separator. Cache it.
	 */
	final int newLineLength = newLine.length;
	/**
	 * Store here current size of the file
	 */
	long currentFileSize = 0;

	/**
	 * Creates list of the files
	 */
	private void createFilesList() {
		// This relative path is used only when LogFactory has no context.
		String path = "./logs/";
		Context context = LogFactory.getContext();
		if (context != null) {
			File root = context.getExternalFilesDir(null);
			path = (root != null ? root : context.getFilesDir()).getAbsolutePath()
					+ "/logs/";
		}
		File folder = new File(path);
		folder.mkdirs();
		files = new ArrayList<File>(MAX_FILES);
		for (int i = 0; i < MAX_FILES; i++) {
			File file = new File(path + "log_" + i + ".log");
			try {
				// If a file cannot be created it is still added to the list, so the rotation
				// always has MAX_FILES slots. Opening it is what fails later.
				file.createNewFile();
			} catch (IOException e) {
				logProblem("createFilesList: fail to create/open file : "
						+ file + ", error :" + e);
			}
			files.add(file);
		}
		// The size counter starts at 0 whatever the file already holds. Existing content is not
		// counted because opening the stream truncates the file anyway.
		currentFileSize = 0;
		if (files.size() > 0) {
			currentFile = files.get(0);
			index = 0;
		} else {
			currentFile = null;
			index = -1;
		}
	}

	/**
	 * writes log message to a file
	 * 
	 * @param message
	 *            message supposed to be already in a proper format of the log
	 */
	private void write(String message) {
		// The size check comes before the write, so a file can go over MAX_FILE_SIZE by one
		// message before the next write rotates.
		checkFile();
		if (writer == null) {
			// A null writer here means either that rotation happened or that an earlier write
			// failed. The reopen truncates currentFile, so any content left from a failed write is
			// lost.
			openCurrent();
		}
		if (writer != null) {
			try {
				byte[] bytes = message.getBytes();
				writer.write(bytes);
				currentFileSize += bytes.length;
				writer.write(newLine);
				currentFileSize += newLineLength;
				writer.flush();
			} catch (IOException ex) {
				logProblem("write message problem :" + ex);
				try {
					// The writer is dropped after an error so that the next write reopens the
					// current file instead of using a broken stream.
					writer.close();
				} catch (Exception e) {
					logProblem("write : fail when try to close writer when IOException error: "
							+ e);
				}
				writer = null;
			}
		} else {
			logProblem("write : fail to write, writer is null");
		}
	}

	/**
	 * Close current stream (if there is something open). Then - move to the
	 * (circle) index+1 file.
	 */
	private void switchToNext() {
		try {
			if (writer != null) {
				writer.close();
				writer = null;
			}
		} catch (Exception ex) {
			logProblem("switchToNext: fail to close previous file stream, error : "
					+ ex);
		}
		currentFile = null;
		currentFileSize = 0;
		if (files == null || files.size() == 0) {
			// When the list is rebuilt, index is set to -1 so that the increment below lands on
			// file 0.
			createFilesList();
			index = -1;
		}
		if (files != null && files.size() > 0) {
			index++;
			// Wraps around, so with 3 files the order runs 0, 1, 2, 0, and so on. The file reached
			// again is overwritten when it is reopened.
			if (index >= files.size()) {
				index = 0;
			}
			currentFile = files.get(index);
		} else {
			logProblem("switchToNext: fail, there is no files!");
		}
	}

	/**
	 * Logs some internal problem to android log.
	 * 
	 * @param message
	 *            log message
	 */
	private void logProblem(String message) {
		android.util.Log.e(FilesLogger.class.getSimpleName(), message);
	}

	/**
	 * Open current output stream. If it already open - then close it.
	 */
	private void openCurrent() {
		if (currentFile != null) {
			if (writer != null) {
				try {
					writer.close();
					writer = null;
				} catch (IOException e) {
					logProblem("OpenCurrent : fail to close writer");
					writer = null;
				}
			}
			try {
				// FileOutputStream opens without append, so the file is truncated. This is what
				// lets a rotated file be reused from empty.
				writer = new FileOutputStream(currentFile);
			} catch (Exception ex) {
				logProblem("OpenCurrent : fail to open output file="
						+ currentFile + ", error:" + ex);
				writer = null;
			}
		} else {
			logProblem("OpenCurrent : fail to open, currentFile is null");
		}
	}

	/**
	 * Check if we can write something to the file. if not - open new file and
	 * set pointer "index" there.
	 */
	private void checkFile() {
		// This runs on the first write after construction. It builds the list and opens log_0.log,
		// which discards whatever log_0 held from an earlier run.
		if (currentFile == null) {
			createFilesList();
			openCurrent();
		}
		if (currentFile != null) {
			if (currentFileSize >= MAX_FILE_SIZE) {
				switchToNext();
			}
		} else {
			logProblem("checkFile : fail to check size, currentFile is null");
		}
	}

	/**
	 * Main function for the logging. Logs everything to one place.
	 * 
	 * @param level
	 *            Log level
	 * @param tag
	 *            Local message TAG
	 * @param msg
	 *            Log message
	 * @param tr
	 *            Throwable, may be null
	 */
	private void log(String level, String tag, String msg, Throwable tr) {
		Calendar calendar = Calendar.getInstance();
		String time = format.format(calendar.getTime());
		String threadId = Long.toString(Thread.currentThread().getId());

		// Messages with a throwable span several lines: the message, then the stack trace or "<no
		// trace>" after a newline.
		String message = time + ": " + level + "/" + tag + "(" + threadId
				+ "): " + msg
				+ "\n"
				+ (tr == null ? "<no trace>" : android.util.Log
						.getStackTraceString(tr));
		write(message);
	}

	/**
	 * Main function for the logging. Logs everything to one place.
	 * 
	 * @param level
	 *            Log level
	 * @param tag
	 *            Local message TAG
	 * @param msg
	 *            Log message
	 */
	private void log(String level, String tag, String msg) {

		Calendar calendar = Calendar.getInstance();
		String time = format.format(calendar.getTime());
		String threadId = Long.toString(Thread.currentThread().getId());

		String message = time + ": " + level + "/" + tag + "(" + threadId
				+ "): " + msg;
		write(message);

	}

	/**
	 * Writes information logs
	 * 
	 * @param clazz
	 *            The class you are logging in, may be null
	 * @param msg
	 *            The message you would like logged, may be null
	 */
	@Override
	public synchronized void i(Class<?> clazz, String msg) {
		// A null class or message gets a placeholder, so the file line is always written. Info
		// messages are written with level "D" in the file but go to the android info log.
		String tag = clazz == null ? "<null class>" : clazz.getSimpleName();
		String newMsg = msg == null ? "<no log message>" : msg;

		log("D", tag, newMsg);
		if (logToAndroid) {
			android.util.Log.i(tag, newMsg);
		}
	}

	/**
	 * Logs warning information
	 * 
	 * @param clazz
	 *            The class you are logging in, may be null
	 * @param msg
	 *            The message you would like logged, may be null
	 */
	@Override
	public synchronized void w(Class<?> clazz, String msg) {
		String tag = clazz == null ? "<null class>" : clazz.getSimpleName();
		String newMsg = msg == null ? "<no log message>" : msg;
		log("W", tag, newMsg);
		if (logToAndroid) {
			android.util.Log.w(tag, newMsg);
		}
	}

	/**
	 * Logs warning information
	 * 
	 * @param clazz
	 *            The class you are logging in, may be null
	 * @param msg
	 *            The message you would like logged, may be null
	 * @param tr
	 *            The exception to log, can be null
	 */
	@Override
	public synchronized void w(Class<?> clazz, String msg, Throwable tr) {
		String tag = clazz == null ? "<null class>" : clazz.getSimpleName();
		String newMsg = msg == null ? "<no log message>" : msg;
		log("W", tag, newMsg, tr);
		if (logToAndroid) {
			android.util.Log.w(tag, newMsg, tr);
		}
	}

	/**
	 * Logs the error information
	 * 
	 * @param clazz
	 *            The Class in which you are logging
	 * @param msg
	 *            The message you would like logged
	 */
	@Override
	public synchronized void e(Class<?> clazz, String msg) {
		String tag = clazz == null ? "<null class>" : clazz.getSimpleName();
		String newMsg = msg == null ? "<no log message>" : msg;
		log("E", tag, newMsg);
		if (logToAndroid) {
			android.util.Log.e(tag, newMsg);
		}
	}

	/**
	 * Logs information about the error
	 * 
	 * @param clazz
	 *            The Class in which you are logging
	 * @param msg
	 *            The message you would like logged
	 * @param tr
	 *            An exception to log
	 */
	@Override
	public synchronized void e(Class<?> clazz, String msg, Throwable tr) {
		String tag = clazz == null ? "<null class>" : clazz.getSimpleName();
		String newMsg = msg == null ? "<no log message>" : msg;
		log("E", tag, newMsg, tr);
		if (logToAndroid) {
			android.util.Log.e(tag, newMsg, tr);
		}
	}

	/**
	 * Help function for the "getLastLogs". Appends the last bytes of the file.
	 * 
	 * @param file
	 *            file to read
	 * @param logs
	 *            string builder
	 * @param dataLeft
	 *            How much data to read from the end of the file
	 */
	private void addLastBytesFromFile(File file, StringBuilder logs,
			long dataLeft) {
		FileInputStream s = null;
		try {
			s = new FileInputStream(file);
			// Skipping works in bytes, while reading decodes characters. A skip can therefore land
			// inside a multi-byte character, which is why the start of the result may be garbled.
			long toSkip = file.length() - dataLeft;
			if (toSkip > 0) {
				s.skip(toSkip);
			}
			InputStreamReader reader = new InputStreamReader(s);
			try {
				char[] b = new char[1024];
				int read = 0;
				while ((read = reader.read(b)) != -1) {
					logs.append(b, 0, read);
				}

			} finally {
				reader.close();
			}

		} catch (IOException e) {
			// Any read error is written into the returned text instead of being thrown, so
			// getLastLogs always returns a string.
			logs.append("Fail to append data from file :" + file + ", error: "
					+ e);
			if (s != null) {
				try {
					s.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * returns last logs. Returned logs can be less than defined if previous
	 * file is already overwritten in the files rotation. In any case - some
	 * starting portion of returned string can be corrupted.
	 * 
	 * @return logs string representation of the latest 20k
	 */
	public synchronized String getLastLogs() {
		StringBuilder logs = new StringBuilder();
		/*
		 * we must have some indexes and some files to work here
		 */
		if (files == null || files.size() == 0 || index < 0
				|| index >= files.size()) {
			logs.append("\nGetLastLogs problem : there is no saved logs\n");
		} else {
			File currentFile = files.get(index);

			// Example: if the current file is 5k, dataLeft is 20k - 5k = 15k. The last 15k come
			// from the previous file, followed by all 5k of the current one. When there is no
			// previous content, the previous file can simply be empty.
			if (currentFile.length() <= MAX_LAST_SAVED_SIZE) {
				long dataLeft = MAX_LAST_SAVED_SIZE - currentFile.length();

				// we are working with data from the previous file
				int previousIndex = index - 1;
				if (previousIndex < 0) {
					// The previous file wraps too, so index 0 reads from the last file in the
					// list.
					previousIndex = files.size() - 1;
				}
				logs.append("\n!!Note! Next data from previous log file, it can be too old\n");
				File previousFile = files.get(previousIndex);
				addLastBytesFromFile(previousFile, logs, dataLeft);
				logs.append("!!Note!! Next from current log file");
				addLastBytesFromFile(currentFile, logs, currentFile.length());

			} else {
				addLastBytesFromFile(currentFile, logs, MAX_LAST_SAVED_SIZE);
			}
		}

		// This method is synchronized on the same lock as the logging methods, so no write can
		// rotate or truncate a file while it is being read.
		return logs.toString();
	}

	/**
	 * update params. <br/>
	 * Parameters are:<br />
	 * logToAndroid= argument only logToAndroid supported <br/>
	 * for example - ?logToAndroid=true
	 * 
	 * @param params
	 *            Parameters - string pairs that will be parsed in proper types.
	 */
	@Override
	public void updateParams(HashMap<String, String> params) {
		if (params != null && params.size() > 0) {
			// A missing key yields null, and parseBoolean returns false for null or any text other
			// than "true", ignoring case. So a non-empty map without the key turns android logging
			// off. parseBoolean does not throw, so the catch branch is never reached.
			String value = params.get("logToAndroid");
			try {
				logToAndroid = Boolean.parseBoolean(value);
			} catch (Exception e) {
				// default value is true
				logToAndroid = true;
			}
		}
	}
}
