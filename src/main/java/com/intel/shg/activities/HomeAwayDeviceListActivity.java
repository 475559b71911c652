package com.intel.shg.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.adapters.HomeAwayDeviceAdapter;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.views.RecyclerItemClickListener;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.Device;
import com.zenrivio.shp.router.HomeAwayController;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick devices for Home Away. Saving sends the selected ids to the router and may
 * then offer to turn Home Away on.
 */
public class HomeAwayDeviceListActivity  extends BaseActivity {

    private RouterConfig routerService;
    private List<Device> devices = new ArrayList<>();
    private List<String> selectedDeviceIds = new ArrayList<>();
    private HomeAwayDeviceAdapter deviceAdapter;
    private boolean launchedFromSetup;

    /**
     * Turns Home Away on and closes the screen on success. On failure the screen stays open with
     * an error.
     */
    private void saveHomeAwaySettings(final HomeAwayController controller) {
        controller.setHomeAway(true, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                finish();
            }

            @Override
            public void onFailure(SdkException error) {
                hideProgressDialog();
                showErrorMessage(error, null,
                        getString(R.string.msg_fail), false, false);
            }
        });
    }

    /**
     * Briefly shows the pressed ripple as tap feedback. It does nothing before Lollipop or when
     * the background is not a RippleDrawable.
     */
    protected void flashRippleFeedback(View selfView) {
        final Drawable background = selfView.getBackground();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                !(background instanceof RippleDrawable)) {
            return;
        }
        final RippleDrawable rd = (RippleDrawable) background;
        rd.setState(new int[] {
                android.R.attr.state_pressed, android.R.attr.state_enabled });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 200 ms the empty state set returns the ripple to rest.
                rd.setState(new int[0]);
            }
        }, 200);
    }

    /**
     * Sends the selected ids. On success it counts the devices marked Home Away and then either
     * closes or asks whether to turn Home Away on.
     */
    public void addDevicesToHomeAwayList(View view) {
        showProgressDialog();
        final HomeAwayController controller = routerService.getHomeAwayController();
        controller.updateDevices(selectedDeviceIds, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                SHGApplication.getRouterSession(routerId).devices.invalidate();

                SHGApplication.getRouterSession(routerId).devices.refresh(new ApiRequest.ResultListener() {
                    @Override
                    public void onSuccess() {
                        LocalBroadcastManager.getInstance(SHGApplication.appContext)
                                .sendBroadcast(new Intent("com.zenrivio.shp.DEVICE_INFO_CHANGED"));
                    }

                    @Override
                    public void onFailure(SdkException error) {

                    }
                });

                int checkCount = 0;

                for(Device device : SHGApplication.getRouterSession(routerId).devices.getDevices()) {
                    if(device.isHomeAway()) {
                        checkCount++;
                    }
                }

                final int countCheckedHomeAway = checkCount;

                // Closes when no device is Home Away or when isActive() returns true. The
                // dialog appears only when at least one device is Home Away and isActive()
                // returns false.
                if(!(countCheckedHomeAway > 0 && !controller.isActive())) {

                    finish();

                } else {
                    // The positive button turns Home Away on; the negative button closes without
                    // changing it.
                    showAlertDialog(getString(R.string.ha_device_list_set),
                            getString(R.string.ha_device_list_dialog_msg),
                            getString(R.string.ha_turnon), getString(R.string.ha_close), false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showProgressDialog();
                                    saveHomeAwaySettings(controller);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                }
            }

            @Override
            public void onFailure(SdkException error) {
                // The screen stays open, so the user can save again.
                showErrorMessage(error, null,
                        getString(R.string.msg_fail), false, false);
            }
        });
    }

    @SuppressWarnings("UnusedParameters")
    public void finish(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homeaway_device);

        final Intent intent = getIntent();
        // The setup flag only affects analytics here.
        if(intent!=null){
            launchedFromSetup = intent.getBooleanExtra("launch_from_setup", false);
        }

        if(launchedFromSetup){
            AnalyticsReporter.trackEvent(getApplicationContext(), "home_away_set_up", "Application",
                    "Home Away",
                    "Home Away set up",
                    null, "Home Away", null, routerId);
        }

        routerService = RouterManager.getInstance().
                getRouterById(routerId);
        RecyclerView rcViewHA = findViewById(R.id.rcViewHA);
        final TextView tvHeading = findViewById(R.id.haHeadingTv);

        final ImageView ivOK = findViewById(R.id.okIv);
        ivOK.setClickable(false);

        devices = SHGApplication.getRouterSession(routerId).devices.getUnexcludedDevices();
        // With no devices, the heading is centred and the list and divider are hidden. No adapter
        // or click listener is attached, so the save icon stays non-clickable.
        if(devices.size() == 0){
            tvHeading.setText(getString(R.string.no_device_for_ha));
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) tvHeading.getLayoutParams();
            // An anchor of 0 removes the BELOW rule so that CENTER_IN_PARENT can take effect.
            params.addRule(RelativeLayout.BELOW, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            tvHeading.setLayoutParams(params);

            View divider = findViewById(R.id.divider);
            divider.setVisibility(View.GONE);
            rcViewHA.setVisibility(View.GONE);
            return;
        }

        // Preselects the devices already marked Home Away. Selection is keyed by getId().
        for(Device device :SHGApplication.getRouterSession(routerId).devices
                .getDevices()){
            if(device.isHomeAway()) {
                selectedDeviceIds.add(device.getId());
            }
        }

        deviceAdapter =
                new HomeAwayDeviceAdapter(this, devices,
                        selectedDeviceIds);

        rcViewHA.setLayoutManager(new LinearLayoutManager(this));
        rcViewHA.setItemAnimator(new DefaultItemAnimator());
        rcViewHA.setHasFixedSize(true);
        rcViewHA.setAdapter(deviceAdapter);
        rcViewHA.addOnItemTouchListener(new RecyclerItemClickListener(
                this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position) {
                // Only positions that index into devices toggle; a position equal to
                // devices.size() is ignored.
                if(position != devices.size()) {
                    Device device = devices.get(position);


                    // The argument is a String, so remove(Object) drops the first matching id
                    // rather than an index.
                    if(selectedDeviceIds.contains(device.getId())){
                        selectedDeviceIds.remove(device.getId());
                    } else {
                        selectedDeviceIds.add(device.getId());
                    }

                    if(parent.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id
                            .ha_device_row)
                            != null) {
                        flashRippleFeedback(parent.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id
                                .ha_device_row));
                    }

                    // The check icon is updated in place on the bound row, not through the
                    // adapter.
                    if(selectedDeviceIds.contains(device.getId())){
                        parent.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id
                                .deviceCheckIcn).setVisibility(View.VISIBLE);
                    } else {
                        parent.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id
                                .deviceCheckIcn).setVisibility(View.INVISIBLE);
                    }


                    // The save icon becomes clickable after the first toggle and stays so, even if
                    // the selection returns to its starting state.
                    if(!ivOK.isClickable()) {
                        ivOK.setClickable(true);
                        ivOK.setImageResource(R.drawable.icn_save);
                    }
                }


            }
        }));
        AnalyticsReporter.trackScreen("Home away",
                null, null, null, routerId);
    }

}
