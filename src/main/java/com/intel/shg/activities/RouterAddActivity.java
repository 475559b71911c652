/*
 * Inflates the add-router layout and hands its root view to a RouterAssociationView, whose
 * connection flow starts as soon as the activity is created.
 */
package com.intel.shg.activities;

import android.os.Bundle;
import android.view.View;

import com.arris.securehomeplatform.R;
import com.intel.shg.views.RouterAssociationView;

/**
 * Shows the view for adding a router.
 */
public class RouterAddActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_add);
        View rootView = findViewById(R.id.addRouterView);
        new RouterAssociationView(this,rootView).startConnect();
    }

}
