/*
 * Maps a small integer id to a new interpolator instance: 0 is accelerate-decelerate, 3
 * anticipate-overshoot, 7 linear and 8 overshoot.
 */
package com.intel.shg.views;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class InterpolatorFactory {
    public static Interpolator createInterpolator(int animatorId) {
        switch (animatorId) {
            case 0:
                return new AccelerateDecelerateInterpolator();
            case 3:
                return new AnticipateOvershootInterpolator();
            case 8:
                return new OvershootInterpolator();
            case 7:
                return new LinearInterpolator();
        }
        // Any other id yields null; the views here pass only 0, 3 and 7.
        return null;
    }
}
