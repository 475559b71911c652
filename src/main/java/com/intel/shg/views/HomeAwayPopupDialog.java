/*
 * Pop-up that offers Home Away setup for one router. onCreate inflates the layout, wires the close
 * and setup buttons and logs an analytics event. Close just dismisses. Setup dismisses and opens
 * the Home Away device list for routerId, with an extra marking it as launched from setup.
 */
package com.intel.shg.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.arris.securehomeplatform.R;
import com.intel.shg.activities.HomeAwayDeviceListActivity;
import com.intel.shg.analytics.AnalyticsReporter;

public class HomeAwayPopupDialog extends AlertDialog implements View.OnClickListener {

    private Button closeButton, setupButton;
    private Context context;
    private String routerId;

    public HomeAwayPopupDialog(Context context, String routerId) {
        super(context);
        this.context = context;
        this.routerId = routerId;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == closeButton.getId()) {
            dismiss();
            return;
        }
        if (v.getId() == setupButton.getId()) {
            dismiss();
            Intent intent = new Intent(context, HomeAwayDeviceListActivity.class);
            intent.putExtra("routerId", routerId);
            intent.putExtra("launch_from_setup", true);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homeaway_popup_dialog);
        closeButton = findViewById(R.id.btnClose);
        setupButton = findViewById(R.id.btnSetup);

        // Lets the back button close the pop-up.
        setCancelable(true);
        closeButton.setOnClickListener(this);
        setupButton.setOnClickListener(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Runs in onCreate, which Android calls once per dialog instance on its first show, so
        // showing the same instance again logs nothing new.
        AnalyticsReporter.trackEvent(context, "home_away_pop_up", "Application",
                "Home Away", "Home Away button tapped in app",
                null, "Home Away", null, routerId);

    }
}
