/*
 * Base class for the app's fragments. isFragmentGone lets asynchronous callbacks stop once the
 * fragment has left its activity. Two helpers make a view a vertical drag handle for
 * MainActivity's main panes, and they require that host. All views bound on one fragment share the
 * gesture detector and scroll fields, so their drags share state. A move of more than 10 pixels
 * scrolls the panes, a release after scrolling snaps them, and a tap or a fling in the helper's
 * direction switches to the given pane.
 */
package com.intel.shg.fragments;

import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.intel.shg.activities.MainActivity;

public class BaseFragment extends Fragment {
    /**
     * Shared by both bind methods. It reports a fling through SwipeListener and consumes the event
     * before the manual tracking runs.
     */
    private final GestureDetector gestureDetector = new GestureDetector(new SwipeListener());
    /**
     * Set once a move passes the 10-pixel threshold. On release it decides between snapping back
     * and switching panes.
     */
    private boolean isScrolling;

    private float deltaY;
    /**
     * previousY and currentY hold the last two raw Y positions. They are updated after the fling
     * check, so a fling is judged by the two positions recorded before the final event.
     */
    private float previousY;
    private float currentY;

    // Drags the main panes with the finger; on release or fling either snaps back or switches to the given pane.
    void bindSwipeUp(View view, final int position) {

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every event goes to the detector first. Y grows downward, so previousY <=
                // currentY means the finger last moved down or stayed still, which snaps back. An
                // upward move switches to position.
                if (gestureDetector.onTouchEvent(event)) {
                    if (previousY <= currentY) {
                        ((MainActivity) getActivity()).snapToNearestPane();
                    } else
                        ((MainActivity) getActivity()).switchPane(position);
                    isScrolling = false;
                    return true;
                }
                previousY = currentY;
                currentY = (int) event.getRawY();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    // A release with no scrolling move counts as a tap and switches panes.
                    case MotionEvent.ACTION_UP:
                        if (isScrolling)
                            ((MainActivity) getActivity()).snapToNearestPane();
                        else
                            ((MainActivity) getActivity()).switchPane(position);
                        isScrolling = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: previousY 400 and currentY 385 give deltaY -15, which passes
                        // the threshold, so the panes scroll by -15. A 6-pixel jitter is ignored
                        // and does not mark scrolling.
                        deltaY = currentY - previousY;
                        if (Math.abs(deltaY) > 10) {
                            isScrolling = true;
                            ((MainActivity) getActivity()).scrollBy((int) deltaY);
                            return true;
                        }
                        break;
                    // Actions other than down, move and up, such as cancel, return false and are
                    // not consumed.
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    // Same as bindSwipeUp, but a fling switches panes in the opposite direction.
    void bindSwipeDown(View view, final int position) {

        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    // This test is the reverse of bindSwipeUp's: a last movement upward, or none,
                    // snaps back, and a downward movement switches panes.
                    if (previousY >= currentY) {
                        ((MainActivity) getActivity()).snapToNearestPane();
                    } else
                        ((MainActivity) getActivity()).switchPane(position);
                    isScrolling = false;
                    return true;
                }
                previousY = currentY;
                currentY = (int) event.getRawY();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isScrolling)
                            ((MainActivity) getActivity()).snapToNearestPane();
                        else
                            ((MainActivity) getActivity()).switchPane(position);
                        isScrolling = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        deltaY = currentY - previousY;
                        if (Math.abs(deltaY) > 10) {
                            isScrolling = true;
                            ((MainActivity) getActivity()).scrollBy((int) deltaY);
                            return true;
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any vertical travel of more than 5 pixels counts as a fling, whatever the velocity.
            // Example: start Y 300 and end Y 294 differ by 6, so this returns true.
            return Math.abs(e1.getY() - e2.getY()) > 5.0F;
        }
    }

    protected boolean isFragmentGone() {
        // True when the fragment is not added, is detached, or has no activity. Callbacks check it
        // before touching views or casting the activity.
        return !isAdded() || isDetached() || getActivity() == null;
    }
}
