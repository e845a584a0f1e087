package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norvazo.logging.LogFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a plain object in SharedPreferences as JSON: its own String, int, long, float, double and
 * boolean fields are written by put and read back by get. Other fields are left out.
 */
public class JSONSharedPreferencesStorage {

	private JSONSharedPreferencesStorage() {
	}

	/**
	 * @return the object stored under the key, or null when nothing (or nothing readable) is there
	 */
	public static <T> T get(String key, Class<T> cls, SharedPreferences preferences) {
		String json = preferences.getString(key, null);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(json);
			// The class needs a no-argument constructor; without one the read fails and null is
			// returned.
			T result = cls.newInstance();
			for (Field field : cls.getDeclaredFields()) {
				// Fields absent from the JSON keep their constructor values, so data written
				// before a field existed still reads.
				if (isStored(field) && object.has(field.getName())) {
					field.setAccessible(true);
					setField(result, field, object);
				}
			}
			return result;
		} catch (Exception e) {
			LogFactory.get().e(JSONSharedPreferencesStorage.class, "can't read " + key, e);
			return null;
		}
	}

	/**
	 * Stores the object under the key; null removes the key.
	 */
	public static void put(String key, Object value, SharedPreferences preferences) {
		if (value == null) {
			// commit writes synchronously, so a get right after this sees the change.
			preferences.edit().remove(key).commit();
			return;
		}
		try {
			JSONObject object = new JSONObject();
			// Only the class's own fields are stored; inherited fields are left out.
			for (Field field : value.getClass().getDeclaredFields()) {
				if (isStored(field)) {
					field.setAccessible(true);
					// A null String puts no key at all, so get leaves that field at its
					// constructor value.
					object.put(field.getName(), field.get(value));
				}
			}
			preferences.edit().putString(key, object.toString()).commit();
		} catch (IllegalAccessException e) {
			LogFactory.get().e(JSONSharedPreferencesStorage.class, "can't write " + key, e);
		} catch (JSONException e) {
			LogFactory.get().e(JSONSharedPreferencesStorage.class, "can't write " + key, e);
		}
	}

	private static boolean isStored(Field field) {
		int modifiers = field.getModifiers();
		if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
			return false;
		}
		Class<?> type = field.getType();
		return type == String.class || type == int.class || type == long.class || type == float.class
				|| type == double.class || type == boolean.class;
	}

	private static void setField(Object target, Field field, JSONObject object) throws Exception {
		String name = field.getName();
		Class<?> type = field.getType();
		if (type == String.class) {
			field.set(target, object.isNull(name) ? null : object.getString(name));
		} else if (type == int.class) {
			field.setInt(target, object.getInt(name));
		} else if (type == long.class) {
			field.setLong(target, object.getLong(name));
		} else if (type == float.class) {
			// JSON has no float type, so the number is read as a double and narrowed.
			field.setFloat(target, (float) object.getDouble(name));
		} else if (type == double.class) {
			field.setDouble(target, object.getDouble(name));
		} else if (type == boolean.class) {
			field.setBoolean(target, object.getBoolean(name));
		}
	}
}
