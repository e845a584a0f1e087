/*
 * Holds one show of a station schedule as strings, including its start time, end time and day of
 * week, all stored exactly as given without parsing. Only the name, image, show URL, times and day
 * have getters; the ids, last editor, active flag and view type are set but not read back here.
 */
package com.mirabex.tunekast3.models;

/**
 * One show of the station schedule.
 */
public class ScheduleItem {

    private String scheduleId;
    private String stationId;
    private String showName;
    private String imageFile;
    private String showURL;
    /**
     * Times are kept as the raw text passed in; nothing here checks their format or that the start
     * comes before the end.
     */
    private String startTime;
    private String endTime;
    private String lastEditedUserId;
    /**
     * This text is not consulted when a show is added to a ScheduleOneDay, since addItem appends
     * without comparing days.
     */
    private String dayOfWeek;
    /**
     * Active is a string, not a boolean, so whatever text the caller passes is kept.
     */
    private String active;
    private String typeOfView;

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public String getShowURL() {
        return showURL;
    }

    public void setShowURL(String showURL) {
        this.showURL = showURL;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setLastEditedUserId(String lastEditedUserId) {
        this.lastEditedUserId = lastEditedUserId;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public void setTypeOfView(String typeOfView) {
        this.typeOfView = typeOfView;
    }
}
