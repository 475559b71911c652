/*
 * Collects a daily start time, end time and set of repeat days, then adds them as a time rule to
 * one parental-control profile in the router session. onCreate seeds the times from the current
 * clock and selects every day. The two time pickers report back through onTimeChosen, and the
 * repeat chooser screen returns its day flags through onActivityResult. addTimeBlock checks the
 * input with isInputValid, turns the day flags into weekdays and calls addWebTime, finishing with
 * RESULT_OK on success. Times are held as minutes since midnight and the start must be below the
 * end, so a rule cannot cross midnight.
 */
package com.intel.shg.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.fragments.TimePickerFragment;
import com.intel.shg.notification.DeviceUtils2;
import com.intel.shg.notification.ScoreTracker;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.ParentalControl;
import com.zenrivio.shp.router.TimeRule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class AddInternetTimeBlockActivity extends BaseActivity implements TimePickerFragment.TimeSetListener{

    private TextView startTimeView;
    private TextView endTimeView;
    private TextView repeatView;

    private String profileId;
    /**
     * Minutes since midnight, from 0 to 1439; 14:35 is stored as 875. isInputValid requires
     * startMinutes to be strictly below endMinutes.
     */
    private int startMinutes;
    private int endMinutes;

    /**
     * In this class only the number of labels is used, to size selectedDays.
     */
    private String[] repeatDayLabels=null;
    /**
     * One flag per repeat day, where index i stands for TimeRule.Weekday.fromDayNumber(i); 1 means
     * selected and any other value means not selected.
     */
    private int[] selectedDays=null;

    /**
     * Sets the hour and minute on today's Calendar and formats it in the device's 12 or 24 hour
     * style, then lower-cases it, so 14:05 shows as "2:05 pm" in an English locale or "14:05" in
     * 24 hour mode.
     */
    private String formatTime(int hourOfDay, int minutes){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,hourOfDay);
        cal.set(Calendar.MINUTE, minutes);
        String timeFormat = DateFormat.is24HourFormat(this)?"HH:mm":"h:mm a";
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
        return sdf.format( cal.getTime() ).toLowerCase();
    }

    /**
     * Starts this screen for a result with request code 1001, so the caller can match the
     * RESULT_OK this screen sets after a rule is added.
     */
    public static void launch(Activity activity, String profileId, String profileName, String routerId){
        Intent intent = new Intent(activity, AddInternetTimeBlockActivity.class);
        intent.putExtra("name", profileName);
        intent.putExtra("profileId", profileId);
        intent.putExtra("routerId", routerId);
        activity.startActivityForResult(intent,1001);
    }

    /**
     * show a dialog to choose time
     */
    private void showTimePicker(String tag, int totalMins){
        // Splits the total minutes into the picker's arguments, so 875 opens the picker at 14:35;
        // the tag decides which field onTimeChosen updates.
        DialogFragment newFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("hourOfDay", totalMins/60);
        args.putInt("minutes", totalMins%60);
        args.putBoolean("is24hrs", DateFormat.is24HourFormat(this));

        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), tag);
    }

    /**
     * checks that the start time is before the end time and at least one day is selected
     */
    private boolean isInputValid() {
        // Zero means no error. The time check runs first, so when both checks fail only the time
        // message is shown.
        int messageId = 0;

        // Equal times are rejected too, for example 600 to 600.
        if (startMinutes >= endMinutes) {
            messageId = R.string.err_msg_start_time_greater_than_endtime;
        } else {
            boolean validDayAdded = false;

            // At least one flag must be 1; an array with no 1 in it gives the empty-days message.
            for (int day : selectedDays) {
                if (day == 1) {
                    validDayAdded = true;
                    break;
                }
            }

            if(!validDayAdded)
                messageId = R.string.err_msg_repeated_days_empty;
        }

        if (messageId == 0) {
            return true;
        } else {
            showMessage(getString(messageId), null);
        }

        return false;
    }

    /**
     * Stores the chosen time in minutes for the field named by the picker tag and shows it
     * formatted; a tag that matches neither picker is ignored.
     */
    @Override
    public void onTimeChosen(String tag, int hourOfDay, int minutes) {
        TextView view = null;

        if ("starttimepicker".equalsIgnoreCase(tag)) {
            startMinutes = (hourOfDay * 60) + minutes;
            view = startTimeView;
        }
        else if("endtimepicker".equalsIgnoreCase(tag))
        {
            endMinutes = (hourOfDay * 60) + minutes;
            view = endTimeView;
        } else {
            return;
        }

        view.setText(formatTime(hourOfDay,minutes));
    }

    /**
     * add the new block time usage
     */
    public void addTimeBlock(View view){
        // Returns before the progress dialog is shown, so rejected input leaves the screen as it
        // was apart from the message.
        if (!isInputValid()) return;

        showProgressDialog();

        ParentalControl profile= SHGApplication.getRouterSession(routerId).profiles.findProfileById(profileId);
        // Converts flags to weekdays by index: {1,0,1,0,0,0,0} gives the weekdays for day numbers
        // 0 and 2.
        ArrayList<TimeRule.Weekday> weekdays=new ArrayList<TimeRule.Weekday>();
        for (int i = 0; i < selectedDays.length; i++)
        {
            if (selectedDays[i] == 1){
                weekdays.add(TimeRule.Weekday.fromDayNumber(i));
            }
        }
        // When the profile is not found in the session, no request is made; the progress dialog is
        // closed and a failure message is shown.
        if (profile!=null)
            profile.addWebTime(startMinutes,endMinutes,weekdays,new ApiRequest.ResultListener() {
                @Override
                public void onSuccess() {
                    hideProgressDialog();
                    setResult(RESULT_OK);
                    ScoreTracker.getInstance().checkScoreChange();
                    finish();
                }

                @Override
                public void onFailure(SdkException error) {
                    // Error code 40053 gets the time-slot-limit dialog, whose button ends the
                    // screen with RESULT_CANCELED; other errors show the generic failure message
                    // and leave the screen open.
                    if (error.errorCode == 40053) {
                        showErrorMessage(error,
                                getString(R.string.time_slot_limit_exceeded_title),
                                getString(R.string.time_slot_limit_exceeded),
                                false,
                                false,
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setResult(RESULT_CANCELED);
                                        finish();
                                    }
                                });
                    } else {
                        showErrorMessage(error, null, getString(R.string.msg_fail2), false, false);
                    }
                }
            });
        else {
            hideProgressDialog();
            showMessage(getString(R.string.msg_fail2),null);
        }
    }

    public void close(View view){
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The repeat chooser is the only screen this activity starts for a result, so a RESULT_OK
        // reply is read as its day flags; a cancel keeps the previous selection.
        if (resultCode == RESULT_OK) {
            selectedDays = data.getIntArrayExtra("selected_days");
            repeatView.setText(DeviceUtils2.getRepeatText(this, selectedDays));
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_time_block);

        startTimeView =findViewById(R.id.startTime);
        endTimeView =findViewById(R.id.endTime);

        repeatView =findViewById(R.id.repeat);

        String name= getIntent().getStringExtra("name");
        TextView view = findViewById(R.id.textView);
        String text = getString(R.string.add_time_block_header_msg,name);
        view.setText(text);

        repeatDayLabels = getResources().getStringArray(R.array.time_block_repeat_days);
        // Every day starts selected, so the default input passes the day check.
        selectedDays = new int[repeatDayLabels.length];
        Arrays.fill(selectedDays, 1);

        profileId= getIntent().getStringExtra("profileId");

        // The start defaults to the current time and the end to one hour later with the same
        // minutes: 14:35 gives 875 and 935.
        int hourOfDay=Calendar.getInstance(TimeZone.getDefault()).get(Calendar.HOUR_OF_DAY);
        int minutes=Calendar.getInstance(TimeZone.getDefault()).get(Calendar.MINUTE);

        startTimeView.setText(formatTime(hourOfDay, minutes));
        startMinutes = (hourOfDay * 60) + minutes;

        // At 23 o'clock, an hour later would pass midnight, so the end is clamped to 23:59, which
        // is 1439 minutes.
        if (hourOfDay == 23) {
            minutes = 59;
            endMinutes = 1439;
        } else {
            hourOfDay++;
            endMinutes = (hourOfDay * 60) + minutes;
        }

        endTimeView.setText(formatTime(hourOfDay, minutes));
    }


    public void showStartTimePicker(View view){
        showTimePicker("starttimepicker", startMinutes);
    }

    public void showRepeatChooser(View view){
        Intent intent = new Intent(this, TimeControlRepeatActivity.class);
        // Passes the current flags so the chooser opens with them; it returns the edited array
        // under the same key.
        intent.putExtra("selected_days", selectedDays);
        startActivityForResult(intent,0);
    }

    public void showEndTimePicker(View view){
        showTimePicker("endtimepicker", endMinutes);
    }

}
