/*
 * Presents a searchable, single-choice list of time zones read from the timezones XML resource. At
 * load time, the zone whose id matches the router's time zone, ignoring case, starts out selected.
 * When reading finishes at the root's closing tag or stops on an error, the zones are sorted by
 * current UTC offset and then by name. zones keeps the full list, while filteredZones holds the
 * rows on screen and is the list that view positions refer to. Selection is tracked both by each
 * item's selected flag and by selectedItem. A click moves the flag, reports the zone id to the
 * listener, and rebinds every row.
 */
package com.intel.shg.adapters;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.DeviceUtils2;
import com.zenrivio.shp.router.RouterManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeZoneListAdapter extends RecyclerView.Adapter {
    private Context context;
    private String routerId;
    /**
     * A separate list that holds the same item objects as zones, so selected flags are shared
     * between the two.
     */
    private List<TimeZoneItem> filteredZones;
    private OnTimeZoneSelectedListener listener;
    /**
     * Set on click, and also whenever a selected row is bound, so the next click can clear the
     * previous choice.
     */
    private TimeZoneItem selectedItem;
    private List<TimeZoneItem> zones;

    public class TimeZoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView offsetView;
        RadioButton radioButton;

        public TimeZoneViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.timezone);
            this.offsetView = itemView.findViewById(R.id.offset);
            this.radioButton = itemView.findViewById(R.id.radioBtn);
            this.radioButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The layout position indexes filteredZones, not the full list.
            TimeZoneItem item = TimeZoneListAdapter.this.filteredZones.get(getLayoutPosition());
            // The previous item is cleared only when it is a different object. Tapping the
            // selected row keeps it selected.
            if (!(TimeZoneListAdapter.this.selectedItem == null || item == TimeZoneListAdapter.this.selectedItem)) {
                TimeZoneListAdapter.this.selectedItem.selected = false;
            }
            if (item != null) {
                item.selected = true;
                if (TimeZoneListAdapter.this.listener != null) {
                    TimeZoneListAdapter.this.listener.onZoneSelected(item.zoneId);
                }
                TimeZoneListAdapter.this.selectedItem = item;
            }
            // A full rebind is needed so the previously checked radio button is redrawn unchecked.
            TimeZoneListAdapter.this.notifyDataSetChanged();
        }
    }

    // Orders zones by their current UTC offset, then by display name.
    class ZoneOffsetComparator implements Comparator {
        private final long now;

        ZoneOffsetComparator(long now) {
            this.now = now;
        }

        public int compareZones(TimeZoneItem lhs, TimeZoneItem rhs) {
            // getOffset at a fixed instant includes any daylight saving in effect then, so the
            // order can change with the season.
            int lhsOffset = lhs.zone.getOffset(this.now);
            int rhsOffset = rhs.zone.getOffset(this.now);
            // Offsets are in milliseconds. For example, -18000000 minus 3600000 is negative, so
            // UTC-5 sorts before UTC+1. Equal offsets fall back to comparing names.
            return lhsOffset == rhsOffset ? lhs.displayName.compareTo(rhs.displayName) : lhsOffset - rhsOffset;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareZones((TimeZoneItem) arg0, (TimeZoneItem) arg1);
        }
    }

    class TimeZoneItem {
        String displayName;
        boolean selected;
        TimeZone zone;
        String zoneId;

        TimeZoneItem() {
        }
    }

    public interface OnTimeZoneSelectedListener {
        void onZoneSelected(String str);
    }

    public TimeZoneListAdapter(Context context, OnTimeZoneSelectedListener listener, String routerId) {
        this.listener = listener;
        this.context = context;
        this.routerId = routerId;
        this.zones = loadTimeZones();
        this.filteredZones = new ArrayList(this.zones);
    }

    private List<TimeZoneItem> loadTimeZones() {
        List<TimeZoneItem> zones = new ArrayList();
        // The router's configured zone id, used only to choose the initially selected item.
        String currentRouterZone = RouterManager.getInstance().getRouterById(this.routerId).getTimezone();
        XmlResourceParser parser = this.context.getResources().getXml(R.xml.timezones);
        try {
            // Skips to the root element.
            while (parser.next() != XmlResourceParser.START_TAG) {
            }
            while (true) {
                parser.next();
                // An end tag here means the root element has closed.
                if (parser.getEventType() == XmlResourceParser.END_TAG) {
                    break;
                }
                // Skips whitespace text and other events until the next child element starts.
                while (parser.getEventType() != XmlResourceParser.START_TAG) {
                    // At the document's end, returns the zones read so far.
                    if (parser.getEventType() == XmlResourceParser.END_DOCUMENT) {
                        return zones;
                    }
                    parser.next();
                }
                // Only timezone elements are kept. Attribute 0 holds the zone id and the element
                // text holds the display name.
                if (parser.getName().equals("timezone")) {
                    String zoneId = parser.getAttributeValue(0);
                    String displayName = parser.nextText();
                    TimeZoneItem zoneItem = new TimeZoneItem();
                    // TimeZone.getTimeZone falls back to GMT for an id it does not recognize.
                    zoneItem.zone = TimeZone.getTimeZone(zoneId);
                    zoneItem.zoneId = zoneId;
                    zoneItem.selected = currentRouterZone.equalsIgnoreCase(zoneId);
                    zoneItem.displayName = displayName;
                    zones.add(zoneItem);
                }
                // Event type 3 is END_TAG, so this moves to the end of the current child before
                // reading the next one.
                while (parser.getEventType() != 3) {
                    parser.next();
                }
            }
        } catch (Exception e) {
            // On any exception, reading stops and the zones read so far are kept.
            AppLogger.logDebug("Unable to read timezones.xml file");
        } finally {
            // Runs on every exit, including the early return at the document's end.
            parser.close();
        }
        long now = new Date().getTime();
        Collections.sort(zones, new ZoneOffsetComparator(now));
        return zones;
    }

    /**
     * Returns the index in filteredZones of the first selected item. With no selected item, the
     * loop ends with position at the last index, so -1 comes back only for an empty list.
     */
    public int getSelectedPosition() {
        int position = -1;
        for (TimeZoneItem item : this.filteredZones) {
            position++;
            if (item.selected) {
                return position;
            }
        }
        return position;
    }

    public TimeZoneViewHolder createTimeZoneViewHolder(ViewGroup parent, int viewType) {
        return new TimeZoneViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.timezone_list_row, parent, false));
    }

    public void bindTimeZoneViewHolder(TimeZoneViewHolder viewHolder, int position) {
        TimeZoneItem zone = this.filteredZones.get(position);
        String offset = DeviceUtils2.formatUtcOffset(zone.zoneId);
        viewHolder.nameView.setText(zone.displayName);
        viewHolder.offsetView.setText(String.format(this.context.getResources().getString(R.string.offset_with_parenthesis), new Object[]{offset}));
        if (zone.selected) {
            viewHolder.radioButton.setChecked(true);
            // Binding a selected row also records it as selectedItem, so a later click can
            // unselect it.
            this.selectedItem = zone;
            return;
        }
        viewHolder.radioButton.setChecked(false);
    }

    /**
     * Case-insensitive substring match on display names, rebuilt from the full list so the sorted
     * order is kept. An empty query matches every zone.
     */
    public void filter(String query) {
        this.filteredZones.clear();
        query = query.toUpperCase();
        for (TimeZoneItem item : this.zones) {
            if (item.displayName.toUpperCase().contains(query)) {
                this.filteredZones.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.filteredZones.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindTimeZoneViewHolder((TimeZoneViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createTimeZoneViewHolder(viewGroup, viewType);
    }
}
