/*
 * Shows a one-time pause coach mark in a full-screen dialog, placed just left of the anchor's
 * pauseIv indicator. showOn stores the anchor and registers a show listener that hides the mark,
 * then positions it only while the AppPrefs flag is unset. A tap sets that flag before handing the
 * click to the base dialog.
 */
package com.intel.shg.views;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.AppPrefs;

public class PauseCoachMark extends FullScreenDialog {
    /**
     * Set by showOn before show(); positionPauseCoach dereferences it.
     */
    private View anchorView;

    public PauseCoachMark(Context context, int layoutId) {
        super(context, layoutId);
    }

    private void refreshPauseCoach() {
        hidePauseCoach();
        if (!AppPrefs.isPauseCoachShown(context)) {
            positionPauseCoach();
        }
    }

    private void hidePauseCoach() {
        findViewById(R.id.device_pause_coach_set).setVisibility(View.INVISIBLE);
    }

    private void positionPauseCoach() {
        View pauseCoach = findViewById(R.id.device_pause_coach_set);
        pauseCoach.setVisibility(View.VISIBLE);
        View pauseIndicator = anchorView.findViewById(R.id.pauseIv);
        int[] xy = new int[2];
        pauseIndicator.getLocationOnScreen(xy);
        // An indicator at (600, 400) that is 50 px tall gives y 375. A 300 px wide mark gets x
        // 300, so its right edge meets the indicator's left edge.
        float arrowY = xy[1] - pauseIndicator.getHeight() / 2f;
        pauseCoach.setX(xy[0] - pauseCoach.getWidth());
        pauseCoach.setY(arrowY);
    }

    public void showOn(View _anchorView) {
        anchorView = _anchorView;
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                refreshPauseCoach();
            }
        });
        show();
        findViewById(R.id.coachMarkRl).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        AppPrefs.setPauseCoachShown(PauseCoachMark.this.context, true);
        super.onClick(v);
    }
}
