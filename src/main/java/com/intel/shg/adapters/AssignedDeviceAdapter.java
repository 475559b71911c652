/*
 * Lists devices in a RecyclerView. Each row shows the device's display name, an icon chosen by its
 * type, and an unassign button that reports the row position to the listener supplied by the
 * owner.
 */
package com.intel.shg.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.DeviceUtils2;
import com.zenrivio.shp.router.Device;

import java.util.List;

public class AssignedDeviceAdapter extends RecyclerView.Adapter {

    public interface OnDeviceUnassignListener {
        void onUnassign(int position);
    }

    /**
     * Kept by reference rather than copied, so changes made by the owner show after a notify call.
     */
    private final List<Device> devices;
    private final OnDeviceUnassignListener listener;

    public AssignedDeviceAdapter(List<Device> devices, OnDeviceUnassignListener listener) {
        this.devices = devices;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return devices == null ? 0 : devices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDeviceRow((AssignedDeviceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent, viewType);
    }

    public void bindDeviceRow(AssignedDeviceViewHolder holder, final int position) {
        holder.deviceName.setText(devices.get(position).getDisplayName());
        String iconName = DeviceUtils2.getTypeName(devices.get(position).getDeviceType());

        // The "generic" type gets the unknown-device drawable; any other type name must have an
        // entry in listIcons.
        if (iconName.equals("generic")) {
            holder.deviceIcon.setImageResource(R.drawable.icn_unknowndevice);
        } else {
            holder.deviceIcon.setImageResource(DeviceUtils2.listIcons.get(iconName));
        }
        // The listener gets the position captured at bind time, which matches the list only while
        // rows are rebound after it changes.
        holder.unassignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUnassign(position);
            }
        });
    }

    public AssignedDeviceViewHolder inflateRow(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assigned_device_list_row, parent, false);
        return new AssignedDeviceViewHolder(view);

    }

    public class AssignedDeviceViewHolder extends RecyclerView.ViewHolder {
        private final TextView deviceName;
        private final ImageView unassignButton;
        private final ImageView deviceIcon;

        public AssignedDeviceViewHolder(View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.device_name);
            unassignButton = itemView.findViewById(R.id.unassignIv);
            deviceIcon = itemView.findViewById(R.id.device_icon);
        }
    }
}
