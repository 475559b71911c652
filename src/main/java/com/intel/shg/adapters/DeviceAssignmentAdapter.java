/*
 * Shows each device of one list as a row with its display name, a type icon and a check mark that
 * is visible only when the device is also in a second list of assigned devices. The RecyclerView
 * calls onCreateViewHolder, which passes to inflateRow, then onBindViewHolder, which passes to
 * bindDevice with the row position. Both lists are stored by reference and are never changed here,
 * so whoever changes them must notify the adapter.
 */
package com.intel.shg.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.DeviceUtils2;
import com.zenrivio.shp.router.Device;

import java.util.ArrayList;

/**
 * Adapter used to show list of devices that can be assigned, marking the assigned ones
 */
public class DeviceAssignmentAdapter extends RecyclerView.Adapter {
    /**
     * Source of the rows: its size is the item count and a row position indexes it directly.
     */
    private final ArrayList<Device> devices;
    /**
     * Only membership is tested, through ArrayList.contains, so a device counts as assigned when
     * Device.equals matches an entry.
     */
    private final ArrayList<Device> assignedDevices;
    private Context context;

    public class DeviceAssignmentViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;

        public final ImageView deviceIcon;
        public final ImageView checkIcon;

        public DeviceAssignmentViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.device_assignment_device_name);
            deviceIcon = view.findViewById(R.id.device_assignment_device_icon);
            checkIcon = view.findViewById(R.id.device_assignment_check);
        }
    }

    public DeviceAssignmentAdapter(Context context, ArrayList<Device> devices, ArrayList<Device> assignedDevices) {
        this.devices = devices;
        this.assignedDevices = assignedDevices;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDevice((DeviceAssignmentViewHolder) holder, position);
    }

    public DeviceAssignmentViewHolder inflateRow(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_assignment_row, parent, false);

        // Lollipop and later get the ripple drawable as the row background and older versions get
        // plain white; the two conditions together cover every SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.dev_assign_row).setBackground(ContextCompat.getDrawable(context, R.drawable.ripple));
        }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            view.findViewById(R.id.dev_assign_row).setBackground(ContextCompat.getDrawable(context, android.R.color.white));
        }

        return new DeviceAssignmentViewHolder(view);
    }

    public void bindDevice(DeviceAssignmentViewHolder holder, int position) {
        holder.nameText.setText(devices.get(position).getDisplayName());

        Device device = devices.get(position);
        String deviceName = DeviceUtils2.getTypeName(device.getDeviceType());
        // The type name "generic" gets the unknown-device icon; any other name is looked up in
        // DeviceUtils2.listIcons and the result is passed to setImageResource.
        if(deviceName.equals("generic")){
            holder.deviceIcon.setImageResource(R.drawable.icn_unknowndevice);
        }else {
            holder.deviceIcon.setImageResource(DeviceUtils2.listIcons.get(deviceName));
        }

        // Rows are recycled, so visibility is set in both branches; INVISIBLE keeps the icon's
        // space so rows keep the same layout either way.
        if (assignedDevices.contains(device)) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
}
