/*
 * Walks the user through up to three home-screen coach marks in a full-screen dialog, one per tap.
 * showOn registers a show listener that places each mark at the screen position of a matching view
 * inside the anchor view, then calls showCurrentMark. showCurrentMark picks the first step whose
 * AppPrefs flag is still unset and records it in coachMarkStep. Each tap sets that step's flag and
 * runs showCurrentMark again, so progress persists in preferences. Once all three flags are set,
 * the dialog dismisses itself and may open a follow-up popup.
 */
package com.intel.shg.views;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.AppPrefs;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.Subscription;

public class HomeScreenCoachMark extends FullScreenDialog {

    /**
     * Looked up once in the constructor; showCurrentMark dereferences its subscription on every
     * refresh.
     */
    private RouterConfig device;
    private String routerId;
    /**
     * Index (0 to 2) of the mark on screen; onClick uses it to choose which AppPrefs flag to set.
     */
    private int coachMarkStep = 0;

    public HomeScreenCoachMark(Context context, String deviceId) {
        super(context, R.layout.homescreen_coach_mark);
        device = RouterManager.getInstance().getRouterById(deviceId);
        this.routerId = deviceId;
    }

    /**
     * Hides every mark, then reveals only the views of the first unfinished step; coachMarkStep
     * keeps the chosen step even on the early return below.
     */
    private void showCurrentMark() {
        hideAllMarks();
        Subscription s = device.getSubscription();
        boolean googleEnabled = s.isVoiceGoogle();
        boolean amazonEnabled = s.isHomeAway();
        View coachMarkView;
        if (!AppPrefs.isHomeSetOne(context)) {
            coachMarkStep = 0;
            findViewById(R.id.upArrowCMRl).setVisibility(View.VISIBLE);
            coachMarkView = findViewById(R.id.bottomArrowCMRl);
        } else if (!AppPrefs.isHomeSetTwo(context)) {
            coachMarkStep = 1;
            // The burger text comes from two tests: parental control subscribed or not, and
            // whether either isVoiceGoogle or isHomeAway is on. For example, subscribed with only
            // isHomeAway on selects the subscribed, flag-enabled variant.
            findViewById(R.id.burgerIcnCoacnMarlRl).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.burgerIcnCoacnMarkTv)).setText
                    (!s.isParentalControlSubscribed() ? !googleEnabled && !amazonEnabled ?
                            R.string.burgerIcnInfoTxtWithoutPC : R.string.burgerIcnInfoTxtWithoutPCAndAlexaEnabled :
                            !googleEnabled && !amazonEnabled ?
                                    R.string.burgerIcnInfoTxt : R.string.burgerIcnInfoTxtWithAlexaEnabled);
            // Without the isMobileFp subscription, only the burger mark shows for this step and
            // the home-away icon mark stays hidden.
            if (!s.isMobileFp()) {
                return;
            }
            coachMarkView = findViewById(R.id.homeAwayIcnCoachMark);
        } else if (!AppPrefs.isHomeSetThree(context)) {
            coachMarkStep = 2;
            findViewById(R.id.securityScoreCMIv).setVisibility(View.VISIBLE);
            findViewById(R.id.securityScoreCMTv).setVisibility(View.VISIBLE);
            coachMarkView = findViewById(R.id.securityGaugeCMRl);
        } else {
            // All three flags are set. The dialog closes, and the popup for the same router id
            // opens only if either subscription flag is on.
            dismiss();
            if (googleEnabled || amazonEnabled) {
                new AlexaPopupDialog(context, routerId).show();
            }
            return;
        }
        coachMarkView.setVisibility(View.VISIBLE);

    }

    /**
     * Uses INVISIBLE, which keeps each view laid out, so the coordinates assigned in showOn still
     * apply when a mark is shown again.
     */
    private void hideAllMarks() {
        findViewById(R.id.securityScoreCMIv).setVisibility(View.INVISIBLE);
        findViewById(R.id.securityScoreCMTv).setVisibility(View.INVISIBLE);
        findViewById(R.id.upArrowCMRl).setVisibility(View.INVISIBLE);
        findViewById(R.id.bottomArrowCMRl).setVisibility(View.INVISIBLE);
        findViewById(R.id.burgerIcnCoacnMarlRl).setVisibility(View.INVISIBLE);
        findViewById(R.id.securityGaugeCMRl).setVisibility(View.INVISIBLE);
        findViewById(R.id.homeAwayIcnCoachMark).setVisibility(View.INVISIBLE);
    }

    /**
     * The listener is registered before show() so that placement runs when the dialog appears. It
     * reads live view sizes, and anchorView must contain tv_ViewDetails, devicesTv and gauge.
     */
    public void showOn(final View anchorView) {
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Half the screen width minus the arrow width puts the arrow's right edge on the
                // centre line; a 1080 px screen and a 100 px arrow give x = 440. The label is then
                // set to overlap the arrow's lower edge by half its own height.
                findViewById(R.id.upArrowCMIv).setX(getContext().getResources().getDisplayMetrics().widthPixels / 2 - findViewById(R.id.upArrowCMIv).getWidth());
                findViewById(R.id.upArrowCMTv).setY(findViewById(R.id.upArrowCMIv).getY() + findViewById(R.id.upArrowCMIv).getHeight() - findViewById(R.id.upArrowCMTv).getHeight() / 2);


                int[] xy = new int[2];
                anchorView.findViewById(R.id.tv_ViewDetails).getLocationOnScreen(xy);
                findViewById(R.id.securityScoreCMIv).setY(xy[1]);
                anchorView.findViewById(R.id.devicesTv).getLocationOnScreen(xy);
                // Lifts the bottom arrow above devicesTv by 1.2 times its own height; devicesTv at
                // y 1500 and a 100 px arrow give y 1380.
                findViewById(R.id.bottomArrowCMRl).setY(xy[1] - 1.2f * (findViewById(R.id.bottomArrowCMRl).getHeight()));
                anchorView.findViewById(R.id.gauge).getLocationOnScreen(xy);
                findViewById(R.id.securityGaugeCMRl).setY(xy[1]);

                findViewById(R.id.securityScoreCMIv).setX(getContext().getResources().getDisplayMetrics().widthPixels / 2 - findViewById(R.id.securityScoreCMIv).getWidth());
                TextView textView = findViewById(R.id.securityScoreCMTv);
                float tvY = findViewById(R.id.securityScoreCMIv).getY();
                // Pulls the text up by however far it would overrun its parent's bottom; y 900,
                // height 200 and parent bottom 1000 move it to 800. Math.max leaves it in place
                // when it already fits.
                tvY = tvY - Math.max(tvY + textView.getHeight() - ((View) textView.getParent()).getBottom(), 0);
                findViewById(R.id.securityScoreCMTv).setY(tvY);

                // Runs after placement so that the mark it reveals is already in position.
                showCurrentMark();
            }
        });
        show();
        findViewById(R.id.coachMarkRl).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Marks the step that was on screen as done; the refresh below then moves on to the next
        // unset flag.
        switch (coachMarkStep) {
            case 0:
                AppPrefs.setHomeSetOne(context, true);
                break;
            case 1:
                AppPrefs.setHomeSetTwo(context, true);
                break;
            case 2:
                AppPrefs.setHomeSetThree(context, true);
                break;
        }
        showCurrentMark();
    }
}
