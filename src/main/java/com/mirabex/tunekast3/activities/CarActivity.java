/*
 * Car-mode screen that shows the playback state in one label and turns gestures on its background
 * into audio commands. The label is set twice over: setupAudioStatusBar first maps the
 * controller's current UI state string, then registers a receiver for the same action strings so
 * later broadcasts overwrite it, and both paths go through changeStatus. Opening and closing use
 * the sliding animation chains of the base class; the close chain pops this activity from its
 * parent, and onPause broadcasts that car mode closed once the activity is finishing. The exit
 * button and background areas are sized from a screen width, first from the intent and again from
 * the measured layout after the open animation. A single tap toggles radio, a horizontal drag
 * changes volume and a double tap starts weather audio when location use is allowed.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Activity car mode
 * 
 */
public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose {

	/**
	 * background
	 */
	@InjectView(R.id.car_mode_background)
	private View backgroundImage;
	/**
	 * exit button
	 */
	@InjectView(R.id.car_mode_exit)
	private View exitButton;

	/**
	 * root layout-frame
	 */
	private RelativeLayout rootLayout;

	/**
	 * Created in onCreate before the touch listener that feeds it, with a CustomGestureDetector as
	 * its listener.
	 */
	private GestureDetector detector;

	/**
	 * Read once in setupAudioStatusBar for the starting state and then used by the gesture
	 * handlers for play, pause and volume.
	 */
	@Inject
	private AudioServiceController controller;
	/**
	 * the width of the screen
	 */
	private float screenWidth;
	
	/**
	 * label displaying status of audio play
	 */
	@InjectView(R.id.car_mode_status_label)
	private TextView playStatusLabel;

	@Inject
	private StorageDAO storageDAO;

	@Inject
	private TestingHelper testingHelper;

	/**
	 * Run over the three background areas each time setupSizes recomputes sizes.
	 */
	@Inject
	private UiCalculations uiCalculations;

	/**
	 * Maps each broadcast action to a label text: the three buffering actions and ResumeEpisode
	 * show connecting, the two play actions show playing, the pause and stopped actions show
	 * stopped. ReconnectedStream only shows a toast and leaves the label as it is. Actions outside
	 * these are ignored.
	 */
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingRadio".equals(action)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisode".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisodePercent".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.PlayRadio".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.PlayEpisode".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.ResumeEpisode".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.PauseEpisode".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.ReconnectedStream".equalsIgnoreCase(action)) {
				CustomToast.showBigToast(context, getString(R.string.stream_reconnected));
			}
		}

	};

	/**
	 * Lists the same ten actions that the receiver checks; an action added to one and not the
	 * other either never arrives or arrives and is ignored.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisode");
		filter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisodePercent");
		filter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingRadio");
		filter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.PlayEpisode");
		filter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.PlayRadio");
		filter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.PauseEpisode");
		filter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio");
		filter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.ResumeEpisode");
		filter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode");
		filter.addAction("com.mirabex.SAMPLE_STATIONAudioUiController.ReconnectedStream");
		return filter;
	}
	
	/**
	 * helper method changing the state of play state label
	 * @param status string resource id of the new status
	 */
	private void changeStatus(final int status) {
		// The label change is deferred to handlerWrapper rather than done in the caller, so setup
		// and broadcasts both update the label through the same queue.
		handlerWrapper.post(new Runnable() {
			public void run() {
				playStatusLabel.setText(status);
				
			}
		});
	}
	/**
	 * required activity lifecycle method
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.car_mode_activity);
		// The "ScreenWidth" extra gives the first width for sizing before the layout is measured;
		// without it the display width in pixels is used.
		int widthFromIntent = getIntent().getIntExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);

		// set up exit button/ where to go, to previous activity
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeActivity();
			}
		});

		detector = new GestureDetector(new CustomGestureDetector());
		// touch listener on background
		backgroundImage.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return false;
			}
		});

		// Posted so the open animation starts after onCreate has returned and the content view is
		// in place.
		handlerWrapper.post(new Runnable() {
			public void run() {
				getOpenAnimationChain().startAnimation();
			}
		});
		setupAudioStatusBar();
		// Sizes from the intent width now; the open animation's end handler sizes again from the
		// measured layout width.
		setupSizes(widthFromIntent);
	}
	
	/**
	 * handling setting up status bar
	 */
	private void setupAudioStatusBar() {
		// Without the media service the label is set to stopped and the UI state is not read.
		if (!controller.getRawIsMediaServiceAvalable()) {
			changeStatus(R.string.car_mode_status_stopped);
		}else {
			String controllerUiState = controller.getCurrentUiState();
	
			// An empty state counts as connecting, and any state not listed below falls to
			// stopped.
			if (TextUtils.isEmpty(controllerUiState)) {
				changeStatus(R.string.car_mode_status_connecting);							
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingRadio".equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisode".equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_connecting);	
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.BufferingEpisodePercent".equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.PlayRadio".equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.PlayEpisode".equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.PauseRadio".equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.ResumeEpisode".equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.PauseEpisode".equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.SAMPLE_STATIONAudioUiController.StoppedEpisode".equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_stopped);
			}	else if ("com.mirabex.SAMPLE_STATIONAudioUiController.ReconnectedStream".equals(controllerUiState)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else {
				changeStatus(R.string.car_mode_status_stopped);
			}
		}
		// Registered only after the starting status was posted, so any later broadcast overrides
		// it; unregistered in onDestroy.
		audioServiceReceiver.registerReceiver(this, getIntentFilter());
	}
	/**
	 * auxiliar method finding root layout
	 * @return RelativeLayout root layout-frame
	 */
	private RelativeLayout getLayout() {
		// Looked up once and cached; onDestroy clears the cache.
		if(rootLayout == null) {
			rootLayout = (RelativeLayout)findViewById(R.id.car_mode_root);
		}
		return rootLayout;
	}
	/**
	 * sliding open chain definition
	 * @return AnimationsChain
	 */
	private AnimationsChain getOpenAnimationChain() {
		// When the slide-in ends the layout is made visible and the sizes are recomputed from its
		// measured width, which replaces the width taken from the intent.
		return getSlidingOpenAnimationChain(getLayout(),
				new AnimationEndAdapter() {
					public void onAnimationEnd(Animation animation) {
						getLayout().setVisibility(View.VISIBLE);
						setupSizes(getLayout().getMeasuredWidth());
					}
				});
	}
	/**
	 * handling scaling of the exit button to the given width
	 * @param width
	 */
    private void setupSizes(float width) {
        float baseScreenWidth = getResources().getDimension(R.dimen.car_mode_default_width);
        // Kept for onScroll, which divides drag distances by the width last passed here.
        screenWidth = width;
       
        float baseCarExitWidth = getResources().getDimension(R.dimen.car_mode_exit_width);
        
        float baseCarExitHeight = getResources().getDimension(R.dimen.car_mode_exit_height);
        
        // The exit button keeps its base aspect ratio and takes the same share of the screen width
        // as in the base design. For example, a base screen of 480 with a 120 by 60 button gives
        // koefficient 0.25 and ratio 0.5, so a width of 800 yields a 200 by 100 button; the int
        // casts drop any fraction.
        float ratio = baseCarExitHeight/baseCarExitWidth;
        
        float koefficient = baseCarExitWidth/baseScreenWidth;
        
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();
		
		float exitWidth = koefficient*width;
        
        float exitHeight = exitWidth*ratio;
		    
        params.width=(int) exitWidth;
        params.height=(int)exitHeight;
        
        exitButton.setLayoutParams(params);
		
		uiCalculations.setup(R.id.car_mode_background_play, this);
		uiCalculations.setup(R.id.car_mode_background_volume, this);
		uiCalculations.setup(R.id.car_mode_background_weather, this);
	}


	@Override
	protected void onPause() {
		
		// isFinishing is true only when the activity is going away, so a plain pause sends no
		// closed broadcast.
		if(isFinishing()){
			Intent intent = new Intent();
			intent.setAction("com.mirabex.SAMPLE_STATION.actionCarModeClosed");
			intent.putExtra("EXTRA_CAR_MODE_TYPE", "CarMode");
			getApplicationContext().sendBroadcast(intent);
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
				
		super.onResume();
	}
	/**
	 * animation definition for closing activity
	 * @return AnimationsChain
	 */
	private AnimationsChain getCloseAnimationChain() {
		return getSlidingCloseAnimationChain(getLayout(),
				new AnimationEndAdapter() {
					public void onAnimationStart(Animation arg0) {
						super.onAnimationStart(arg0);						
					}
					// Requires that the activity runs inside a BaseExtendedActivity parent; the
					// cast throws otherwise.
					public void onAnimationEnd(Animation animation) {
						((BaseExtendedActivity) getParent()).popActivity();
					}
				});
	}
	/**
	 * Guards closeActivity so repeated exit taps during the slide-out start only one close chain
	 * and one popActivity; it is never reset.
	 */
	private boolean closePressed = false;
	public void closeActivity() {
		if(!closePressed) {
			closePressed = true;
			getCloseAnimationChain().startAnimation();
		}
	}
	@Override
	protected void onDestroy() {
		rootLayout = null;
		// Pairs with the registration in setupAudioStatusBar.
		audioServiceReceiver.unregisterReceiver(this);
		super.onDestroy();
	}

	/**
	 * Show dialog asking whether to use the current location
	 * @param onDialogYes run if user allowed
	 * @param onDialogNo run if user did not allow or cancelled	 
	 */
	public void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The positive button carries the don't-allow text and stores false; the negative button
		// carries the OK text and stores true. Both write the "gps_enabled" preference that
		// onDoubleTap checks before using location.
		builder.setMessage(R.string.use_your_current_location_message).setPositiveButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				preferences.edit().putBoolean("gps_enabled", false).commit();
				if(onDialogNo != null) {
					onDialogNo.run();
				}
			}
		}).setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				preferences.edit().putBoolean("gps_enabled", true).commit();
				if(onDialogYes != null) {
					onDialogYes.run();
				}
			}
		}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			// Cancelling, by back or outside touch, is treated as a refusal and stores false.
			public void onCancel(DialogInterface arg0) {
				preferences.edit().putBoolean("gps_enabled", false).commit();
				if(onDialogNo != null) {
					onDialogNo.run();
				}				
			}
		}).create().show();
	}

	/**
	 * Show dialog allowing user change system gps settings
	 */
	public void showGPSSettingsDialog() {
		// Not cancelable by back or outside touch, so only the two buttons close it; the cancel
		// button calls dialog.cancel, which runs the cancel listener that dismisses it.
		new AlertDialog.Builder(this).setMessage(R.string.gps_disabled_all_providers).setCancelable(false).setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// If the settings screen cannot be launched the user gets a message box instead.
				if (!locationProvider.launchGPSOptions()) {
					DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_fail_to_open_settings));
				}
			}
		}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		}).create().show();
	}
	/**
	 * Class take double tap for play weather, single tap for play/pause and scroll left right for scrolling volume
	 *
	 */
	private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {

		/** The part of a volume step that the drag has moved but not yet applied **/
		private float volumeDrag;

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Weather audio needs three checks in order: location use allowed in preferences, at
			// least one provider enabled, and a latest location pair. The first one that fails
			// shows its own message box and nothing plays. If weather audio is already playing, a
			// double tap does nothing.
			if (preferences.getBoolean("gps_enabled", false)) {
				if (locationProvider.isAnyLocationProviderEnabled()) {
					LocationPair pair = locationProvider.getLastestLocationPair();
					if (pair != null) {
						final AudioServiceController audioController = audioUiController.getController();
						if (audioController.isWeatherAudioPlay()) {
						} else {
							// The listener holds whatever the controller passes to
							// setStoredAudioServiceState and hands it back to restoreCurrent when
							// the weather audio stops, so the playback that was running before can
							// be brought back.
							audioController.startWeatherAudio(new WeatherAudioListener() {
								
								private Object audioServiceStoreData;
								
								public void setStoredAudioServiceState(Object storedData) {
									this.audioServiceStoreData = storedData;									
								}
								
								public void onFailReceiveWeather() {
									DialogUtils.showMessageBox(CarActivity.this,
											getString(R.string.weather_service_unavalable));									
								}
								
								public void onFailReceiveLocation() {
									DialogUtils.showMessageBox(CarActivity.this,
											getString(R.string.gps_get_location_problems));									
								}
								
								public void onAudioStopped() {
									audioController.restoreCurrent(audioServiceStoreData);								
								}
								
								public void onErrorFromService(String error) {
									DialogUtils.showMessageBox(CarActivity.this,
											getString(R.string.weather_incorrect_location));							
								}
							});
						}
					} else {
						DialogUtils.showMessageBox(CarActivity.this,
								getString(R.string.gps_get_location_problems));
						
					}
				} else {
					DialogUtils.showMessageBox(CarActivity.this,
							getString(R.string.gps_disabled_all_providers));
					
				}
			} else {
				DialogUtils.showMessageBox(CarActivity.this,
						getString(R.string.gps_disallowed));
				
			}
			// Returns false whichever branch ran.
			return false;
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// A drag across the full screen width changes the volume by getMaxVolume(). Dragging
			// right raises it, since distanceX is negative. For example, a max of 15 and a drag of
			// half the width left adds (int)7.5, which is 7. The fraction left of each move is
			// kept for the next, so many small moves add up like one large one.
			float onX = -(distanceX/screenWidth);
			volumeDrag += controller.getMaxVolume() * onX;
			int vol = controller.getVolume() + (int)volumeDrag;
			// Only the whole part is applied; because the int cast truncates toward zero, a
			// negative sum keeps its sign, so -1.3 applies -1 and leaves -0.3 for the next move.
			volumeDrag -= (int)volumeDrag;
			LogFactory.get().i(CarActivity.class, "Volume changed, on: " + onX + ", now:" + vol);
			controller.setVolume(vol);
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		/**
		 * used for play/pause
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// onSingleTapConfirmed fires only once the detector rules out a double tap, so a
			// double tap starts weather audio without also toggling playback.
			if (controller.isRadioPlaying()) {
				controller.pauseRadio();
				LogFactory.get().i(CarActivity.class, "Pause");
				
			} else {
				controller.playRadio();
				LogFactory.get().i(CarActivity.class, "Play");
			}
			
			return false;
		}
	}
}
