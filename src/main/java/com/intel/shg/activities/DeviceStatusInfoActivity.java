package com.intel.shg.activities;

/**
 * About the device status icons (issue 9 gives it its content). Started by DeviceDetailsActivity
 * with routerId.
 */
public class DeviceStatusInfoActivity extends BaseActivity {
}
