/*
 * Shows a profile's domain exceptions in a three-tab pager and applies the rows' allow/block and
 * delete actions to that profile. The pager adapter builds each tab with a shared argument Bundle.
 * It records whichever fragment instance is live for each position in the three fields, so the
 * getters and refreshTabs reach the tabs that exist now. Both row actions show a progress dialog,
 * call the profile with one shared result listener, and that listener refreshes every live tab, on
 * success or failure.
 */
package com.intel.shg.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.adapters.DomainExceptionAdapter;
import com.intel.shg.fragments.AllExceptionsFragment;
import com.intel.shg.fragments.AllowedExceptionsFragment;
import com.intel.shg.fragments.BlockedExceptionsFragment;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.ParentalControl;
import com.zenrivio.shp.router.UrlRule;

/**
 * A profile's domain exceptions in three tabs, all, allowed and blocked, each a fragment with the
 * arguments profile_id and routerId. The pager keeps only the tabs next to the shown one, so a tab
 * refreshes its live siblings through the getters; the rows' allow/block switch and delete act on
 * the profile here.
 */
public class DomainExceptionsActivity extends BaseActivity implements DomainExceptionAdapter.DomainActionListener {
    /**
     * Each field holds the last instance the pager instantiated for its position; it stays null
     * until that tab is first built.
     */
    private AllExceptionsFragment allFragment;
    private AllowedExceptionsFragment allowedFragment;
    private BlockedExceptionsFragment blockedFragment;
    private ParentalControl profile;

    /**
     * The profile id travels under "profile_id" and is read back in onCreate; onCreate takes the
     * router id from the inherited routerId field, not from this extra directly.
     */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain_exceptions);
        // One Bundle object is passed to every tab's setArguments, so all three tabs see the same
        // profile_id and routerId.
        final Bundle args = new Bundle();
        args.putString("profile_id", getIntent().getStringExtra("profile_id"));
        args.putString("routerId", routerId);
        // Looked up once here; onDomainDelete and onDomainToggled act on this object for the rest
        // of the activity's life.
        profile = SHGApplication.getRouterSession(routerId).profiles.findProfileById(args.getString("profile_id"));
        final String[] titles = getResources().getStringArray(R.array.domain_exception_tabs);
        ViewPager pager = findViewById(R.id.domainPager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is all, 1 allowed, and any other position blocked.
                Fragment fragment = position == 0 ? AllExceptionsFragment.newInstance()
                        : position == 1 ? AllowedExceptionsFragment.newInstance() : BlockedExceptionsFragment.newInstance();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public Object instantiateItem(android.view.ViewGroup container, int position) {
                // The superclass returns the fragment the FragmentManager already holds for this
                // position (for example after the activity is recreated) and calls getItem only
                // when there is none, so recording the result here catches both cases.
                Object fragment = super.instantiateItem(container, position);
                if (position == 0) {
                    allFragment = (AllExceptionsFragment) fragment;
                } else if (position == 1) {
                    allowedFragment = (AllowedExceptionsFragment) fragment;
                } else {
                    blockedFragment = (BlockedExceptionsFragment) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                // The tab count comes from the titles array; a fourth title would give a fourth
                // tab built as a blocked tab.
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.domainTabs)).setupWithViewPager(pager);
    }

    /** Every tab shows the profile's list again (a tab the pager has let go builds it anew when shown). */
    private void refreshTabs() {
        // Both result paths come through here, so the progress dialog shown by the row actions is
        // always closed first.
        hideProgressDialog();
        if (allFragment != null) {
            allFragment.refresh();
        }
        if (allowedFragment != null) {
            allowedFragment.refresh();
        }
        if (blockedFragment != null) {
            blockedFragment.refresh();
        }
    }

    /**
     * A single listener serves delete and toggle; the wasDestroyed checks stop it from touching
     * views after the activity has gone.
     */
    private final ApiRequest.ResultListener refreshOnResult = new ApiRequest.ResultListener() {
        @Override
        public void onSuccess() {
            if (!wasDestroyed()) {
                refreshTabs();
            }
        }

        @Override
        public void onFailure(SdkException error) {
            if (!wasDestroyed()) {
                // Tabs are redrawn from the profile's list even on failure, before the error is
                // shown.
                refreshTabs();
                showErrorMessage(error, null, getString(R.string.msg_fail), false, false);
            }
        }
    };

    @Override
    public void onDomainDelete(UrlRule domain) {
        showProgressDialog();
        profile.deleteDomain(domain, refreshOnResult);
    }

    @Override
    public void onDomainToggled(UrlRule urlRule, boolean isChecked) {
        showProgressDialog();
        // A checked switch maps to ALLOWED and an unchecked one to BLOCKED.
        profile.editDomainAccess(urlRule, isChecked ? UrlRule.UrlStatus.ALLOWED : UrlRule.UrlStatus.BLOCKED, refreshOnResult);
    }

    /**
     * Takes a View so it can be bound as a click handler; it only closes the screen.
     */
    public void goBack(View view) {
        finish();
    }
}
