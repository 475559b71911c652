/*
 * Horizontal scroll view that snaps to one of three positions: 0, a middle rest at the left width,
 * and a right edge beyond it. configure sets the listener, index and offsets. A scroll that
 * settles with no finger down, or a finger lift after a drag, calls snapToNearestPage, and
 * reaching either edge reports snapIndex to the listener. While snapped to an edge, touches
 * outside the visible panel are returned unhandled. touchLocked swallows all touch.
 */
package com.intel.shg.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.DeviceUtils2;

public class MHorizontalScrollView extends HorizontalScrollView {
    /**
     * When true, every touch event is consumed and nothing else happens.
     */
    public boolean touchLocked;
    private Runnable scrollEndTask;
    private boolean scrolling;
    private SnapListener snapListener;
    private int screenWidth;
    private boolean snappedRight = false, snappedLeft = false;
    /**
     * Pixel widths set by configure; snapIndex is handed back unchanged through onSnapped.
     */
    private int snapLeft, snapRight, snapExtra, snapIndex;
    private boolean touchActive;

    public MHorizontalScrollView(Context context) {
        this(context, null, 0);
    }

    public MHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * In right-to-left layouts the extra width goes on the left side instead of the right.
     */
    private int getLeftScrollWidth() {
        if (DeviceUtils2.isRtl())
            return snapLeft + snapExtra;
        return snapLeft;
    }

    private int getRightScrollWidth() {
        if (DeviceUtils2.isRtl())
            return snapRight;
        // Reduces to snapRight + snapExtra.
        return snapLeft + snapRight + snapExtra - snapLeft;
    }

    /**
     * Example, left to right, with left 200, right 300, extra 20: x 90 snaps to 0, or back to 200
     * when snapped right; x 300 snaps to 200; x 400 snaps to 520, or to 200 when snapped left.
     * From an edge, one swipe reaches only the middle. The listener set by configure is needed
     * here.
     */
    public void snapToNearestPage() {
        int x = getScrollX();
        if (x < snapLeft / 2) {
            if (snappedRight) {
                snappedLeft = false;
                snappedRight = false;
                this.smoothScrollTo(getLeftScrollWidth(), 0);
                return;
            } else {
                this.smoothScrollTo(0, 0);
                snappedRight = false;
                snappedLeft = true;
            }
        } else if ((x > snapLeft / 2 && x < getLeftScrollWidth() + snapRight / 2) || x <= getLeftScrollWidth() + snapRight / 2) {
            this.smoothScrollTo(getLeftScrollWidth(), 0);
            snappedRight = false;
            snappedLeft = false;
            return;
        } else {
            if (snappedLeft) {
                snappedLeft = false;
                snappedRight = false;
                this.smoothScrollTo(getLeftScrollWidth(), 0);
                return;
            } else {
                this.smoothScrollTo(getLeftScrollWidth() + getRightScrollWidth(), 0);
                snappedRight = true;
                snappedLeft = false;
            }
        }
        // Only a snap to either outer edge notifies the listener
        snapListener.onSnapped(snapIndex);
    }

    public void configure(SnapListener listener, int index, int leftOffset, int rightOffset, int extraOffset) {
        this.snapListener = listener;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        snapIndex = index;
        snapLeft = leftOffset;
        snapRight = rightOffset;
        snapExtra = extraOffset;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);
        scrolling = true;

        // The scroll counts as ended when no further horizontal change arrives within 100 ms
        if (Math.abs(oldL - l) > 0) {
            // Each horizontal change cancels the pending end task and posts a new one. A
            // vertical-only change marks scrolling but schedules nothing.
            if (scrollEndTask != null) removeCallbacks(scrollEndTask);
            scrollEndTask = new Runnable() {
                @Override
                public void run() {
                    // A release during a fling is handled here, because ACTION_UP snaps only when
                    // no scroll is in progress.
                    if (scrolling && !touchActive) {
                        AppLogger.logWarning("horizontal scrollview end scroll");
                        if (snapListener != null) {
                            snapToNearestPage();
                        }
                    }
                    scrolling = false;
                    scrollEndTask = null;
                }
            };
            postDelayed(scrollEndTask, 100);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (touchLocked) return true;
        if (action == MotionEvent.ACTION_MOVE) {
            touchActive = true;
        } else if (action == MotionEvent.ACTION_UP) {
            if (touchActive && !scrolling) {
                snapToNearestPage();
            }
            touchActive = false;
        }
        // Returning false leaves the event unhandled. Snapped left, touches left of the middle
        // rest width are ignored; snapped right, touches beyond the screen width are ignored.
        if (!scrolling && snapListener != null) {
            if (snappedLeft) {
                if (event.getX() < getLeftScrollWidth())
                    return false;
            } else if (snappedRight) {
                if (event.getX() > screenWidth)
                    return false;
            }
        }
        return super.onTouchEvent(event);
    }

    public interface SnapListener {
        void onSnapped(int index);
    }
}
