/*
 * Reacts to native player callbacks while breaking news audio plays, following the same pattern as
 * the pre-roll ad handling. Start clears the stream-interrupt flag, shows the radio as playing and
 * sets the breaking-news-playing flag. Stop, pause and resume then either finish the news through
 * onBreakingNewsFinishPlaying, play more through playBreakingNews, or hand over with runNextPlay.
 * Every recognised stop context also stops the periodic breaking news UI update timer.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;

public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {
	public MediaServiceBreakingNewsFilter(
			AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public int getFilterContext() {
		return 4;
	}
	
	@Override
	public boolean onBufferingNative() {
		boolean result = false;
		// Like the ad filter, this shows buffering only when something other than the radio is
		// playing.
		if (audioServiceController.isPlayingNotRadio()) {
			audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingRadio", null);
			result = true;
		}
		return result;
	}
	
	@Override
	public boolean onStartNative() {
		audioServiceController.setStreamInterrupt(false);
		audioServiceController.log("Start native: breaking news");
		audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PlayRadio", null);
		audioServiceController.setBreakingNewsPlaying(true);
		return true;
	}

	@Override
	public boolean onStopNative(int stopContext, int currentPosition) {
		audioServiceController.log("Stop breaking news");
		// Stops are handled only while the state controller reports breaking news in progress;
		// otherwise only a log line is written.
		if (audioServiceController.getStateController().isProcessingBreakingNews()){
            audioServiceController.log("Stopping news....");
			// Interrupt and user stops show the radio as paused and finish the news, and only the
			// interrupt path sets the stream-interrupt flag. End and error stops send no pause
			// action and call playBreakingNews instead of finishing.
			if (stopContext == 2){
				audioServiceController.log("Stop news by interupt");
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				audioServiceController.setStreamInterrupt(true);
				audioServiceController.updateUi(
						"com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
				audioServiceController.setBreakingNewsPlaying(true);
				audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
			}else if (stopContext == 0){
				audioServiceController.log("Stop news by User");
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				audioServiceController.updateUi(
						"com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
				audioServiceController.setBreakingNewsPlaying(true);
				audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
			}else if (stopContext == 1){
				audioServiceController.log("Stop news by end");
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				audioServiceController.setBreakingNewsPlaying(true);
				audioServiceController.playBreakingNews();
			}else if (stopContext == 3){
				audioServiceController.log("Stop news by error - play");				
				audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();
				audioServiceController.playBreakingNews();
			}else{
				audioServiceController.log("Stop news, stop context - unknown");
			}
		}else{
			audioServiceController.log("Stop breaking news, beacuse finished");
		}
		return true;
	}

	@Override
	public boolean onPauseNative(int currentPosition) {
		audioServiceController.log("Paused breaking news - call finished");
        audioServiceController.updateUi("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio", null);
        // Pause finishes the news at once, as a user stop does, but does not touch the UI update
        // timer.
        audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
		return true;
	}

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: breaking news - call next");
        audioServiceController.runNextPlay();
        return true;
    }

    @Override
	public String getName() {
		return "BreakingNewsFilter";
	}
}
