/*
 * Holds one podcast show as plain strings filled in through setters. It also keeps the two pieces
 * of state the JsonStorable contract asks for: the source JSON text and a load-complete flag. Both
 * are stored as given and read back unchanged, so the item never parses or rebuilds its JSON. The
 * class is Serializable with a fixed serialVersionUID, so its fields are written along with it
 * when the item is stored as a Java object.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;

/**
 * One podcast show of a podcast list; its next-screen URL is the show's episodes page.
 */
public class PodcastItem implements Serializable, JsonStorable {

    /**
     * Fixed so that serialized items stay readable after the class is recompiled; changing it
     * makes items written earlier fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -3307625404787167405L;

    private String podcastId;
    private String podcastName;
    private String podcastDescription;
    private String podcastAdditionalDescription;
    private String imgUrl;
    private String imgUrlMd5;
    /**
     * Width and height are kept as the text given to their setters, not as numbers, so no
     * conversion can fail here and a caller needing pixels must parse them.
     */
    private String imgWidth;
    private String imgHeight;
    private String tagId;
    private String categoryName;
    private String nxtScrnUrl;
    /**
     * Returned by getJsonData exactly as set; it is not built from the item's own fields, so
     * calling a setter afterwards does not change it.
     */
    private String jsonData;
    /**
     * Starts false; only setLoadComplete changes it.
     */
    private boolean isLoadComplete;

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean loadComplete) {
        isLoadComplete = loadComplete;
    }

    /**
     * @return the JSON the item was parsed from (null for an item not parsed)
     */
    @Override
    public String getJsonData() {
        return jsonData;
    }

    @Override
    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public String getPodcastName() {
        return podcastName;
    }

    public void setPodcastName(String podcastName) {
        this.podcastName = podcastName;
    }

    public String getPodcastDescription() {
        return podcastDescription;
    }

    public void setPodcastDescription(String podcastDescription) {
        this.podcastDescription = podcastDescription;
    }

    public String getPodcastAdditionalDescription() {
        return podcastAdditionalDescription;
    }

    public void setPodcastAdditionalDescription(String podcastAdditionalDescription) {
        this.podcastAdditionalDescription = podcastAdditionalDescription;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setImgUrlMd5(String imgUrlMd5) {
        this.imgUrlMd5 = imgUrlMd5;
    }

    public void setImgWidth(String imgWidth) {
        this.imgWidth = imgWidth;
    }

    public void setImgHeight(String imgHeight) {
        this.imgHeight = imgHeight;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getNxtScrnUrl() {
        return nxtScrnUrl;
    }

    public void setNxtScrnUrl(String nxtScrnUrl) {
        this.nxtScrnUrl = nxtScrnUrl;
    }

    @Override
    public String toString() {
        // Shows only the id, name and next-screen URL, so two items that differ in description or
        // image print the same.
        return "PodcastItem [podcastId=" + podcastId + ", podcastName=" + podcastName + ", nxtScrnUrl=" + nxtScrnUrl + "]";
    }
}
