/*
 * Drives the weather audio sequence from native player stop events. The controller's weather audio
 * object records which parts (lead, forecast, pre-roll) have started, and the stop handler uses
 * those flags either to continue with continuePlayAudioWeather or to tell the weather audio
 * listener that playback stopped. Start, buffering, pause and resume only keep the UI showing the
 * radio as paused.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.norvazo.logging.LogFactory;

public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {
    public MediaServiceWeatherAudioFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return 6;
    }


    @Override
    public boolean onStopNative(int stopContext, int currentPosition) {
        boolean result = false;
        // Context 0 only logs and returns true, skipping all weather state checks.
        if (stopContext == 0){
            result = true;
            LogFactory.get().e(AudioServiceController.class, "Audio weather stopped");
        }else if (audioServiceController.getWeatherAudio() != null){
            // When there is no weather audio data, or the lead part has not started, the method
            // logs an error and returns false.
            if (audioServiceController.getWeatherAudio().isLeadAudioStarted()) {
                // Once the forecast has started, context 1 ends the sequence through the listener
                // if the pre-roll part has also started, and otherwise continues it. For example,
                // with lead and forecast started but pre-roll not, context 1 leads to
                // continuePlayAudioWeather. Any other context flags a forecast error when it is 3
                // and then ends the sequence.
                if (audioServiceController.getWeatherAudio().isForecastAudioStarted()){
                    if (stopContext == 1){
                        if (audioServiceController.getWeatherAudio().isPreRollAudioStarted()){
                            // The listener may be absent. The stop is then still reported as
                            // handled, and the stored audio service state is cleared only when a
                            // listener exists.
                            if (audioServiceController.getWeatherAudioListener() != null){
                                audioServiceController.getWeatherAudioListener().onAudioStopped();
                                audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                            }
                            result = true;
                        }else{
                            audioServiceController.continuePlayAudioWeather();
                            result = true;
                        }
                    }else{
                        if (stopContext == 3){
                            audioServiceController.getWeatherAudio().setForecastAudioPlayError(true);
                        }
                        if (audioServiceController.getWeatherAudioListener() != null){
                            audioServiceController.getWeatherAudioListener().onAudioStopped();
                            audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
                        }
                        result = true;
                    }
                }else{
                    // While only the lead part has started, any stop other than 0 continues the
                    // weather audio, first flagging a lead error when the context is 3.
                    if (stopContext == 3){
                        audioServiceController.getWeatherAudio().setLeadAudioPlayError(true);
                    }
                    audioServiceController.continuePlayAudioWeather();
                    result = true;
                }
            }else{
                LogFactory.get().e(AudioServiceController.class, "Incorrect audio weather state");
            }
        }else{
            LogFactory.get().e(AudioServiceController.class, "Can`t start weather audio, data is null");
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
        audioServiceController.log("Start Weather audio");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onPauseNative(int currentPosition) {
        audioServiceController.log("Paused Weather audio");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: Weather audio");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
        return true;
    }

    @Override
    public String getName() {
        return "WeatherAudioFilter";
    }
}
