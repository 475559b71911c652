/*
 * Makes every scroll take the fixed duration given to the constructor, whatever its distance or
 * requested duration, so a 10 px scroll and a 1000 px scroll last equally long.
 */
package com.intel.shg.views;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all take the given time, whatever the distance.
 */
public class DurationScroller extends Scroller {
    private final int duration;

    public DurationScroller(Context context, Interpolator interpolator, int duration) {
        super(context, interpolator);
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
        // The duration the caller passes is discarded.
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // Without this override the four-argument form would use Scroller's default duration.
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
