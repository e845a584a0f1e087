package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays animations one after another on one view, then calls the end adapter. The adapter's
 * onAnimationStart runs when the first animation starts and its onAnimationEnd after the last one
 * has ended (at once, with a null animation, when the chain is empty). Each next step is posted to
 * the view, so it starts after the finished animation has been cleared.
 */
public class AnimationsChain {

	private final View target;

	private final AnimationEndAdapter onEnd;

	private final List<Animation> animations = new ArrayList<Animation>();

	public AnimationsChain(View target, AnimationEndAdapter onEnd) {
		this.target = target;
		this.onEnd = onEnd;
	}

	/**
	 * Appends an animation; the chain takes over its listener.
	 */
	public AnimationsChain add(Animation animation) {
		animations.add(animation);
		return this;
	}

	public void startAnimation() {
		if (animations.isEmpty()) {
			if (onEnd != null) {
				onEnd.onAnimationEnd(null);
			}
		} else {
			startStep(0);
		}
	}

	private void startStep(final int index) {
		final Animation animation = animations.get(index);
		// Each step gets a fresh listener that holds its index, because the chain takes over the
		// animation's listener.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation started) {
				// Only the first step forwards its start, so the adapter sees one start for the
				// whole chain.
				if (index == 0 && onEnd != null) {
					onEnd.onAnimationStart(started);
				}
			}

			@Override
			public void onAnimationRepeat(Animation repeated) {
			}

			@Override
			public void onAnimationEnd(final Animation ended) {
				target.post(new Runnable() {
					@Override
					public void run() {
						// The size is read when each step ends, so animations added during
						// playback still run.
						if (index + 1 < animations.size()) {
							startStep(index + 1);
						} else if (onEnd != null) {
							onEnd.onAnimationEnd(ended);
						}
					}
				});
			}
		});
		target.startAnimation(animation);
	}
}
