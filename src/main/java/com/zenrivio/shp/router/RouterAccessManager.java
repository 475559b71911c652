/*
 * Keeps one router's three access-protection rules (remote login, management console on the LAN,
 * and management console on the WAN), each with an enabled flag and, for the first two, a list of
 * device ids. sync checks initialization and the inbound-security subscription, then calls the
 * inherited fetch; parseResponse fills the rules from response objects keyed by the same names the
 * rule types carry. Each AccessRule is an inner class that uses the outer manager's router id,
 * auth token and notify helpers. It sends its own PUT request with a body built from its type, and
 * on success notifies the listener and calls refreshRouterCommand.
 */
package com.zenrivio.shp.router;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.network.AuthJsonRequest;
import com.zenrivio.shp.network.RequestManager;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.AnalyticsReporter;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouterAccessManager extends ApiRequest {
    private AccessRule remoteRule;
    private AccessRule routerLanRule;
    private AccessRule routerWanRule;

    /**
     * All three rules are created here with fixed types, so the getters never return null; the
     * router id comes from the config.
     */
    RouterAccessManager(RouterConfig configMgr) {
        profileId = configMgr.routerId;
        if (remoteRule == null) {
            remoteRule = new AccessRule(RouterAccessManager.AccessRuleType.remoteLogin);
        }
        if (routerLanRule == null) {
            routerLanRule = new AccessRule(RouterAccessManager.AccessRuleType.routerLANAccess);
        }
        if (routerWanRule == null) {
            routerWanRule = new AccessRule(RouterAccessManager.AccessRuleType.routerWANAccess);
        }
    }

    @Override
    protected String getUrl() {
        return ShpUrls.getAccessRulesUrl();
    }

    public AccessRule getRouterLanRule() {
        return routerLanRule;
    }

    public void sync(final ResultListener listener) {
        if(!ensureInitialized(listener)) {
            Logger.logWarning("sdk not init");
            return;
        }

        // Access rules are gated by the inbound-security subscription, not the parental-control
        // one.
        if(!RouterManager.getInstance().getRouterById(profileId).getSubscription().isInboundSecurity()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        super.fetch(listener);
    }

    @Override
    protected void parseResponse(JSONObject response) throws JSONException {
        JSONObject object = response.optJSONObject("remote_access");
        // optInt gives 0 when status is missing, and setStatus treats anything other than 1 as
        // disabled.
        remoteRule.setStatus(object.optInt("status"));
        ArrayList<String> devices = getRemoteRule().getDevices();
        // The list is cleared and refilled in place, so a list obtained earlier from getDevices
        // shows the new ids.
        devices.clear();
        JSONArray deviceJson = object.optJSONArray("devices");
        if(deviceJson != null && deviceJson.length() > 0) {
            for (int i=0; i<deviceJson.length(); i++) {
                devices.add(deviceJson.getString(i));
            }
        }

        JSONObject objectWan = response.optJSONObject("mgmt_console_wan");
        // The WAN rule gets only a status; its device list is never filled here.
        routerWanRule.setStatus(objectWan.optInt("status"));

        JSONObject objectLan = response.optJSONObject("mgmt_console_lan");
        routerLanRule.setStatus(objectLan.optInt("status"));
        devices = routerLanRule.getDevices();
        devices.clear();
        deviceJson = objectLan.optJSONArray("devices");
        if(deviceJson != null && deviceJson.length() > 0) {
            for (int i=0; i<deviceJson.length(); i++) {
                devices.add(deviceJson.getString(i));
            }
        }
    }

    @Override
    protected JSONObject buildBody() {
        // Returns null, unlike ParentalControlManager, which returns an empty object.
        return null;
    }

    public AccessRule getRouterWanRule() {
        return routerWanRule;
    }

    public AccessRule getRemoteRule() {
        return remoteRule;
    }

    /**
     * toString returns the wire name, which the rules use as the "rule" value in request bodies
     * and as their switch keys.
     */
    private enum AccessRuleType
    {
        remoteLogin("remote_access"),
        routerLANAccess("mgmt_console_lan"),
        routerWANAccess("mgmt_console_wan"),
        invalid("invalid");
        private final String value;
        private AccessRuleType(String val) {
            this.value = val;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Non-static, so every rule works against its enclosing manager's router id, token and
     * listener helpers.
     */
    public class AccessRule {
        /**
         * The invalid default is always replaced in the private constructor.
         */
        AccessRuleType ruleType = RouterAccessManager.AccessRuleType.invalid;
        private ArrayList<String> devices;
        private boolean enabled;
        private AccessRule(AccessRuleType type) {
            ruleType = type;
            devices = new ArrayList<String>();
        }

        /**
         * The parameter hides the field, so the body comes from the passed Device list, not from
         * the stored ids. With two devices on the LAN rule it is
         * {"rule":"mgmt_console_lan","devices":[id1,id2]}.
         */
        private JSONObject buildDevicesJson(final List<Device> devices) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("rule", ruleType.toString());
                JSONArray deviceArr = new JSONArray();
                for (int i=0; i<devices.size(); i++) {
                    deviceArr.put(i, devices.get(i).getId());
                }
                obj.put("devices", deviceArr);
            } catch (JSONException e) {
                Logger.logErrorException(e);
            }

            return obj;
        }

        /**
         * Produces, for example, {"rule":"remote_access","status":1} when enable is true, and
         * status 0 otherwise.
         */
        private JSONObject buildStatusJson(final boolean enable) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("rule", ruleType.toString());
                obj.put("status", enable ? 1 : 0);
            } catch (JSONException e) {
                Logger.logErrorException(e);
            }

            return obj;
        }

        void setStatus(int status) {
            this.enabled = status == 1;
        }

        /**
         * The WAN rule is refused with 10009, and a single excluded device rejects the whole list
         * with 10012 before any analytics or request is sent.
         */
        public void updateDevices(final List<Device> devices, final ResultListener listener) {
            if(!ensureInitialized(listener))
                return;

            if(!RouterManager.getInstance().getRouterById(profileId).getSubscription().isInboundSecurity()) {
                notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
                return;
            }

            if(ruleType == RouterAccessManager.AccessRuleType.routerWANAccess) {
                notifyFailure(listener, new SdkException(10009, "INVALID_OPERATION"));
                return;
            }

            for (int i=0; i<devices.size(); i++) {
                if(devices.get(i).getExclusionStatus() != Device.ExclusionStatus.NOT_EXCLUDED) {
                    notifyFailure(listener, new SdkException(10012));
                    return;
                }
            }

            // One map is reused, with deviceId overwritten for each device, so one event is sent
            // per device; the WAN case is absent because it was rejected above.
            final Map<String, String> params = new HashMap<>();
            switch (ruleType.toString()) {
                case "mgmt_console_lan":
                    for (Device device : devices) {
                        params.put("deviceId", device.getId());
                        AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "router_access_protection__lan_change_status_of_devices", "SDK", "Advance Network controls",
                                "status of devices in Router access protection LAN", null, null, null, profileId, params);
                    }
                    break;
                case "remote_access":
                    for (Device device : devices) {
                        params.put("deviceId", device.getId());
                        AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "remote_access_protection_change_status_of_devices", "SDK", "Advance Network controls",
                                "status of devices in Remote access protection", null, null, null, profileId, params);
                    }
                    break;
            }

            // On success the rule's stored device ids are left unchanged; only the listener is
            // notified and refreshRouterCommand runs.
            RequestManager.addToQueue(new AuthJsonRequest(Request.Method.PUT, ShpUrls.getAccessRuleDevicesUrl(), buildDevicesJson(devices), getAuthToken(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    notifySuccess(listener);
                    refreshRouterCommand();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    notifyFailure(listener, (SdkException) error);
                }
            }));
        }

        /**
         * The analytics event is sent before the request, so it records every attempt whatever the
         * outcome.
         */
        public void updateStatus(final boolean enabled, final ResultListener listener) {
            if(!ensureInitialized(listener))
                return;

            if(!RouterManager.getInstance().getRouterById(profileId).getSubscription().isInboundSecurity()) {
                notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
                return;
            }

            switch (ruleType.toString()){
                case "mgmt_console_wan":
                    AnalyticsReporter.sendEvent(ShpSdk.getContext(), "router_access_protection_wan_status", "SDK", "Advance Network controls", "Change staus of Router access protection WAN", new String[]{""+enabled}, null, null, profileId);
                    break;
                case "mgmt_console_lan":
                    AnalyticsReporter.sendEvent(ShpSdk.getContext(), "router_access_protection_lan_status", "SDK", "Advance Network controls", "Change status of Router access protection LAN", new String[]{""+enabled}, null, null, profileId);
                    break;
                case "remote_access":
                    AnalyticsReporter.sendEvent(ShpSdk.getContext(), "remote_access_protection_status", "SDK", "Advance Network controls", "Change status of Remote access protection", new String[]{""+enabled}, null, null, profileId);
                    break;
            }

            RequestManager.addToQueue(new AuthJsonRequest(Request.Method.PUT, ShpUrls.getAccessRuleStatusUrl(), buildStatusJson(enabled),
                    getAuthToken(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The local flag changes only after the server accepts the new status, using
                    // the same 1/0 mapping as the request body.
                    setStatus(enabled ? 1 : 0);
                    notifySuccess(listener);
                    refreshRouterCommand();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    notifyFailure(listener, (SdkException) error);
                }
            }));
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Returns the live list that parseResponse clears and refills.
         */
        public ArrayList<String> getDevices() {
            return devices;
        }
    }
}
