package com.intel.shg.activities;

import android.content.Context;
import android.content.Intent;

import com.intel.shg.fragments.AllExceptionsFragment;
import com.intel.shg.fragments.AllowedExceptionsFragment;
import com.intel.shg.fragments.BlockedExceptionsFragment;

/**
 * A profile's domain exceptions in three tabs, all, allowed and blocked (issue 10 gives it its
 * content); each tab refreshes its siblings through the getters.
 */
public class DomainExceptionsActivity extends BaseActivity {
    private AllExceptionsFragment allFragment;
    private AllowedExceptionsFragment allowedFragment;
    private BlockedExceptionsFragment blockedFragment;

    public static void launch(Context context, String profileId, String routerId) {
        context.startActivity(new Intent(context, DomainExceptionsActivity.class)
                .putExtra("profile_id", profileId).putExtra("routerId", routerId));
    }

    public AllExceptionsFragment getAllFragment() {
        return allFragment;
    }

    public AllowedExceptionsFragment getAllowedFragment() {
        return allowedFragment;
    }

    public BlockedExceptionsFragment getBlockedFragment() {
        return blockedFragment;
    }
}
