/*
 * Walks the user through a sequence of device-screen coach marks, one per tap, and skips any whose
 * seen-flag is already set in app preferences. showOn stores the device screen view and, once the
 * dialog is shown, calls showNextStep. That method hides every overlay, picks the first unseen
 * step and positions its views relative to the stored screen view. Each tap on the overlay records
 * the current step as seen and calls showNextStep again, until no step is left and the dialog
 * dismisses. Every dismissal clears the static coachAllowed gate.
 */
package com.intel.shg.views;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.AppPrefs;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.Subscription;

public class DeviceCoachDialog extends FullScreenDialog {

    /**
     * Must be true for the blocked-device step to appear. dismiss() resets it to false, so callers
     * have to set it again before each showing.
     */
    public static boolean coachAllowed;
    private View deviceView;
    private RouterConfig deviceInfo;
    /**
     * Tells onClick which step is on screen: 0 scan, 1 block hand, 2 edit, 3 protect, 4 blocked
     * device, 5 vulnerable, 6 none left.
     */
    private int step = 0;
    /**
     * Extra vertical pixels added below the collapsed device header by the block hand, edit and
     * protect steps.
     */
    private int offsetY;

    public DeviceCoachDialog(Context context, int layout, String routerId) {
        super(context, layout);
        RouterManager router = RouterManager.getInstance();
        this.deviceInfo = router.getRouterById(routerId);
    }

    /**
     * Steps are tried in the order scan, block hand, edit, protect, vulnerable, blocked device, so
     * step 5 comes before step 4. The scan and vulnerable steps need a subscription with
     * vulnerability scanning.
     */
    private void showNextStep() {
        hideScanCoach();
        hideBlockCoach();
        hideEditCoach();
        hideDeviceCoach();
        resetVulnerableCoach();
        // The hide calls run first so at most one step shows. device_coach is set GONE twice and
        // then INVISIBLE, which is the state it ends in.
        hideDeviceArrows();
        Subscription subscription = deviceInfo.getSubscription();
        // With no subscription, every overlay stays hidden and the dialog closes.
        if (subscription == null) {
            dismiss();
            return;
        }
        if (subscription.isVulScan() && !AppPrefs.isScanCoachShown(context)) {
            step = 0;
            showScanCoach();
            return;
        }
        if (!AppPrefs.isDeviceBlockCoachShown(context)) {
            step = 1;
            showBlockHandCoach();
            return;
        }
        if (!AppPrefs.isDeviceEditCoachShown(context)) {
            step = 2;
            showEditCoach();
            return;
        }
        if (!AppPrefs.isDeviceProtectionCoachShown(context)) {
            step = 3;
            showProtectCoach();
            return;
        }
        if (subscription.isVulScan() && !AppPrefs.isVulnerabilityCoachShown(context)) {
            step = 5;
            showVulnerableCoach();
            return;
        }
        if (!AppPrefs.isBlockedDeviceCoachShown(context)) {
            // Without the gate the dialog closes and step keeps its previous value.
            if (!coachAllowed) {
                dismiss();
                return;
            }
            step = 4;
            showBlockCoach();
            return;
        }
        // Step 6 has no case in onClick, so nothing further is recorded.
        step = 6;
        dismiss();
    }

    /**
     * Reuses the device_coach container without moving it, so it keeps the Y set by an earlier
     * step. Its own arrow and text are removed in favour of the vulnerable arrow and icon.
     */
    private void showVulnerableCoach() {
        findViewById(R.id.device_coach).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_arrow_device_coach).setVisibility(View.GONE);
        findViewById(R.id.tv_device_coach).setVisibility(View.GONE);
        findViewById(R.id.rl_arrow_vulnerable).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_vulnerable).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_vulnerable_coach)).setText(context.getString(R.string.vul_icn_coach));
    }

    private void resetVulnerableCoach() {
        findViewById(R.id.device_coach).setVisibility(View.GONE);
        findViewById(R.id.rl_arrow_vulnerable).setVisibility(View.INVISIBLE);
    }

    private void hideDeviceArrows() {
        findViewById(R.id.av_arrow_block).setVisibility(View.INVISIBLE);
        findViewById(R.id.device_coach).setVisibility(View.INVISIBLE);
    }

    private void hideDeviceCoach() {
        findViewById(R.id.device_coach).setVisibility(View.GONE);
    }

    private void hideBlockCoach() {
        findViewById(R.id.block_coach_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.coach_hand_pointer_layout).setVisibility(View.INVISIBLE);
    }

    private void hideEditCoach() {
        findViewById(R.id.coach_edit_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.coach_boost_dark_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.edit_device_coach_pointerIv).setVisibility(View.INVISIBLE);
        findViewById(R.id.edit_device_coach_pointerTv).setVisibility(View.INVISIBLE);
    }

    private void hideScanCoach() {
        findViewById(R.id.device_scan_coach_set).setVisibility(View.INVISIBLE);
    }

    private void showBlockCoach() {
        int[] loc = new int[2];
        deviceView.invalidate();
        // Puts device_coach right below the collapsed header's window position. The same array is
        // then refilled with the coach's new window position to place the arrow just above it.
        deviceView.findViewById(R.id.rel_device_collapse).getLocationInWindow(loc);
        findViewById(R.id.device_coach).setY(loc[1] + deviceView.findViewById(R.id.rel_device_collapse).getHeight());

        findViewById(R.id.device_coach).getLocationInWindow(loc);
        findViewById(R.id.av_arrow_block).setY(loc[1] - findViewById(R.id.av_arrow_block).getHeight());
        findViewById(R.id.av_arrow_block).setVisibility(View.VISIBLE);

        findViewById(R.id.device_coach).setVisibility(View.VISIBLE);
        findViewById(R.id.av_arrow_protect).setVisibility(View.INVISIBLE);

        findViewById(R.id.iv_arrow_block).getLocationInWindow(loc);
        // Uses the integer half of the arrow image's window Y: at 900 the text goes to 450.
        findViewById(R.id.tv_coach_block).setY(loc[1] / 2);
        // The preview row's status is shown with the blocked icon for this step.
        findViewById(R.id.device_list_av_status).setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.device_list_online_status)).setImageDrawable(context.getResources().getDrawable(R.drawable.icn_device_status_blocked));
        ((TextView) findViewById(R.id.tv_coach_block)).setText(context.getString(R.string.coach_blocked));
    }

    private void showProtectCoach() {
        // Uses the header's Y inside its parent plus its height plus offsetY. device_item is
        // stretched to the scroll view's height.
        float toY = (deviceView.findViewById(R.id.rel_device_collapse).getY() + deviceView.findViewById(R.id.rel_device_collapse).getHeight() + offsetY);
        findViewById(R.id.device_coach).setY(toY);
        findViewById(R.id.device_item).getLayoutParams().height = deviceView.findViewById(R.id.scrollView).getHeight();
        findViewById(R.id.device_coach).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_device_coach)).setText(context.getString(R.string.coach_protect));
    }

    private void showEditCoach() {
        findViewById(R.id.coach_edit_layout).getLayoutParams().height = deviceView.findViewById(R.id.scrollView).getHeight();
        float y = deviceView.findViewById(R.id.rel_device_collapse).getY() + deviceView.findViewById(R.id.rel_device_collapse).getHeight() + offsetY;
        findViewById(R.id.block_boost_coach_set).setY(y);
        // The set is hidden while the pointer image and message are prepared, then shown again at
        // the end at the Y computed above.
        findViewById(R.id.block_boost_coach_set).setVisibility(View.GONE);
        findViewById(R.id.coach_edit_layout).setVisibility(View.VISIBLE);
        TextView msgTv = findViewById(R.id.edit_device_coach_pointerTv);
        findViewById(R.id.coach_boost_dark_layout).setVisibility(View.GONE);
        msgTv.setText(R.string.msgForEditCoachMark);
        findViewById(R.id.edit_device_coach_pointerIv).setVisibility(View.VISIBLE);
        msgTv.setVisibility(View.VISIBLE);
        findViewById(R.id.block_boost_coach_set).setVisibility(View.VISIBLE);
    }

    private void showBlockHandCoach() {
        deviceView.invalidate();
        // Uses the same placement as the protect and edit steps: header Y 40, height 120 and
        // offsetY 300 give 460.
        float y = deviceView.findViewById(R.id.rel_device_collapse).getY() + deviceView.findViewById(R.id.rel_device_collapse).getHeight() + offsetY;
        findViewById(R.id.block_boost_coach_set).setY(y);
        findViewById(R.id.block_boost_coach_set).setVisibility(View.VISIBLE);
        findViewById(R.id.block_coach_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.block_coach_layout).getLayoutParams().height = deviceView.findViewById(R.id.scrollView).getHeight();
        findViewById(R.id.coach_hand_pointer_layout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.hand_pointer_text)).setText(context.getString(R.string.coach_block));
    }

    private void showScanCoach() {
        View coach = findViewById(R.id.device_scan_coach_set);
        coach.setVisibility(View.VISIBLE);
        View scanBtn = deviceView.findViewById(R.id.scanStartIv);
        // Places the coach left of the scan button, overlapping a third of the button's width
        // (integer division): button X 500, width 90 and coach width 400 give 70.
        float x = scanBtn.getX() - coach.getWidth() - scanBtn.getWidth() / 3;
        // If the coach does not fit, it is pinned to the left edge and narrowed to the button's X:
        // X 300 gives -130, so the coach gets X 0 and width 300.
        if (x < 0) {
            x = 0;
            coach.getLayoutParams().width = (int) scanBtn.getX();
        }
        int[] loc = new int[2];
        scanBtn.getLocationOnScreen(loc);
        // Centres the coach on the button's screen top: top 800 and height 60 give 770.
        float y = loc[1] - scanBtn.getHeight() / 2f;
        coach.setX(x);
        coach.setY(y);
    }

    public void setOffset(int deviceListViewHeight) {
        this.offsetY = deviceListViewHeight;
    }

    public void showOn(View anchorView) {
        this.deviceView = anchorView;
        // The first step runs from the show listener, after onCreate has set the content view that
        // its findViewById calls depend on.
        setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                showNextStep();
            }
        });
        show();
        findViewById(R.id.coachMarkRl).setOnClickListener(this);
    }

    @Override
    public void dismiss() {
        // Every dismissal closes the gate for the blocked-device step, including the automatic
        // ones in showNextStep.
        coachAllowed = false;
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Unlike the base class, a tap does not dismiss. It marks the current step seen and moves
        // on; step 6 and any other value record nothing.
        switch (step) {
            case 0:
                AppPrefs.setScanCoachShown(context, true);
                break;
            case 1:
                AppPrefs.setDeviceBlockCoach(context, true);
                break;
            case 2:
                AppPrefs.setDeviceEditCoach(context, true);
                break;
            case 3:
                AppPrefs.setDeviceProtectionCoach(context, true);
                break;
            case 4:
                AppPrefs.setBlockedDeviceCoach(context, true);
                break;
            case 5:
                AppPrefs.setVulnerabilityCoachShown(context, true);
                break;
        }
        showNextStep();
    }
}
