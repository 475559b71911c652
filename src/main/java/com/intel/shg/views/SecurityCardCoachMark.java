package com.intel.shg.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.AppPrefs;

/**
 * The security tips coach mark over SecurityScoreActivity: the score hint, and the swipe hint when
 * there is more than one card. A tap closes it and records the hints shown.
 */
public class SecurityCardCoachMark extends FullScreenDialog {
    private boolean singleCard;

    public SecurityCardCoachMark(Activity activity) {
        super(activity, R.layout.security_card_coach_mark);
    }

    public void showCoachMark(View anchor, final boolean singleCard) {
        this.singleCard = singleCard;
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                findViewById(R.id.swipeCoachTv).setVisibility(singleCard ? View.GONE : View.VISIBLE);
            }
        });
        show();
        findViewById(R.id.coachMarkRl).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        AppPrefs.setSecurityScoreCoach(context, true);
        if (!singleCard) {
            AppPrefs.setSwipeCardCoach(context, true);
        }
    }
}
