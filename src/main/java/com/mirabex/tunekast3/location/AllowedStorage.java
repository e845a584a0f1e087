package com.mirabex.tunekast3.location;

/**
 * Keeps the user's answer to the location question (the "gps_enabled" preference).
 */
public interface AllowedStorage {

	void setAllowed(Boolean allowed);

	/**
	 * @return the answer, or null when the user was not asked yet
	 */
	Boolean getAllowed();
}
