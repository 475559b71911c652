/*
 * Shows a one-time full-screen coach mark that points at the parental control switch inside a
 * given anchor view. Once the user taps the overlay, it records in app preferences that the mark
 * was seen.
 */
package com.intel.shg.views;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.AppPrefs;

public class CoachMarkDialog extends FullScreenDialog {

    private View anchorView;
    private boolean settingsPending = false;

    public CoachMarkDialog(Context context, int layout) {
        super(context, layout);
    }

    public void showCoachMark(View anchorView, final boolean navigate) {
        this.anchorView = anchorView;
        setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // If the mark was already shown or navigate is false, the pointer layout is hidden
                // but the dialog still opens. Otherwise the pointer sits 3.2 switch heights above
                // the switch's screen top: top 1000 and height 50 give y 840.
                if (AppPrefs.isDeviceDetailCoachShown(context) || !navigate) {
                    findViewById(R.id.rl_pc_coach).setVisibility(View.INVISIBLE);
                } else {
                    settingsPending = true;
                    int[] loc = {0, 0};
                    CoachMarkDialog.this.anchorView.findViewById(R.id.device_details_parental_control_switch).getLocationOnScreen(loc);
                    float y = loc[1] - CoachMarkDialog.this.anchorView.findViewById(R.id.device_details_parental_control_switch).getHeight() * 3.2f;
                    findViewById(R.id.rl_pc_coach).setY(y);
                }
            }
        });
        show();
        // The dialog's views exist only after show() has run onCreate and set the content view, so
        // the listener is attached here.
        findViewById(R.id.coachMarkRl).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        dismiss();
        // Only a positioned coach mark sets its seen-flag, so a dialog shown with navigate false
        // leaves the preference unchanged.
        if (settingsPending) AppPrefs.setDeviceDetailCoach(context, true);
    }
}
