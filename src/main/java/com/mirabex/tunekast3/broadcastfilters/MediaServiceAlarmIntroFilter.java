/*
 * Handles native player callbacks while an alarm intro plays. Start, buffering, pause and resume
 * all leave the UI showing the radio as paused, and the stop handler uses the stop context to
 * decide whether the intro goes on through continueAlarmIntro.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.norvazo.logging.LogFactory;

public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {
    public MediaServiceAlarmIntroFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return 7;
    }


    @Override
    public boolean onStopNative(int stopContext, int currentPosition) {
        // The result stays false for any stop context other than 0, 1 and 3, which reports the
        // event as not handled here. Context 0 only logs at error level and does not continue the
        // intro. Contexts 1 and 3 both continue it and differ only in the flag passed: false for 1
        // and true for 3.
        boolean result = false;
        if (stopContext == 0){
            result = true;
            LogFactory.get().e(AudioServiceController.class, "Alarm intro stopped");
        }else if (stopContext == 1){
            result = true;
            audioServiceController.continueAlarmIntro(false);
        }else if (stopContext == 3){
            result = true;
            audioServiceController.continueAlarmIntro(true);
        }
        return result;
    }


    @Override
    public boolean onBufferingNative() {
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start Alarm Intro");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onPauseNative(int currentPosition) {
        audioServiceController.log("Paused Alarm intro");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: Alarm intro");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public String getName() {
        return "AlarmIntroFilter";
    }
}
