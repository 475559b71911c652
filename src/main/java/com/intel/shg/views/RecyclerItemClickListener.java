/*
 * Reports taps on RecyclerView rows without consuming any touch events. Each event that lands over
 * a child is fed to a GestureDetector whose listener reports only a completed single tap, and when
 * the detector says so, the child and its adapter position go to the listener.
 */
package com.intel.shg.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a tap on a RecyclerView row with the row's adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // onSingleTapUp returning true makes the detector's onTouchEvent return true for the up
        // event that ends a single tap; the defaults leave other events false.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView parent, MotionEvent e) {
        View child = parent.findChildViewUnder(e.getX(), e.getY());
        // The child is checked first, so events over empty space never reach the detector.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            // getChildAdapterPosition can give RecyclerView.NO_POSITION (-1) while the adapter has
            // changes not yet laid out, and that value is passed through as is.
            listener.onItemClick(parent, child, parent.getChildAdapterPosition(child));
        }
        // Never intercepting leaves scrolling and the children's own touch handling unchanged.
        return false;
    }

    /**
     * RecyclerView calls this only for a listener that intercepted, which this one never does.
     */
    @Override
    public void onTouchEvent(RecyclerView parent, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
