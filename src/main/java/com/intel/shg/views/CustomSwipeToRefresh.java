/*
 * Swipe-to-refresh container that stops intercepting a gesture once the finger has moved sideways
 * past the system touch slop, so horizontal drags go to child views instead of pulling down a
 * refresh.
 */
package com.intel.shg.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private float lastDownX;
    private int touchSlop;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration vc = ViewConfiguration.get(context);
        // Scaled touch slop is the distance in pixels a touch may wander before it counts as a
        // drag.
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                MotionEvent obtain = MotionEvent.obtain(event);
                lastDownX = obtain.getX();
                obtain.recycle();
                break;
            case MotionEvent.ACTION_MOVE:
                // Horizontal distance from the last ACTION_DOWN; for example, with a slop of 24 a
                // 30-pixel sideways move is left to the children.
                if (Math.abs(event.getX() - lastDownX) > touchSlop) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

}
