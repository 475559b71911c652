package com.intel.shg.activities;

/**
 * Named by ActivityTracker, which marks the application's launch done when it starts; nothing in
 * the app starts it or calls a member of it.
 */
public class TurnOnSHPServicesActivity extends BaseActivity {
}
