/*
 * Serializable holder for the main menu as read from the server: the two button lists, counts and
 * timings, polling settings, four background image URL and MD5 pairs, the raw JSON and a load
 * flag. Nothing is derived or checked here; every value arrives through a setter, and the two
 * lists are filled by callers through the references the getters return.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The main menu: its buttons, shown by MenuController in pages of 3x3, and the menu backgrounds.
 * getMenuItems holds every item including "ad" slots; getMenuItemsWithoutAd leaves those out.
 */
public class NavigationControl implements Serializable {

    private static final long serialVersionUID = 4780061233549851146L;

    /**
     * Both lists are final and created once, so callers always get the same instances; nothing
     * here keeps them in step, so whoever fills menuItems decides which items also go into
     * menuItemsWithoutAd.
     */
    private final ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
    private final ArrayList<MenuItem> menuItemsWithoutAd = new ArrayList<MenuItem>();
    /**
     * Plain ints default to 0 until their setters run; no range is enforced.
     */
    private int elementCount;
    private int displayTime;
    /**
     * Polling interval in milliseconds.
     */
    private int pollingTime;
    /**
     * Stored only; no request is made from this class.
     */
    private String pollingUrl;
    private String backgroundUrl;
    /**
     * Each background is a URL and MD5 pair set separately; nothing checks that both halves are
     * present.
     */
    private String backgroundMd5;
    private String semiBackgroundUrl;
    private String semiBackgroundMd5;
    private String closeBackgroundUrl;
    private String closeBackgroundMd5;
    private String controlBackgroundUrl;
    private String controlBackgroundMd5;
    /**
     * The JSON text is stored as given, not parsed or kept in sync with the fields.
     */
    private String jsonData;
    /**
     * Starts false and changes only through setLoadComplete.
     */
    private boolean loadComplete;

    /**
     * @return the live list of all items, "ad" items included
     */
    public List<MenuItem> getMenuItems() {
        return menuItems;
    }

    /**
     * @return the live list of the items that are not "ad" items
     */
    public List<MenuItem> getMenuItemsWithoutAd() {
        return menuItemsWithoutAd;
    }

    public int getElementCount() {
        return elementCount;
    }

    public void setElementCount(int elementCount) {
        this.elementCount = elementCount;
    }

    public void setDisplayTime(int displayTime) {
        this.displayTime = displayTime;
    }

    public void setPollingTime(int pollingTime) {
        this.pollingTime = pollingTime;
    }

    public void setPollingUrl(String pollingUrl) {
        this.pollingUrl = pollingUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public void setBackgroundMd5(String backgroundMd5) {
        this.backgroundMd5 = backgroundMd5;
    }

    public void setSemiBackgroundUrl(String semiBackgroundUrl) {
        this.semiBackgroundUrl = semiBackgroundUrl;
    }

    public void setSemiBackgroundMd5(String semiBackgroundMd5) {
        this.semiBackgroundMd5 = semiBackgroundMd5;
    }

    public void setCloseBackgroundUrl(String closeBackgroundUrl) {
        this.closeBackgroundUrl = closeBackgroundUrl;
    }

    public void setCloseBackgroundMd5(String closeBackgroundMd5) {
        this.closeBackgroundMd5 = closeBackgroundMd5;
    }

    public void setControlBackgroundUrl(String controlBackgroundUrl) {
        this.controlBackgroundUrl = controlBackgroundUrl;
    }

    public void setControlBackgroundMd5(String controlBackgroundMd5) {
        this.controlBackgroundMd5 = controlBackgroundMd5;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void setLoadComplete(boolean loadComplete) {
        this.loadComplete = loadComplete;
    }
}
