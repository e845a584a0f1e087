/*
 * Maps native player callbacks for episode playback to episode UI actions and tracks the episode's
 * preroll request. A finished preroll leads into playEpisode, and playback positions are saved
 * only once the preroll request is complete. End, user and error stops either settle the preroll
 * or clear the episode URL. Stop contexts 2, 4 and 5 compare the current and previous episode IDs
 * to decide whose preroll state governs saving the position.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioServiceController.EpisodeInfo;

public class MediaServiceEpisodeFilter extends MediaServiceFilter {
    public MediaServiceEpisodeFilter(AudioServiceController audioServiceController) {
        super(audioServiceController);
    }

    @Override
    public int getFilterContext() {
        return 1;
    }

    @Override
    public boolean onBufferingNative() {
        boolean result = false;
        // This is the reverse of the ad and news filters' condition: episode buffering is shown
        // only when the controller does not report something other than the radio playing.
        if (!audioServiceController.isPlayingNotRadio()){
            audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisode", null);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.log("Start native: play file");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PlayEpisode", null);
        return true;
    }

    @Override
    public boolean onStopNative(int stopContext, int currentPosition) {
        // StoppedEpisode is sent with no extras on every stop, before any branching, so unknown
        // contexts update the UI too.
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode", null);
        audioServiceController.log("Stop episode");
        if (stopContext == 1 ||
                stopContext == 0 ||
                stopContext == 3){ // stopped by end, user or error
            audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");
            // A preroll that was started and has now stopped is marked complete, and playEpisode
            // starts the episode. The second StoppedEpisode carries EPISODE_HIDE_TRACK set to
            // false. A later stop in this group then finds the complete state and takes the other
            // branch.
            if (audioServiceController.getEpisodeInfo().getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_STARTED){
                audioServiceController.getEpisodeInfo().setPrerollRequest(EpisodeInfo.PREROLL_REQUEST_COMPLETE);
                audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");
                Bundle bundle = new Bundle();
                bundle.putBoolean("EPISODE_HIDE_TRACK", false);
                audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode", bundle);
                audioServiceController.playEpisode();
            }else{
                if (audioServiceController.getEpisodeInfo().getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_COMPLETE
                        || audioServiceController.getEpisodeInfo().getPrerollRequest() == EpisodeInfo.PREROLL_NOT_REQUESTED) { // preroll finished or not started

                    // The episode audio URL is set to an empty string, and the next play runs only
                    // if the stream was interrupted earlier; otherwise playback stays stopped. The
                    // closing log line runs in both of these cases and also for any other preroll
                    // state.
                    audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");

                    if (audioServiceController.isStreamInterrupt()){
                        audioServiceController.log("Stop episode: and call next play");
                        audioServiceController.runNextPlay();
                    }else{
                        audioServiceController.log("Stop episode: and call next play");
                    }
                }

                audioServiceController.log("Stop episode: no, wait user action.");
            }
        } else if(stopContext == 2 ||
                stopContext == 4 ||
                stopContext == 5) { // stopped while the same or another episode takes over
            audioServiceController.log("Stop episode: stop context = " + stopContext);
            String newEpisodeId = audioServiceController.getEpisodeInfo().getEpisodeId();
            String oldEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();
            // If either ID is empty, nothing is saved. IDs are compared ignoring case, so "Ep7"
            // and "ep7" count as the same episode, and the current episode's preroll state
            // decides. With different IDs, the previous episode's preroll state decides instead.
            if(!TextUtils.isEmpty(newEpisodeId) && !TextUtils.isEmpty(oldEpisodeId)) {
                if(newEpisodeId.equalsIgnoreCase(oldEpisodeId)) {
                    audioServiceController.log("Stop episode: episode was interupted stop context = "
                            + stopContext);

                    if(audioServiceController.getEpisodeInfo().getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_COMPLETE) {
                        audioServiceController.saveLastEpisodePosition(currentPosition);
                    }
                } else {
                    audioServiceController.log("Stop episode: episode was changed stop context = "
                            + stopContext);
                    if(audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_COMPLETE) {
                        audioServiceController.saveLastEpisodePosition(currentPosition);
                    }
                }
            }
        } else {
            audioServiceController.log("Stop episode: unknown stop context = " + stopContext);
        }

        return true;
    }

    @Override
    public boolean onPauseNative(int currentPosition) {
        // A position is saved only once the preroll request is complete, so a pause before that
        // stores nothing.
        if(audioServiceController.getEpisodeInfo().getPrerollRequest() == EpisodeInfo.PREROLL_REQUEST_COMPLETE){
            audioServiceController.saveLastEpisodePosition(currentPosition);
        }
        audioServiceController.log("Paused episode");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseEpisode", null);
        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: episode");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.ResumeEpisode", null);
        return true;
    }

    @Override
    public boolean onBufferingPercentNative(int percent) {
        boolean result = false;
        // Percent updates are forwarded only while an episode is playing, with the value stored
        // under MediaPlayerService.BUFFER_PERCENT.
        if (audioServiceController.isEpisodePlaying()){
            Bundle bundle = new Bundle();
            bundle.putInt(MediaPlayerService.BUFFER_PERCENT, percent);
            audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisodePercent", bundle);
            result = true;
        }
        return result;
    }

    @Override
    public String getName() {
        return "EpisodeFilter";
    }
}
