package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.GeoIpInfo;
import com.norvazo.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a geo-IP answer in the telize shape ("ip", "country_code", "country"); returns null for
 * empty or malformed input.
 */
public class GeoIpInfoParser implements Parser<GeoIpInfo> {

	/**
	 * Any missing field becomes "". Only an empty reply or text that is not a JSON object gives
	 * null.
	 */
	@Override
	public GeoIpInfo parse(String content) {
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(content);
			GeoIpInfo info = new GeoIpInfo();
			info.setIp(json.optString("ip", ""));
			info.setCountryCode(json.optString("country_code", ""));
			info.setCountry(json.optString("country", ""));
			return info;
		} catch (JSONException e) {
			LogFactory.get().e(GeoIpInfoParser.class, "can't parse geo-ip answer", e);
			return null;
		}
	}
}
