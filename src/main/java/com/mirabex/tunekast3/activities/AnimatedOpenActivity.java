package com.mirabex.tunekast3.activities;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.google.inject.Inject;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

/**
 * Base of the screens shown inside MainActivity (car mode, share panel) that slide in when they
 * open and slide out before their parent removes them.
 */
public abstract class AnimatedOpenActivity extends BaseActivity {

	@Inject
	protected AudioUiController audioUiController;

	@Override
	protected void onLoad() {
	}

	@Override
	protected void onSave() {
	}

	@Override
	protected void onRestore() {
	}

	/**
	 * @return chain that shows the root and slides it in (R.anim.slidingshow), then runs onEnd
	 */
	protected AnimationsChain getSlidingOpenAnimationChain(final View root, AnimationEndAdapter onEnd) {
		// The root is made visible when the chain starts, not when it is built, so a hidden root
		// stays hidden until the slide-in actually runs.
		AnimationsChain chain = new AnimationsChain(root, onEnd) {
			@Override
			public void startAnimation() {
				// a view that is not visible is not drawn, so its animation would never end
				root.setVisibility(View.VISIBLE);
				super.startAnimation();
			}
		};
		return chain.add(AnimationUtils.loadAnimation(this, R.anim.slidingshow));
	}

	/**
	 * @return chain that slides the root out (R.anim.slidingclose), then runs onEnd
	 */
	protected AnimationsChain getSlidingCloseAnimationChain(View root, AnimationEndAdapter onEnd) {
		// Visibility is left as is; hiding or removing the root after the slide-out is up to
		// onEnd.
		return new AnimationsChain(root, onEnd).add(AnimationUtils.loadAnimation(this, R.anim.slidingclose));
	}
}
