/*
 * Lets the user choose the repeat days of a time block. The "selected_days" int array from the
 * intent goes to RepeatDaysAdapter together with the day names. Each selection change turns the
 * Save icon on or off, depending on whether any day is marked 1. Save returns the adapter's
 * current array under the same key with RESULT_OK.
 */
package com.intel.shg.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.arris.securehomeplatform.R;
import com.intel.shg.adapters.RepeatDaysAdapter;

public class TimeControlRepeatActivity extends BaseActivity {

    private RepeatDaysAdapter repeatAdapter;

    private ImageView saveButton;

    /**
     * Closes without setting a result, so the caller gets the default cancelled result.
     */
    public void goBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_control_repeat);

        String[] days = getResources().getStringArray(R.array.time_block_repeat_days);

        int[] selectedFlags = getIntent().getIntArrayExtra("selected_days");

        saveButton = findViewById(R.id.saveButtonIv);

        repeatAdapter = new RepeatDaysAdapter(days, selectedFlags, adapterListener);
        //general recycler view staff
        RecyclerView repeatList = findViewById(R.id.repeatedDayList);
        repeatList.setAdapter(repeatAdapter);
        repeatList.setLayoutManager(new LinearLayoutManager(this));
    }

    //this listener is invoked when days selection changes
    private final RepeatDaysAdapter.OnSelectionChangedListener adapterListener = new RepeatDaysAdapter.OnSelectionChangedListener() {
        @Override
        public void onSelectionChanged() {
            //the Save button is enabled only while at least one day is selected
            int[] ds = repeatAdapter.getSelectedDays();
            boolean nothingSelected = true;
            for (int d : ds) {
                // A day counts as selected only when its flag is exactly 1.
                if (d == 1) {
                    nothingSelected = false;
                    break;
                }
            }
            if (nothingSelected) {
                saveButton.setClickable(false);
                saveButton.setImageResource(R.drawable.icn_save_disabled);

            } else if (!saveButton.isClickable()) {
                saveButton.setClickable(true);
                saveButton.setImageResource(R.drawable.icn_save);
            }
        }
    };

    public void setResultAndFinish(View view) {
        Intent i = new Intent();
        // The result uses the same key as the input extra, so the caller can read it the same way
        // it wrote it.
        i.putExtra("selected_days", repeatAdapter.getSelectedDays());
        setResult(Activity.RESULT_OK, i);
        finish();
    }
}
