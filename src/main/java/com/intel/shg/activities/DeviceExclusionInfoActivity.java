package com.intel.shg.activities;

/**
 * About excluding a device from protection (issue 9 gives it its content). Started by
 * DeviceDetailsActivity.
 */
public class DeviceExclusionInfoActivity extends BaseActivity {
}
