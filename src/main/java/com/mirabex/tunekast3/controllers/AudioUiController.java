/*
 * Connects an injected audio service controller to any number of on-screen radio and episode
 * player views, keeping each kind in its own map keyed by host ViewGroup. A broadcast receiver
 * registered in initialize turns playback actions into calls to updateRadioUi and updateEpisodeUi,
 * which restyle every registered container at once. Several java.util.Timer instances post work
 * through a main-looper handler: a half-second volume poll, a one-second episode position poll, a
 * one-second counting tick while a skip button is held, and a five-second auto-close for the
 * volume menu. initialize must run before views are added or timers fire, since both use
 * appContext and handlerWrapper. dispose only acts after initialize; it unregisters the receiver,
 * clears both maps and cancels the timers.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.media.MediaServiceFacade;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.norvazo.cache.atlas.ImageLoader;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject
{
  /**
   * Broadcast action strings. getIntentFilter registers the receiver for these, and the same
   * strings are passed to updateRadioUi and updateEpisodeUi as the state to show.
   */
  public static final String BUFFERING_EPISODE =
    "com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisode";
  
  public static final String BUFFERING_EPISODE_PERCENT =
    "com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisodePercent";
  
  public static final String EPISODE_INFO =
    "com.mirabex.SAMPLE_STATIONAudioUiController.EpisodeInfo";
  
  public static final String BUFFERING_RADIO =
    "com.mirabex.SAMPLE_STATIONAudioUiController.BufferingRadio";
  
  public static final String BUFFERING_STREAM_PERCENT =
    "com.mirabex.SAMPLE_STATIONAudioUiController.BufferingStreamPercent";
  
  public static final String RECONNECTED_STREAM =
    "com.mirabex.SAMPLE_STATIONAudioUiController.ReconnectedStream";
  
  public static final String STREAM_ERROR =
    "com.mirabex.SAMPLE_STATIONAudioUiController.StreamError";
  
  public static final String PLAY_EPISODE =
    "com.mirabex.SAMPLE_STATIONAudioUiController.PlayEpisode";
  
  public static final String PLAY_RADIO =
    "com.mirabex.SAMPLE_STATIONAudioUiController.PlayRadio";
  
  public static final String PAUSE_EPISODE =
    "com.mirabex.SAMPLE_STATIONAudioUiController.PauseEpisode";
  
  public static final String PAUSE_RADIO =
    "com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio";
  
  public static final String RESUME_EPISODE =
    "com.mirabex.SAMPLE_STATIONAudioUiController.ResumeEpisode";
  
  public static final String STOP_EPISODE =
    "com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode";

  /**
   * Boolean extra read by updateEpisodeUi on pause or stop. True hides the time labels and
   * disables the seekbar and skip buttons. False, or extras without the key, re-enables them. With
   * null extras the track controls are left unchanged.
   */
  public static final String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";
  
  /**
   * Base period in ms. The position poll runs every 1000 ms, the volume poll every 500 ms and the
   * volume-menu auto-close after 5000 ms.
   */
  private static final int TIMER_PERIOD = 1000;
  
  /**
   * Period of the hold-to-skip counting tick. It is also the ms-per-second factor for the skip
   * step: 30 * 1000 = 30000 ms per tick.
   */
  private static final int COUNTING_TIMER_PERIOD = 1000;
  
  /**
   * True while a skip button is held, so the position poll does not overwrite the seekbar. It is
   * read and written only under the lock on this instance.
   */
  private boolean stopAutoRefreshSeekBar = false;
  
  @Inject
  private AudioServiceController audioServiceController;
  
  /**
   * Each timer field is null when its timer is not running. The matching start method cancels any
   * existing timer before creating a new one.
   */
  private Timer positionTimer;
  
  private Timer countingTimer;
  
  private Timer audioUpdateTimer;
  
  private Timer closeVolumeMenuTimer;
  
  /**
   * Working position in ms for a held skip button. It is captured from the service on ACTION_DOWN,
   * moved by currentDelta on each counting tick, and sought to on ACTION_UP.
   */
  private int currentPosition;
  
  /**
   * Signed step per counting tick: +30000 for forward, -30000 for rewind.
   */
  private int currentDelta;
  
  /**
   * Created in initialize around a Handler on the main looper. Timer threads post through it so
   * that view updates run on the UI thread.
   */
  private HandlerWrapper handlerWrapper;
  
  private Context appContext;
  
  /**
   * Set false by initialize and true by dispose; isClosed() returns it.
   */
  private boolean isClosed;
  
  @Inject
  private ImageLoader imageLoader;
  
  @Inject
  private StorageDAO storageDAO;
  
  @Inject
  private UiCalculations uiCalculations;
  
  /**
   * Guards initialize and dispose, so a repeated call of either does nothing until the other has
   * run.
   */
  private boolean inited = false;
  
  private volatile int maxAllowedPosition;
  
  /**
   * -1 means the mute buttons have not muted. Otherwise it holds the volume saved before muting,
   * which the next mute tap restores. A user drag of the volume bar resets it to -1.
   */
  private int beforeMuteSoundLevel = -1;
  
  /**
   * Last value of local passed to addEpisodePlayerView; tryToSeekOn reads it.
   */
  private boolean isLocal = false;
  
  /**
   * Adding the same ViewGroup again replaces its container. Every update method iterates the
   * values, so each registered view receives every state change.
   */
  private Map<ViewGroup, ViewContainer> radioViewContainers =
    new HashMap<ViewGroup, ViewContainer>();
  
  private Map<ViewGroup, ViewContainer> episodeViewContainers =
    new HashMap<ViewGroup, ViewContainer>();
  
  /**
   * Guarded by messageBoxLocker. Set when an error dialog is posted and cleared when that dialog
   * is cancelled.
   */
  private boolean isMessageShowing = false;
  
  private Object messageBoxLocker = new Object();
  
  private TunekastReceiver audioServiceReceiver = new TunekastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      
      // Radio play and buffering also force every episode view to paused, and episode play,
      // buffering and resume force radio views to paused. As a result the two player kinds are
      // never both shown as active.
      String intentAction = intent.getAction();
      
      if (BUFFERING_RADIO.equals(intentAction))
      {
        
        updateRadioUi(BUFFERING_RADIO);
        // Show episode UI as paused.
        updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
        
      }
      else if (BUFFERING_EPISODE.equalsIgnoreCase(intentAction))
      {
        
        updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
        updateRadioUi(PAUSE_RADIO);
        
      }
      else if (BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction))
      {
        
        // Buffer percents are applied only while an episode is playing; otherwise the broadcast is
        // ignored.
        if (audioServiceController.isEpisodePlaying()) {
          
          Bundle extras = intent.getExtras();
          if (extras != null) {
            
            int bufferPercent = extras.getInt(MediaPlayerService.BUFFER_PERCENT);
            // Stored as a percent; updateProgressBuffer scales it to the seekbar's ms range.
            maxAllowedPosition = bufferPercent;
            updateProgressBuffer(bufferPercent);
          }
        }
      }
      else if (BUFFERING_STREAM_PERCENT.equalsIgnoreCase(intentAction))
      {
        // A missing extra reads as 0; updateStreamProgress clamps the value to 0..100.
        int percent = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0);
        
        updateStreamProgress(percent);
        
      }
      else if (PLAY_RADIO.equalsIgnoreCase(intentAction))
      {
        
        updateRadioUi(PLAY_RADIO);
        // Show episode UI as paused.
        updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
        
      }
      else if (PAUSE_RADIO.equalsIgnoreCase(intentAction))
      {
        // Pausing the radio also zeroes the seekbar and time labels of every episode view.
        resetEpisodeProgress();
        updateRadioUi(PAUSE_RADIO);
        
      }
      else if (PLAY_EPISODE.equalsIgnoreCase(intentAction))
      {
        
        // The poll is restarted first, then position and duration are read to set the labels and
        // seekbar max, and only then are the buttons switched to the playing look.
        startPositionTimer();
        
        // Show episode UI info.
        initializeEpisodeInfoIndicators();
        
        updateEpisodeUi(PLAY_EPISODE, intent.getExtras());
        updateRadioUi(PAUSE_RADIO);
        
      }
      else if (RESUME_EPISODE.equalsIgnoreCase(intentAction))
      {
        
        updateEpisodeUi(RESUME_EPISODE, intent.getExtras());
        updateRadioUi(PAUSE_RADIO);
        
      }
      else if (PAUSE_EPISODE.equalsIgnoreCase(intentAction))
      {
        
        updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
        
      }
      else if (STOP_EPISODE.equalsIgnoreCase(intentAction))
      {
        
        // The poll is cancelled before the progress is zeroed, so no new ticks are scheduled to
        // refill the seekbar afterwards.
        stopPositionTimer();
        resetEpisodeProgress();
        updateEpisodeUi(STOP_EPISODE, intent.getExtras());
        
      }
      else if (RECONNECTED_STREAM.equalsIgnoreCase(intentAction))
      {
        
        // Shows a dialog over the registered radio views; showErrorMessage keeps it to one at a
        // time.
        showErrorMessage(appContext.getString(R.string.stream_reconnected));
      }
    }
  };
  
  @Override
  public void configure(Context context, Object initialData)
  {
    
    // Only forwarded; this class keeps no configuration of its own.
    audioServiceController.configure(context, initialData);
  }
  
  @Override
  public void initialize(Context context, int stage)
  {
    
    // Only the first call after construction or dispose acts. appContext and handlerWrapper are
    // set before the receiver is registered and the volume timer started, because the receiver's
    // branches and the timer ticks both use them. The application context is stored, not the
    // caller's.
    if (!inited) {
      appContext = context.getApplicationContext();
      isClosed = false;
      audioServiceController.initialize(appContext, stage);
      
      handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);
      audioServiceReceiver.registerReceiver(appContext, getIntentFilter());
      startVolumeUpdateTimer();
      inited = true;
    }
  }
  
  /**
   * Restores radio views from the service's current state, not from a broadcast. Playing while
   * buffering shows the spinner, playing shows the play look, and anything else shows paused.
   * Episode views are not touched.
   */
  public void updateViewAfterRecume()
  {
    if (audioServiceController.isRadioPlaying() == true) {
      
      if (audioServiceController.isBuffering() == true) {
        
        updateRadioUi(BUFFERING_RADIO);
      }
      else {
        updateRadioUi(PLAY_RADIO);
      }
    }
    else {
      updateRadioUi(PAUSE_RADIO);
    }
  }

  @Override
  public boolean isInitialized()
  {
    return inited;
  }
  
  /**
   * Only acts after initialize; the volume, position, counting and close-menu timers are
   * cancelled here.
   */
  @Override
  public void dispose()
  {
    if (inited) {
      inited = false;
      audioServiceController.dispose();
      isClosed = true;
      // The receiver is unregistered and both maps cleared before the timers are cancelled. A tick
      // already posted then iterates empty maps and changes no view.
      handlerWrapper.dispoce();
      audioServiceReceiver.unregisterReceiver(appContext);
      radioViewContainers.clear();
      episodeViewContainers.clear();
      
      cancelVolumeUpdateTimer();
      stopCountingTimer();
      stopPositionTimer();
      cancelCloseVolumeMenuTimer();
    }
  }
  
  public void onPlayRadio()
  {
    // Play, pause and alarm calls below only delegate to audioServiceController and change no UI
    // state here; the views change when the service broadcasts.
    audioServiceController.playRadio();
  }
  
  public void onPauseRadio()
  {
    audioServiceController.pauseRadio();
  }
  
  public void onPlayEpisode()
  {
    audioServiceController.playEpisode();
  }
  
  public void prepareAlarm(String fileName, boolean local, Runnable readyListener) {
    audioServiceController.prepareAlarm(fileName, local, readyListener);
  }
  
  public void setAlarmVolume(float volume) {
    audioServiceController.setAlarmVolume(volume);
  }
  
  public void playAlarmOnce() {
    audioServiceController.playAlarmOnce();
  }
  
  public void playAlarmLoop() {
    audioServiceController.playAlarmLoop();
  }
  
  public void stopPlayAlarm() {
    audioServiceController.stopPlayAlarm();
  }
  
  public void shutdownAlarm() {
    audioServiceController.shutdownAlarm();
  }
  
  public void onPlayEpisode(String guid, String episodeAudioUrl, String episodeAudioPrerollUrl)
  {
    // Unlike the no-argument overload, this first gives the service the new guid, audio URL and
    // preroll URL, then asks it to play.
    audioServiceController.changeEpisodeUrl(guid, episodeAudioUrl, episodeAudioPrerollUrl);
    
    audioServiceController.playEpisode();
  }
  
  public void onPauseEpisode()
  {
    audioServiceController.pauseEpisode();
  }
  
  public void addRadioPlayerView(ViewGroup viewGroup, ViewGroup rootLayout) {
    // Builds the container, which wires listeners, sizes views and syncs the volume bar, then
    // registers it. rootLayout must contain volume_bar_layout and main_volume_menu_clickable, and
    // initialize must have run, because appContext is used to load the volume-menu animations.
    synchronized (this) {
      radioViewContainers.put(viewGroup, createStreamViewContainer(viewGroup, rootLayout));
    }
  }
  
  public void removeRadioPlayerView(ViewGroup viewToRemove)
  {
    // An unknown view is only logged; the map is left unchanged.
    synchronized (this) {
      if (radioViewContainers != null) {
        ViewContainer viewContainer = radioViewContainers.get(viewToRemove);
        if (viewContainer != null) {
          radioViewContainers.remove(viewToRemove);
        } else {
          LogFactory.get().e(AudioUiController.class,
              "ViewContainer not found! " + (viewToRemove == null ? "null" : viewToRemove.toString()));
        }
      }
    }
  }
  
  // if preRollStarted and episode is same, disable seekbar.
  public ViewContainer addEpisodePlayerView(
      ViewGroup viewGroup,
      String targetEpisodeId,
      String episodeAudioUrl,
      String episodeAudioPrerollUrl,
      boolean local
      )

  {
    // The service's current audio URL is compared with targetEpisodeId, case-insensitively. The
    // comparison, together with the raw service state and context, chooses the kind of container
    // the new view gets.
    isLocal = local;
    
    String currentEpisodeId = audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();
    int currentServiceState = audioServiceController.getRawAudioServiceState();
    int currentServiceContext = audioServiceController.getRawAudioServiceContext();
    
    // State 1 - playing, 2 - buffering, 3 - paused.
    boolean isPlaying =
        (currentServiceState == MediaServiceFacade.STATE_PLAYING || currentServiceState == MediaServiceFacade.STATE_BUFFERING);
    
    boolean isPause = currentServiceState == MediaServiceFacade.STATE_PAUSED;
    // Context 1 - podcast playing.
    boolean isPlayingPodcast =
        (currentServiceContext == 1);
    
    // Both values must be non-empty. A null or empty value on either side counts as a different
    // episode.
    boolean isSameId =
        !TextUtils.isEmpty(currentEpisodeId) && !TextUtils.isEmpty(targetEpisodeId)
            && currentEpisodeId.equalsIgnoreCase(targetEpisodeId);
    
    ViewContainer viewContainer;
    // With context 1: playing or buffering and the same id gets a container bound to live
    // playback; a different id gets an "other" container whose button switches episodes; paused
    // follows the same split. Any other context switches the service to the target right away.
    // Example: state BUFFERING with the same id gives updateAction BUFFERING_EPISODE.
    if (isPlayingPodcast) {// If podcast playing
      
      if (isPlaying) { // If some track now playing
        
        if (isSameId) {// If same episode
          
          String updateAction = PLAY_EPISODE;
          // A buffering service shows the spinner instead of the pause icon.
          if (currentServiceState == MediaServiceFacade.STATE_BUFFERING) {
            updateAction = BUFFERING_EPISODE;
          }
          
          viewContainer = createEpisodeViewContainerForCurrent(viewGroup);
          episodeViewContainers.put(viewGroup, viewContainer);
          
          // While isEpisodeAdComplete is false, times are hidden and the seekbar and skip buttons
          // are disabled. episodeChangePlayerTrackState loops over every registered episode view,
          // not just the new one.
          if (!audioServiceController.isEpisodeAdComplete()) {
            episodeChangePlayerTrackState(false);
          }
          
          updateEpisodeUi(updateAction, null);
          
        }
        else { // if some other track
          
          // create particular params container.
          viewContainer =
              createEpisodeViewContainerForOther(
                  viewGroup,
                  true,
                  targetEpisodeId,
                  episodeAudioUrl,
                  episodeAudioPrerollUrl);
          
          episodeViewContainers.put(viewGroup, viewContainer);
          
          if (!audioServiceController.isEpisodeAdComplete()) {
            episodeChangePlayerTrackState(false);
          }
          
        }
        
      }
      else if (isPause) {
        
        if (isSameId) {
          
          viewContainer = createEpisodeViewContainerForCurrent(viewGroup);
          episodeViewContainers.put(viewGroup, viewContainer);
          
          // A paused same episode shows the play icon; the extras are null, so the track controls
          // are left as set above.
          updateEpisodeUi(PAUSE_EPISODE, null);
          
          if (!audioServiceController.isEpisodeAdComplete()) {
            episodeChangePlayerTrackState(false);
          }
          
        }
        else { // Not same for pause
          
          // Create particular params container.
          viewContainer =
              createEpisodeViewContainerForOther(
                  viewGroup,
                  false,
                  targetEpisodeId,
                  episodeAudioUrl,
                  episodeAudioPrerollUrl);
          
          episodeViewContainers.put(viewGroup, viewContainer);
          
          if (!audioServiceController.isEpisodeAdComplete()) {
            episodeChangePlayerTrackState(false);
          }
          
        }
        
      }
      else {
        // create particular params container.
        viewContainer =
            createEpisodeViewContainerForOther(
                viewGroup,
                false,
                targetEpisodeId,
                episodeAudioUrl,
                episodeAudioPrerollUrl);
        
        episodeViewContainers.put(viewGroup, viewContainer);
        
        if (!audioServiceController.isEpisodeAdComplete()) {
          episodeChangePlayerTrackState(false);
        }
        
      }
      
    }
    else {
      
      // No podcast playing: switch the service to this episode.
      audioServiceController.changeEpisodeUrl(
          targetEpisodeId,
          episodeAudioUrl,
          episodeAudioPrerollUrl);
      
      synchronized (this) {
        // The container is built while holding this instance's lock, the same lock the
        // synchronized update methods take, so it is not added while they iterate the map.
        viewContainer = createEpisodeViewContainer(viewGroup);
        
        episodeViewContainers.put(viewGroup, viewContainer);
        
        if (!audioServiceController.isEpisodeAdComplete()) {
          episodeChangePlayerTrackState(false);
        }
      }
    }
    
    // The returned container is the one stored in the map, so the caller shares it with later
    // state updates.
    return viewContainer;
  }
  
  public void removeEpisodePlayerView(ViewGroup viewToRemove)
  {
    // As with radio views, an unknown view is logged and nothing else happens.
    synchronized (this) {
      if(episodeViewContainers != null){
        ViewContainer viewContainer = episodeViewContainers.get(viewToRemove);
        if(viewContainer != null){
          episodeViewContainers.remove(viewToRemove);
        } else {
          LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (viewToRemove == null?"null" : viewToRemove.toString()));
        }
      }
    }
  }

  public void playInterruptedRadio()
  {
    // Resumes the radio only when the service reports it was interrupted; otherwise this does
    // nothing.
    if (audioServiceController.isRadioInterrupted()) {
      onPlayRadio();
    }
  }
  
  public boolean isRadioStopped() {
    return audioServiceController.isRadioStopped();
  }
  
  public boolean isEpisodeStoppedy() {
    return audioServiceController.isEpisodeStopped();
  }
  
  public int getRawAudioServiceState() {
    return audioServiceController.getRawAudioServiceState();
  }
  
  public void stopEpisode()
  {
    audioServiceController.stopEpisode();
  }
  
  /**
   * Both methods restyle the radio views directly, without waiting for a service broadcast.
   */
  public void displayRadioWaiting() {
    updateRadioUi(AudioUiController.BUFFERING_RADIO);
  }
  
  public void displayRadioStopped() {
    updateRadioUi(AudioUiController.PAUSE_RADIO);  
  }
  
  private ViewContainer createStreamViewContainer(
      View viewGroup,
      ViewGroup rootLayout)
  {
    // Listeners and sizing come first; the volume bar is then synced to the current service
    // volume.
    ViewContainer viewContainer = new ViewContainer(viewGroup);
    initializeStreamButton(viewContainer, rootLayout);
    initializeVolumeBar(viewContainer);
    
    return viewContainer;
  }
  
  private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup viewGroup)
  {
    // The seekbar is seeded from the service's current position and duration, and no progress is
    // reset, so the view joins playback already in progress.
    ViewContainer viewContainer = new ViewContainer(viewGroup);
    initializeEpisodePlayButtonForCurrent(viewContainer);
    initializeEpisodeForwardButton(viewContainer);
    initializeEpisodeBackButton(viewContainer);
    initializeEpisodeProgressBarForCurrent(viewContainer);
    
    return viewContainer;
  }
  
  private ViewContainer createEpisodeViewContainer(View viewGroup)
  {
    // Used when this view's episode becomes the service's episode.
    ViewContainer viewContainer = new ViewContainer(viewGroup);
    
    initializeEpisodePlayButton(viewContainer);
    initializeEpisodeForwardButton(viewContainer);
    
    initializeEpisodeBackButton(viewContainer);
    
    initializeEpisodeProgressBar(viewContainer);
    
    // This runs before the caller puts the new container in the map. It therefore zeroes the
    // episode views already registered, not this one.
    resetEpisodeProgress();
    
    return viewContainer;
  }
  
  private ViewContainer createEpisodeViewContainerForOther(
      final ViewGroup viewToRemove,
      boolean isPlay,
      final String episodeAudioId,
      final String episodeAudioUrl,
      final String episodeAudioPrerollUrl)
  {
    // The parameter viewToRemove is the host view of the new container. Its rewind and forward
    // touch listeners are cleared, so those buttons do nothing for an episode the service is not
    // on. A failure is logged and does not stop setup.
    ViewContainer viewContainer = new ViewContainer(viewToRemove);
    
    initializeEpisodePlayButtonEpisodeOther(
        viewToRemove,
        viewContainer,
        isPlay,
        episodeAudioId,
        episodeAudioUrl,
        episodeAudioPrerollUrl);
    
    try{
      viewToRemove.findViewById(R.id.episode_rewind_button).setOnTouchListener(null);
    }catch(Throwable th){
      LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", th);
    }
    
    try{
      viewToRemove.findViewById(R.id.episode_forward_button).setOnTouchListener(null);
    }catch(Throwable th){
      LogFactory.get().e(AudioUiController.class, "cant clean up onTouchListener", th);
    }
    
    initializeEpisodeProgressBarForOther(viewContainer);
    
    return viewContainer;
  }
  
  private void initializeStreamButton(final ViewContainer viewContainer, final ViewGroup rootLayout)
  {
    
    // The play and pause buttons share the same toggle, which checks isRadioPlaying at click time
    // rather than which button was tapped.
    View.OnClickListener playListener = new View.OnClickListener()
    {
      
      public void onClick(View view) {
        
        if (!audioServiceController.isRadioPlaying()) {
          onPlayRadio();
        }
        else {
          onPauseRadio();
        }
        
      }
    };
    viewContainer.getView(R.id.play_image_button).setOnClickListener(playListener);
    
    View.OnClickListener pauseListener = new View.OnClickListener()
    {
      
      public void onClick(View view) {
        
        if (!audioServiceController.isRadioPlaying()) {
          onPlayRadio();
        }
        else {
          onPauseRadio();
        }
      }
    };
    viewContainer.getView(R.id.pause_image_button).setOnClickListener(pauseListener);
    
    // Tapping any connecting or buffering view pauses the radio, which cancels the connection
    // attempt.
    View.OnClickListener cancelConnectionListener = new View.OnClickListener()
    {
      
      @Override
      public void onClick(View view) {
        audioServiceController.pauseRadio();
      }
    };
    
    viewContainer.getView(R.id.connect_image_button).setOnClickListener(cancelConnectionListener);
    viewContainer.getView(R.id.buffering_image_button).setOnClickListener(cancelConnectionListener);
    viewContainer.getView(R.id.buffering_text_view).setOnClickListener(cancelConnectionListener);
    viewContainer.getView(R.id.buffering_percent_text_view).setOnClickListener(cancelConnectionListener);
    
    ImageView pauseLogo = (ImageView) viewContainer.getView(R.id.play_image_view_background);
    // setAlpha(int) takes 0..255, so 128 is about half opacity.
    pauseLogo.setAlpha(128);
    
    viewContainer.getView(R.id.menu_image_view).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        
        // Menu, share and station clicks only broadcast actions with extras; whatever handles them
        // lives elsewhere.
        Intent intent = new Intent();
        intent.setAction("com.mirabex.SAMPLE_STATION.menuItemClicked");
        intent.putExtra("com.mirabex.SAMPLE_STATION.menuItemExtras", "Open menu");
        appContext.sendBroadcast(intent);
      }
    });
    
    viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view) {
        
        // Toggle keyed on the -1 sentinel. Example: volume 7, tap saves 7 and sets 0; tap again
        // sets 7 and the sentinel returns to -1.
        if (beforeMuteSoundLevel == -1) {
          beforeMuteSoundLevel = audioServiceController.getVolume();
          audioServiceController.setVolume(0);
        }
        else {
          audioServiceController.setVolume(beforeMuteSoundLevel);
          beforeMuteSoundLevel = -1;
        }
        
        checkSoundMute((ImageView) view);
      }
    });
    
    // Shared by both mute views. Setting it on volume_bar_mute_image_view replaces the listener
    // set just above, since a view holds one click listener. checkSoundMute updates only the
    // tapped icon; the other updates when the volume poll moves the bar.
    View.OnClickListener muteButtonListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View view) {
        
        if (beforeMuteSoundLevel == -1) {
          beforeMuteSoundLevel = audioServiceController.getVolume();
          audioServiceController.setVolume(0);
        }
        else {
          audioServiceController.setVolume(beforeMuteSoundLevel);
          beforeMuteSoundLevel = -1;
        }
        
        checkSoundMute((ImageView) view);
      }
    };
    
    viewContainer.getView(R.id.volume_bar_mute_image_view).setOnClickListener(muteButtonListener);
    viewContainer.getView(R.id.bottom_mute_image_view).setOnClickListener(muteButtonListener);
    
    viewContainer.getView(R.id.bottom_share_image_view).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view) {
        
        Intent intent = new Intent();
        intent.setAction("com.mirabex.SAMPLE_STATION.menuItemClicked");
        intent.putExtra("com.mirabex.SAMPLE_STATION.menuItemExtras", "Share");
        appContext.sendBroadcast(intent);
        
      }
    });
    
    // Volume menu.
    final Animation volumeBarShowAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_show);
    final Animation volumeBarHideAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_hide);
    
    final RelativeLayout volumeMenuLayout = (RelativeLayout) rootLayout.findViewById(R.id.volume_bar_layout);
    final RelativeLayout volumeMenuBackgroundLayout = (RelativeLayout) rootLayout.findViewById(R.id.main_volume_menu_clickable);
    
    View.OnClickListener showVolumeBarOnClickListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        
        volumeMenuLayout.setVisibility(View.VISIBLE);
        volumeMenuBackgroundLayout.setVisibility(View.VISIBLE);
        
        // measure(0, 0) passes UNSPECIFIED specs, giving the menu its natural height. The root's
        // last measured height is used, so the root must already have been laid out. Example: root
        // 1200 px, menu 300 px gives a 900 px background that covers the area above the menu.
        volumeMenuLayout.measure(0, 0);
        
        int volumeMenuHeight = volumeMenuLayout.getMeasuredHeight();
        int layoutMeasuredHeight = rootLayout.getMeasuredHeight();
        
        int resultBackgroundHeight = layoutMeasuredHeight - volumeMenuHeight;
        
        ViewGroup.LayoutParams params = volumeMenuBackgroundLayout.getLayoutParams();
        params.height = resultBackgroundHeight;
        volumeMenuBackgroundLayout.setLayoutParams(params);
        
        volumeMenuLayout.startAnimation(volumeBarShowAnim);
        
      }
    };
    
    viewContainer.getView(R.id.bottom_volume_menu_image_view).setOnClickListener(showVolumeBarOnClickListener);
    viewContainer.getView(R.id.bottom_volume_menu_text_view).setOnClickListener(showVolumeBarOnClickListener);
    
    // The tag lets the close timer find this background and performClick it to close the menu.
    viewContainer.getView(R.id.bottom_volume_menu_image_view).setTag(volumeMenuBackgroundLayout);
    
    volumeMenuBackgroundLayout.setOnClickListener(new View.OnClickListener()
    {
      
      @Override
      public void onClick(View view) {
        
        // Closing cancels any pending auto-close, so a later tick does not click an already hidden
        // background.
        volumeMenuBackgroundLayout.setVisibility(View.GONE);
        
        cancelCloseVolumeMenuTimer();
        
        volumeMenuLayout.startAnimation(volumeBarHideAnim);
        
        volumeMenuLayout.setVisibility(View.GONE);
        
      }
    });
    
    volumeBarShowAnim.setAnimationListener(new AnimationEndAdapter()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        // The five-second auto-close starts only after the show animation ends.
        startCloseVolumeMenuTimer();
      }
    });
    
    volumeBarHideAnim.setAnimationListener(new AnimationEndAdapter()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {}
    });
    
    initializeStationButton(viewContainer);
    
    // Sizes and styles.
    {
      // First sizes
      
      // Main frame layout for buttons.
      uiCalculations.setup(R.id.main_player, viewContainer);
      
      uiCalculations.setup(R.id.ui_player_button_size,
          viewContainer.getView(R.id.player_button_frame_layout));
      
      uiCalculations.setup(R.id.ui_player_button_size,
          viewContainer.getView(R.id.play_view_layout));
      
      uiCalculations.setup(R.id.ui_player_button_size,
          viewContainer.getView(R.id.pause_view_layout));
      
      // Main loading layout_for buttons.
      uiCalculations.setup(R.id.ui_player_button_size,
          viewContainer.getView(R.id.loading_view_layout));
      
      uiCalculations.setup(R.id.ui_player_button_size,
          viewContainer.getView(R.id.play_image_view_background));
      
      uiCalculations.setup(R.id.ui_player_button_size,
          viewContainer.getView(R.id.play_image_view));
      
      // Inner button images.
      uiCalculations.setup(R.id.ui_player_button_label_size,
          viewContainer.getView(R.id.play_image_button));
      
      uiCalculations.setup(R.id.ui_player_button_size,
          viewContainer.getView(R.id.pause_image_button_background));
      
      uiCalculations.setup(R.id.ui_player_button_label_size,
          viewContainer.getView(R.id.pause_image_button));
      
      uiCalculations.setup(R.id.ui_player_button_size,
          viewContainer.getView(R.id.loading_image_view));
      
      uiCalculations.setup(R.id.ui_player_button_label_size,
          viewContainer.getView(R.id.connect_image_button));
      
      uiCalculations.setup(R.id.ui_player_button_label_size,
          viewContainer.getView(R.id.buffering_image_button));
      
      // Buffering info.
      uiCalculations.setup(R.id.ui_player_top_buffering_margin,
          viewContainer.getView(R.id.buffering_text_view));
      
      uiCalculations.setup(R.id.ui_player_buffering_percent_size,
          viewContainer.getView(R.id.buffering_percent_text_view));
      
      // top player actions layout
      uiCalculations.setup(R.id.menu_image_view, viewContainer);
      uiCalculations.setup(R.id.bottom_share_image_view, viewContainer);
      uiCalculations.setup(R.id.volume_bar_mute_image_view, viewContainer);
      
      uiCalculations.setup(R.id.bottom_mute_image_view, viewContainer);
      uiCalculations.setup(R.id.bottom_mute_image_view,
          viewContainer.getView(R.id.volume_bar_mute_image_view));
      
      // volume menu layout
      uiCalculations.setup(R.id.volume_bar_player_seekbar, viewContainer);
      
      uiCalculations.setup(R.id.bottom_volume_controls_layout, viewContainer);
      uiCalculations.setup(R.id.bottom_volume_menu_image_view, viewContainer);
      
      // bottom layout
      uiCalculations.setup(R.id.ui_player_bottom_layout_size,
          viewContainer.getView(R.id.volume_bar_layout));
      
      uiCalculations.setup(R.id.ui_player_bottom_layout_size,
          viewContainer.getView(R.id.bottom_controls_layout));
      
      uiCalculations.setup(R.id.station_image_view, viewContainer);
      
    }
  }
  
  private void initializeStationButton(final ViewContainer viewContainer)
  {
    // The station profile is read on a new thread. If it is null, no logo loads and the station
    // image gets no click listener. The listener is attached through handlerWrapper, so it is set
    // on the main thread.
    Runnable loader = new Runnable()
    {
      @Override
      public void run() {
        
        final StationProfile stationProfile =
          (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, Boolean.FALSE);
        
        if (stationProfile != null) {
          
          loadLogoImage(viewContainer, stationProfile
              .getLogoUrl(), stationProfile.getLogoMd5());
          
          handlerWrapper.post(new Runnable()
          {
            @Override
            public void run()
            {
              viewContainer.getView(R.id.station_image_view).setOnClickListener(new View.OnClickListener()
              {
                @Override
                public void onClick(View v) {
                  
                  Intent intent = new Intent();
                  intent.setAction("com.mirabex.SAMPLE_STATION.sliderOrCurrentMasterItemClicked");
                  // The click broadcasts the profile's web site URL, captured when the profile was
                  // read.
                  intent.putExtra("action_type", "web1");
                  intent.putExtra("action_url", stationProfile.getWebSiteUrl());
                  appContext.sendBroadcast(intent);
                }
              });
            }
          });
        }
      }
    };
    new Thread(loader).start();
  }
  
  private void loadLogoImage(ViewContainer viewContainer, final String url, final String md5)
  {
    // Called from the loader thread. A null result or a failed decode leaves the image unchanged;
    // the bitmap is set on the main thread through handlerWrapper.
    final ImageView menuButtonView = viewContainer.getImageView(R.id.station_image_view);
    
    LogFactory.get().i(AudioUiController.class, "Loading logo image, url=" + url);
    LogFactory.get().i(AudioUiController.class, "Loading logo image 2, url=" + url);
    
    imageLoader.asyncLoadImage(url, "logo-icon", md5, true, new ImageLoader.LoadedCallback()
    {
      @Override
      public void loaded(ImageLoader.ImageLoaderResult result) {
        LogFactory.get().i(AudioUiController.class, "Loading logo image 3, url=" + url);
        if (result != null) {
          LogFactory.get().i(AudioUiController.class, "Loading logo image 4, url=" + url);
          final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(result.getRawImage());
          if (bitmap != null) {
            handlerWrapper.post(new Runnable() {
              @Override
              public void run()
              {
                LogFactory.get().i(AudioUiController.class, "Loading logo image 5, url=" + url);
                menuButtonView.setImageBitmap(bitmap);
              }
            });
          }
        }
      }
    }, null);
  }
  
  /**
   * The icon follows the service volume, not the sentinel, so a bar dragged to 0 also shows muted.
   */
  private void checkSoundMute(ImageView muteImageButton)
  {
    
    if (audioServiceController.getVolume() == 0) {
      muteImageButton.setImageResource(R.drawable.speaker_mute);
    }
    else {
      muteImageButton.setImageResource(R.drawable.speaker);
    }
  }
  
  private void initializeEpisodePlayButton(final ViewContainer viewContainer)
  {
    // Pauses only when the service is on this same episode and playing. Any other state, including
    // paused, stopped or another episode, leads to play.
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
      
      public void onClick(View view)
      {
        
        if (audioServiceController.isEpisodeSame()
            && audioServiceController.isEpisodePlaying()) {
          onPauseEpisode();
        }
        else {
          
          onPlayEpisode();
          return;
        }
        
      }
    };
    
    viewContainer.setOnClickListener(R.id.episode_button_frame_layout, onClickListener);
  }
  
  private void initializeEpisodePlayButtonForCurrent(final ViewContainer viewContainer)
  {
    // Same toggle as initializeEpisodePlayButton, used for views created while their episode is
    // current.
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
      
      public void onClick(View view)
      {
        
        if (audioServiceController.isEpisodeSame()
            && audioServiceController.isEpisodePlaying()) {
          onPauseEpisode();
        }
        else {
          
          onPlayEpisode();
          return;
        }
        
      }
    };
    
    viewContainer.setOnClickListener(R.id.episode_button_frame_layout, onClickListener);
  }
  
  /**
   * Public and applied to every registered episode view. It is called with false while an ad plays
   * and from pause and stop broadcasts carrying EXTRA_EPISODE_HIDE_TRACK.
   */
  public void episodeChangePlayerTrackState(boolean isEnabled) {
    
    for (ViewContainer viewContainer : episodeViewContainers.values())
    {
      if (isEnabled)
      {
        viewContainer.getView(R.id.episode_start_time_textview).setVisibility(View.VISIBLE);
        viewContainer.getView(R.id.episode_end_time_textview).setVisibility(View.VISIBLE);
        
        ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setEnabled(true);
        
        ((Button) viewContainer.getView(R.id.episode_rewind_button)).setEnabled(true);
        
        ((Button) viewContainer.getView(R.id.episode_forward_button)).setEnabled(true);
        
      }
      else {
        viewContainer.getView(R.id.episode_start_time_textview).setVisibility(View.INVISIBLE);
        viewContainer.getView(R.id.episode_end_time_textview).setVisibility(View.INVISIBLE);
        
        ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setEnabled(false);
        
        ((Button) viewContainer.getView(R.id.episode_rewind_button)).setEnabled(false);
        
        ((Button) viewContainer.getView(R.id.episode_forward_button)).setEnabled(false);
        
      }
    }
  }
  
  private void initializeEpisodePlayButtonEpisodeOther(
      final ViewGroup viewToRemove,
      final ViewContainer viewContainer,
      final boolean isPlay,
      final String episodeAudioId,
      final String episodeAudioUrl,
      final String episodeAudioPrerollUrl)
  {
    // The click rebuilds this host view as a current-episode view. It drops the old container,
    // points the service at this episode, registers a full container for the same view, shows
    // buffering on all episode views, and then plays.
    View.OnClickListener onClickListener = new View.OnClickListener()
    {
      
      public void onClick(View view) {
        
        // Remove existing container before reattach.
        removeEpisodePlayerView(viewToRemove);
        
        audioServiceController.changeEpisodeUrl(
            episodeAudioId,
            episodeAudioUrl,
            episodeAudioPrerollUrl);
        
        synchronized (this) {
          
          ViewContainer newViewContainer =
              createEpisodeViewContainer(viewToRemove);
          
          episodeViewContainers.put(viewToRemove, newViewContainer);
          
        }
        
        updateEpisodeUi(BUFFERING_EPISODE, null);
        
        onPlayEpisode();
        
      }
      
    };
    
    viewContainer.setOnClickListener(R.id.episode_button_frame_layout, onClickListener);
  }
  
  private void initializeEpisodeForwardButton(final ViewContainer viewContainer)
  {
    LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for forward button");
    // Forward and rewind act only when the service is on this episode and playing. Otherwise they
    // return false, so the touch is not consumed.
    viewContainer.firstTimeSetOnTouchListener(R.id.episode_forward_button, new View.OnTouchListener()
    {
      
      @Override
      public boolean onTouch(View view, MotionEvent args)
      {
        
        boolean isHandled = false;
        if (audioServiceController.isEpisodeSame()
            && audioServiceController.isEpisodePlaying()) {
          
          // fast forward +30sec
          isHandled = handleRewindForward(args, 30 * COUNTING_TIMER_PERIOD);
        }
        
        return isHandled;
      }
      
    });
  }
  
  private void initializeEpisodeBackButton(final ViewContainer viewContainer)
  {
    // Rewind steps back by 30 * 1000 = 30000 ms per counting tick; the counting timer clamps the
    // position at 0.
    LogFactory.get().i(AudioUiController.class, "Setting up onTouchListener for backward button");
    viewContainer.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new View.OnTouchListener()
    {
      
      @Override
      public boolean onTouch(View view, MotionEvent args) {
        LogFactory.get().i(AudioUiController.class, "backward is touched");
        boolean isHandled = false;
        if (audioServiceController.isEpisodeSame()
            && audioServiceController.isEpisodePlaying()) {
          
          // fast backward -30sec
          isHandled = handleRewindForward(args, -30 * COUNTING_TIMER_PERIOD);
        }
        
        return isHandled;
      }
      
    });
    
  }
  
  /**
   * Called on PLAY_EPISODE. The labels are set before the seekbar max; all registered episode
   * views get the same values.
   */
  private void initializeEpisodeInfoIndicators()
  {
    
    // Initialize progress bar.
    final int position = audioServiceController.getEpisodePosition();
    final int duration = audioServiceController.getEpisodeDuration();
    
    // Update label's values.
    updateProgressTime(position, duration);
    
    // Update progress bar.
    updateProgressMaxPosition(duration);
    
  }
  
  private void initializeEpisodeProgressBarForOther(final ViewContainer viewContainer)
  {
    
    // With no listener and max 0, the bar shows empty and dragging it changes nothing. Placeholder
    // backgrounds replace the time labels.
    final SeekBar episodeSeekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
    episodeSeekBar.setOnSeekBarChangeListener(null);
    episodeSeekBar.setSecondaryProgress(0);
    episodeSeekBar.setMax(0);
    episodeSeekBar.setProgress(0);
    
    viewContainer.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
    viewContainer.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);
    
    viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
    viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
    
  }
  
  private void initializeEpisodeProgressBar(final ViewContainer viewContainer)
  {
    
    viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
    viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
    
    viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
    viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
    
    ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (audioServiceController.isEpisodePlaying()) {
          audioServiceController.seekPlayingPosition(seekBar.getProgress());
        }
      }
      
      public void onStartTrackingTouch(SeekBar seekBar) {
      }
      
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateProgressTime(seekBar.getProgress(), seekBar.getMax());
      }
    });
    
  }
  
  private void initializeEpisodeProgressBarForCurrent(final ViewContainer viewContainer)
  {
    
    viewContainer.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
    viewContainer.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
    
    viewContainer.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
    viewContainer.setVisibility(R.id.episode_end_time_textview_background, View.GONE);
    
    SeekBar episodeSeekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
    
    // Max and progress are in the service's ms units, the same units the position poll writes.
    episodeSeekBar.setMax(audioServiceController.getEpisodeDuration());
    episodeSeekBar.setProgress(audioServiceController.getEpisodePosition());
    
    episodeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (audioServiceController.isEpisodePlaying()) {
          audioServiceController.seekPlayingPosition(seekBar.getProgress());
        }
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }
      
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateProgressTime(seekBar.getProgress(), seekBar.getMax());
      }
    });
  }
  
  /**
   * DOWN freezes the poll and starts counting, UP stops counting and seeks to the total, CANCEL
   * stops without seeking, and other actions such as MOVE return false. The first tick runs at
   * once, so even a tap moves 30 s. Example: at 100000 ms, holding forward for about 2.5 s gives
   * ticks at 0, 1 and 2 s, so 190000.
   */
  private boolean handleRewindForward(MotionEvent args, int delta) {
    
    boolean isHandled = true;
    
    if (audioServiceController.isEpisodePlaying()) {
      
      if (args.getAction() == MotionEvent.ACTION_DOWN) {
        
        // stop episode seekbar updating in timer
        synchronized (this) {
          stopAutoRefreshSeekBar = true;
        }
        
        // start our timer for fast update slider after some time
        currentDelta = delta;
        currentPosition = audioServiceController.getEpisodePosition();
        startCountingTimer();
        
      }
      else if (args.getAction() == MotionEvent.ACTION_UP) {
        stopCountingTimer();
        // Only the labels moved while counting; the seekbar catches up when the resumed poll reads
        // the new position.
        tryToSeekOn(currentPosition);
        
        synchronized (this) {
          // resume auto refresh
          stopAutoRefreshSeekBar = false;
        }
        
      }
      else if (args.getAction() == MotionEvent.ACTION_CANCEL) {
        stopCountingTimer();
        
        synchronized (this) {
          // resume auto refresh
          stopAutoRefreshSeekBar = false;
        }
        
      }
      else {
        isHandled = false;
      }
      
    }
    else {
      isHandled = false;
    }
    return isHandled;
  }
  
  private IntentFilter getIntentFilter()
  {
    // Lists every action constant except EPISODE_INFO; dispatch happens in audioServiceReceiver.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BUFFERING_EPISODE);
    intentFilter.addAction(BUFFERING_EPISODE_PERCENT);
    
    intentFilter.addAction(BUFFERING_RADIO);
    intentFilter.addAction(BUFFERING_STREAM_PERCENT);
    
    intentFilter.addAction(PLAY_EPISODE);
    intentFilter.addAction(PLAY_RADIO);
    
    intentFilter.addAction(PAUSE_EPISODE);
    intentFilter.addAction(PAUSE_RADIO);
    
    intentFilter.addAction(RESUME_EPISODE);
    intentFilter.addAction(STOP_EPISODE);
    
    intentFilter.addAction(RECONNECTED_STREAM);
    intentFilter.addAction(STREAM_ERROR);
    
    return intentFilter;
  }
  
  /**
   * Restarting cancels any previous poll first. Ticks run from delay 0 every second and post to
   * the main thread. There the position is read and the stop flag checked under the same lock
   * handleRewindForward uses.
   */
  private synchronized void startPositionTimer()
  {
    
    if (positionTimer != null) {
      
      stopPositionTimer();
    }
    
    positionTimer = new Timer("UpdateProgressUpdateTimer");
    
    positionTimer.schedule(new TimerTask()
    {
      
      @Override
      public void run()
      {
        
        handlerWrapper.post(new Runnable() {
          
          @Override
          public void run()
          {
            
            int position = audioServiceController.getEpisodePosition();
            boolean stopUpdate;
            synchronized (AudioUiController.this) {
              stopUpdate = stopAutoRefreshSeekBar;
            }
            if (!stopUpdate) {
              updateProgressPosition(position);
            }
          }
        });
      }
    }, 0, TIMER_PERIOD);
    
  }
  
  private synchronized void stopPositionTimer()
  {
    
    if (positionTimer != null) {
      positionTimer.cancel();
      positionTimer = null;
    }
  }
  
  /**
   * Each tick adds currentDelta, clamps at 0, then caps at duration minus 1000 ms, and updates
   * only the labels. Example: duration 600000, position 590000 plus 30000 gives 620000, capped to
   * 599000.
   */
  protected synchronized void startCountingTimer()
  {
    if (countingTimer != null) {
      stopCountingTimer();
    }
    
    countingTimer = new Timer("SetProgressUpdateTimer");
    
    countingTimer.schedule(new TimerTask()
    {
      
      @Override
      public void run()
      {
        
        handlerWrapper.post(new Runnable() {
          
          @Override
          public void run()
          {
            
            currentPosition += currentDelta;
            if (currentPosition < 0) {
              currentPosition = 0;
            }
            int maxTime = audioServiceController.getEpisodeDuration();
            if (currentPosition > (maxTime - 1000)) {
              currentPosition = maxTime - 1000;
            }
            updateProgressTime(currentPosition, maxTime);
          }
        });
      }
    }, 0, COUNTING_TIMER_PERIOD);
    
  }
  
  private synchronized void stopCountingTimer()
  {
    if (countingTimer != null) {
      countingTimer.cancel();
      countingTimer = null;
    }
  }
  
  /**
   * Public; does nothing unless an episode is playing. Both branches on isLocal make the same
   * call.
   */
  public void tryToSeekOn(int newPosition) {
    
    LogFactory.get().i(AudioUiController.class, "Trying to seek to " + newPosition);
    
    if (audioServiceController.isEpisodePlaying()) {
      if (isLocal) {
        audioServiceController.seekPlayingPosition(newPosition);
      }
      else {
        audioServiceController.seekPlayingPosition(newPosition);
      }
    }
    
  }
  
  private void initializeVolumeBar(ViewContainer viewContainer)
  {
    
    final ImageView radioMuteButon = ((ImageView) viewContainer.getView(R.id.volume_bar_mute_image_view));
    final ImageView bottomMadioMuteButon = ((ImageView) viewContainer.getView(R.id.bottom_mute_image_view));
    SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar);
    TextView bottomVolumeMenuTextView = (TextView) viewContainer.getView(R.id.bottom_volume_menu_text_view); 
    
    // A ScaleDrawable at level 0 draws nothing, so a nonzero level is set to show the thumb.
    // Without the volume seekbar the whole setup is skipped.
    if (seekBar != null) {
      ScaleDrawable thumb =
          (ScaleDrawable) appContext.getResources().getDrawable(R.drawable.volume_button);
      thumb.setLevel(1);
      seekBar.setThumb(thumb);
      
      seekBar.setMax(audioServiceController.getMaxVolume());
      seekBar.setProgress(audioServiceController.getVolume());
      
      bottomVolumeMenuTextView.setText(audioServiceController.getVolumePercent() + "%");
      
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
          
          audioServiceController.setVolume(seekBar.getProgress());
          
          int maxVolume = audioServiceController.getMaxVolume();
          updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
          
          startCloseVolumeMenuTimer();
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          
          // Touching the bar cancels the auto-close; releasing it starts a fresh five-second close
          // timer.
          cancelCloseVolumeMenuTimer();
        }
        
        // Every progress change sets the service volume, including changes made by the volume
        // poll's setProgress. Only user drags reset the mute sentinel, so muting after a drag
        // saves the new level.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          
          int maxVolume = audioServiceController.getMaxVolume();
          
          audioServiceController.setVolume(progress);
          updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
          
          if (fromUser) {
            beforeMuteSoundLevel = -1;
          }
          
          checkSoundMute(radioMuteButon);
          checkSoundMute(bottomMadioMuteButon);
          
        }
      });
      
    }
    
  }
  
  /**
   * One-shot timer that fires after 5000 ms. On the main thread it clicks the tagged background of
   * each radio view, which runs the close listener. Exceptions are swallowed per view so one bad
   * view does not stop the rest.
   */
  public void startCloseVolumeMenuTimer() {
    
    cancelCloseVolumeMenuTimer();
    
    closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");
    
    closeVolumeMenuTimer.schedule(new TimerTask()
    {
      
      @Override
      public void run()
      {
        
        handlerWrapper.post(new Runnable()
        {
          
          @Override
          public void run()
          {
            
            for (ViewContainer viewContainer : radioViewContainers.values())
            {
              
              View volumeMenuArrowView = null;
              try {
                volumeMenuArrowView = viewContainer.getView(R.id.bottom_volume_menu_image_view);
                if (volumeMenuArrowView != null) {
                  
                  if (volumeMenuArrowView.getTag() != null && volumeMenuArrowView.getTag() instanceof View)
                  {
                    // The tag holds the clickable background that closes the volume menu.
                    ((View) volumeMenuArrowView.getTag()).performClick();
                    
                  }
                }
              }
              catch (Exception e) {
              }
            }
            
          }
        });
      }
    }, 5 * TIMER_PERIOD);
    
  }
  
  public void cancelCloseVolumeMenuTimer() {
    if (closeVolumeMenuTimer != null) {
      closeVolumeMenuTimer.cancel();
      closeVolumeMenuTimer = null;
    }
    
  }
  
  /**
   * cancelVolumeUpdateTimer always leaves the field null, so the null check always passes. Ticks
   * run at a fixed rate every 500 ms, and each one pushes the service volume to every volume bar
   * and label.
   */
  public void startVolumeUpdateTimer() {
    
    cancelVolumeUpdateTimer();
    
    if (audioUpdateTimer == null) {
      audioUpdateTimer = new Timer("UpdateVolumeTimer");
      
      audioUpdateTimer.scheduleAtFixedRate(new TimerTask()
      {
        
        @Override
        public void run()
        {
          
          handlerWrapper.post(new Runnable()
          {
            
            @Override
            public void run()
            {
              
              int maxVolume = audioServiceController.getMaxVolume();
              int currentVolume = audioServiceController.getVolume();
              
              updateVolumeSeekbar(currentVolume, maxVolume);
            }
          });
        }
      }, 0, TIMER_PERIOD / 2);
    }
  }
  
  public void cancelVolumeUpdateTimer() {
    if (audioUpdateTimer != null) {
      audioUpdateTimer.cancel();
      audioUpdateTimer = null;
    }
  }
  
  public String getCurrentServiceUrl()
  {
    return audioServiceController.getCurrentServiceUrl();
  }
  
  /**
   * Shows one of three layouts. PLAY pulses the play image, BUFFERING spins the loading image at 2
   * s per turn and hides the percent views until updateStreamProgress shows them, and PAUSE clears
   * both animations. An unrecognised action changes nothing.
   */
  private synchronized void updateRadioUi(String action)
  {

    for (ViewContainer viewContainer : radioViewContainers.values())
    {
      
      if (PLAY_RADIO.equals(action))
      {
        View imageView = viewContainer.getView(R.id.loading_image_view);
        imageView.clearAnimation();
        viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);
        viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);
        viewContainer.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);
        
        imageView = viewContainer.getView(R.id.play_image_view);
        setAnimationsForView(imageView);
      }
      else if (BUFFERING_RADIO.equals(action))
      {
        View imageView = viewContainer.getView(R.id.play_image_view);
        imageView.clearAnimation();
        viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);
        viewContainer.getView(R.id.pause_view_layout).setVisibility(View.GONE);
        viewContainer.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);
        
        imageView = viewContainer.getView(R.id.loading_image_view);
        imageView.startAnimation(getAlphaRotation(2000));
        
        viewContainer.getView(R.id.buffering_image_button).setVisibility(View.GONE);
        viewContainer.getView(R.id.buffering_text_view).setVisibility(View.GONE);
        viewContainer.getView(R.id.buffering_percent_text_view).setVisibility(View.GONE);
      }
      else if (PAUSE_RADIO.equals(action))
      {
        // Bring "play" button.
        View play = viewContainer.getView(R.id.play_image_view);
        play.clearAnimation();
        viewContainer.getView(R.id.play_view_layout).setVisibility(View.GONE);

        View loading = viewContainer.getView(R.id.loading_image_view);
        loading.clearAnimation();
        viewContainer.getView(R.id.loading_view_layout).setVisibility(View.GONE);
        
        viewContainer.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);
      }
    }
    
  }
  
  /**
   * Extras matter only for pause and stop, where EXTRA_EPISODE_HIDE_TRACK decides the track
   * controls. A null bundle leaves them as they are.
   */
  private synchronized void updateEpisodeUi(String action, Bundle extras)
  {
    
    for (ViewContainer viewContainer : episodeViewContainers.values())
    {
      
      if (PLAY_EPISODE.equals(action) || RESUME_EPISODE.equals(action))
      {
        stopAnimation(viewContainer, R.id.episode_loading_image_view);
        viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
        viewContainer.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);
        
      }
      else if (BUFFERING_EPISODE.equals(action))
      {
        viewContainer.setVisibility(R.id.episode_play_image_view, View.GONE);
        viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);
        startAnimation(viewContainer, R.id.episode_loading_image_view);
        
      }
      else if (PAUSE_EPISODE.equals(action) || STOP_EPISODE.equals(action))
      {
        stopAnimation(viewContainer, R.id.episode_loading_image_view);
        viewContainer.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
        viewContainer.setVisibility(R.id.episode_pause_image_view, View.GONE);
        
        if (extras != null) {
          boolean hideTrack = extras.getBoolean(EXTRA_EPISODE_HIDE_TRACK, false);
          
          if (hideTrack) {
            episodeChangePlayerTrackState(false);
            
          }
          else {
            episodeChangePlayerTrackState(true);
          }
        }
      }
      
    }
    
  }
  
  /**
   * The percent is truncated by the int cast. Example: level 7 of 15 gives 46.67, shown as "46%".
   * setProgress fires the bar's onProgressChanged only when the value actually changes.
   */
  private synchronized void updateVolumeSeekbar(int realProgress, int maxVolume)
  {
    
    float max = 100f;
    float currentValue = (float) realProgress / maxVolume * max;
    String realPercent = (int) currentValue + "%";
    
    for (ViewContainer viewContainer : radioViewContainers.values())
    {
      SeekBar seekBar = ((SeekBar) viewContainer.getView(R.id.volume_bar_player_seekbar));
      TextView volumeTextView = (TextView) viewContainer.getView(R.id.bottom_volume_menu_text_view);
      
      if (seekBar != null) {
        seekBar.setProgress(realProgress);
      }
      
      if(volumeTextView != null) { 
        volumeTextView.setText(realPercent);
      }
    }
    
  }
  
  /**
   * Example: 130 is shown as 100 and -5 as 0. The percent views are made visible here, since a
   * BUFFERING_RADIO update hides them.
   */
  private synchronized void updateStreamProgress(int bufferPercent)
  {
    if (bufferPercent < 0) {
      bufferPercent = 0;
    }
    else if (bufferPercent > 100) {
      bufferPercent = 100;
    }
    
    String percentString = Integer.toString(bufferPercent);
    
    for (ViewContainer viewContainer : radioViewContainers.values())
    {
      
      TextView text = (TextView) viewContainer.getView(R.id.buffering_text_view);
      text.setText(percentString);
      text.setVisibility(View.VISIBLE);
      viewContainer.getView(R.id.buffering_image_button).setVisibility(View.VISIBLE);
      viewContainer.getView(R.id.buffering_percent_text_view).setVisibility(View.VISIBLE);
      
      // The label's text has just changed, so its sizing is applied again.
      uiCalculations.setup(R.id.ui_player_top_buffering_margin,
          viewContainer.getView(R.id.buffering_text_view));
    }
    
  }
  
  /**
   * Converts the percent into the bar's ms range. Example: 50% of max 600000 is 300000. The long
   * cast keeps the product in range, since 100 × 30000000 would exceed Integer.MAX_VALUE.
   */
  private synchronized void updateProgressBuffer(int bufferPercent) {
    for (ViewContainer viewContainer : episodeViewContainers.values()) {
      
      SeekBar seekBar = (SeekBar) viewContainer.getView(R.id.episode_seekbar);
      seekBar.setSecondaryProgress((int) ((long) bufferPercent * seekBar.getMax() / 100));
    }
    
  }
  
  private synchronized void updateProgressMaxPosition(int maxPosition)
  {
    for (ViewContainer viewContainer : episodeViewContainers.values()) {
      
      ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setMax(maxPosition);
    }
  }
  
  /**
   * Formats m:ss for elapsed and remaining time. Example: position 125000, duration 600000 gives
   * "2:05" and "7:55".
   */
  private synchronized void updateProgressTime(int position, int duration) {
    
    for (ViewContainer viewContainer : episodeViewContainers.values())
    {
      viewContainer.setText(R.id.episode_start_time_textview, String.format("%d:%02d", position / 1000
          / 60, (position / 1000) % 60));
      
      viewContainer.setText(R.id.episode_end_time_textview, String.format("%d:%02d", (duration - position)
          / 1000 / 60, ((duration - position) / 1000) % 60));
    }
    
  }
  
  private synchronized void updateProgressPosition(int position) {
    
    for (ViewContainer viewContainer : episodeViewContainers.values())
    {
      ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setProgress(position);
    }
  }
  
  /**
   * Sets every registered episode view to "00:00" labels and a zero-length bar.
   */
  private synchronized void resetEpisodeProgress()
  {
    for (ViewContainer viewContainer : episodeViewContainers.values())
    {
      viewContainer.setText(R.id.episode_start_time_textview, "00:00");
      viewContainer.setText(R.id.episode_end_time_textview, "00:00");
      
      ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setProgress(0);
      ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setSecondaryProgress(0);
      ((SeekBar) viewContainer.getView(R.id.episode_seekbar)).setMax(0);
    }
  }
  
  private void startAnimation(ViewContainer viewContainer, int progressViewResId) {
    viewContainer.setVisibility(progressViewResId, View.VISIBLE);
    View bufferingView = viewContainer.getView(progressViewResId);
    // An attached animation is left running, so repeated buffering updates do not restart the
    // spin. setAlpha(150) is about 59% of 255.
    if (bufferingView != null && bufferingView.getAnimation() == null) {
      ImageView imageView = (ImageView) bufferingView;
      imageView.setAlpha(150);
      imageView.startAnimation(getAlphaRotation(2000));
    }
  }
  
  private void stopAnimation(ViewContainer viewContainer, int progressViewResId) {
    // The view is hidden before its animation is cleared; a view with no animation is only hidden.
    viewContainer.setVisibility(progressViewResId, View.GONE);
    View bufferingView = viewContainer.getView(progressViewResId);
    if (bufferingView != null && bufferingView.getAnimation() != null) {
      bufferingView.clearAnimation();
    }
  }
  
  /**
   * Builds only a rotation: 0 to 360 degrees about the view's centre, taking duration ms per turn
   * and repeating forever.
   */
  private Animation getAlphaRotation(int duration) {
    Animation rotate =
        new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
            0.5f);
    
    rotate.setDuration(duration);
    rotate.setRepeatCount(Animation.INFINITE);
    
    return rotate;
  }
  
  /**
   * Two 2000 ms alpha animations restart each other from their end listeners, giving an endless
   * fade-out and fade-in that starts with fade-out. Each call builds a new pair.
   */
  private void setAnimationsForView(final View v) {
    final Animation animationIn = new AlphaAnimation(0.0f, 1.0f);
    final Animation animationOut = new AlphaAnimation(1.0f, 0.0f);
    animationIn.setDuration(2000);
    animationOut.setDuration(2000);
    
    animationIn.setAnimationListener(new Animation.AnimationListener()
    {
      
      @Override
      public void onAnimationStart(Animation arg0) {
        
      }
      
      @Override
      public void onAnimationRepeat(Animation arg0) {
        
      }
      
      @Override
      public void onAnimationEnd(Animation arg0) {
        v.startAnimation(animationOut);
        
      }
    });
    
    animationOut.setAnimationListener(new Animation.AnimationListener()
    {
      
      @Override
      public void onAnimationStart(Animation animation)
      {
        
      }
      
      @Override
      public void onAnimationRepeat(Animation animation)
      {
        
      }
      
      @Override
      public void onAnimationEnd(Animation animation)
      {
        v.startAnimation(animationIn);
        
      }
    });
    
    v.startAnimation(animationOut);
  }
  
  public void isReadyAsync(Runnable readyListener, Handler handler) {
    audioServiceController.isReadyAsync(readyListener, handler);
  }
  
  /**
   * Shows at most one dialog at a time; the flag is set only when a dialog is posted and resets
   * only on cancel, which the OK button and outside touch both trigger. With several radio views a
   * dialog is posted per view.
   */
  private void showErrorMessage(final String message) {
    
    synchronized (messageBoxLocker) {
      
      // The flag is set before the dialog is posted, so another message arriving before it shows
      // is dropped.
      if (!isMessageShowing) {
        
        for (ViewContainer v : radioViewContainers.values()) {
          final View finalView = v.getView(R.id.player_button_frame_layout);
          if (finalView != null) {
            isMessageShowing = true;
            
            // Posting to the view's queue builds the dialog on the UI thread with the view's own
            // context rather than appContext.
            finalView.post(new Runnable() {
              
              @Override
              public void run() {
                
                AlertDialog.Builder builder = new AlertDialog.Builder(finalView.getContext());
                builder.setMessage(message);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok_button,
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                      }
                    });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                    synchronized (messageBoxLocker) {
                      isMessageShowing = false;
                    }
                  }
                });
                
                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
              }
            });
          }
          
        }
      }
      
    }
    
  }
  
  @Override
  public boolean isClosed()
  {
    return isClosed;
  }
  
  public AudioServiceController getController() {
    // Exposes the injected controller so callers can reach service operations this class does not
    // wrap.
    return audioServiceController;
  }
  
  @Override
  public int getName()
  {
    // Returns the fixed value 2 whatever the state.
    return 2;
  }
}
