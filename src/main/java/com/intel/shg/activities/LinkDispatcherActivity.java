package com.intel.shg.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.intel.shg.SHGApplication;

/**
 * This activity hands incoming links to the application for routing.
 */
public class LinkDispatcherActivity extends BaseActivity {
    /* Handle an incoming intent. */
    public void handleIntent(Intent intent) {
        // An intent with no data has nothing to route, so the activity just closes.
        Uri uri = intent.getData();
        if (uri == null) {
            finish();
            return;
        }

        // Assumes the application class is SHGApplication; any other class fails this cast.
        SHGApplication app = (SHGApplication) getApplication();
        app.handleUrl(this, uri);

        /* Once the link has been handed over, we no longer need this activity. */
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Hide the status bar while dispatching.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        /* Start handling the incoming intent. */
        handleIntent(getIntent());
    }
}
