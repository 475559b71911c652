/*
 * Scroll view that passes every scroll change, with new and old offsets, to at most one listener.
 */
package com.intel.shg.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PrivacyScrollView extends ScrollView {
    private ScrollViewListener scrollListener = null;

    public PrivacyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    /**
     * Replaces any earlier listener, and null stops the callbacks.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    public interface ScrollViewListener {
        void onScrolled(ScrollView scrollView, int x, int y, int oldX, int oldY);
    }
}
