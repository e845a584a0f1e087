package com.mirabex.tunekast3.models;

/**
 * Where the device's public address is, as a geo-IP service reports it.
 */
public class GeoIpInfo {

	/**
	 * Only countryCode has a getter; ip and country can be read back only through toString.
	 */
	private String ip;
	private String countryCode;
	private String country;

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * @return the ISO country code, e.g. "US"
	 */
	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	@Override
	public String toString() {
		return "GeoIpInfo [ip=" + ip + ", countryCode=" + countryCode + ", country=" + country + "]";
	}
}
