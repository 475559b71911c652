/*
 * Lists day labels, each with a check icon that a tap toggles. The selection lives in an int array
 * supplied by the caller, with 1 meaning selected and any other value meaning unselected. A click
 * writes straight into that array and then calls the listener. Binding reads the array back so
 * recycled rows show the right state. getSelectedDays returns the same array reference, so the
 * caller sees every change. The labels and the array share indices, so the array must be at least
 * as long as the labels.
 */
package com.intel.shg.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;

public class RepeatDaysAdapter extends RecyclerView.Adapter {
    private final String[] labels;
    private OnSelectionChangedListener listener;
    /**
     * This is the caller's own array, held by reference and mutated in place as rows are toggled.
     */
    private final int[] selectedDays;

    public class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView checkIcon;
        private final TextView dayLabel;
        private final View itemView;

        public DayViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.dayLabel = itemView.findViewById(R.id.tvDay);
            this.checkIcon = itemView.findViewById(R.id.selected);
            // The whole row is the tap target, not only the icon.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The icon's visibility decides the toggle, and the result is written back to the
            // shared array.
            if (this.checkIcon.getVisibility() == View.VISIBLE) {
                this.checkIcon.setVisibility(View.INVISIBLE);
                // The layout position indexes both labels and selectedDays, since the list never
                // reorders.
                RepeatDaysAdapter.this.selectedDays[getLayoutPosition()] = 0;
            } else {
                this.checkIcon.setVisibility(View.VISIBLE);
                RepeatDaysAdapter.this.selectedDays[getLayoutPosition()] = 1;
            }
            // The listener is called without a null check, so the constructor must be given a
            // non-null one.
            listener.onSelectionChanged();
        }
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }

    public RepeatDaysAdapter(String[] labels, int[] selectedDays, OnSelectionChangedListener listener) {
        this.labels = labels;
        this.selectedDays = selectedDays;
        this.listener = listener;
    }

    public DayViewHolder createDayViewHolder(ViewGroup parent, int viewType) {
        return new DayViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.time_control_repeat_list_item, parent, false));
    }

    public void bindDayViewHolder(DayViewHolder holder, int position) {
        holder.dayLabel.setText(this.labels[position]);
        // Only the value 1 shows the icon; 0 or any other value hides it.
        holder.checkIcon.setVisibility(this.selectedDays[position] == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    public int[] getSelectedDays() {
        // Returns the live shared array, not a snapshot.
        return this.selectedDays;
    }

    @Override
    public int getItemCount() {
        // A null labels array yields an empty list instead of a crash.
        return this.labels == null ? 0 : this.labels.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindDayViewHolder((DayViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createDayViewHolder(viewGroup, viewType);
    }
}
