package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.norvazo.logging.LogFactory;

/**
 * Activity group that sets its layout from getExtendedActivityLayoutId() and can show one child
 * activity at a time inside the view getContentViewId(), e.g. car mode or the share panel over the
 * main screen.
 */
public abstract class BaseExtendedActivity extends BaseActivityGroup {

	/** Id of the child shown now, or null */
	private String currentChildId;

	/**
	 * @return id of the view the child activity is put into
	 */
	protected abstract int getContentViewId();

	/**
	 * @return layout params the child's view gets inside getContentViewId()
	 */
	protected abstract ViewGroup.LayoutParams getContentViewLayoutParams();

	/**
	 * @return layout of this activity
	 */
	protected abstract int getExtendedActivityLayoutId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getExtendedActivityLayoutId());
	}

	/**
	 * Starts the activity of the intent as the only child and shows its window in
	 * getContentViewId(). A child shown under another id is closed first.
	 */
	public void launchSingleActivity(String id, Intent intent) {
		// The same id is not popped, so relaunching it goes to the child already started under
		// that id.
		if (currentChildId != null && !currentChildId.equals(id)) {
			popActivity();
		}
		ViewGroup container = (ViewGroup) findViewById(getContentViewId());
		Window window = getLocalActivityManager().startActivity(id, intent);
		View childView = window.getDecorView();
		// Clears whatever view the container still holds.
		container.removeAllViews();
		// The decor view may still be attached to an earlier parent, and addView throws for a view
		// that already has one.
		if (childView.getParent() instanceof ViewGroup) {
			((ViewGroup) childView.getParent()).removeView(childView);
		}
		container.addView(childView, getContentViewLayoutParams());
		container.setVisibility(View.VISIBLE);
		currentChildId = id;
		LogFactory.get().i(BaseExtendedActivity.class, "launch child " + id + ": " + intent.getComponent());
	}

	/**
	 * Removes the child's view and destroys the child as finishing, so it sees isFinishing(). This
	 * group itself stays.
	 */
	public void popActivity() {
		if (currentChildId == null) {
			return;
		}
		String id = currentChildId;
		// Cleared first, so a nested call during destroy sees no child.
		currentChildId = null;
		ViewGroup container = (ViewGroup) findViewById(getContentViewId());
		if (container != null) {
			container.removeAllViews();
		}
		getLocalActivityManager().destroyActivity(id, true);
		LogFactory.get().i(BaseExtendedActivity.class, "pop child " + id);
	}

	/**
	 * Called on BACK. While a child is shown it is asked to close (or removed) and false is
	 * returned, so the group stays; otherwise true.
	 */
	protected boolean onExiting() {
		if (currentChildId == null) {
			return true;
		}
		Activity child = getLocalActivityManager().getActivity(currentChildId);
		// A ResponsibleForClose child decides how it closes; any other child is removed at once.
		if (child instanceof ResponsibleForClose) {
			((ResponsibleForClose) child).closeActivity();
		} else {
			popActivity();
		}
		return false;
	}
}
