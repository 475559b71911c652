/*
 * Lists the router's devices that are not yet assigned to one profile, lets the user toggle them
 * on and off, and saves the selection through setDevicesForProfile. The profile id comes from the
 * "profile_device" extra, and routerId selects the router session used for every lookup. For a
 * profile under 13, saving first opens CoppaPrivacyActivity, and its RESULT_OK comes back through
 * onActivityResult to do the actual save. selectedDevices is shared with the adapter, and a
 * successful save returns RESULT_OK, closes the screen and runs a score check.
 */
package com.intel.shg.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.adapters.DeviceAssignmentAdapter;
import com.intel.shg.notification.OnlineFirstComparator;
import com.intel.shg.notification.ScoreTracker;
import com.intel.shg.views.RecyclerItemClickListener;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.Device;
import com.zenrivio.shp.router.ParentalControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DeviceAssignmentActivity extends BaseActivity {
    /**
     * Unassigned devices in display order; list positions index this list.
     */
    private final ArrayList<Device> availableDevices = new ArrayList<Device>();
    /**
     * Devices toggled on by the user, matched by equals; only these are sent when saving.
     */
    private final ArrayList<Device> selectedDevices = new ArrayList<Device>();
    private DeviceAssignmentAdapter deviceAdapter;
    private ParentalControl profile;

    /**
     * Does nothing without a caller or a profileId, and starts the screen for a result with
     * request code 0.
     */
    public static void start(Activity context, String profileId, String routerId) {
        if (context != null && profileId != null) {
            Intent intent = new Intent(context, DeviceAssignmentActivity.class);
            intent.putExtra("routerId", routerId);
            context.startActivityForResult(intent.putExtra("profile_device", profileId), 0);
        }
    }

    /**
     * Keeps only devices whose id matches no device already assigned to this profile. The output
     * follows the online-first sorted order.
     */
    private Collection<? extends Device> getUnassignedDevices() {
        // Collections.sort below reorders the list returned by getDevices in place.
        List<Device> devices = SHGApplication.getRouterSession(routerId).devices.getDevices();
        final List<Device> toDisplay = new ArrayList<>();
        OnlineFirstComparator onlineFirstComparator = new OnlineFirstComparator();
        Collections.sort(devices, onlineFirstComparator);

        List<Device> assignedDevicesOfGivenProfiles = SHGApplication.getRouterSession(routerId).profiles.getDevicesOf(profile);

        for (Device tempDisplayed : devices) {
            boolean unassigned = true;
            for (Device assignedDevice : assignedDevicesOfGivenProfiles) {
                // Ids are compared ignoring case. For example, with devices A, B and C, where B is
                // assigned, only A and C are returned.
                if ((tempDisplayed.getId()).equalsIgnoreCase(assignedDevice.getId())) {
                    unassigned = false;
                }
            }

            if (unassigned) {
                toDisplay.add(tempDisplayed);
            }
        }
        return toDisplay;
    }

    /**
     * Ensure visual ripple feedback plays on touch
     */
    protected void animateRippleFeedback(View view) {

        final Drawable background = view.getBackground();
        // On API levels below 21, or with a background that is not a RippleDrawable, nothing is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background instanceof RippleDrawable) {

            final RippleDrawable drawable = (RippleDrawable) background;
            // Forces the pressed state to start the ripple, then clears all states after 200 ms to
            // let it fade out.
            drawable.setState(new int[]{
                    android.R.attr.state_pressed,
                    android.R.attr.state_enabled
            });

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawable.setState(new int[]{});
                }
            }, 200);
        }
    }

    public void assignDeviceToProfile() {
        showProgressDialog();

        SHGApplication.getRouterSession(routerId).profiles.setDevicesForProfile(selectedDevices, profile, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                // The adapter is refreshed before finish and the score check runs last, after the
                // result is set.
                hideProgressDialog();
                deviceAdapter.notifyDataSetChanged();
                setResult(RESULT_OK);
                finish();
                ScoreTracker.getInstance().checkScoreChange();
            }

            @Override
            public void onFailure(SdkException error) {
                showErrorMessage(error, null,
                        getString(R.string.msg_fail), false, false);
            }
        });
    }

    public void assignDeviceToProfile(View v) {
        // An age of 12 or below goes through the COPPA notice first (request code 1); 13 and above
        // saves at once.
        if(profile.getAge()<13){
            //launch coppaPrivacyActivity
            Intent intent = new Intent(this, CoppaPrivacyActivity.class);
            intent.putExtra("routerId", routerId);
            intent.putExtra("profileId", profile.getId());
            startActivityForResult(intent, 1);
        }else {
            assignDeviceToProfile();
        }
    }

    public void closeDeviceAssignment(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked, so an accepted COPPA notice triggers the save; a cancel does
        // nothing and keeps the selection.
        switch (resultCode) {
            case RESULT_OK:
                assignDeviceToProfile();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_assignment);
        final RecyclerView deviceList = findViewById(R.id.rc_device_assignments);
        String profileId = getIntent().getStringExtra("profile_device");
        TextView assignDescText = findViewById(R.id.tv_description_device_assignment);
        final ImageView assignButton = findViewById(R.id.ok_assignmentIv);
        // Starts not clickable; the item click handler turns it on with the first selection.
        assignButton.setClickable(false);

        profile = SHGApplication.getRouterSession(routerId).profiles.findProfileById(profileId);
        availableDevices.addAll(getUnassignedDevices());

        // With nothing to assign, the description is centred, the list is hidden and setup stops
        // early, leaving deviceAdapter unset and adding no click listener.
        if (availableDevices.size() == 0) {
            assignDescText.setText(getString(R.string.no_device_available_for_assignment));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) assignDescText.getLayoutParams();
            // A BELOW rule with anchor 0 removes that rule, so CENTER_IN_PARENT can place the
            // text.
            params.addRule(RelativeLayout.BELOW, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            assignDescText.setLayoutParams(params);
            deviceList.setVisibility(View.GONE);
            return;
        }
        assignDescText.setText(getString(R.string.assign_info, profile.getProfileName()));
        deviceAdapter = new DeviceAssignmentAdapter(this, availableDevices, selectedDevices);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this);
        deviceList.setLayoutManager(linearLayoutManager);
        deviceList.setItemAnimator(new DefaultItemAnimator());
        deviceList.setHasFixedSize(true);
        deviceList.setAdapter(deviceAdapter);

        deviceList.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView r, View v, int position) {
                // A position equal to the list size has no device behind it and is ignored.
                if (position == availableDevices.size()) {
                    return;
                }
                Device device = availableDevices.get(position);
                // Toggles the device on or off; the check icon below mirrors the new state.
                if (selectedDevices.contains(device)) {
                    selectedDevices.remove(device);
                } else {
                    selectedDevices.add(device);
                }
                if (r.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.dev_assign_row) != null) {

                    animateRippleFeedback(r.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.dev_assign_row));
                }
                if (selectedDevices.contains(device)) {

                    r.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.device_assignment_check).setVisibility(View.VISIBLE);
                } else {

                    r.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.device_assignment_check).setVisibility(View.INVISIBLE);
                }
                if (selectedDevices.size() > 0) {
                    // Already clickable means the save icon is already set, so there is nothing
                    // left to change.
                    if (assignButton.isClickable()) {
                        return;
                    }
                    assignButton.setClickable(true);
                    assignButton.setImageResource(R.drawable.icn_save);
                } else {
                    // Removing the last selection turns the save button off again.
                    assignButton.setClickable(false);
                    assignButton.setImageResource(R.drawable.icn_save_disabled);
                }
            }
        }));
    }
}
