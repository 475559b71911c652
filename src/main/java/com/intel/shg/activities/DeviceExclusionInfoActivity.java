package com.intel.shg.activities;

import android.os.Bundle;
import android.view.View;

import com.arris.securehomeplatform.R;

/**
 * About protecting a device or leaving it out (the exclusion switch of DeviceDetailsActivity).
 */
public class DeviceExclusionInfoActivity extends BaseActivity {
    public void goBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_exclusion_info);
    }
}
