package com.intel.shg.activities;

import android.os.Bundle;
import android.view.View;

import com.arris.securehomeplatform.R;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.Subscription;

/**
 * What the device status of DeviceDetailsActivity means. The paused and blocked states are told
 * only when the router's subscription has parental control and device blocking.
 */
public class DeviceStatusInfoActivity extends BaseActivity {
    public void goBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_status_info);
        Subscription subscription = RouterManager.getInstance().getRouterById(routerId).getSubscription();
        findViewById(R.id.pausedStatusTv).setVisibility(subscription.isParentalControlSubscribed() ? View.VISIBLE : View.GONE);
        findViewById(R.id.blockedStatusTv).setVisibility(subscription.isDeviceBlock() ? View.VISIBLE : View.GONE);
    }
}
