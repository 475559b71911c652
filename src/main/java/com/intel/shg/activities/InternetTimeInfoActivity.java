/*
 * Shows the router's UTC offset and lets the user pick a new time zone. Tapping the time-zone row
 * opens TimezoneDialogFragment for the current routerId. When that dialog is dismissed, the label
 * is read again from RouterManager. onResume also refreshes it once the router reports ready.
 * showRouterTimezone is the one place that reads and formats the value.
 */
package com.intel.shg.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.fragments.TimezoneDialogFragment;
import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.DeviceUtils2;
import com.zenrivio.shp.router.RouterManager;

public class InternetTimeInfoActivity extends BaseActivity {

    TextView timezoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_internet_time_info);

        timezoneText = findViewById(R.id.timezone);

        // Open the time zone picker and refresh the offset once it is dismissed
        findViewById(R.id.timezone_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TimezoneDialogFragment timezoneFragment = TimezoneDialogFragment.newInstance(routerId);
                timezoneFragment.show(getSupportFragmentManager(), "timezone");

                // Runs the pending show transaction now, so the fragment's dialog exists and
                // getDialog() can be called right after show.
                getSupportFragmentManager().executePendingTransactions();
                timezoneFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Forwards the dismissal to the fragment's own onDismiss first, then
                        // refreshes the label with whatever zone is now stored for the router.
                        timezoneFragment.onDismiss(dialog);
                        showRouterTimezone();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips the refresh until DeviceUtils2 reports the router ready, and leaves the label as
        // it was.
        if (DeviceUtils2.isRouterReady(routerId)) {
            showRouterTimezone();
        }
    }

    private void showRouterTimezone() {
        // Any exception from the router lookup, the offset formatting or the string format is only
        // logged, and the label keeps its previous text.
        try {
            String strTimezoneOffset = DeviceUtils2.formatUtcOffset(
                    RouterManager.getInstance().getRouterById(routerId).getTimezone());
            String offset = String.format(getResources().getString(R.string.offset), strTimezoneOffset);

            timezoneText.setText(offset);
        } catch (Exception e) {
            AppLogger.logDebug("Exception in setting timezone: err=" + e.getMessage());
        }
    }

    public void goBack(View v) {
        InternetTimeInfoActivity.this.finish();
    }

}
