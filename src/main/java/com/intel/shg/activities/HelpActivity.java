package com.intel.shg.activities;

import android.os.Bundle;
import android.support.v4.app.j;
import android.support.v4.app.u;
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

        u ft = getSupportFragmentManager().a();
        j fragment = SupportFragment.newInstance();
        Bundle args = new Bundle();
        args.putBoolean("fromRouterResetScreen", true);
        args.putString("routerId", routerId);
        fragment.setArguments(args);
        ft.a(R.id.container, fragment, "help");
        ft.c();
    }
}
