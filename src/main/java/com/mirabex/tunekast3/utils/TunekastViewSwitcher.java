package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: each child is one page as wide as the switcher, laid out side by side. The
 * switcher takes every touch on its pages. A tap goes to the listener's onSingleTouchEvent (down
 * and up, in the current page's coordinates); a drag scrolls the pages, is reported through
 * onScrollingEvent, and on release snaps to the nearest page (or the next one on a fling) and
 * then calls onScreenSwitched. doActionDownForSwipeAnimation scrolls to a page the same way.
 */
public class TunekastViewSwitcher extends ViewGroup {

	/**
	 * Receives the switcher's taps, drags and page changes.
	 */
	public interface OnScreenSwitchListener {
		void onSingleTouchEvent(MotionEvent motionEvent);

		void onScrollingEvent(MotionEvent motionEvent);

		void onScreenSwitched(int currentScreen);
	}

	private static final int SNAP_DURATION_MS = 350;

	private final Scroller scroller;

	private final int touchSlop;

	private final int minFlingVelocity;

	private VelocityTracker velocityTracker;

	private OnScreenSwitchListener onScreenSwitchListener;

	private int currentScreen;

	/**
	 * -1 means no snap is running; otherwise this is the page the running snap ends on.
	 */
	private int snapTarget = -1;

	private boolean dragging;

	private float downX;

	private float lastX;

	private final Runnable snapStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				// The snap advances one frame at a time until the scroller finishes. The pass that
				// finds it finished sets the page and reports it once.
				postOnAnimation(this);
			} else if (snapTarget != -1) {
				// This lands exactly on the page even if the last frame stopped short.
				scrollTo(scroller.getFinalX(), 0);
				currentScreen = snapTarget;
				snapTarget = -1;
				if (onScreenSwitchListener != null) {
					onScreenSwitchListener.onScreenSwitched(currentScreen);
				}
			}
		}
	};

	public TunekastViewSwitcher(Context context) {
		super(context);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		this.onScreenSwitchListener = listener;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Scrolls to the given page as a swipe would (the menu's one-time hint) and reports the page
	 * through onScreenSwitched when it gets there.
	 */
	public void doActionDownForSwipeAnimation(int screen) {
		snapToScreen(screen);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxChildHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height);
			child.measure(childWidthSpec, childHeightSpec);
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(maxChildHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// A relayout, such as after a size change, jumps to the current page unless a snap or drag
		// owns the scroll position.
		if (snapTarget == -1 && !dragging) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Children never receive touches; taps reach pages only through onSingleTouchEvent.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		float x = event.getX();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (snapTarget != -1) {
					// a touch during a snap stops it where it is; the release snaps again
					scroller.abortAnimation();
					removeCallbacks(snapStep);
					snapTarget = -1;
					dragging = true;
				} else {
					dragging = false;
					dispatchSingleTouch(event);
				}
				downX = x;
				lastX = x;
				break;

			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(x - downX) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
					// Moving the finger right lowers the scroll. The scroll is clamped to
					// 0..(pages-1)*width, e.g. 3 pages 400 px wide give at most 800.
					int newScroll = (int) (getScrollX() + lastX - x);
					scrollTo(Math.max(0, Math.min(maxScroll, newScroll)), 0);
					if (onScreenSwitchListener != null) {
						onScreenSwitchListener.onScrollingEvent(event);
					}
				}
				lastX = x;
				break;

			case MotionEvent.ACTION_UP:
				if (dragging) {
					// 1000 gives pixels per second, the unit of minFlingVelocity.
					velocityTracker.computeCurrentVelocity(1000);
					float velocity = velocityTracker.getXVelocity();
					int target = nearestScreen();
					// A fling needs both speed and travel past the slop. Negative velocity means
					// the finger moved left, toward the next page. snapToScreen clamps the page at
					// either end.
					if (Math.abs(velocity) > minFlingVelocity && Math.abs(x - downX) > touchSlop) {
						target = velocity < 0 ? currentScreen + 1 : currentScreen - 1;
					}
					snapToScreen(target);
				} else {
					dispatchSingleTouch(event);
				}
				dragging = false;
				recycleVelocityTracker();
				break;

			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					snapToScreen(nearestScreen());
				}
				dragging = false;
				recycleVelocityTracker();
				break;

			default:
				break;
		}
		return true;
	}

	private void dispatchSingleTouch(MotionEvent event) {
		if (onScreenSwitchListener == null) {
			return;
		}
		View page = getChildAt(currentScreen);
		MotionEvent pageEvent = MotionEvent.obtain(event);
		if (page != null) {
			// This converts switcher coordinates to the page's own. Page 1 at left 400 with
			// scrollX 400 gives an offset of 0.
			pageEvent.offsetLocation(getScrollX() - page.getLeft(), getScrollY() - page.getTop());
		}
		onScreenSwitchListener.onSingleTouchEvent(pageEvent);
		// The copy is recycled when the listener returns, so the listener must not keep the event.
		pageEvent.recycle();
	}

	private int nearestScreen() {
		int width = getWidth();
		// This rounds to the nearest page: with width 400, scrollX 550 gives page 1 and 650 gives
		// page 2.
		return width > 0 ? (getScrollX() + width / 2) / width : currentScreen;
	}

	private void snapToScreen(int screen) {
		// With no children this yields 0.
		int target = Math.max(0, Math.min(screen, getChildCount() - 1));
		removeCallbacks(snapStep);
		scroller.abortAnimation();
		int dx = target * getWidth() - getScrollX();
		snapTarget = target;
		// A zero distance still completes on the next frame and reports the page.
		scroller.startScroll(getScrollX(), 0, dx, 0, dx == 0 ? 0 : SNAP_DURATION_MS);
		postOnAnimation(snapStep);
	}

	private void recycleVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
