/*
 * Shows the currently playing entry as one block in the vertical list. updateContent fetches a
 * first CurrentMaster from the page's poll URL and stores it. initializeCurrentMaster then seeds
 * and starts the polling controller with it, once only. The completion flags are set on the
 * controller's handler, and the adapter is told to refresh. When the block is drawn complete,
 * updateCompleteView builds a page with CurrentMasterFactory from the polling model. Later poll
 * results arrive through updateUI, activity resume and pause restart and stop polling, and a click
 * broadcasts the first item's data.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.polling.CurrentMasterModelAdapter;
import com.mirabex.tunekast3.polling.CurrentPlayingPollingController;
import com.mirabex.tunekast3.polling.UIAdapter;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * A list block that is also the polling controller's UI target and an activity lifecycle listener
 * registered with VerticalUiController.
 */
public class CurrentMasterBlock extends BlockItem implements VerticalUiController.ActivityListener, UIAdapter<CurrentMaster> {

	@Inject private CurrentPlayingPollingController currentMasterPollingController;
	@Inject private CurrentMasterModelAdapter currentMasterModelAdapter;
	@Inject private VerticalUiController controller;
	@Inject private MirabexHttpUtils mirabexHttpUtils;

	/**
	 * Holds the line list returned by createBlockPositions, with its first entry marked as the
	 * block start.
	 */
	private ArrayList<BlockLine> blockPostions;

	/**
	 * Stays false until the first fetch succeeds or a poll update arrives; it is set only inside
	 * runnables posted to the controller's handler.
	 */
	private boolean isComplete = false;
	/**
	 * Set together with isComplete after the first successful fetch; onResume restarts polling
	 * only when this is true.
	 */
	private boolean topSliderReady = false;
	private boolean resumed = false;
	/**
	 * Volatile, so a write made in one thread is seen by readers in other threads; it guards
	 * initializeCurrentMaster so polling is started at most once through that path.
	 */
	private volatile boolean initialized = false;
	/**
	 * Seed model handed to the polling controller; it is null until onReady stores data, and it is
	 * reset to null on timeout or error.
	 */
	private CurrentMaster firstCurrentMaster = null;

	@Override
	public void initialize(Context context) {
		super.initialize(context);
		// Registration is what makes onResume and onPause get called for this block.
		controller.registerActivityListener(this);
	}

	@Override
	public boolean isComplete() {
		return isComplete;
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory viewFactory, BlockLine blockPosition) {
		final VerticalItemView view = new VerticalItemView(context);
		int viewStartWidth = getNearlyWidth(viewFactory.getUiCalculations());
		int viewStartHeight = getNearlyHeight(viewFactory.getUiCalculations());
		view.setLayoutParams(new AbsListView.LayoutParams(viewStartWidth, viewStartHeight));
		view.setSize(viewStartWidth, viewStartHeight);
		view.initialize();
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the model is missing or empty, a click does nothing.
				if(currentMasterPollingController.getModel() != null && currentMasterPollingController.getModel().getSize() > 0) {
					CurrentMasterItem currentMasterItem = currentMasterPollingController.getModel().getCurrentMasterItem(0);
					if(currentMasterItem != null) {
						Intent intent = new Intent();
						intent.setAction("com.mirabex.SAMPLE_STATION.sliderOrCurrentMasterItemClicked");
						intent.putExtra("action_type", currentMasterItem.getCellAtmType());
						intent.putExtra("action_url", currentMasterItem.getCellAtmUrl());
						intent.putExtra("line1", currentMasterItem.getLine1());
						intent.putExtra("line2", currentMasterItem.getLine2());
						intent.putExtra("img_url", currentMasterItem.getCellImageUrl());
						intent.putExtra("img_md5", currentMasterItem.getCellImageMd5());
						// Sends the first item's action type, action URL, both text lines and
						// image URL and MD5 as extras of one broadcast.
						context.sendBroadcast(intent);
					}
				}
			}
		});
		return view;
	}

	@Override
	protected void setupCompleteView(BlockLine blockPosition, VerticalItemView view) {
		// With a null line or view, the method returns before anything is built and polling is not
		// started.
		if (blockPosition == null || view == null)
			return;
		
		if(view != null) 
			view.setBackgroundResource(R.drawable.loading);
		// Builds the page without animation and then starts polling. The first caller between this
		// method and onReady decides which model seeds the controller: a null model if this runs
		// first, the fetched data if onReady runs first.
		updateCompleteView(blockPosition, false, null, view);
		initializeCurrentMaster();
	}
	
	@Override
	protected void setupLoadingView(BlockLine blockPosition, VerticalItemView view) {
		if (view != null) {
			view.removeAllViews();
			view.setBackgroundResource(R.drawable.loading);
		}
	}
	
	/**
	 * With withAnimation true, the existing first child fades out over 1000 ms, then a new page is
	 * built and fades in over 1000 ms, and callback runs when the fade-in ends. In that branch
	 * callback must not be null. An empty view skips straight to the rebuild.
	 */
	private void updateCompleteView(BlockLine blockPosition, boolean withAnimation, final Runnable callback, final VerticalItemView view){
		if(withAnimation){
			final Runnable fadeoutListener = new Runnable() {
				
				@Override
				public void run() {
					view.removeAllViews();
					// The page is always built from the polling controller's current model at
					// index 0, not from a passed-in value.
					CurrentMasterFactory cmFactory = new CurrentMasterFactory(context, currentMasterPollingController.getModel(), controller.getCurrentMasterAtlasCache(), controller.getViewFactory().getUiCalculations().getScreenWidth());
					cmFactory.setNowPlayingBlockHeight(controller.getMainActivity().getResultNowPlayingHeight());
					cmFactory.setCurrentMasterImageHeight(controller.getMainActivity().getResultCurrentMasterImageHeight());
					View page = cmFactory.createPage(0);
					view.addView(page, view.getViewWidth(), view.getViewHeight());
					UiCalculations uiCalculations = controller.getViewFactory().getUiCalculations();
					uiCalculations.setup(R.id.currentMasterNowPlayingTextView, page.findViewById(R.id.currentMasterNowPlayingTextView));
					uiCalculations.setup(R.id.currentMasterNowPlayingTextView, page.findViewById(R.id.currentMasterTextLayoutText));
					uiCalculations.setup(R.id.currentMasterNowPlayingTextView, page.findViewById(R.id.currentMasterTextLayoutTitle));
					
					Animation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setDuration(1000L);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							callback.run();
						}
					});
					page.startAnimation(anim);
				}
			};
			// Clears the loading drawable before the new content appears.
			view.setBackgroundResource(0);
			if(view.getChildCount() > 0){
				View animatedView = view.getChildAt(0);
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(1000L);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						fadeoutListener.run();
					}
				});
				animatedView.startAnimation(anim);
			} else {
				fadeoutListener.run();
			}
			
		} else {
			// Synchronous path: it drops old children and the loading background, then builds the
			// page. The page is added after its text views are registered with UiCalculations,
			// whereas the animated path adds it first.
			view.removeAllViews();
			view.setBackgroundResource(0);
			CurrentMasterFactory cmFactory = new CurrentMasterFactory(context, currentMasterPollingController.getModel(), controller.getCurrentMasterAtlasCache(), controller.getViewFactory().getUiCalculations().getScreenWidth());
			cmFactory.setNowPlayingBlockHeight(controller.getMainActivity().getResultNowPlayingHeight());
			cmFactory.setCurrentMasterImageHeight(controller.getMainActivity().getResultCurrentMasterImageHeight());
			View page = cmFactory.createPage(0);
			UiCalculations uiCalculations = controller.getViewFactory().getUiCalculations();
			uiCalculations.setup(R.id.currentMasterNowPlayingTextView, page.findViewById(R.id.currentMasterNowPlayingTextView));
			uiCalculations.setup(R.id.currentMasterNowPlayingTextView, page.findViewById(R.id.currentMasterTextLayoutText));
			uiCalculations.setup(R.id.currentMasterNowPlayingTextView, page.findViewById(R.id.currentMasterTextLayoutTitle));
			view.addView(page, view.getViewWidth(), view.getViewHeight());
		}
		
		
	}
	
	/**
	 * Sets the layout width on the model adapter before start so the adapter works with the screen
	 * width.
	 */
	private void initializeCurrentMaster(){
		if(!initialized) {
			initialized = true;
			UiCalculations uiCalculations = controller.getViewFactory().getUiCalculations();
			currentMasterModelAdapter.setMainLayoutWidth(uiCalculations.getScreenWidth());
			currentMasterPollingController.setModel(firstCurrentMaster);
			currentMasterPollingController.start(currentMasterModelAdapter, this, true);
			LogFactory.get().i(CurrentMasterBlock.class, "pooling started");
		}
	}

	@Override
	public void updateContent(HandlerWrapper handler) {
		String url = page.getLayoutPollUrl();
		// Only onReady changes the completion flags; a timeout or error leaves isComplete as it
		// was and clears the seed.
		mirabexHttpUtils.getCurrentMaster(url, handler, new DataCallback<CurrentMaster>() {
			@Override
			public void onTimeout(SocketTimeoutException e) {
				firstCurrentMaster = null;
			}
			
			@Override
			public void onReady(CurrentMaster data) {
				LogFactory.get().i(CurrentMasterBlock.class, "data received first");
				// The seed is stored before initializeCurrentMaster so that, if polling has not
				// started yet, it starts with this data.
				firstCurrentMaster = data;
				initializeCurrentMaster();
				// The flags and the adapter refresh are posted to the controller's handler rather
				// than changed from inside the callback.
				controller.getHandler().post(new Runnable() {
					
					@Override
					public void run() {
						isComplete = true;
						topSliderReady = true;
						controller.getAdapter().notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void onError(Exception e) {
				firstCurrentMaster = null;
			}
		});
	}

	@Override
	public void onResume(Activity activity)
	{
		// Polling restarts only after initialization and after a first successful fetch has set
		// topSliderReady.
		if(initialized) {
			resumed = true;
			if(topSliderReady) {
				currentMasterPollingController.start(currentMasterModelAdapter, this, true);
				LogFactory.get().i(CurrentMasterBlock.class, "pooling resumed");
			}
		}
	}

	@Override
	public void onPause(Activity activity)
	{
		// Stops polling whenever initialization has happened, even if no data has arrived yet.
		if(initialized) {
			currentMasterPollingController.finish();
			LogFactory.get().i(CurrentMasterBlock.class, "pooling paused");
			resumed = false;
		}
	}
	
	@Override
	public void updateUI(CurrentMaster data, Runnable callback) {
		LogFactory.get().i(CurrentMasterBlock.class, "model updated");
		controller.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				isComplete = true;
				controller.getAdapter().notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getType() {
		return BlockTypes.TYPE_CURRENT_MASTER;
	}
	
	@Override
	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		blockPostions = super.createBlockPositions(uiCalculations);		
		if (blockPostions.size() > 0) {
			blockPostions.get(0).setBlockStart(true);
		}
		return blockPostions;
	}
}
