package com.mirabex.tunekast3.location;

import android.location.Location;

/**
 * Gets the answer of LocationProvider.getLocation: the location and its coordinates as text, both
 * null when no location could be had.
 */
public interface LocationReceiver {

	/**
	 * Test location for null first; the pair comes null along with it.
	 */
	void gotLocation(Location location, LocationPair locationPair);
}
