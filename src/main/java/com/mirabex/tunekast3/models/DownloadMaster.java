package com.mirabex.tunekast3.models;

import com.norvazo.logging.LogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The download queue: the items in order, kept across restarts.
 */
public class DownloadMaster implements Serializable {

    /**
     * A saved queue reads back only while this id matches; changing it makes queues written
     * earlier fail to deserialize.
     */
    private static final long serialVersionUID = 6022345839271558903L;

    private ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();

    /**
     * @return the live list; changes to it change the queue
     */
    public List<DownloadItem> getItems() {
        return items;
    }

    /**
     * @return the item with the id, or null
     */
    public DownloadItem getItemById(String id) {
        int index = getItemIndexById(id);
        return index >= 0 ? items.get(index) : null;
    }

    /**
     * @return the index of the item with the id, or -1
     */
    public int getItemIndexById(String id) {
        if (id != null) {
            for (int i = 0; i < items.size(); i++) {
                // Calling equals on the argument lets items with a null id pass without a
                // NullPointerException. When ids repeat, the first match wins.
                if (id.equals(items.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return the removed item, or null when no item has the id
     */
    public DownloadItem removeItemWithId(String id) {
        int index = getItemIndexById(id);
        // Removes only the first item with the id; later duplicates stay queued.
        return index >= 0 ? items.remove(index) : null;
    }

    /**
     * @return {"items":[...]} with each item as DownloadItem.getJson gives it
     */
    public String getJsonData() {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (DownloadItem item : items) {
            array.put(item.getJson());
        }
        // If the put fails, the error is only logged and the result is "{}" with no "items" key.
        try {
            json.put("items", array);
        } catch (JSONException e) {
            LogFactory.get().e(DownloadMaster.class, "fail to build json", e);
        }
        return json.toString();
    }
}
