/*
 * Turns native player callbacks received while an audio ad plays ahead of the stream into UI
 * actions and pre-roll completion calls on the shared AudioServiceController. Start clears the
 * stream-interrupt flag and shows the radio as playing. Stop and pause end the pre-roll through
 * onPreRollAudioFinished, and resume moves on with runNextPlay. The stop handler acts only while
 * the state controller reports a pre-roll in progress, and it picks its path from the stop context
 * value.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Handles media service events while an audio ad plays before the stream.
 */
public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {
    public MediaServiceAdBeforeStreamFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        // Each filter here returns its own value (0, 1, 2, 4, 6 and 7 across these files), so this
        // value tells this filter apart from the others.
        return 2;
    }

    @Override
    public boolean onBufferingNative() {
        boolean result = false;
        // Buffering is reported only when the controller says something other than the radio is
        // playing; otherwise the method returns false and sends no UI action.
        if (audioServiceController.isPlayingNotRadio()){
            audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingRadio", null);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: ad before stream");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PlayRadio", null);
        return true;
    }

    @Override
    public boolean onStopNative(int stopContext, int currentPosition) {
        audioServiceController.log("Stop ad before stream");
        // Nothing is done unless a pre-roll is still being processed, so a stop that arrives after
        // the ad has finished only logs. The ad-played flag is cleared before any branch runs,
        // including the unknown-context one.
        if (audioServiceController.getStateController().isProcessingPreRollAudio()){
            audioServiceController.getStateController().setAudioAdPlayed(false);
            audioServiceController.log("Stopping Ad Audio....");
            // Interrupt and user stops show the radio as paused and finish the pre-roll with false
            // as the last argument. End and error stops pass true and send no pause action. Only
            // the interrupt branch marks the stream as interrupted.
            if (stopContext == 2){
                audioServiceController.log("Ad Audio Stop by interupt");
                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
            }else if (stopContext == 0){
                audioServiceController.log("Ad Audio Stop by user");
                audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
            }else if (stopContext == 1){
                audioServiceController.log("Ad Audio Stop by end");
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            }else if (stopContext == 3){
                audioServiceController.log("Ad Audio Stop by error");
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            }else{
                audioServiceController.log("Stop preRoll, stop context - unknown");
            }
        }else{
            audioServiceController.log("Stop preRoll, beacuse finished or Not started");
        }
        return true;
    }

    @Override
    public boolean onPauseNative(int currentPosition) {
        audioServiceController.log("Paused ad before strea - call finished");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
        // A pause is handled like a user stop: the UI shows paused and the pre-roll is finished
        // with the same arguments, without checking whether a pre-roll is still in progress.
        audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: ad before stream - call next");
        audioServiceController.runNextPlay();
        return true;
    }

    @Override
    public String getName() {
        return "AdBeforeStreamFilter";
    }
}
