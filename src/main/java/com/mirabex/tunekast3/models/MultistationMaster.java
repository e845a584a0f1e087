package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A station group (or the nearby part of it): the stations, the genres and cities to browse them
 * by, and which station was played last.
 */
public class MultistationMaster implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The getters hand out these live lists, so callers that add or remove entries change the
	 * master itself.
	 */
	private List<String> genres = new ArrayList<String>();
	private List<String> cities = new ArrayList<String>();
	private List<MultistationItem> stations = new ArrayList<MultistationItem>();
	/**
	 * -1 means no station played yet. getStationByStationId(-1) gives null unless some station
	 * really has id -1.
	 */
	private int lastPlayedStationId = -1;

	public List<String> getGenres() {
		return genres;
	}

	/**
	 * Returns the live cities list.
	 */
	public List<String> getCites() {
		return cities;
	}

	public List<MultistationItem> getStations() {
		return stations;
	}

	public ArrayList<MultistationItem> getStationsByGenre(String genre) {
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		for (MultistationItem station : stations) {
			// A null genre gives an empty list, not an exception. Case is ignored, e.g. "Rock"
			// matches a station with genre "rock".
			if (genre != null && genre.equalsIgnoreCase(station.getGenre())) {
				result.add(station);
			}
		}
		return result;
	}

	public ArrayList<MultistationItem> getStationsByCity(String city) {
		ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();
		for (MultistationItem station : stations) {
			if (city != null && city.equalsIgnoreCase(station.getCity())) {
				result.add(station);
			}
		}
		return result;
	}

	/**
	 * @return the station with the id, or null
	 */
	public MultistationItem getStationByStationId(int stationId) {
		// With duplicate ids, the first station in list order is returned.
		for (MultistationItem station : stations) {
			if (station.getStationId() == stationId) {
				return station;
			}
		}
		return null;
	}

	/**
	 * @return the id of the station played last, or -1 when none is known
	 */
	public int getLastPlayedStationId() {
		return lastPlayedStationId;
	}

	public void setLastPlayedStationId(int lastPlayedStationId) {
		this.lastPlayedStationId = lastPlayedStationId;
	}
}
