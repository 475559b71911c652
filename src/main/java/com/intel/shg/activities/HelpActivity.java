package com.intel.shg.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.arris.securehomeplatform.R;
import com.intel.shg.fragments.SupportFragment;

public class HelpActivity extends BaseActivity {

    public void onBackKeyPressed(View view) {
        finish();
    }

    /**
     * Adds SupportFragment under the tag "help", passing the router id and fromRouterResetScreen
     * set to true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = SupportFragment.newInstance();
            Bundle args = new Bundle();
            args.putBoolean("fromRouterResetScreen", true);
            args.putString("routerId", routerId);
            fragment.setArguments(args);
            ft.add(R.id.container, fragment, "help");
            ft.commit();
        }
    }
}
