package com.intel.shg.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.arris.securehomeplatform.R;
import com.intel.shg.fragments.DeviceListFragment;
import com.zenrivio.shp.router.NotificationAction;

import java.util.ArrayList;

/**
 * Hosts DeviceListFragment for a filtered list. Every launch extra is handed to the fragment as
 * its arguments.
 */
public class DeviceListActivity extends BaseActivity {
    /**
     * EDIT opens the identify mode (2, rename the devices); any other action the plain filtered
     * list (0).
     */
    public static void startFiltered(Context context, NotificationAction.ActionType action, ArrayList<String> deviceIds,
                                     String routerId) {
        final Intent intent = new Intent(context, DeviceListActivity.class);
        intent.putExtra("launch_mode", action == NotificationAction.ActionType.EDIT ? 2 : 0);
        intent.putStringArrayListExtra("device_ids", deviceIds);
        intent.putExtra("routerId", routerId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // a notification's action, from its receiver
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list_activity);

        if (savedInstanceState == null) {
            DeviceListFragment f = DeviceListFragment.newInstance();
            f.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.device_list_container, f).commit();
        }
    }
}
