/*
 * Shows the details of one device known to a router session and lets the user rename, forget,
 * block, exclude or include it, and manage its parental control and antivirus. onCreate reads the
 * device id, checks that the router is ready and loads the router config; onResume then binds the
 * device, reloading router data first if the cached device list lacks it. bindDevice uses the
 * shared device field to pick either a reduced layout for excluded devices or the full layout, and
 * each update method refreshes one section from that field. User actions call the router session
 * asynchronously behind a progress dialog. On success they rebind or refresh; on failure they show
 * an error and put the switch back.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.cache.DataCache;
import com.intel.shg.notification.AppPrefs;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.ScoreTracker;
import com.intel.shg.views.CoachMarkDialog;
import com.intel.shg.views.DeviceNameDialog;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.Device;
import com.zenrivio.shp.router.NotificationAction;
import com.zenrivio.shp.router.ParentalControl;
import com.zenrivio.shp.router.ParentalControlManager;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.Subscription;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DeviceDetailsActivity extends BaseActivity {

    /**
     * Id read from the launch intent in onCreate; every lookup in the router session's device list
     * uses it.
     */
    private String deviceId;

    /**
     * Refreshed from the router session on each bind, so it reflects the latest cached data; set
     * to null once the device has been forgotten.
     */
    Device device;

    private TextView titleView;

    private TextView onlineStatusView;

    private TextView ipAddressView;

    private TextView avStatusView;

    private ImageView avStatusIcon;

    private ImageView deviceImageView;

    private Button avActionButton;

    private SwitchCompat parentalControlSwitch;
    /**
     * Its listener is a BlockSwitchListener, which is detached while the switch is set from code.
     */
    private SwitchCompat blockControlSwitch;

    /**
     * Row showing the assigned parental control profile; visible only when the device has a
     * profile.
     */
    private View pcProfileLayout;

    private TextView pcProfileNameView;

    private TextView manufacturerView;

    /**
     * Router configuration looked up in onCreate; its subscription decides which sections are
     * shown and whether exclusion applies.
     */
    private RouterConfig settingsManager;

    /**
     * Extra analytics parameters sent with every event here; onCreate puts the device id in it.
     */
    private Map<String, String> analyticsParams = new HashMap<>();

    /**
     * Created only when a coach mark is scheduled, so onDestroy checks it for null before removing
     * the pending task.
     */
    private Handler handler;

    private Runnable coachMarkTask;

    /**
     * Analytics fragments for the AV, parental, block and exclusion states. They start empty and
     * are filled only for subscribed features, so an unsubscribed feature leaves an empty slot in
     * the joined string. Because they are fields, values from an earlier bind persist.
     */
    private String blockState = "", parentalState = "", avState = "", exclusionState = "";

    /**
     * Looks the view up by id rather than taking a field, and keeps its current typeface family
     * while switching it to bold.
     */
    private void makeTextBold(int tvId) {
        TextView tv = findViewById(tvId);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
    }

    /**
     * Does nothing when the context or device id is null. The id goes under the same extra key
     * that onCreate reads, and the router id goes under "routerId". The action type is not placed
     * in the intent.
     */
    public static void launch(Context context, String deviceId, NotificationAction.ActionType actionType, String routerId) {

        if (deviceId == null || null == context) {
            return;
        }

        Intent intent = new Intent(context, DeviceDetailsActivity.class);
        intent.putExtra("routerId", routerId);
        intent.putExtra("DEVICE_DETAILS_EXTRA_ID", deviceId);
        context.startActivity(intent);
    }

    /**
     * Sends the on/off parental control request for the current device with a progress dialog
     * shown. On success it refreshes the status line, because an assigned device with a paused
     * profile shows as paused. On failure the error dialog's button re-syncs the switch and status
     * with the device's real state.
     */
    private void setParentalControl(final ParentalControlManager controlManager, final boolean enabled) {
        showProgressDialog();
        controlManager.setDeviceParentalControl(device, enabled, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                updateOnlineStatus();
            }

            @Override
            public void onFailure (SdkException error) {
                showErrorMessage(error, null, getString(R.string.msg_fail), false, false, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateParentalControlSwitch();
                        updateOnlineStatus();
                    }
                });
            }
        });
    }

    /**
     * Shows the progress dialog only when the device is missing. Otherwise it fills the screen
     * from the cached device and sends one "device_show" analytics event.
     */
    private void bindDevice(final String deviceId) {

        // The lookup is done again on every bind, so changes made by other screens or by the
        // actions here are picked up.
        device = SHGApplication.getRouterSession (routerId).devices.findById(deviceId);

        if (null == device) {
            showDownloadError();
            return;
        }

        titleView.setText(device.getDisplayName());
        String type = DeviceUtils2.getTypeName(device.getDeviceType());
        deviceImageView.setImageResource(DeviceUtils2.detailIcons.get(type));

        View bannerView = findViewById(R.id.bannerRl);
        // The banner is hidden first and shown again only by the system-exclusion or vulnerability
        // branch, so a stale banner never survives a rebind.
        bannerView.setVisibility(View.GONE);
        // Excluded devices only show their basic details
        if (settingsManager.getSubscription().isDeviceExclusion() && (device.getExclusionStatus() != Device.ExclusionStatus.NOT_EXCLUDED)) {
            // The exclusion switch is checked when the device is included, so an excluded device
            // shows it unchecked.
            SwitchCompat exclusionSwitch = findViewById(R.id.device_exclusion_switch);
            if (device.getExclusionStatus() == Device.ExclusionStatus.SYSTEM_EXCLUDED) {
                TextView bannerTextView = findViewById(R.id.topBannerTv);
                bannerTextView.setText(getString(R.string.device_system_excluded_banner_msg, device.getDisplayName()));
                bannerView.setVisibility(View.VISIBLE);
                // A system-excluded device cannot be included from here, so the switch is disabled
                // and the banner explains why.
                exclusionSwitch.setEnabled(false);
            }
            exclusionSwitch.setChecked(false);
            // This must run before the hiding below. It fills the analytics state strings and
            // makes subscribed sections visible, and the following lines then hide the sections
            // that an excluded device does not show.
            showSubscribedSections();
            // Fields are joined with a trailing pipe. For example, AV ordinal 2, parental "1",
            // blocked 0 and exclusion ordinal 1 give "2|1|0|1|", and an unsubscribed feature gives
            // an empty slot such as "2||0|1|".
            String exclusionData = avState + "|" + parentalState + "|" + blockState + "|" + exclusionState + "|";
            AnalyticsReporter.trackEvent(getApplicationContext(), "device_show", "Application",
                    "Devices", "Device - Show",
                    new String[] {onlineStatusView.getText().toString(), device.getDeviceType().getValue(), device.getManufacturer(), exclusionData},null,null, routerId, analyticsParams);
            findViewById(R.id.installAVLayout).setVisibility(View.GONE);
            findViewById(R.id.rl_delete_device).setVisibility(View.GONE);
            findViewById(R.id.rl_block_device).setVisibility(View.GONE);
            findViewById(R.id.pcBlock).setVisibility(View.GONE);
            findViewById(R.id.statusRl).setVisibility(View.GONE);
            findViewById(R.id.nextIv).setVisibility(View.GONE);
            findViewById(R.id.rl_ipaddress).setVisibility(View.GONE);
            findViewById(R.id.device_details_edit).setVisibility(View.INVISIBLE);
            findViewById(R.id.statusInfoBoundaryLine).setVisibility(View.INVISIBLE);
            updateManufacturer();
            // Syncs the switch state and attaches the listener that asks before including the
            // device again.
            updateExclusionSwitch();
            return;
        }
        // The vulnerability banner appears only with the vulnerability-scan subscription and a
        // vulnerable device; tapping it opens the vulnerability list for this device and router.
        if (settingsManager.getSubscription().isVulScan() && device.isVulnerable()) {
            bannerView.setVisibility(View.VISIBLE);
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DeviceDetailsActivity.this, VulnerabilityListActivity.class);
                    intent.putExtra("deviceId", deviceId);
                    intent.putExtra("routerId", routerId);
                    startActivity(intent);
                }
            });
        }

        // These rows are made visible again because an earlier excluded-layout bind on this screen
        // may have hidden them.
        findViewById(R.id.device_details_edit).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_delete_device).setVisibility(View.VISIBLE);
        findViewById(R.id.statusRl).setVisibility(View.VISIBLE);
        findViewById(R.id.statusInfoBoundaryLine).setVisibility(View.VISIBLE);
        findViewById(R.id.nextIv).setVisibility(View.VISIBLE);
        findViewById(R.id.statusSectionDivider).setVisibility(View.VISIBLE);

        // Order matters: showSubscribedSections runs after the update methods so that the
        // analytics state strings built next hold the current device values.
        updateBlockSwitch();
        updateManufacturer();

        updateOnlineStatus();

        updateAvStatus();

        updateParentalControlSwitch();
        updateExclusionSwitch();
        showSubscribedSections();
        String exclusionData = avState + "|" + parentalState + "|" + blockState + "|" + exclusionState + "|";
        AnalyticsReporter.trackEvent(getApplicationContext(), "device_show", "Application",
                "Devices", "Device - Show",
                new String[] {onlineStatusView.getText().toString(), device.getDeviceType().getValue(), device.getManufacturer(), exclusionData},null,null, routerId, analyticsParams);
    }

    /**
     * Sends a single-entry map of device to excluded flag. On success it rebinds, which switches
     * between the reduced and full layouts. On failure the switch is first reset to the device's
     * current state, so the UI does not show a change that failed.
     */
    private void setExcluded(boolean excluded) {
        showProgressDialog();
        Map<Device, Boolean> deviceSetting = new HashMap<>();
        deviceSetting.put(device, excluded);
        SHGApplication.getRouterSession (routerId).devices.setExclusions(deviceSetting, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                bindDevice(deviceId);
            }

            @Override
            public void onFailure (SdkException error) {
                updateExclusionSwitch();
                showErrorMessage(error, null, getString(R.string.msg_fail2), false, false);
            }
        });
    }

    /**
     * Runs a block or unblock request whenever the user toggles the block switch. A successful
     * request rebinds the whole screen, because a blocked device's status line differs from an
     * online one.
     */
    class BlockSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean checked) {
            showProgressDialog();
            SHGApplication.getRouterSession (routerId).devices.setBlocked(device, checked, new ApiRequest.ResultListener() {
                @Override
                public void onSuccess() {
                    hideProgressDialog();
                    bindDevice(deviceId);
                }

                @Override
                public void onFailure (SdkException error) {
                    hideProgressDialog();
                    showErrorMessage(error, null, getString(R.string.msg_fail), false, false, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener is detached while the switch is flipped back to its
                            // previous value, otherwise the revert would send a second block
                            // request.
                            blockControlSwitch.setOnCheckedChangeListener(null);
                            blockControlSwitch.setChecked(!checked);
                            blockControlSwitch.setOnCheckedChangeListener(BlockSwitchListener.this);
                        }
                    });
                }
            });
        }
    }

    /**
     * Asks the router session to forget the device. On success it drops the reference, asks the
     * score tracker to check for a change, and closes the screen, since there is nothing left to
     * show.
     */
    private void deleteDevice() {
        showProgressDialog();
        SHGApplication.getRouterSession (routerId).devices.forgetDevice(device, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                device = null;
                hideProgressDialog();
                ScoreTracker.getInstance ().checkScoreChange();
                finish();
            }

            @Override
            public void onFailure (SdkException error) {
                hideProgressDialog();
                showErrorMessage(error, null, getString(R.string.msg_fail3), false, false);
            }
        });
    }

    /**
     * Shows each section the subscription includes and records its state for analytics. Parental
     * state is "1" when a profile is assigned and "0" otherwise (TRUE.compareTo(FALSE) is 1 and
     * FALSE.compareTo(FALSE) is 0). AV and exclusion states are enum ordinals, and block state is
     * the raw blocked value. The method only makes views visible and never hides them, so callers
     * hide sections afterwards when needed.
     */
    private void showSubscribedSections() {
        Subscription store = settingsManager.getSubscription();
        ParentalControlManager profileManager = SHGApplication.getRouterSession(routerId).profiles;
        if (store.isParentalControlSubscribed()) {
            findViewById(R.id.pcBlock).setVisibility(View.VISIBLE);
            parentalState = profileManager.isDeviceAssigned(device) ? String.valueOf(Boolean.TRUE.compareTo(Boolean.FALSE)) : String.valueOf(Boolean.FALSE.compareTo(Boolean.FALSE));
        }
        if (store.isAvFingerprinting()) {
            findViewById(R.id.installAVLayout).setVisibility(View.VISIBLE);
            avState = String.valueOf(device.getAvStatus().ordinal());
        }
        if (store.isDeviceBlock()) {
            findViewById(R.id.blockManageSectionLL).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_block_device).setVisibility(View.VISIBLE);
            findViewById(R.id.deviceBlockDivider).setVisibility(View.VISIBLE);
            blockState = String.valueOf(device.getBlocked());
        }
        if (store.isDeviceExclusion()) {
            // The block and exclusion features share this container, so either subscription makes
            // it visible.
            findViewById(R.id.blockManageSectionLL).setVisibility(View.VISIBLE);
            findViewById(R.id.excludeDeviceTopLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.deviceDeleteDivider).setVisibility(View.VISIBLE);
            exclusionState = String.valueOf(device.getExclusionStatus().ordinal());
        }
    }

    /**
     * Only decides about the coach mark. Binding is left to onResume, and a device that is missing
     * here simply gets no coach mark.
     */
    private void initDevice() {
        device = SHGApplication.getRouterSession (routerId).devices.findById(deviceId);
        if (device != null && Device.ExclusionStatus.NOT_EXCLUDED == device.getExclusionStatus()
                && !AppPrefs.isDeviceDetailCoachShown(this)) {
            showCoachMark();
        }
    }

    /**
     * Shows the coach mark one second after scheduling, on the main thread, and skips it if the
     * activity is finishing by then. onDestroy removes the pending task so it cannot run on a
     * destroyed screen.
     */
    private void showCoachMark() {
        handler = new Handler(getMainLooper());
        coachMarkTask = new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                final CoachMarkDialog coachMarkDialog = new CoachMarkDialog(DeviceDetailsActivity.this, R.layout.device_detail_coach_mark);
                coachMarkDialog.showCoachMark(findViewById(R.id.device_detail_rl), true);
            }
        };
        handler.postDelayed(coachMarkTask, 1000);
    }

    /**
     * Must run after setContentView; the other methods use these fields without null checks.
     */
    private void findViews() {
        titleView = findViewById(R.id.device_details_title);
        deviceImageView = findViewById(R.id.device_details_device_image);
        onlineStatusView = findViewById(R.id.device_details_online_status);
        ipAddressView = findViewById(R.id.device_details_ip_address);
        avActionButton = findViewById(R.id.device_details_av_action);
        avStatusView = findViewById(R.id.device_details_av_status);
        avStatusIcon = findViewById(R.id.device_details_av_status_icon);
        parentalControlSwitch = findViewById(R.id.device_details_parental_control_switch);
        blockControlSwitch = findViewById(R.id.device_details_block_control_switch);
        pcProfileLayout = findViewById(R.id.device_details_pc_profile_layout);
        pcProfileNameView = findViewById(R.id.device_details_pc_profile_name);
        manufacturerView = findViewById(R.id.device_details_manufacturer);
    }

    /**
     * The confirm button stops a pending antivirus install and then refreshes the AV section and
     * the score. The other button just dismisses the dialog.
     */
    private void showCancelInstallDialog() {
        showAlertDialog(getString(R.string.title_av_install), getString(R.string.cancel_av_install), getString(R.string.cancel_install_av), getString(R.string.back), false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();
                        SHGApplication.getRouterSession(routerId).devices.stopAvInstall (device, new ApiRequest.ResultListener() {
                            @Override
                            public void onSuccess() {
                                hideProgressDialog();
                                updateAvStatus();
                                ScoreTracker.getInstance ().checkScoreChange();
                            }

                            @Override
                            public void onFailure (SdkException error) {
                                showErrorMessage(error, null, getString(R.string.non_recoverable_error), false, false);
                            }
                        });
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Sets the switch to checked when the device is not excluded, with the listener detached so
     * the change sends no request. Each later toggle asks for confirmation. Confirming calls
     * setExcluded, and cancelling calls this method again, which puts the switch back to the
     * device's real state.
     */
    private void updateExclusionSwitch() {
        SwitchCompat exclusionSwitch = findViewById(R.id.device_exclusion_switch);
        exclusionSwitch.setOnCheckedChangeListener(null);
        exclusionSwitch.setChecked(device.getExclusionStatus() == Device.ExclusionStatus.NOT_EXCLUDED);
        exclusionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    showAlertDialog(null, getString(R.string.exclude_confirmation_msg), getString(R.string.turn_off), getString(R.string.cancel), true,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setExcluded(true);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateExclusionSwitch();
                                    dialog.dismiss();
                                }
                            });
                } else {
                    showAlertDialog(null, getString(R.string.include_confirmation_msg), getString(R.string.turn_on), getString(R.string.cancel), true,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setExcluded(false);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateExclusionSwitch();
                                    dialog.dismiss();
                                }
                            });
                }
            }
        });
    }

    /**
     * A failure message whose button closes the screen, used when the device cannot be found or
     * loaded.
     */
    private void showDownloadError() {
        showMessage(null, getResources().getString(R.string.error_device_details_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * A blocked value of 1 wins over everything and shows the blocked text and icon. Otherwise
     * ONLINE shows online and OFFLINE shows the last-seen time. A device that is not offline and
     * is assigned to a profile whose network is paused shows as paused. Other statuses keep
     * whatever text the view had.
     */
    private void updateOnlineStatus() {
        boolean offline = false;
        Drawable drawable = null;

        if (1 != device.getBlocked()) {

            switch (device.getStatus()) {
                case ONLINE:
                    findViewById(R.id.rl_ipaddress).setVisibility(View.VISIBLE);
                    onlineStatusView.setText(getResources().getString(R.string.device_details_status_online));
                    break;
                case OFFLINE:

                    // Uses the default pattern and locale. The last-seen value is multiplied by
                    // 1000, so it is taken to be in seconds; for example, 60 becomes 60000 ms.
                    SimpleDateFormat formatter = new SimpleDateFormat();
                    onlineStatusView.setText(getResources().getString(R.string.device_details_status_ofline,
                            formatter.format(new Date(device.getLastSeen() * 1000L))));
                    drawable = ContextCompat.getDrawable(this, R.drawable.icn_device_status_ofline);
                    offline = true;
                    break;
                default:
                    break;
            }
            // Offline devices keep the offline icon and are never shown as paused
            if (!offline) {
                drawable = ContextCompat.getDrawable(this, R.drawable.icn_device_status_online);

                // Paused needs both conditions. An assigned device whose profile is not paused
                // keeps the online text and icon.
                if (SHGApplication.getRouterSession(routerId).profiles.isDeviceAssigned(device) && isProfileEnabled()) {
                    drawable = ContextCompat.getDrawable(this, R.drawable.icn_status_paused);
                    onlineStatusView.setText(getResources().getString(R.string.device_details_status_paused));
                }
            }
        } else {
            onlineStatusView.setText(getResources().getString(R.string.device_details_status_blocked));
            drawable = ContextCompat.getDrawable(this, R.drawable.icn_device_status_blocked);
        }
        onlineStatusView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        ipAddressView.setText(device.getIpAddress());
        // The IP row is shown or hidden by online status alone, including for blocked devices, and
        // this overrides the row set in the ONLINE case above.
        if (device.getStatus() == Device.OnlineStatus.OFFLINE) {
            findViewById(R.id.rl_ipaddress).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_ipaddress).setVisibility(View.VISIBLE);
        }
    }

    private void updateManufacturer() {
        // A null or empty manufacturer hides the row. A known one also shows the divider that
        // separates it from the status section.
        if (!TextUtils.isEmpty(device.getManufacturer())) {
            findViewById(R.id.rl_manufacturer).setVisibility(View.VISIBLE);
            manufacturerView.setText(device.getManufacturer());
            findViewById(R.id.statusSectionDivider).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_manufacturer).setVisibility(View.GONE);
        }

    }

    /**
     * Each antivirus status sets the label, color, icon and action button. The default branch
     * covers every status not listed, including a pending install. That branch shows the
     * in-progress text and turns the button into a stop action, which launchAV handles through the
     * cancel dialog.
     */
    private void updateAvStatus() {
        switch (device.getAvStatus()) {
            case AV_UNKNOWN:
                avStatusView.setVisibility(View.GONE);
                avStatusIcon.setVisibility(View.GONE);
                avStatusView.setTypeface(avStatusView.getTypeface(), Typeface.NORMAL);

                avActionButton.setVisibility(View.VISIBLE);
                avActionButton.setEnabled(true);
                avActionButton.setText(R.string.av_action_add);
                break;

            case AV_NOT_INSTALLED:
                avStatusView.setVisibility(View.VISIBLE);
                avStatusView.setText(R.string.device_details_av_status_not_installed);
                avStatusView.setTextColor(getResources().getColor(R.color.clr_av_status_not_installed));
                makeTextBold(R.id.device_details_av_status);

                avStatusIcon.setVisibility(View.VISIBLE);
                avStatusIcon.setImageResource(R.drawable.icn_av_not_installed_large);

                avActionButton.setVisibility(View.VISIBLE);
                avActionButton.setEnabled(true);
                avActionButton.setText(R.string.av_action_add);
                break;

            case AV_MF_INSALLED:
                avStatusView.setVisibility(View.VISIBLE);
                avStatusView.setText(R.string.device_details_av_status_mcafee_installed);
                avStatusView.setTextColor(getResources().getColor(R.color.clr_av_status_installed));
                makeTextBold(R.id.device_details_av_status);

                avStatusIcon.setVisibility(View.GONE);

                avActionButton.setVisibility(View.GONE);
                break;

            case AV_NON_MF_INSALLED:
                avStatusView.setVisibility(View.VISIBLE);
                avStatusView.setText(R.string.device_details_av_status_non_mcafee);
                avStatusView.setTextColor(getResources().getColor(R.color.clr_av_status_other_installed));
                makeTextBold(R.id.device_details_av_status);

                avStatusIcon.setVisibility(View.GONE);
                avActionButton.setVisibility(View.VISIBLE);
                avActionButton.setEnabled(true);
                avActionButton.setText(R.string.av_action_add);
                break;

            case AV_NOT_REQUIRED:
                avStatusView.setVisibility(View.VISIBLE);
                avStatusView.setText(R.string.device_details_av_status_not_required);
                avStatusView.setTextColor(getResources().getColor(R.color.clr_av_status_other_installed));
                makeTextBold(R.id.device_details_av_status);

                avStatusIcon.setVisibility(View.GONE);
                avActionButton.setVisibility(View.GONE);
                break;

            default:
                avStatusView.setVisibility(View.VISIBLE);
                avStatusView.setText(R.string.installation_rogress);
                avStatusView.setTypeface(avStatusView.getTypeface(), Typeface.NORMAL);
                avStatusView.setTextColor(getResources().getColor(R.color.clr_av_status_not_required));
                makeTextBold(R.id.device_details_av_status);

                avStatusIcon.setVisibility(View.GONE);
                avActionButton.setVisibility(View.VISIBLE);
                avActionButton.setEnabled(true);
                avActionButton.setText(R.string.stop_av_install);
                break;
        }

    }

    /**
     * Only a blocked value of exactly 1 counts as blocked. A fresh listener is attached after
     * setting the state, so this sync sends no request.
     */
    private void updateBlockSwitch() {
        boolean blocked = (device.getBlocked() == 1);
        blockControlSwitch.setOnCheckedChangeListener(null);
        blockControlSwitch.setChecked(blocked);
        blockControlSwitch.setOnCheckedChangeListener(new BlockSwitchListener());
    }

    /**
     * A profile for the device makes the profile row visible, and the switch is checked only if
     * the device is also assigned. Turning the switch on with no profile opens profile selection
     * instead of sending a request, so the switch stays on until the next bind on resume. The
     * profile is captured at bind time.
     */
    private void updateParentalControlSwitch() {

        final ParentalControlManager profileManager = SHGApplication.getRouterSession (routerId).profiles;

        final ParentalControl profile = profileManager.getProfileForDevice(device);

        boolean enabled = (profile != null);

        parentalControlSwitch.setOnCheckedChangeListener(null);
        parentalControlSwitch.setChecked(enabled && profileManager.isDeviceAssigned(device));
        parentalControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (profile == null) {
                        ProfileListActivity.startForDevice(DeviceDetailsActivity.this, deviceId, routerId);
                        return;
                    }
                    setParentalControl(profileManager, true);
                } else {
                    setParentalControl(profileManager, false);
                }
            }
        });

        pcProfileLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // The ternary reads the profile name only when a profile exists, so a null profile never
        // reaches getProfileName.
        pcProfileNameView.setText(enabled ? getString(R.string.assigned_to_profile, profile.getProfileName()) : null);
    }

    /**
     * Despite its name, this is true only when the device has a profile and that profile's network
     * is paused; updateOnlineStatus uses it to show the paused state.
     */
    private boolean isProfileEnabled() {
        final ParentalControlManager profileManager = SHGApplication.getRouterSession(routerId).profiles;
        final ParentalControl profile = profileManager.getProfileForDevice(device);
        return profile != null && profile.isNetworkPaused();
    }

    /**
     * Public handler taking a View, the shape used by layout click handlers. It only asks for
     * confirmation, and the private deleteDevice does the work.
     */
    public void deleteDevice(View v) {

        showAlertDialog(getString(R.string.forget_devc_title), getString(R.string.confrm_device_delete),
                getString(R.string.forget_device_yes),
                getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteDevice();
                    }
                },
                null);

    }

    /**
     * The screen is rebound whenever the rename dialog is dismissed, so a new name shows up
     * whether or not it changed.
     */
    public void editDevice(View v) {
        final DeviceNameDialog dialog = new DeviceNameDialog(this, device, routerId);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bindDevice(deviceId);
            }
        });
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * A pending install offers cancellation. Every other status first logs interest for analytics.
     * Unknown and other-vendor statuses ask for confirmation before opening the install screen,
     * and the rest open it directly.
     */
    public void launchAV(View view) {
        if (device.getAvStatus() == Device.AntivirusStatus.AV_INSTALL_PENDING) {
            showCancelInstallDialog();
        } else {
            AnalyticsReporter.trackEvent(getApplicationContext(), "device_install_mcafee_clicked", "Application",
                    "Devices", "Device - Install McAfee - clicked",
                    new String[] {"AV interest shown"},null,null, routerId, analyticsParams);
            String title, message, yesText, noText;
            DialogInterface.OnClickListener yesListener, noListener;

            if (device.getAvStatus() == Device.AntivirusStatus.AV_UNKNOWN) {
                title = getString(R.string.av_install_dialog_title);
                message = getString(R.string.av_install_confrm_when_unknown);
                yesText = getString(R.string.install_av);
                noText = getString(R.string.keep_checking);
                yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AvInstallActivity.launch(DeviceDetailsActivity.this, deviceId, routerId);
                    }
                };
                // Does nothing itself; the user stays on this screen.
                noListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                };
            } else if (device.getAvStatus() == Device.AntivirusStatus.AV_NON_MF_INSALLED) {
                title = getString(R.string.switch_to_mcafee);
                message = getString(R.string.av_install_confrm);
                yesText = getString(R.string.install_av);
                noText = getString(R.string.cancel);
                yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AvInstallActivity.launch(DeviceDetailsActivity.this, deviceId, routerId);
                    }
                };
                noListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                };
            } else {
                // Returns early so that no dialog is shown for this direct launch.
                AvInstallActivity.launch(this, deviceId, routerId);
                return;
            }
            showAlertDialog(title, message, yesText, noText, false, yesListener, noListener);
        }
    }

    public void launchDeviceExclusionInfo(View v) {
        startActivity(new Intent(this, DeviceExclusionInfoActivity.class));
    }

    public void launchDeviceStatusInfo(View view) {
        startActivity(new Intent(this, DeviceStatusInfoActivity.class).putExtra("routerId", routerId));
    }

    /**
     * Opens the profile list only when the device is already assigned; otherwise the tap does
     * nothing.
     */
    public void launchParentalControl(View v) {
        final ParentalControlManager profileManager = SHGApplication.getRouterSession (routerId).profiles;
        if (profileManager.isDeviceAssigned(device)) {
            ProfileListActivity.startForDevice(this, deviceId, routerId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceId = getIntent().getStringExtra("DEVICE_DETAILS_EXTRA_ID");
        // The routerId checked here is not declared in this class, so it comes from the base
        // class. Without a device id or a ready router the screen closes before any layout is set.
        if (null == deviceId ||  !DeviceUtils2.isRouterReady(routerId)) {
            finish();
            return;
        }
        settingsManager = RouterManager.getInstance().getRouterById(routerId);
        setContentView(R.layout.activity_device_details);
        findViews();
        initDevice();
        // Stored after setup so that the first "device_show" event from onResume already carries
        // the device id.
        analyticsParams.put("deviceId", deviceId);
    }

    @Override
    protected void onDestroy() {
        // handler is set only if a coach mark was scheduled.
        if (handler != null) {
            handler.removeCallbacks(coachMarkTask);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DeviceUtils2.isRouterReady(routerId)) {
            // If the device list is missing or lacks this device, the session is cleared and the
            // router data reloaded before binding. Otherwise the cached device is bound straight
            // away. Either way, binding happens on every resume, so changes made in other screens
            // appear on return.
            if(null == SHGApplication.getRouterSession (routerId).devices || null == SHGApplication.getRouterSession (routerId).devices.findById(deviceId)) {
                showProgressDialog();
                SHGApplication.getRouterSession(routerId).clear();
                loadRouterData(new DataCache.FetchCallback() {
                    @Override
                    public void onResult (DataCache.Result result) {
                        // The load is asynchronous, so the callback may arrive after the activity
                        // is gone and must not touch its views then.
                        if (wasDestroyed()) {
                            return;
                        }
                        hideProgressDialog();
                        // A non-null result is treated as a failed load and shows the error that
                        // closes the screen; a null result means the data is ready to bind.
                        if (result != null) {
                            showDownloadError();
                        } else {
                            bindDevice(deviceId);
                        }
                    }
                });
            } else {
                bindDevice(deviceId);
            }

        }
    }
}
