package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.norvazo.logging.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

/**
 * Keeps screen data across process death, by Java serialization into files in the app's private
 * storage: one slot per class, slots under free keys ("temp"), and one long-lived slot per class
 * ("persistence", e.g. the download queue). Storing null empties a slot.
 */
@Singleton
public class StorageDAO {

	private final File classDir;
	private final File tempDir;
	private final File persistenceDir;

	@Inject
	public StorageDAO(Application application) {
		File root = new File(application.getFilesDir(), "storage");
		classDir = new File(root, "class");
		tempDir = new File(root, "temp");
		persistenceDir = new File(root, "persistence");
	}

	public synchronized void backupData(Class<?> cls, Object value) {
		write(new File(classDir, cls.getName()), value);
	}

	/**
	 * @return what was stored for the class, or null; for AlarmSetup a default set-up when none
	 *         was stored
	 */
	public synchronized Object restoreData(Class<?> cls) {
		Object result = read(new File(classDir, cls.getName()), cls);
		if (result == null && cls == AlarmSetup.class) {
			result = new AlarmSetup();
		}
		return result;
	}

	/**
	 * Reads the class's slot, as restoreData does.
	 *
	 * @param param the callers pass Boolean.FALSE: the stored data is read and kept
	 */
	public synchronized Object restoreDataWithParam(Class<?> cls, Object param) {
		return restoreData(cls);
	}

	/**
	 * @return true when nothing is stored for the class or the stored data says its load did not
	 *         complete
	 */
	public synchronized boolean hasEmptyRestore(Class<?> cls) {
		Object data = read(new File(classDir, cls.getName()), cls);
		if (data == null) {
			return true;
		}
		if (data instanceof JsonStorable) {
			return !((JsonStorable) data).getLoadComplete();
		}
		Boolean complete = readLoadComplete(data);
		// Data whose load state can't be read counts as a completed restore.
		return complete != null && !complete.booleanValue();
	}

	public synchronized void backupDataToTemp(String key, Object value) {
		write(new File(tempDir, fileName(key)), value);
	}

	/**
	 * @param param the callers pass Boolean.FALSE: the stored data is read and kept
	 * @return what was stored under the key if it is of the class, else null
	 */
	public synchronized Object restoreDataFromTempWithParam(Class<?> cls, String key, Object param) {
		return read(new File(tempDir, fileName(key)), cls);
	}

	public synchronized void backupDataToPersistence(Object value) {
		if (value != null) {
			// The file is named after the runtime class, so restoreDataFromPersistence finds it
			// only when asked with that exact class, not a supertype.
			write(new File(persistenceDir, value.getClass().getName()), value);
		}
	}

	public synchronized <T> T restoreDataFromPersistence(Class<T> cls) {
		// The cast cannot fail: read returns null or an instance of cls.
		return cls.cast(read(new File(persistenceDir, cls.getName()), cls));
	}

	private static String fileName(String key) {
		try {
			// URL-encoding keeps any key a single file name inside tempDir, e.g. "a/b" becomes
			// "a%2Fb".
			return URLEncoder.encode(String.valueOf(key), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(key.hashCode());
		}
	}

	/**
	 * A model without JsonStorable may still report its load state through getLoadComplete() or
	 * isLoadComplete().
	 */
	private static Boolean readLoadComplete(Object data) {
		for (String name : new String[] { "getLoadComplete", "isLoadComplete" }) {
			try {
				Method method = data.getClass().getMethod(name);
				// Only a primitive boolean getter is accepted. A method returning Boolean is
				// skipped.
				if (method.getReturnType() == boolean.class) {
					return (Boolean) method.invoke(data);
				}
			} catch (NoSuchMethodException e) {
				// try the other name
			} catch (Exception e) {
				LogFactory.get().w(StorageDAO.class, "can't read load state of " + data.getClass(), e);
			}
		}
		return null;
	}

	private void write(File file, Object value) {
		if (value == null) {
			// Storing null removes the slot, and a missing file reads back as null.
			file.delete();
			return;
		}
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			LogFactory.get().e(StorageDAO.class, "can't create " + dir);
			return;
		}
		// Writes to a ".part" file and renames it over the slot only after a complete write. A
		// failed or interrupted write leaves the previous slot in place and never a half-written
		// stream.
		File partial = new File(dir, file.getName() + ".part");
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(new FileOutputStream(partial));
			output.writeObject(value);
			// Closing before the rename flushes every byte into the file. Clearing output
			// afterwards stops the finally block from closing it a second time.
			output.close();
			output = null;
			if (!partial.renameTo(file)) {
				throw new IOException("can't rename " + partial + " to " + file);
			}
		} catch (IOException e) {
			LogFactory.get().e(StorageDAO.class, "can't store " + value.getClass().getName(), e);
			// When the write or rename fails, only the partial file is removed, and the old slot
			// stays readable.
			partial.delete();
		} finally {
			close(output);
		}
	}

	private Object read(File file, Class<?> cls) {
		if (!file.isFile()) {
			return null;
		}
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(new FileInputStream(file));
			Object value = input.readObject();
			// A slot holding another class gives null rather than an object the caller would fail
			// to cast.
			if (cls.isInstance(value)) {
				return value;
			}
			LogFactory.get().w(StorageDAO.class, file.getName() + " does not hold a " + cls.getName());
		} catch (Exception e) {
			LogFactory.get().e(StorageDAO.class, "can't restore " + file.getName(), e);
		} finally {
			close(input);
		}
		return null;
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				LogFactory.get().w(StorageDAO.class, "can't close", e);
			}
		}
	}
}
