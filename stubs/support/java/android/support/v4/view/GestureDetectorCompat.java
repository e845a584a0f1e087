// Stand-in for the support library's GestureDetectorCompat (not served by Maven Central): hands on to android.view.GestureDetector.
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Detects gestures through the platform GestureDetector, which has the same API on every
 * supported level.
 */
public class GestureDetectorCompat {

	private final GestureDetector detector;

	public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener) {
		detector = new GestureDetector(context, listener);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
