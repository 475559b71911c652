/*
 * Shows the reset message for the router named in the "routerName" extra, with a help link and a
 * done button. Done decides the next screen from how many routers RouterManager still holds. With
 * none it opens email verification and closes this screen, and with one it selects that router and
 * restarts on the main screen. With several it opens RouterSwitchDialog so the user can pick.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.prefs.SecureStore;
import com.intel.shg.views.RouterSwitchDialog;
import com.zenrivio.shp.router.RouterManager;

import java.util.HashMap;
import java.util.Map;

public class RouterResetActivity extends BaseActivity {
    /**
     * Only reached from Done when at least one router exists, so get(0) always has an entry. A
     * single remaining router becomes the selection: routerId is overwritten, stored encrypted
     * under "selected_router_id", reported with the old id as the label and the new one as the
     * secRouterId dimension, and MainActivity starts in a cleared task carrying the new id.
     */
    private void switchRouter() {
        if (RouterManager.getInstance().routers.size() > 1) {
            new RouterSwitchDialog(RouterResetActivity.this, true, routerId, 3).show();
        } else {
            // Saved before routerId is replaced so analytics can report which router was switched
            // from.
            String initRouterId = routerId;
            routerId = RouterManager.getInstance().routers.get(0).getRouterId();
            SecureStore.getInstance(this).putEncrypted("selected_router_id", routerId);
            Map<String, String> dimension1 = new HashMap<String, String>();
            dimension1.put("secRouterId", routerId);
            AnalyticsReporter.trackEvent(this,
                    "router_switching",
                    "Application",
                    "Multi Router",
                    "When the user switch the router",
                    new String[]{"Success"},
                    "Soft Reset",
                    "When the user switch the router",
                    initRouterId, dimension1);
            Intent mainActivity = new Intent(RouterResetActivity.this, MainActivity.class);
            mainActivity.putExtra("routerId", routerId);
            // Clearing the task removes this activity and every screen below it from the back
            // stack.
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainActivity);
        }
    }

    @Override
    public void onBackPressed() {
        // Back just closes this screen without running the Done logic.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_reset);
        // Falls back to an empty name when the extra is missing, so both format strings still get
        // an argument.
        String name = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("routerName")) {
            name = extras.getString("routerName");
        }
        TextView title = findViewById(R.id.title);
        title.setText(String.format(getString(R.string.router_reset_title), name));
        TextView description = findViewById(R.id.resetDescription);
        description.setText(String.format(getString(R.string.router_reset_msg), name));
        // Help is opened for the same routerId this screen was started with.
        findViewById(R.id.tvHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RouterResetActivity.this, HelpActivity.class);
                intent.putExtra("routerId", routerId);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RouterManager.getInstance().routers.size() == 0) {
                    openEmailVerification();
                    finish();
                } else {
                    switchRouter();
                }
            }
        });
    }
}
