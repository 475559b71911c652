package com.intel.shg.views;

import android.view.animation.Animation;

/**
 * Folds the three AnimationListener callbacks into one method that takes a state code and the tag.
 */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {
    private Object tag;

    /**
     * Handle animation state
     * @param state - 0 = started, 1 = repeated, 2 = ended
     * @param tag - the listener's stored tag
     */
    public abstract void onAnimationState(int state, Object tag);

    @Override
    public void onAnimationStart(Animation animation) {
        onAnimationState(0, tag);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        onAnimationState(2, tag);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        onAnimationState(1, tag);
    }
}
