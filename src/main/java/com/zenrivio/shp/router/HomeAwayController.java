/*
 * Sends home/away changes for one router, whose id is fixed when the controller is constructed and
 * looked up again through RouterManager on every call. updateDevices checks the subscription and
 * every requested device, then POSTs only the devices whose home/away flag would change, and once
 * the server accepts the POST it rewrites the local flags and sends one analytics event per
 * requested device. setHomeAway PUTs the router-wide mode and stores it on the router config only
 * after the server accepts it, and isActive reads that stored value. The ApiRequest hooks stay
 * empty because both requests are built inline.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAwayController extends ApiRequest {

    /**
     * Binds to whichever router is active at construction time; switching the active router later
     * does not retarget this controller.
     */
    @Deprecated
    public HomeAwayController() {
        this.profileId = RouterManager.getInstance().activeRouter.routerId;
    }

    HomeAwayController(RouterConfig router) {
        this.profileId = router.routerId;
    }

    /**
     * homeAwayDevices is the complete desired set, so any device left out is switched off.
     * Example: devices A, B and C with only A on, and a list of [B], gives a payload of A=false
     * and B=true, and C is not sent.
     */
    public void updateDevices(final List<String> homeAwayDevices, final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if (!RouterManager.getInstance().getRouterById(profileId).getSubscription().isHomeAway()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        DeviceList deviceList = RouterManager.getInstance().getRouterById(profileId).getDeviceList();
        // Validation is all-or-nothing and runs before any request: the first unknown id fails
        // with 10002, and the first device that is not NOT_EXCLUDED fails with 10012. An empty
        // list passes and turns every device off.
        for (String deviceId : homeAwayDevices) {
            Device device = deviceList.findById(deviceId);
            if (null == device) {
                notifyFailure(listener, new SdkException(10002));
                return;
            }

            if (device.getExclusionStatus() != Device.ExclusionStatus.NOT_EXCLUDED) {
                notifyFailure(listener, new SdkException(10012));
                return;
            }
        }

        JSONArray devicesJsonArray = new JSONArray();
        for (Device device : deviceList.getDevices()) {
            // A duplicate id in the list changes nothing, because only membership is tested.
            boolean newHomeAwayStatus = homeAwayDevices.contains(device.getId());
            if (device.isHomeAway() != newHomeAwayStatus) {
                JSONObject deviceJson = new JSONObject();
                try {
                    deviceJson.put("device_id", device.getId());
                    deviceJson.put("status", newHomeAwayStatus);
                } catch (JSONException e) {
                    e.printStackTrace();//Ignore
                }
                devicesJsonArray.put(deviceJson);
            }
        }

        // If no device's flag differs, the array is empty and the POST is still sent.
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("home_away_status", devicesJsonArray);
        } catch (JSONException e) {
            e.printStackTrace(); //Ignore
        }

        AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST, ShpUrls.homeAwayDevicesUrl, requestBody, getAuthToken(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Local flags change only after the server accepts the POST, and they are applied
                // to the router's current device list, re-read at response time rather than the
                // list that was validated.
                for (Device device : RouterManager.getInstance().getRouterById(profileId).getDeviceList().getDevices()) {

                    device.setHomeAway(homeAwayDevices.contains(device.getId()));
                }

                notifySuccess(listener);

                Map<String,String> paramValues = new HashMap<>();
                // One event is sent per requested id. The same map is reused, and its deviceId
                // entry is overwritten before each send.
                for (String deviceId : homeAwayDevices) {
                    paramValues.put("deviceId", deviceId);
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "home_away_add_devices", "SDK", "Home Away", "Add devices In Home Away", null, null,
                            "in SDK when the device list is updated for home_away", profileId, paramValues);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                notifyFailure(listener, (SdkException)volleyError);
            }
        });

        RequestManager.addToQueue(request);
    }


    /**
     * Switches the router-wide mode. Unlike updateDevices, it does no per-device checks, only the
     * init and subscription checks.
     */
    public void setHomeAway(final boolean enabled, final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if (!RouterManager.getInstance().getRouterById(profileId).getSubscription().isHomeAway()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("home_away", enabled);
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }

        AuthJsonRequest request = new AuthJsonRequest(Request.Method.PUT, ShpUrls.homeAwayUrl, requestBody, getAuthToken(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Stored only after the server confirms, so isActive reports the server-accepted
                // mode, not the requested one.
                RouterManager.getInstance().getRouterById(profileId).homeAway = enabled;
                notifySuccess(listener);
                // The enabled flag is sent as the string "true" or "false".
                AnalyticsReporter.sendEvent(ShpSdk.getContext(), "home_away_status", "SDK", "Home Away",
                        "In SDK when the change home away mode is called", new String[]{"" + enabled}, null,
                        "In SDK when the change home away mode is called", profileId);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                notifyFailure(listener, (SdkException)volleyError);
            }
        });

        RequestManager.addToQueue(request);
    }


    /**
     * These hooks are unused here because both requests supply their own URL, body and callbacks.
     */
    @Override
    protected void parseResponse(JSONObject response) {

    }

    @Override
    protected JSONObject buildBody() {
        return null;
    }

    @Override
    protected String getUrl() {
        return null;
    }

    /**
     * Reads the cached flag set by setHomeAway; no network call is made.
     */
    public boolean isActive() {
        return RouterManager.getInstance().getRouterById(profileId).homeAway;
    }
}
