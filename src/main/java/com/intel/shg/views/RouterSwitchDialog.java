/*
 * Shows the RouterManager's routers as a plain list inside an AlertDialog. A tap on row n takes
 * the nth router of the same list and saves its id, encrypted, under "selected_router_id". It then
 * reports the switch to analytics, closes the dialog and relaunches MainActivity in a fresh task
 * with that id as the "routerId" extra.
 */
package com.intel.shg.views;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.arris.securehomeplatform.R;
import com.intel.shg.activities.MainActivity;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.prefs.SecureStore;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the account's routers; picking one stores it as the selected router and restarts the
 * main screen on it. cancelable says whether the list may be closed without a pick; source tells
 * the analytics where the switch came from (0 the hard-reset notice, 3 the after-reset screen).
 */
public class RouterSwitchDialog extends AlertDialog {

    /**
     * routerId is the router in use before the switch; it is only passed to analytics, as the
     * router switched from.
     */
    public RouterSwitchDialog(final Context context, boolean cancelable, final String routerId, final int source) {
        super(context);
        setCancelable(cancelable);
        setTitle(R.string.switch_router_view);
        final List<RouterConfig> routers = RouterManager.getInstance().routers;
        // Names are built in list order, so a row's position is also that router's index in
        // routers.
        String[] names = new String[routers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = routers.get(i).getRouterName();
        }
        ListView list = new ListView(context);
        list.setId(R.id.router_list);
        list.setAdapter(new ArrayAdapter<>(context, R.layout.simple_list_item, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RouterConfig router = routers.get(position);
                // Saved before the restart, so the stored selection already names the new router
                // when MainActivity starts.
                SecureStore.getInstance(context).putEncrypted("selected_router_id", router.getRouterId());
                Map<String, String> secRouterId = new HashMap<String, String>();
                // The new router's id goes to analytics as "secRouterId", beside the old routerId
                // passed below.
                secRouterId.put("secRouterId", router.getRouterId());
                AnalyticsReporter.trackEvent(context, "router_switching", "Application", "Multi Router",
                        "When the user switch the router", new String[]{"Success", String.valueOf(source)},
                        "Switch Router View", "When the user switch the router", routerId, secRouterId);
                dismiss();
                // NEW_TASK lets a non-Activity context start the activity, and with CLEAR_TASK
                // every activity of the old task is finished, so the main screen starts over on
                // the new router.
                context.startActivity(new Intent(context, MainActivity.class).putExtra("routerId", router.getRouterId())
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });
        setView(list);
    }
}
