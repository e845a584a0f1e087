/*
 * Handles stream library callbacks for live radio. It sends buffering and play/pause UI actions,
 * records radio on and off events through GoogleAnalytics, and calls play and stop on the
 * NielsenHelper. Start clears the stream-interrupt flag. Stop resets the start sequence and sets
 * the flag only for stop context 2.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.norvazo.logging.LogFactory;

public class MediaServiceRadioFilter extends MediaServiceFilter {
    /**
     * Set through setNielsenHelper. onStartClib and onStopClib call it without a null check, so it
     * must be set before either callback arrives.
     */
    private NielsenHelper nielsenHelper;

    public MediaServiceRadioFilter(
            AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    public void setNielsenHelper(NielsenHelper nielsenHelper) {
        this.nielsenHelper = nielsenHelper;
    }

    @Override
    public int getFilterContext() {
        return 0;
    }

    @Override
    public boolean onBufferingClib() {
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingRadio", null);
        return true;
    }

    @Override
    public boolean onStreamBuffering(int percent) {
        Bundle bundle = null;
        // A negative percent sends the action with a null bundle, so it carries no percent. For
        // example, -1 gives no extras, while 0 gives BUFFER_PERCENT 0.
        if (percent >= 0) {
            bundle = new Bundle();
            bundle.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
        }
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingStreamPercent", bundle);
        return true;
    }

    @Override
    public boolean onStartClib() {
        audioServiceController.setStreamInterrupt(false);
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOn_android");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PlayRadio", null);
        nielsenHelper.play();
        return true;
    }

    @Override
    public boolean onStopClib(int stopContext) {
        LogFactory.get().i(AudioServiceController.class, "Stop c_lib");

        if (stopContext == 2) {
            audioServiceController.log("stop c_lib, by interupt.");
            audioServiceController.setStreamInterrupt(true);
        }

        // Every stop, whatever the context, resets the start sequence, records radio off and shows
        // the radio as paused.
        audioServiceController.resetStartSequence();
        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOff_android");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
        nielsenHelper.stop();
        return true;
    }

    @Override
    public String getName() {
        return "RadioFilter";
    }

}
