/*
 * Lists devices for the home and away mode assignment, each row showing name, manufacturer, an OS
 * glyph, a type icon and a check mark. The check mark is visible when the device's id is in
 * allowedDeviceIds, so selection is matched by id string rather than by Device object. The
 * RecyclerView creates rows through onCreateViewHolder and inflateRow and fills them through
 * onBindViewHolder and populateRow, which reads the device through getDevice. Both lists are
 * stored by reference and never changed here.
 */
package com.intel.shg.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.zenrivio.shp.router.Device;
import com.intel.shg.notification.DeviceUtils2;

import java.util.List;

/**
 * Used in the Assign/dis-assign devices for home and away modes
 */
public class HomeAwayDeviceAdapter extends RecyclerView.Adapter {
    private final List<Device> devices;
    private Context context;

    /**
     * Declared as an inner class, not static, so its constructor can read the adapter's context to
     * load the icon font from the assets.
     */
    public class HomeAwayDeviceViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final TextView manufacturerText;
        public final TextView osIconText;

        public final ImageView deviceIcon;
        public final ImageView checkIcon;

        public HomeAwayDeviceViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.haDeviceName);
            manufacturerText = view.findViewById(R.id.manufacturerName);
            osIconText = view.findViewById(R.id.osIcon);

            deviceIcon = view.findViewById(R.id.deviceIconIv);
            checkIcon = view.findViewById(R.id.deviceCheckIcn);

            // The font is loaded once for each new holder, not each bind; the OS text view shows
            // the string from DeviceUtils2.osIcon in this FontAwesome face.
            osIconText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + "FontAwesome.otf"));
        }

    }

    /**
     * Holds device ids, not devices; populateRow checks each row's device id against it to decide
     * the check mark.
     */
    private final List<String> allowedDeviceIds;

    public HomeAwayDeviceAdapter(Context context, List<Device> devices, List<String> allowedDeviceIds) {
        this.devices = devices;
        this.allowedDeviceIds = allowedDeviceIds;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        populateRow((HomeAwayDeviceViewHolder) holder, position);
    }

    public HomeAwayDeviceViewHolder inflateRow(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_away_device_row, parent, false);

        // Lollipop and later use the ripple background, older versions plain white; the two
        // conditions cover every SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.ha_device_row).setBackground(ContextCompat.getDrawable(context, R.drawable.ripple));
        }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            view.findViewById(R.id.ha_device_row).setBackground(ContextCompat.getDrawable(context, android.R.color.white));
        }

        return new HomeAwayDeviceViewHolder(view);
    }

    /**
     * Positions at or past the end of the list give null; a negative position goes to List.get
     * unchanged.
     */
    public Device getDevice(int position) {
        if (position < devices.size()) {
            return devices.get(position);
        }
        return null;
    }

    public void populateRow(HomeAwayDeviceViewHolder holder,
                            final int position) {

        final Device device = getDevice(position);

        holder.nameText.setText(device.getDisplayName());
        holder.manufacturerText.setText(device.getManufacturer());

        holder.osIconText.setText(DeviceUtils2.osIcon(device.getOs()));

        // The type name is compared with the value of Device.DeviceType.GENERIC, and that case
        // gets the unknown-device icon; other names are looked up in DeviceUtils2.listIcons.
        String deviceName = DeviceUtils2.getTypeName(getDevice(position).getDeviceType());
        if(deviceName.equals(Device.DeviceType.GENERIC.getValue())){
            holder.deviceIcon.setImageResource(R.drawable.icn_unknowndevice);
        }else {
            holder.deviceIcon.setImageResource(DeviceUtils2.listIcons.get(deviceName));
        }

        // Set in both branches because rows are recycled; INVISIBLE keeps the icon's space so text
        // stays aligned.
        if (allowedDeviceIds.contains(device.getId())) {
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
