/*
 * Parses a slider definition into a SliderMaster: top-level display and polling settings first,
 * then up to a capped number of cells, each copied field by field into a SliderMasterItem. The cap
 * comes from the injected Config's "maxSliderItems" property and defaults to 15 when it cannot be
 * read. Like the sibling parsers, it returns an object for any input and marks it complete only
 * when the JSON and its required "items" array parsed.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.utils.Config;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SliderMasterParser implements Parser<SliderMaster> {

    /**
     * Filled by Guice field injection. On an instance built without the injector it stays null,
     * and the resulting NullPointerException in parse is absorbed by the catch around the cap,
     * leaving the cap at 15.
     */
    @Inject
    private Config config;

    @Override
    public SliderMaster parse(String input) {
        SliderMaster sliderMaster = new SliderMaster();

        if (!TextUtils.isEmpty(input)) {
            try {
                JSONObject json = new JSONObject(input);

                sliderMaster.setJsonData(input);
                sliderMaster.setSliderId(json.optString("slider_id", ""));
                sliderMaster.setCity(json.optString("city", ""));
                sliderMaster.setState(json.optString("state", ""));
                sliderMaster.setDateTime(json.optString("datetime", ""));
                sliderMaster.setSliderType(json.optString("slider_type", ""));
                sliderMaster.setSecondContent(json.optString("s_content", ""));
                sliderMaster.setViewType(json.optString("view_type", ""));
                sliderMaster.setPauseDuration(json.optString("pause_duration", ""));
                sliderMaster.setContOnInteract(json.optString("cont_on_interact", ""));
                sliderMaster.setPauseOnInteract(json.optString("pause_on_interact", ""));
                // "poll" is an integer scaled by 1000, so 30 becomes 30000. A missing or
                // non-numeric value gives 0, and values above 2147483 overflow int and wrap.
                sliderMaster.setPollingTime(json.optInt("poll", 0) * 1000);
                sliderMaster.setPollingUrl(json.optString("poll_url", ""));
                sliderMaster.setItemsMD5(json.optString("items_md5", ""));

                // Read before the cap; a missing or non-array "items" throws and skips
                // setLoadComplete(true), leaving the top-level fields set.
                JSONArray itemsJSONArray = json.getJSONArray("items");
                int max = 15;
                // catch (Exception) covers an absent property (parseInt(null) throws
                // NumberFormatException), non-numeric text and a null config, and all of them fall
                // back to 15 with a warning.
                try {
                    max = Integer.parseInt(config.getProperty("maxSliderItems"));
                }
                catch (Exception e) {
                    LogFactory.get().w(SliderMasterParser.class, "can't convert maxSliderItems", e);
                }
                if (itemsJSONArray != null) {
                    // The bound counts array indices, not added cells. With max 15 and 20 entries
                    // only indices 0..14 are looked at, and if one of those is not an object just
                    // 14 cells are added; a max of 0 or less adds none.
                    for (int i = 0; i < Math.min(itemsJSONArray.length(), max); i++) {
                        SliderMasterItem sliderItem = new SliderMasterItem();

                        // optJSONObject returns null for a non-object entry instead of throwing,
                        // so one bad cell does not abort the list.
                        JSONObject item = itemsJSONArray.optJSONObject(i);

                        if (item != null) {
                            sliderItem.setSliderCellId(item.optString("slider_cell_id", ""));
                            sliderItem.setCellImg(item.optString("cell_img", ""));
                            sliderItem.setCellImgMd5(item.optString("cell_img_md5", ""));
                            sliderItem.setCellImgWidth(item.optString("cell_img_width", ""));
                            sliderItem.setCellImgHeight(item.optString("cell_img_height", ""));
                            sliderItem.setLine1(item.optString("line1", ""));
                            sliderItem.setLine1Color(item.optString("line1_color", ""));
                            sliderItem.setLine1Alpha(item.optString("line1_alpha", ""));
                            sliderItem.setLine2(item.optString("line2", ""));
                            sliderItem.setLine2Color(item.optString("line2_color", ""));
                            sliderItem.setLine2Alpha(item.optString("line2_alpha", ""));
                            sliderItem.setLine3(item.optString("line3", ""));
                            sliderItem.setLine3Color(item.optString("line3_color", ""));
                            sliderItem.setLine3Alpha(item.optString("line3_alpha", ""));
                            sliderItem.setLine4(item.optString("line4", ""));
                            sliderItem.setLine4Color(item.optString("line4_color", ""));
                            sliderItem.setLine4Alpha(item.optString("line4_alpha", ""));
                            sliderItem.setCellBarImg(item.optString("cell_bar_img", ""));
                            sliderItem.setCellBarImgMd5(item.optString("cell_bar_img_md5", ""));
                            sliderItem.setCellBarImgWidth(item.optString("cell_bar_img_width", ""));
                            sliderItem.setCellBarImgHeight(item.optString("cell_bar_img_height", ""));
                            sliderItem.setCellAtnImg(item.optString("cell_atn_img", ""));
                            sliderItem.setCellAtnImgMd5(item.optString("cell_atn_img_md5", ""));
                            sliderItem.setCellAtnImgWidth(item.optString("cell_atn_img_width", ""));
                            sliderItem.setCellAtnImgHeigh(item.optString("cell_atn_img_height", ""));
                            sliderItem.setCellAtnType(item.optString("cell_atn_type", ""));
                            sliderItem.setCellAtnUrl(item.optString("cell_atn_url", ""));
                            sliderItem.setCellType(item.optString("cell_type", ""));
                            sliderItem.setCellMd5(item.optString("cell_md5", ""));

                            sliderMaster.addSliderMenuItem(sliderItem);
                        }
                    }
                }

                sliderMaster.setLoadComplete(true);
            }
            catch (JSONException e) {
                // Unlike the podcast parsers, this failure goes to printStackTrace rather than the
                // logger.
                e.printStackTrace();
            }
        }

        System.gc();
        return sliderMaster;
    }
}
