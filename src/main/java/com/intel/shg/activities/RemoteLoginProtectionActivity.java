/*
 * Lets the user choose which of the router's known devices remain covered by the remote-login
 * access rule, with one switch per device. On create it syncs the router access manager, turns the
 * rule's stored device ids into the adapter's off-switch list, and only then attaches the adapter,
 * so the list shows nothing until the sync succeeds. Toggling a switch by hand edits that shared
 * list and enables the save button. Pressing save sends the list to the rule and disables the
 * button again. A failed sync closes the screen, while a failed save leaves it open for another
 * try.
 */
package com.intel.shg.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.OnlineFirstComparator;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.Device;
import com.zenrivio.shp.router.RouterAccessManager;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.ApiRequest.ResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RemoteLoginProtectionActivity extends BaseActivity {

    private ImageView saveButton;

    RouterAccessManager accessManager;
    RouterAccessManager.AccessRule remoteRule;
    List<String> protectedDeviceIds;
    private RouterConfig router;
    private DeviceAdapter adapter;

    private class DeviceAdapter extends BaseAdapter {

        /**
         * Taken from the router session for routerId when the adapter is constructed; getCount and
         * getView index straight into this list, so row positions are positions in it.
         */
        List<Device> devices = SHGApplication.getRouterSession(routerId).devices.getDevices();
        private Typeface iconFont;
        // Devices whose switch is off; this list is what gets saved to the rule
        private ArrayList<Device> unselectedDevices;

        DeviceAdapter() {
            // Rows appear in the order OnlineFirstComparator gives; the icon font loaded next
            // draws the text that DeviceUtils2.osIcon returns for each row.
            Collections.sort(devices, new OnlineFirstComparator());
            iconFont = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome.otf");
            unselectedDevices = new ArrayList<>();
        }

        /**
         * Removes one matching entry, so a device switched back on is no longer sent as
         * unselected.
         */
        private void select(Device device) {
            unselectedDevices.remove(device);
        }

        private void deselect(Device device) {
            unselectedDevices.add(device);
        }

        ArrayList<Device> getUnselectedDevices() {
            return unselectedDevices;
        }

        /**
         * Seeds the off list from the rule's stored ids by looking each one up in the router
         * session. It is called once after sync and before the adapter is attached, so the first
         * rows already show those devices switched off. Example: ids [a, b] add two entries, and
         * the rows for a and b start unchecked.
         */
        void loadUnselected(List<String> deviceMacs) {
            for (int i = 0; i < deviceMacs.size(); i++)
                unselectedDevices.add(SHGApplication.getRouterSession(routerId).devices.findById(deviceMacs.get(i)));
        }

        public int getCount() {
            return devices.size();
        }

        /**
         * Position lookups are not used here; getView reads devices directly from the list.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call rather than reusing convertView, so each
            // switch gets exactly one listener bound to its own device.
            View rowView = getLayoutInflater().inflate(R.layout.inbound_security_item_two, null);
            TextView tvDeviceName = rowView.findViewById(R.id.tv_device_name);
            TextView osIcon = rowView.findViewById(R.id.tv_osIcon);
            TextView manufacturer = rowView.findViewById(R.id.tv_manufacturer);
            ImageView deviceIcon = rowView.findViewById(R.id.device_list_device_icon);
            final Device device = devices.get(position);
            String deviceType, osType;
            deviceType = DeviceUtils2.getTypeName(device.getDeviceType());
            final SwitchCompat switchButton = rowView.findViewById(R.id.switch_item_two);

            // A device whose type name is "generic" gets the unknown-device drawable; any other
            // gets the drawable id stored under its type name in DeviceUtils2.listIcons, unboxed
            // to int.
            deviceIcon.setImageResource(deviceType.equals("generic") ? R.drawable.icn_unknowndevice : (int) DeviceUtils2.listIcons.get(DeviceUtils2.getTypeName(device.getDeviceType())));
            tvDeviceName.setText(device.getDisplayName());
            manufacturer.setText(device.getManufacturer());

            osType = DeviceUtils2.osIcon(device.getOs());
            osIcon.setTypeface(iconFont);
            osIcon.setText(osType);
            // The check state is set before the listener is attached, so drawing the row never
            // counts as a user change.
            switchButton.setChecked(!unselectedDevices.contains(device));
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed filters out changes not made by touch, so only real taps edit the
                    // off list and enable saving.
                    if (buttonView.isPressed()) {
                        if (!isChecked) {
                            deselect(device);
                        } else {
                            select(device);
                        }
                        if (!saveButton.isClickable()) {
                            enableSave();
                        }
                    }
                }
            });
            return rowView;
        }
    }

    /**
     * Shows the generic failure text for an SDK error; doFinish is passed on to showErrorMessage
     * and is true only for the initial sync failure.
     */
    private void releaseOnError(SdkException e, boolean doFinish) {
        showErrorMessage(e, null, getString(R.string.msg_fail), doFinish, false);
    }

    public void closeRemoteProtection(View view) {
        finish();
    }


    /**
     * The isClickable guard means the enabled icon is only set when the button goes from disabled
     * to enabled.
     */
    void enableSave() {
        if (!saveButton.isClickable()) {
            saveButton.setClickable(true);
            saveButton.setImageResource(R.drawable.icn_save);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_protection);
        router = RouterManager.getInstance().getRouterById(routerId);
        final ListView lView = findViewById(R.id.li_rmt_lgn_prct);
        accessManager = router.getRouterAccessManager();
        remoteRule = accessManager.getRemoteRule();
        saveButton = findViewById(R.id.saveButton);
        adapter = new DeviceAdapter();

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showProgressDialog();
                // The whole off list is sent, not just the changes since the last save.
                remoteRule.updateDevices(adapter.getUnselectedDevices(), new ResultListener() {
                    @Override
                    public void onSuccess() {
                        hideProgressDialog();
                        // Puts the button back in its disabled state, so another save needs a new
                        // switch change.
                        saveButton.setClickable(false);
                        saveButton.setImageResource(R.drawable.icn_save_disabled);
                    }

                    @Override
                    public void onFailure(SdkException error) {
                        hideProgressDialog();
                        releaseOnError(error, false);
                    }
                });
            }
        });
        // Android's setOnClickListener makes a view clickable, so this call must come after it for
        // the screen to start with saving disabled.
        saveButton.setClickable(false);
        showProgressDialog();
        accessManager.sync(new ResultListener() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                // The rule's ids are read only after sync succeeds, so the switches reflect the
                // synced rule.
                protectedDeviceIds = remoteRule.getDevices();
                adapter.loadUnselected(protectedDeviceIds);
                lView.setAdapter(adapter);
            }

            @Override
            public void onFailure(SdkException error) {
                hideProgressDialog();
                releaseOnError(error, true);
            }
        });
    }


}
