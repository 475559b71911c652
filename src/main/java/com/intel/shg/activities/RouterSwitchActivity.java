/*
 * Lists every router known to RouterManager by name and switches the app to the one tapped. The
 * names are added in the same order as RouterManager.routers, so a list position maps straight
 * back to its RouterConfig. Picking the current router only reopens the main screen; picking
 * another stores it as the selected router and restarts MainActivity in a new task. Each tap is
 * reported to analytics.
 */
package com.intel.shg.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.arris.securehomeplatform.R;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.notification.AppLogger;
import com.intel.shg.prefs.SecureStore;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouterSwitchActivity extends BaseActivity {
    /**
     * Takes a View, so it does not override Activity.onBackPressed; the system back key keeps its
     * default behaviour.
     */
    public void onBackPressed(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_switch);
        final ListView listView = findViewById(R.id.router_list);
        final RouterManager routerManager = RouterManager.getInstance();
        List<String> contexts = new ArrayList<>();
        // With no routers there is nothing to choose, so the screen logs a warning and closes.
        if (routerManager.routers.size() == 0) {
            AppLogger.logWarning("router context list size is zero");
            finish();
            return;
        }
        final List<RouterConfig> routers = routerManager.routers;
        for (final RouterConfig rout : routers) {
            String routerName = rout.getRouterName();
            // One router without a name closes the screen before any list is shown.
            if (routerName == null) {
                finish();
                return;
            }
            contexts.add(routerName);
        }
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(RouterSwitchActivity.this, R.layout.simple_list_item, contexts);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RouterConfig context = routers.get(position);
                Intent mainActivity;
                // routerId holds the router currently in use; choosing it again opens MainActivity
                // with no extras or flags.
                if (context.getRouterId().equals(routerId)) {
                    mainActivity = new Intent(RouterSwitchActivity.this, MainActivity.class);
                } else {
                    // The chosen id is stored under "selected_router_id" before MainActivity is
                    // restarted in a cleared task with that id as an extra.
                    SecureStore.getInstance(RouterSwitchActivity.this).putEncrypted("selected_router_id", context.getRouterId());
                    mainActivity = new Intent(RouterSwitchActivity.this, MainActivity.class);
                    mainActivity.putExtra("routerId", context.getRouterId());
                    mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(mainActivity);
                Map<String, String> secRouterId = new HashMap<String, String>();
                secRouterId.put("secRouterId", context.getRouterId());
                // routerId is not changed in this activity, so the label records the router
                // switched from, while the secRouterId dimension holds the one switched to.
                AnalyticsReporter.trackEvent(RouterSwitchActivity.this,
                        "router_switching",
                        "Application",
                        "Multi Router",
                        "When the user switch the router",
                        new String[]{"Success"},
                        "Switch Router View",
                        "When the user switch the router",
                        routerId, secRouterId);
            }
        });
    }
}
