package com.zenrivio.shp.router;

import com.android.volley.Request;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.AnalyticsReporter;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the list of devices of a router.
 */
public final class DeviceList extends ApiRequest {

    /**
     * The live list returned by getDevices. Callers that change it change this object's state.
     */
    private final List<Device> devices = new ArrayList<Device>();

    /**
     * Read and written only while holding the DeviceList.class lock, by getInstance and
     * clearInstance.
     */
    private static DeviceList instance;

    DeviceList(String profileId) {
        this.profileId = profileId;
    }

    /**
     * Returns the position of the first device whose id matches, or -1 when none does.
     */
    private int indexOf(String deviceId, List<Device> deviceList) {
        int loop = -1;
        int eachDevice = -1;
        for (Device eachItem : deviceList) {
            loop++;
            if (eachItem.getId().equals(deviceId)) {
                eachDevice = loop;
                break;
            }
        }
        return eachDevice;
    }

    /**
     * Returns the device list of the active router, or the last one
     * obtained when there is no active router.
     *
     * @return the devicelist that contains all available devices.
     */
    @Deprecated
    public synchronized static DeviceList getInstance() {
        // Takes the active router's device list when there is one. Otherwise it returns the last
        // list stored, which is null after clearInstance or before any router was active.
        if (RouterManager.getInstance().activeRouter != null) {
            instance = RouterManager.getInstance().activeRouter.getDeviceList();
        }
        return instance;
    }

    private void removeById(String id) {
        // Removes only the first match. An unknown id changes nothing.
        int index = indexOf(id, getDevices());
        if (index >= 0 && index < getDevices().size()) {
            getDevices().remove(index);
        }
    }

    /**
     * Contacts the service only when the cached data has expired. Otherwise the current list is
     * reported as success.
     */
    public void refresh(final ResultListener callback) {
        if (!ensureInitialized(callback)) return;
        if (isExpired()) {
            super.fetch(new ResultListener() {
                @Override
                public void onSuccess() {
                    // The timestamp and the "cached_devices" copy are refreshed only after a
                    // successful parse.
                    lastUpdateTime = System.currentTimeMillis();
                    cacheResponse("cached_devices");
                    notifySuccess(callback);
                }

                @Override
                public void onFailure(SdkException e) {
                    // On failure the last cached copy is reloaded before the error is reported, so
                    // the list still holds earlier data.
                    loadFromCache("cached_devices");
                    notifyFailure(callback, e);
                }
            });
        } else {
            // Called directly here, so callback must not be null on this path.
            callback.onSuccess();
        }
    }

    /**
     * Request to remove a device from the trusted devices list of the router.
     *
     * @param deviceInfo device instance
     * @param callback to perform actions on remove a device from list.
     */
    public void forgetDevice(final Device deviceInfo, final ResultListener callback) {
        // Excluded devices, whether by the system or the user, are rejected with 10012 before any
        // request. The device leaves the local list only after the service confirms.
        if (!ensureInitialized(callback)) return;
        if (deviceInfo.getExclusionStatus() != Device.ExclusionStatus.NOT_EXCLUDED) {
            notifyFailure(callback, new SdkException(10012));
            return;
        }
        sendRequest(Request.Method.DELETE, ShpUrls.forgetDeviceUrl(deviceInfo.getId()),
                null, new ResultListener() {

                    @Override
                    public void onSuccess() {
                        removeById(deviceInfo.getId());
                        notifySuccess(callback);
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("deviceId", deviceInfo.getId());
                        AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "device_forget",
                                "SDK", "Devices",
                                "Device - Forget", null, null, null,
                                profileId, parameters);
                    }


                    @Override
                    public void onFailure(SdkException e) {
                        notifyFailure(callback, e);
                    }
                });
    }

    /**
     * AV Install request. Sends an antivirus install message to the device.
     *
     * @param deviceInfo device instance
     * @param message    message to send to the device
     * @param callback   callback listener that will be notified for outcome
     *                   of the operation.
     */
    public void sendAvMessage(final Device deviceInfo, final String message,
                              final ResultListener callback) {
        // Checks run in order: authentication, AV fingerprinting subscription (10004
        // "NOT_SUBSCRIBED"), then exclusion (10012). A null callback is tolerated on the
        // subscription failure.
        if (!ensureInitialized(callback)) return;
        if (!RouterManager.getInstance().getRouterById(profileId)
                .getSubscription().isAvFingerprinting()) {
            if (callback != null) {
                callback.onFailure(new SdkException(10004,
                        "NOT_SUBSCRIBED"));
            }
            return;
        }
        if (deviceInfo.getExclusionStatus() != Device.ExclusionStatus.NOT_EXCLUDED) {
            notifyFailure(callback, new SdkException(10012));
            return;
        }
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("deviceId", deviceInfo.getId());
        JSONObject body = new JSONObject();
        try {
            body.put("av_message", message);
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
        }
        sendRequest(Request.Method.POST, ShpUrls.AV_MESSAGE_URL + deviceInfo.getId(),
                body, new ResultListener() {
                    @Override
                    public void onSuccess() {
                        // Marked pending locally so callers see the request without waiting for a
                        // refresh.
                        deviceInfo.setAvStatus(
                                Device.AntivirusStatus.AV_INSTALL_PENDING);
                        notifySuccess(callback);
                        AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(),
                                "device_install_mcafee_request_sent", "SDK",
                                "Devices", "Device - Install Examplesoft request sent",
                                new String[]{"AV request sent"}, null, null,
                                profileId, parameters);
                    }


                    @Override
                    public void onFailure(SdkException e) {
                        notifyFailure(callback, e);
                    }
                });
    }

    /**
     * This method will be using to edit devices
     * nick name
     *
     * @param device     device instance
     * @param nickname   user given nick name for device
     * @param deviceType new type of the device
     * @param callback   callback listener
     */
    public void editDevice(Device device, String nickname,
                           Device.DeviceType deviceType,
                           final ResultListener callback) {
        if (!ensureInitialized(callback)) return;
        device.editDevice(nickname, deviceType, callback);
    }

    /**
     * Request to block or unblock a device in the router.
     *
     * @param deviceInfo device instance
     * @param block      true or false whether to block or un-block the device
     * @param callback   callback listener
     */
    public void setBlocked(final Device deviceInfo, final boolean block,
                           final ResultListener callback) {
        // Needs the device-block feature and a device that is not excluded. The flag goes out as
        // the string "1" or "0" and is stored locally as the int 1 or 0 only on success.
        if (!ensureInitialized(callback)) return;
        if (!RouterManager.getInstance().getRouterById(profileId)
                .getSubscription().isDeviceBlock()) {
            if (callback != null) {
                callback.onFailure(new SdkException(10004,
                        "NOT_SUBSCRIBED"));
            }
            return;
        }
        if (deviceInfo.getExclusionStatus() != Device.ExclusionStatus.NOT_EXCLUDED) {
            notifyFailure(callback, new SdkException(10012));
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("is_blocked", block ? "1" : "0");
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }
        sendRequest(Request.Method.PUT, ShpUrls.blockDeviceUrl(deviceInfo.getId()),
                params, new ResultListener() {
                    @Override
                    public void onSuccess() {
                        deviceInfo.setBlocked(block ? 1 : 0);
                        notifySuccess(callback);
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("deviceId", deviceInfo.getId());
                        AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(),
                                (block ? "device_block_on" : "device_block_off"),
                                "SDK", "Devices", (block ? "Device - Block on" : "Device - Block off"),
                                null, null, null, profileId, parameters);
                    }


                    @Override
                    public void onFailure(SdkException e) {
                        // Called directly, so callback must not be null when the request fails.
                        callback.onFailure(e);
                    }
                });
    }

    /**
     * Updates exclusion status of all devices in one call.
     *
     * @param exclusions devices mapped to whether they should be excluded
     * @param callback Callback listener implementation to notify
     */
    public void setExclusions(final Map<Device, Boolean> exclusions,
                              final ResultListener callback) {
        // The whole batch is refused with 10013 if any device in the map is system-excluded, even
        // one that would not change. Only devices whose requested state differs from their current
        // state are sent. Example: a NOT_EXCLUDED device mapped to false is skipped, and one
        // mapped to true is sent with "excl" true.
        if (!ensureInitialized(callback)) return;
        if (!RouterManager.getInstance().getRouterById(profileId)
                .getSubscription().isDeviceExclusion()) {
            if (callback != null) {
                callback.onFailure(new SdkException(10004,
                        "NOT_SUBSCRIBED"));
            }
            return;
        }
        JSONArray deviceArray = new JSONArray();
        JSONObject params = new JSONObject();
        for (Map.Entry<Device, Boolean> exclusion : exclusions.entrySet()) {
            if (exclusion.getKey().getExclusionStatus() == Device.ExclusionStatus.SYSTEM_EXCLUDED) {
                notifyFailure(callback, new SdkException(10013));
                return;
            }

            if (exclusion.getValue() != (exclusion.getKey().getExclusionStatus() == Device.ExclusionStatus.USER_EXCLUDED)) {
                JSONObject deviceItem = new JSONObject();
                try {
                    deviceItem.put("id", exclusion.getKey().getId());
                    final boolean status = exclusion.getValue();
                    deviceItem.put("excl", status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                deviceArray.put(deviceItem);
            }
        }
        // Nothing to change, so success is reported without a request.
        if (deviceArray.length() == 0) {
            notifySuccess(callback);
            return;
        }
        try {
            params.put("devices", deviceArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // One map is shared by all events. "deviceId" is overwritten before each device's event is
        // sent.
        final Map<String, String> parameters = new HashMap<String, String>();
        sendRequest(Request.Method.PUT, ShpUrls.exclusionsUrl(), params, new ResultListener() {

            @Override
            public void onSuccess() {
                for (Device device : exclusions.keySet()) {
                    device.setExclusionStatus(exclusions.get(device) ? Device.ExclusionStatus.USER_EXCLUDED : Device.ExclusionStatus.NOT_EXCLUDED);
                }
                refreshRouterCommand();
                notifySuccess(callback);
                for (Device device : exclusions.keySet()) {
                    parameters.put("deviceId", device.getId());
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(),
                            "device_exclusion", "SDK", "Devices", "Devices - Exclusion",
                            new String[]{"success",  "" +  device.getExclusionStatus().ordinal()}, null, null,
                            profileId, parameters);
                }
            }

            @Override
            public void onFailure(SdkException e) {
                callback.onFailure(e);
                for (Device device : exclusions.keySet()) {
                    parameters.put("deviceId", device.getId());
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(),
                            "device_exclusion", "SDK", "Devices", "Devices - Exclusion",
                            new String[]{"failure",  "" +  device.getExclusionStatus().ordinal()}, null, null,
                            profileId, parameters);
                }
            }
        });
    }

    @Override
    protected void parseResponse(JSONObject json) {
        JSONArray jsonDevicesInARouterArray = json.optJSONArray("device_list");
        if (jsonDevicesInARouterArray != null) {
            getDevices().clear();
            int count = jsonDevicesInARouterArray.length();
            for (int loop = 0; loop < count; loop++) {
                JSONObject device = jsonDevicesInARouterArray.optJSONObject(loop);
                // Each device shares this list's profile id.
                Device deviceInfo = new Device(profileId);
                deviceInfo.parseResponse(device);
                devices.add(deviceInfo);
            }
            /**
             * Sorts the devices by last seen time, most recent first.
             */
            Collections.sort(getDevices(), new Comparator<Device>() {
                public int compare(Device d1, Device d2) {
                    return (int) (d2.getLastSeen() - d1.getLastSeen());
                }
            });
        }
    }

    /**
     * The device list is only retrieved, so there is no request body.
     */
    @Override
    protected JSONObject buildBody() {
        return null;
    }

    /**
     * Stops antivirus installation request for the device based on the
     * operation results listened by the result listener instance.
     *
     * @param deviceInfo device instance
     * @param callback   callback listener
     */
    public void stopAvInstall(final Device deviceInfo,
                              final ResultListener callback) {
        // Uses the same gates as sendAvMessage: authentication, AV fingerprinting subscription
        // (10004), and not excluded (10012). On success the device is marked AV_NOT_INSTALLED.
        if (!ensureInitialized(callback)) return;
        if (!RouterManager.getInstance().getRouterById(profileId)
                .getSubscription().isAvFingerprinting()) {
            if (callback != null) {
                callback.onFailure(new SdkException(10004,
                        "NOT_SUBSCRIBED"));
            }
            return;
        }
        if (deviceInfo.getExclusionStatus() != Device.ExclusionStatus.NOT_EXCLUDED) {
            notifyFailure(callback, new SdkException(10012));
            return;
        }
        sendRequest(Request.Method.DELETE,
                ShpUrls.AV_MESSAGE_URL + deviceInfo.getId(), null, new ResultListener() {

                    @Override
                    public void onSuccess() {
                        deviceInfo.setAvStatus(
                                Device.AntivirusStatus.AV_NOT_INSTALLED);
                        notifySuccess(callback);
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("deviceId", deviceInfo.getId());
                        AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(),
                                "device_install_mcafee_request_stop", "SDK",
                                "Devices", "Device - Install Examplesoft request stop",
                                new String[]{"AV request stopped"}, null,
                                null, profileId, params);
                    }


                    @Override
                    public void onFailure(SdkException e) {
                        notifyFailure(callback, e);
                    }
                });
    }

    /**
     * Retrieves the currently saved device instance with the given id.
     *
     * @param deviceId id of the device to be returned
     * @return the device with the given id, or null if there is none
     */
    public Device findById(String deviceId) {
        // Linear search returning the first device with a matching id. Returns null when none
        // matches.
        for (Device device : getDevices()) {
            if (device.getId().equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    @Override
    protected String getUrl() {
        return ShpUrls.DEVICES_URL;
    }

    /**
     * Retrieves the list of devices saved in the router.
     *
     * @return list of device objects
     */
    public List<Device> getDevices() {
        return devices;
    }

    /**
     * Retrieves the list of devices saved in the router excluding which are excluded.
     *
     * @return list of unexcluded device objects
     */
    public List<Device> getUnexcludedDevices() {
        // Returns a new list, so changing it does not affect this object. Both system- and
        // user-excluded devices are left out.
        List<Device> list = new ArrayList<Device>();
        for (Device device : devices) {
            if (device.getExclusionStatus() == Device.ExclusionStatus.NOT_EXCLUDED) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Clears all the devices and invalidate this object.
     *
     * @see DeviceList#invalidate()
     */
    public void clearInstance() {
        // Invalidates before clearing the static reference. The same lock as getInstance guards
        // the reference.
        invalidate();
        synchronized (DeviceList.class) {
            instance = null;
        }
    }

    @Override
    public String toString() {
        return super.toString() + "Trusted: " +
                getDevices().toString();
    }
}
