/*
 * Edits the router's LAN console access rule by showing each device of the current router with a
 * switch; devices switched off form the list that is saved to the rule. onCreate gets the rule
 * from the access manager, waits for accessManager.sync, seeds the adapter's off list from the
 * rule's device ids, and only then sets the adapter on the list view. Switch changes made by hand
 * update that list and enable the save button, and save pushes the list through
 * lanRule.updateDevices. If the sync fails the error closes the activity, but a failed save keeps
 * it open.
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

public class RouterConsoleLanActivity extends BaseActivity {
    private ImageView saveButton;

    RouterAccessManager accessManager;
    RouterAccessManager.AccessRule lanRule;
    List<String> protectedDeviceIds;
    private RouterConfig router;
    private DeviceAdapter adapter;

    private class DeviceAdapter extends BaseAdapter {

        /**
         * Read from the router session for routerId when the adapter is built; row positions index
         * straight into this list.
         */
        List<Device> devices = SHGApplication.getRouterSession(routerId).devices.getDevices();

        private Typeface iconFont;
        // Devices whose switch is off; this list is what gets saved to the rule
        private ArrayList<Device> unselectedDevices;

        public DeviceAdapter() {
            // OnlineFirstComparator decides the row order; the font loaded next renders the OS
            // icon text in each row.
            Collections.sort(devices,new OnlineFirstComparator());
            iconFont = Typeface.createFromAsset(getAssets(), "fonts/FontAwesome.otf");
            unselectedDevices = new ArrayList<Device>();
        }

        /**
         * Drops one matching entry when a switch is turned back on, so that device is no longer
         * saved as unselected.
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
         * Resolves each stored id to a Device through the router session and adds it to the off
         * list. It runs once after a successful sync, before the list view gets the adapter, so
         * the initial switch states already match the rule.
         */
        void loadUnselected(List<String> deviceMacs) {
            for (int i = 0; i < deviceMacs.size(); i++)
                unselectedDevices.add(SHGApplication.getRouterSession(routerId).devices.findById(deviceMacs.get(i)));
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            // Not used by this screen, since getView takes devices straight from the list.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row without reusing convertView, so no row carries a
            // listener from an earlier device.
            View rowView = getLayoutInflater().inflate(R.layout.inbound_security_item_two, null);
            TextView tvDeviceName = rowView.findViewById(R.id.tv_device_name);
            TextView osIcon = rowView.findViewById(R.id.tv_osIcon);
            TextView manufacturer = rowView.findViewById(R.id.tv_manufacturer);
            ImageView deviceIcon = rowView.findViewById(R.id.device_list_device_icon);
            final Device device = devices.get(position);
            String deviceType, osType;
            deviceType = DeviceUtils2.getTypeName(device.getDeviceType());
            final SwitchCompat switchButton = rowView.findViewById(R.id.switch_item_two);

            // Type name "generic" maps to the unknown-device drawable; other names look up a
            // drawable id in DeviceUtils2.listIcons and unbox it to int.
            deviceIcon.setImageResource(deviceType.equals("generic") ? R.drawable.icn_unknowndevice : (int) DeviceUtils2.listIcons.get(DeviceUtils2.getTypeName(device.getDeviceType())));
            tvDeviceName.setText(device.getDisplayName());
            manufacturer.setText(device.getManufacturer());

            osType = DeviceUtils2.osIcon(device.getOs());
            osIcon.setTypeface(iconFont);
            osIcon.setText(osType);
            // Setting the state before adding the listener keeps the initial draw from being
            // treated as a user toggle.
            switchButton.setChecked(!unselectedDevices.contains(device));
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only touch-driven changes pass isPressed, so programmatic setChecked calls
                    // never touch the off list or the save button.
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
     * Wraps showErrorMessage with the generic failure text; doFinish is true for a failed sync and
     * false for a failed save.
     */
    private void releaseOnError(SdkException e, boolean doFinish) {
        showErrorMessage(e, null, getString(R.string.msg_fail), doFinish, false);
    }

    public void closeRouterConsole(View view) {
        finish();
    }


    /**
     * Only acts when the button is currently disabled, so repeated toggles do not reset the icon
     * each time.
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
        setContentView(R.layout.activity_router_console_lan);
        final ListView list = findViewById(R.id.li_rca_lan);
        router = RouterManager.getInstance().getRouterById(routerId);
        accessManager = router.getRouterAccessManager();
        lanRule = accessManager.getRouterLanRule();
        saveButton = findViewById(R.id.saveButton);
        adapter = new DeviceAdapter();

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showProgressDialog();
                // The full off list replaces the rule's devices, whatever changed since the last
                // save.
                lanRule.updateDevices(adapter.getUnselectedDevices(), new ResultListener() {
                    @Override
                    public void onSuccess() {
                        hideProgressDialog();
                        // Saving disables the button again until the next hand-made switch change.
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
        // Must follow setOnClickListener, which makes the view clickable on Android; without it
        // the button would start enabled.
        saveButton.setClickable(false);
        showProgressDialog();
        accessManager.sync(new ResultListener() {
            @Override
            public void onSuccess() {
                hideProgressDialog();
                // Read only after sync succeeds, so the off list is built from the synced rule.
                protectedDeviceIds = lanRule.getDevices();
                adapter.loadUnselected(protectedDeviceIds);
                list.setAdapter(adapter);
            }

            @Override
            public void onFailure(SdkException error) {
                hideProgressDialog();
                releaseOnError(error, true);
            }
        });

    }

}
