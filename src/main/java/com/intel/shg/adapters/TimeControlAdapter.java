/*
 * Shows each TimeRule of a list as a row with its start and end times, a text of the days it
 * repeats on and a delete icon. Start and end are treated as minutes since midnight, split into
 * hours and minutes, and formatted by formatTime according to the device's 12 or 24 hour setting.
 * Delete taps go to OnTimeBlockDeleteListener with the row position; the adapter never removes
 * anything itself, so the listener's owner must change the list and notify the adapter. The list
 * is stored by reference.
 */
package com.intel.shg.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.DeviceUtils2;
import com.zenrivio.shp.router.TimeRule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the time blocks of a time rule with their times and repeat days.
 */
public class TimeControlAdapter extends RecyclerView.Adapter{

    /**
     * Receives the adapter position the row had when it was bound.
     */
    public interface OnTimeBlockDeleteListener {
        void onDelete(int position);
    }

    public class TimeControlViewHolder extends RecyclerView.ViewHolder {
        private TextView fromText;
        private TextView toText;
        private TextView repeatText;
        private ImageView deleteIcon;

        public TimeControlViewHolder(View view) {
            super(view);
            fromText = view.findViewById(R.id.tvFrom);
            toText = view.findViewById(R.id.tvTo);
            repeatText = view.findViewById(R.id.tvRepeat);
            deleteIcon = view.findViewById(R.id.ivDeleteTimeBlock);
        }
    }

    private List<TimeRule> timeBlocks;
    private Context context;
    private final OnTimeBlockDeleteListener listener;

    public TimeControlAdapter(List<TimeRule> timeBlocks, Context context,
                              OnTimeBlockDeleteListener listener) {
        this.timeBlocks = timeBlocks;
        this.context = context;
        this.listener = listener;
    }

    /**
     * A Calendar for the current moment with hour and minute replaced gives a Date only for
     * formatting, as neither pattern shows date or seconds; "h:mm a" is lowercased, so 13 and 5
     * give "1:05 pm" in an English locale and "13:05" in 24-hour mode.
     */
    private String formatTime(int hours, int minutes) {
        SimpleDateFormat timeFormat;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        Date time = calendar.getTime();

        if (DateFormat.is24HourFormat(context)) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        }

        return timeFormat.format(time).toLowerCase();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTimeBlock((TimeControlViewHolder) holder, position);
    }

    public TimeControlViewHolder inflateRow(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.time_control_row, parent, false);
        return new TimeControlViewHolder(view);
    }

    /**
     * Same indexing as the rows; out-of-range positions make List.get throw
     * IndexOutOfBoundsException.
     */
    public TimeRule getTimeBlock(int position) {
        return timeBlocks.get(position);
    }

    public void bindTimeBlock(TimeControlViewHolder holder, final int position){

        final TimeRule timeBlock = timeBlocks.get(position);
        // Example: a start of 545 minutes gives hours 9 and minutes 5, shown as "09:05" or "9:05
        // am".
        holder.fromText.setText(formatTime(timeBlock.getStartTime() / 60, timeBlock.getStartTime() % 60));
        holder.toText.setText(formatTime(timeBlock.getEndTime() / 60, timeBlock.getEndTime() % 60));

        ArrayList<TimeRule.Weekday> weekdays = timeBlock.getDays();

        // One flag per Weekday in enum declaration order, 1 where the rule repeats; a day listed
        // twice just sets the same flag again, and an empty list leaves all zeros.
        int[] days = new int[7];
        for (TimeRule.Weekday weekday : weekdays) {
            days[weekday.ordinal()] = 1;
        }
        holder.repeatText.setText(DeviceUtils2.getRepeatText(context, days));

        // The click handler reports the position captured at this bind, and does nothing when no
        // listener was given.
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDelete(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return timeBlocks.size();
    }
}
