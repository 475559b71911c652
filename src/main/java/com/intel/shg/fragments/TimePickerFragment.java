/*
 * Wraps a platform TimePickerDialog seeded from the "hourOfDay", "minutes" and "is24hrs"
 * arguments. It passes the chosen time, tagged with this fragment's tag, to the host activity,
 * which must implement TimeSetListener.
 */
package com.intel.shg.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public interface TimeSetListener {
        /**
         * The tag lets one activity tell apart several pickers it has shown.
         */
        void onTimeChosen(String tag, int hour, int minutes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments must be set before showing; a missing key yields 0 or false.
        int hour = getArguments().getInt("hourOfDay");
        int minutes = getArguments().getInt("minutes");
        boolean is24Hrs = getArguments().getBoolean("is24hrs");

        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), this, hour,
                minutes, is24Hrs);

        return timePickerDialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        ((TimeSetListener) getActivity()).onTimeChosen(getTag(), hourOfDay, minute);
    }
}
