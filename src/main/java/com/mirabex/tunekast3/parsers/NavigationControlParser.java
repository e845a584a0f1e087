/*
 * Builds a NavigationControl from a JSON string: first the top-level polling settings, then the
 * "htaskbar" object's count, display time and background image links, then up to count menu
 * entries. Entries named "ad" become ad-slot MenuItems that go only into getMenuItems. Every other
 * entry becomes a navigation MenuItem that goes into both getMenuItems and getMenuItemsWithoutAd,
 * keeping array order. A JSON error stops parsing where it occurs and returns the object as filled
 * so far, and empty input returns an unfilled NavigationControl.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationControlParser implements Parser<NavigationControl> {

	@Inject
	TestingHelper testingHelper;

	@Override
	public NavigationControl parse(String content) {

		NavigationControl navigationControl = new NavigationControl();
		if (!TextUtils.isEmpty(content)) {
			try {

				JSONObject jsonObject = new JSONObject(content);
				navigationControl.setJsonData(content);

				// Multiplies the "polling" value by 1000, so 30 becomes 30000; a missing key gives
				// 0.
				navigationControl.setPollingTime(jsonObject.optInt("polling", 0) * 1000);
				navigationControl.setPollingUrl(jsonObject.optString("polling_url", ""));

				// "htaskbar", "count" and "display_time" are required. getJSONObject and getInt
				// throw when any of them is missing, leaving only jsonData and the polling fields
				// set.
				JSONObject jsonObjectItem = jsonObject.getJSONObject("htaskbar");

				navigationControl.setElementCount(jsonObjectItem.getInt("count"));
				navigationControl.setDisplayTime(jsonObjectItem.getInt("display_time"));

				navigationControl.setBackgroundUrl(jsonObjectItem.optString("nav_cntrl_bg_url", ""));
				navigationControl.setBackgroundMd5(jsonObjectItem.optString("nav_cntrl_bg_md5", ""));
				navigationControl.setSemiBackgroundUrl(jsonObjectItem.optString("nav_cntrl_semi_open_bg_url", ""));
				navigationControl.setSemiBackgroundMd5(jsonObjectItem.optString("nav_cntrl_semi_open_bg_md5", ""));
				navigationControl.setCloseBackgroundUrl(jsonObjectItem.optString("nav_cntrl_close_bg_url", ""));
				navigationControl.setCloseBackgroundMd5(jsonObjectItem.optString("nav_cntrl_close_bg_md5", ""));
				navigationControl.setControlBackgroundUrl(jsonObjectItem.optString("nav_cntrl_control_bg_url", ""));
				navigationControl.setControlBackgroundMd5(jsonObjectItem.optString("nav_cntrl_control_bg_md5", ""));

				JSONArray itemsArray = jsonObjectItem.optJSONArray("items");
				if (itemsArray != null) {

					// Loops over the declared count, but stops at the end of the array when
					// count is larger.
					for (int i = 0; i < navigationControl.getElementCount() && i < itemsArray.length(); i++) {

						JSONObject singleItem = (JSONObject) itemsArray.opt(i);

						String name = singleItem.optString("name", "");
						// An empty or missing name counts as a regular entry, not an ad.
						if (TextUtils.isEmpty(name) || !name.equals("ad")) {
							MenuItem menuItem = new MenuItem();
							menuItem.setName(name);
							menuItem.setNextScreenTitle(singleItem.optString("nxt_scrn_title", ""));

							boolean hasUrl = false;
							String doNotHaveUrls = "";

							String enabledUrl = singleItem.optString("enabled_url", "");
							String enabledMd5 = singleItem.optString("enabled_md5", "");
							if (!TextUtils.isEmpty(enabledUrl)) {
								menuItem.setEnableUrl(enabledUrl);
								menuItem.setEnableMd5(enabledMd5);
								hasUrl = true;
							} else {
								doNotHaveUrls += "Enabled";
							}

							String focusUrl = singleItem.optString("focus_url", "");
							if (!TextUtils.isEmpty(focusUrl)) {
								menuItem.setFocusUrl(focusUrl);
								menuItem.setFocusMd5(singleItem.optString("focus_md5", ""));
							} else {
								doNotHaveUrls += " Focus";
								// When only the focus url is missing, the enabled image and its
								// md5 are reused as the focus image.
								if (hasUrl) {
									menuItem.setFocusUrl(enabledUrl);
									menuItem.setFocusMd5(enabledMd5);
								}
							}

							// The log names whichever urls were missing: "Enabled Focus" when both
							// are, otherwise "Enabled" or " Focus".
							if (!TextUtils.isEmpty(doNotHaveUrls)) {
								LogFactory.get().e(
										SplashActivity.class,
										"Parse navigation controll - no urls(" + doNotHaveUrls + "). Item Index=" + i
												+ ", item=" + singleItem);
							}

							menuItem.setNextScreenUrl(singleItem.optString("nxt_scrn_url", ""));
							menuItem.setViewScreen(singleItem.optString("view_scrn", ""));
							menuItem.setViewType(singleItem.optString("view_type", ""));
							
							navigationControl.getMenuItems().add(menuItem);
							navigationControl.getMenuItemsWithoutAd().add(menuItem);
						} else {
							MenuItem menuAdItem = new MenuItem();
							menuAdItem.setName(singleItem.optString("name", ""));
							menuAdItem.setAdHeight(singleItem.optString("ad_height", ""));
							menuAdItem.setAdWidth(singleItem.optString("ad_width", ""));
							menuAdItem.setAdParameters(singleItem.optString("ad_parameters", ""));
							menuAdItem.setAdPartnerId(singleItem.optString("ad_partner_id", ""));
							menuAdItem.setAdSiteId(singleItem.optString("ad_site_id", ""));
							navigationControl.getMenuItems().add(menuAdItem);
						}

						// Because this is set inside the loop, the flag becomes true only after at
						// least one entry is processed. A missing or empty "items" array, or a
						// count of 0, leaves it false.
						navigationControl.setLoadComplete(true);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		System.gc();
		return navigationControl;
	}

}
