/*
 * Gathers a slider's settings, its cells and its polling details through setters and one add
 * method. The class reads none of these values back and parses none of them. Cells are kept in
 * insertion order in a list created once, so repeated calls to addSliderMenuItem append and never
 * replace.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The slider: its settings, its cells and how it is polled (interval in milliseconds, URL and
 * the md5 of the cells).
 */
public class SliderMaster {

    /**
     * Final and created empty, so the list is never null; cells added with addSliderMenuItem
     * accumulate for the object's lifetime, and duplicates are kept.
     */
    private final List<SliderMasterItem> sliderMenuItems = new ArrayList<SliderMasterItem>();
    private String jsonData;
    private boolean loadComplete;
    private String sliderId;
    private String city;
    private String state;
    private String dateTime;
    private String sliderType;
    private String secondContent;
    private String viewType;
    /**
     * The pause duration and the two interaction settings are strings, stored without conversion.
     */
    private String pauseDuration;
    private String contOnInteract;
    private String pauseOnInteract;
    /**
     * Milliseconds, so 30000 means thirty seconds; it stays 0 until setPollingTime is called.
     */
    private int pollingTime;
    private String pollingUrl;
    /**
     * Stored as given; this class neither computes this md5 nor compares it with the cells in
     * sliderMenuItems.
     */
    private String itemsMD5;

    public void addSliderMenuItem(SliderMasterItem item) {
        sliderMenuItems.add(item);
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void setLoadComplete(boolean loadComplete) {
        this.loadComplete = loadComplete;
    }

    public void setSliderId(String sliderId) {
        this.sliderId = sliderId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setSliderType(String sliderType) {
        this.sliderType = sliderType;
    }

    public void setSecondContent(String secondContent) {
        this.secondContent = secondContent;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setPauseDuration(String pauseDuration) {
        this.pauseDuration = pauseDuration;
    }

    public void setContOnInteract(String contOnInteract) {
        this.contOnInteract = contOnInteract;
    }

    public void setPauseOnInteract(String pauseOnInteract) {
        this.pauseOnInteract = pauseOnInteract;
    }

    /**
     * @param pollingTime the polling interval in milliseconds
     */
    public void setPollingTime(int pollingTime) {
        this.pollingTime = pollingTime;
    }

    public void setPollingUrl(String pollingUrl) {
        this.pollingUrl = pollingUrl;
    }

    public void setItemsMD5(String itemsMD5) {
        this.itemsMD5 = itemsMD5;
    }
}
