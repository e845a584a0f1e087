package com.mirabex.tunekast3.utils;

/**
 * A model that keeps the server JSON it was parsed from, so it can be stored
 * as that JSON and parsed back.
 */
public interface JsonStorable {

	boolean getLoadComplete();

	void setLoadComplete(boolean loadComplete);

	/**
	 * @return the raw JSON plus the model's "internal_*" keys
	 */
	String getJsonData();

	/**
	 * Takes the same text that getJsonData gives, including the internal_* keys, to restore the
	 * model.
	 */
	void setJsonData(String jsonData);
}
