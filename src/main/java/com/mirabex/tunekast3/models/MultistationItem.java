/*
 * Serializable bean for one station of a group; MultistationMaster keeps a list of these and
 * filters it by id, genre and city.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One station of the group: its id, name, logo, genre, city and the URL of its own profile.
 */
public class MultistationItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * An int, so it reads 0 until set; MultistationMaster.getStationByStationId matches it with
	 * ==.
	 */
	private int stationId;
	private String displayStationName;
	private String logoUrl;
	private String logoMd5;
	private String stationProfileUrl;
	/**
	 * Genre and city are compared case-insensitively by MultistationMaster's filters, so "Rock"
	 * and "rock" fall together; a null value never matches.
	 */
	private String genre;
	private String city;

	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public String getDisplayStationName() {
		return displayStationName;
	}

	public void setDisplayStationName(String displayStationName) {
		this.displayStationName = displayStationName;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getLogoMd5() {
		return logoMd5;
	}

	public void setLogoMd5(String logoMd5) {
		this.logoMd5 = logoMd5;
	}

	public String getStationProfileUrl() {
		return stationProfileUrl;
	}

	public void setStationProfileUrl(String stationProfileUrl) {
		this.stationProfileUrl = stationProfileUrl;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	@Override
	public String toString() {
		// Only the id and display name are printed; a null name prints as null.
		return "MultistationItem [stationId=" + stationId + ", displayStationName=" + displayStationName + "]";
	}
}
