package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

/**
 * An animation listener for callers that only care about the end: start and repeat do nothing.
 */
public abstract class AnimationEndAdapter implements Animation.AnimationListener {

	/**
	 * Subclasses write only onAnimationEnd, which stays abstract here.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
