package com.mirabex.tunekast3.location;

import android.location.Location;

/**
 * Latitude and longitude of a location as text, ready to be put into request URLs.
 */
public class LocationPair {

	private final String lat;

	private final String lon;

	public LocationPair(Location location) {
		this.lat = Double.toString(location.getLatitude());
		this.lon = Double.toString(location.getLongitude());
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}
}
