package com.mirabex.tunekast3.models;

import com.norvazo.logging.LogFactory;

/**
 * The ad-sync id read from the ad metadata that comes with the stream (see AdSyncParser).
 */
public class AdSyncData {

    /**
     * When true, log(String) writes to the app log.
     */
    public static boolean DEBUG_LOG_AD_SYNC = false;

    /**
     * Starts empty, not null, so it can be compared or printed before any set.
     */
    private String adSyncId = "";

    /**
     * Writes the message to the app log only while DEBUG_LOG_AD_SYNC is set.
     */
    public static void log(String message) {
        // The flag is static and shared, so switching it affects logging from every caller at
        // once.
        if (DEBUG_LOG_AD_SYNC) {
            LogFactory.get().i(AdSyncData.class, message);
        }
    }

    public String getAdSyncId() {
        return adSyncId;
    }

    public void setAdSyncId(String adSyncId) {
        this.adSyncId = adSyncId;
    }

    @Override
    public String toString() {
        return "AdSyncData [adSyncId=" + adSyncId + "]";
    }
}
