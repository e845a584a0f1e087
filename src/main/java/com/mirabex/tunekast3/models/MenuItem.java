/*
 * Serializable bean for one menu button, filled field by field through setters with no parsing or
 * checks, so each value stays null until set. The images come as URL and MD5 string pairs for the
 * enabled and focused states, and the ad fields sit beside the button fields in the same object
 * rather than in a separate type.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One button of the main menu. The name selects the action ("Playlist", ..., "ad", "empty"); the
 * images come from the enable and focus URLs. Items named "ad" carry the menu banner settings.
 */
public class MenuItem implements Serializable {

    /**
     * Fixed serialVersionUID so serialized menu items stay readable across rebuilds; any long
     * value works, including a negative one.
     */
    private static final long serialVersionUID = -6415226809722130371L;

    private String name;
    private String nextScreenTitle;
    /**
     * Kept alongside nextScreenTitle; neither is checked here, so a null or empty value reaches
     * the caller unchanged.
     */
    private String nextScreenUrl;
    private String viewScreen;
    private String viewType;
    private String enableUrl;
    /**
     * Each MD5 string is stored next to its URL exactly as received; this class neither computes
     * nor compares it.
     */
    private String enableMd5;
    private String focusUrl;
    private String focusMd5;
    /**
     * Banner size stays a string here; a caller that needs numbers must parse it and handle empty
     * or non-numeric text.
     */
    private String adWidth;
    private String adHeight;
    private String adParameters;
    private String adSiteId;
    private String adPartnerId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNextScreenTitle() {
        return nextScreenTitle;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        this.nextScreenTitle = nextScreenTitle;
    }

    public String getNextScreenUrl() {
        return nextScreenUrl;
    }

    public void setNextScreenUrl(String nextScreenUrl) {
        this.nextScreenUrl = nextScreenUrl;
    }

    public void setViewScreen(String viewScreen) {
        this.viewScreen = viewScreen;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getEnableUrl() {
        return enableUrl;
    }

    public void setEnableUrl(String enableUrl) {
        this.enableUrl = enableUrl;
    }

    public String getEnableMd5() {
        return enableMd5;
    }

    public void setEnableMd5(String enableMd5) {
        this.enableMd5 = enableMd5;
    }

    public String getFocusUrl() {
        return focusUrl;
    }

    public void setFocusUrl(String focusUrl) {
        this.focusUrl = focusUrl;
    }

    public String getFocusMd5() {
        return focusMd5;
    }

    public void setFocusMd5(String focusMd5) {
        this.focusMd5 = focusMd5;
    }

    public void setAdWidth(String adWidth) {
        this.adWidth = adWidth;
    }

    public void setAdHeight(String adHeight) {
        this.adHeight = adHeight;
    }

    public String getAdParameters() {
        return adParameters;
    }

    public void setAdParameters(String adParameters) {
        this.adParameters = adParameters;
    }

    public String getAdSiteId() {
        return adSiteId;
    }

    public void setAdSiteId(String adSiteId) {
        this.adSiteId = adSiteId;
    }

    public String getAdPartnerId() {
        return adPartnerId;
    }

    public void setAdPartnerId(String adPartnerId) {
        this.adPartnerId = adPartnerId;
    }
}
