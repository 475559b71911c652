/*
 * Hosts the profile list fragment and hands it the launching intent's extras; two starters set the
 * list's launch mode and router id together with either profile ids or a device id.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.arris.securehomeplatform.R;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.fragments.ProfileListFragment;
import com.zenrivio.shp.router.NotificationAction;

import java.util.ArrayList;

public class ProfileListActivity extends BaseActivity {
    /**
     * Chooses the launch mode from the notification action: ASSIGNMENT gives 3, TIME_CONTROL gives
     * 5 and any other type gives 4. A null context or action starts nothing, and the screen view
     * is tracked after the launch.
     */
    public static void startFiltered(Context context, NotificationAction.ActionType action, ArrayList<String>
            profileIds, String routerId) {
        if (context == null || action == null) {
            return;
        }
        final int launchMode;
        switch (action) {
            case ASSIGNMENT: {
                launchMode = 3;
            }
            break;

            case TIME_CONTROL: {
                launchMode = 5;
            }
            break;

            default:
                launchMode = 4;
        }
        final Intent intent = new Intent(context, ProfileListActivity.class);
        intent.putExtra("launch_mode", launchMode);
        intent.putStringArrayListExtra("profile_ids", profileIds);
        intent.putExtra("routerId", routerId);
        context.startActivity(intent);
        AnalyticsReporter.trackScreen("Filtered profile list", null, null, routerId);
    }

    /**
     * Starts the list in launch mode 2 for one device; a null context or device id starts nothing.
     */
    public static void startForDevice(Context context, String deviceId, String routerId) {
        if (context == null || deviceId == null) {
            return;
        }
        final Intent intent = new Intent(context, ProfileListActivity.class);
        intent.putExtra("routerId", routerId);
        intent.putExtra("launch_mode", 2);
        intent.putExtra("device_id", deviceId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_list_activity);

        // Adds the fragment only on first creation, because after a recreation the fragment
        // manager restores the earlier one and adding again would show two.
        if (savedInstanceState == null) {
            ProfileListFragment f = new ProfileListFragment();
            f.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.profile_list_container, f).commit();
        }
    }
}
