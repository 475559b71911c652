/*
 * Caches which device is assigned to which profile and keeps that cache in step with the
 * device-assignments endpoint. refresh pulls the list through the inherited fetch, which feeds
 * parseResponse, and falls back to the stored copy when the request fails. addDevices and
 * removeDevice send their own POST or DELETE and only change the local list after the server
 * reports success. The lookups read that shared list, and getDevicesForProfile also reads the
 * router's device list, so results depend on refresh having run first.
 */
package com.zenrivio.shp.router;

import com.android.volley.Request;
import com.zenrivio.shp.ShpSdk;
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

/**
 * This class caches device-to-profile assignments. Device and profile ids are compared with
 * getId(), ignoring case.
 */
class DeviceAssignments extends ApiRequest {
    /**
     * Local copy of the assignments. Each entry pairs a device id with a profile id and an enabled
     * flag. It is filled by parseResponse and changed by addDevices and removeDevice.
     */
    private final List<Assignment> assignments = new ArrayList<>();

    /**
     * The value goes into the inherited profileId field. getDevicesForProfile passes that field to
     * getRouterById, and every analytics event sends it.
     */
    DeviceAssignments(final String profileId) {
        this.profileId = profileId;
    }

    /**
     * Scans the whole list without stopping early, so if a device id appears more than once the
     * last match wins. It returns null when the device has no assignment.
     */
    String getProfileIdForDevice(Device device) {
        String profileId = null;
        for (Assignment assignment : assignments) {
            if (assignment.deviceId.equalsIgnoreCase(device.getId())) {
                profileId = assignment.profileId;
            }
        }

        return profileId;
    }

    /**
     * For each assignment of the profile, it looks for a device with that id in the router's
     * current device list. Devices that are assigned but absent from that list are left out. A
     * device listed twice in the assignments is added twice.
     */
    List<Device> getDevicesForProfile(final ParentalControl profile) {
        List<Device> devicesResult = new ArrayList<>();
        for (Assignment assignment : assignments) {
            if (assignment.profileId.equalsIgnoreCase(profile.getId())) {
                String deviceId = assignment.deviceId;
                RouterConfig router = RouterManager.getInstance().getRouterById(profileId);
                List<Device> availableDevices = router.getDeviceList().getDevices();
                for (Device device : availableDevices) {
                    if (device.getId().equalsIgnoreCase(deviceId)) {
                        devicesResult.add(device);
                    }
                }

            }
        }

        return devicesResult;
    }

    void refresh(final ResultListener listener) {
        // When the cache is still fresh, it reports success at once and sends no request.
        if (this.isExpired()) {
            super.fetch(new ResultListener() {
                @Override
                public void onSuccess() {
                    // Setting the timestamp before caching restarts the expiry window. The next
                    // refresh then reuses the data instead of fetching again.
                    DeviceAssignments.this.lastUpdateTime = System.currentTimeMillis();
                    DeviceAssignments.this.cacheResponse("cached_device_assignment");
                    DeviceAssignments.this.notifySuccess(listener);
                }

                @Override
                public void onFailure(SdkException error) {
                    // Restores the last cached response, so lookups still have data after a failed
                    // fetch. The listener still gets the error.
                    DeviceAssignments.this.loadFromCache("cached_device_assignment");
                    DeviceAssignments.this.notifyFailure(listener, error);
                }
            });
        } else {
            notifySuccess(listener);
        }
    }

    void removeDevice(final ParentalControl parentalControl, final Device device, final ResultListener listener) {
        final Map<String, String> analyticsMap = new HashMap<String, String>();
        analyticsMap.put("deviceId", device.getId());
        analyticsMap.put("profileId", parentalControl.getId());
        // The DELETE path is the base URL followed by /profileId/deviceId, for example base/p1/d7.
        sendRequest(Request.Method.DELETE, getUrl() + "/" + parentalControl.getId() + "/" + device.getId(), null, new ResultListener() {
            @Override
            public void onSuccess() {
                for (Assignment assignment : assignments) {
                    if (assignment.deviceId.equalsIgnoreCase(device.getId())) {
                        // The break is required. Removing from a list inside a for-each loop and
                        // then continuing throws ConcurrentModificationException. Only the first
                        // matching entry is removed.
                        assignments.remove(assignment);
                        break;
                    }
                }
                AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_remove_device", "SDK", "Parental Control",
                        "Parental control - Remove device", new String[]{"Success"}, null, null, profileId, analyticsMap);
                DeviceAssignments.this.notifySuccess(listener);
            }

            @Override
            public void onFailure(SdkException error) {
                DeviceAssignments.this.notifyFailure(listener, error);
                AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_remove_device", "SDK", "Parental Control",
                        "Parental control - Remove device", new String[]{"Failure"}, null, null, profileId, analyticsMap);
            }
        });
    }

    void addDevices(final List<Device> devices, final ParentalControl profile, final boolean enabled, final ResultListener listener) {
        // A null profile counts as success, with no request and no change to the cache.
        if (profile == null) {
            listener.onSuccess();
            return;
        }

        JSONObject data = new JSONObject();
        JSONObject assignment = new JSONObject();
        JSONArray assignmentArray = new JSONArray();
        JSONArray deviceArray = new JSONArray();
        try {
            assignment.put("member_id", profile.getId());
            // Traverse the devices list to add devices.
            int index = 0;
            for (final Device device : devices) {
                // Null entries are skipped both here and in the success and failure loops, so they
                // never reach the request or the cache.
                if (device == null)
                    continue;
                // A single excluded device makes the whole call fail with code 10012. Nothing is
                // sent, so the call is all or nothing.
                if (device.getExclusionStatus() != Device.ExclusionStatus.NOT_EXCLUDED) {
                    notifyFailure(listener, new SdkException(10012));
                    return;
                }

                JSONObject deviceSingleItem = new JSONObject();
                deviceSingleItem.put("id", device.getId());
                deviceSingleItem.put("enabled", enabled);
                deviceArray.put(index, deviceSingleItem);
                // The index only advances for devices that are actually added, so the array has no
                // gaps. For the list [A, null, B], A goes to slot 0 and B to slot 1.
                index += 1;
            }
            assignment.put("devices", deviceArray);
            assignmentArray.put(0, assignment);
            data.put("assignments", assignmentArray);
        } catch (JSONException e) {
            // If building the JSON fails, the error is only logged. The request is still sent with
            // whatever was built before the failure.
            Logger.logVerbose(e.getMessage());
        }

        // A single map is reused for every device. Each event sees that device's values because
        // the keys are overwritten before each send.
        final Map<String, String> analyticsMap = new HashMap<>();

        sendRequest(Request.Method.POST, getUrl(), data, new ResultListener() {
            @Override
            public void onSuccess() {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i) == null)
                        continue;
                    Assignment newAssignment = new Assignment();
                    newAssignment.deviceId = devices.get(i).getId();
                    newAssignment.enabled = enabled;
                    newAssignment.profileId = profile.getId();
                    // Removes any earlier entry for the same device before adding the new one.
                    // This moves the device to the new profile instead of leaving it under two
                    // profiles.
                    for (Assignment assignment : assignments) {
                        if (assignment.deviceId.equalsIgnoreCase(devices.get(i).getId())) {
                            assignments.remove(assignment);
                            break;
                        }
                    }
                    assignments.add(newAssignment);
                }
                // The listener is told of success before the analytics events go out. There is one
                // event for each non-null device.
                DeviceAssignments.this.notifySuccess(listener);
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i) == null)
                        continue;
                    analyticsMap.put("deviceId", devices.get(i).getId());
                    analyticsMap.put("profileId", profile.getId());
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_add_device", "SDK", "Parental Control",
                            "Parental control - Add device", new String[]{"Success"}, null, null, profileId, analyticsMap);
                }
            }

            @Override
            public void onFailure(SdkException error) {
                DeviceAssignments.this.notifyFailure(listener, error);
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i) == null)
                        continue;
                    analyticsMap.put("deviceId", devices.get(i).getId());
                    analyticsMap.put("profileId", profile.getId());
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_add_device", "SDK", "Parental Control",
                            "Parental control - Add device", new String[]{"Failure"}, null, null, profileId, analyticsMap);
                }
            }
        });

    }

    @Override
    protected JSONObject buildBody() {
        // Returns no body. addDevices passes its own JSON to sendRequest instead.
        return null;
    }

    @Override
    protected void parseResponse(final JSONObject response) {
        if (response == null)
            return;

        try {
            // A missing key or a wrong type throws, and the rest of the response is skipped.
            // Assignments parsed before the error stay in the list.
            JSONArray assignmentsArray = response.getJSONArray("assignments");
            for (int i = 0; i < assignmentsArray.length(); i++) {
                JSONObject assignmentObject = assignmentsArray.getJSONObject(i);
                JSONArray deviceArray = assignmentObject.getJSONArray("devices");
                String profileId = assignmentObject.getString("member_id");

                for (int j = 0; j < deviceArray.length(); j++) {
                    Assignment assignment = new Assignment();
                    assignment.deviceId = deviceArray.getJSONObject(j).getString("id");
                    // A device entry without an enabled flag is treated as enabled.
                    assignment.enabled = deviceArray.getJSONObject(j).optBoolean("enabled", true);
                    assignment.profileId = profileId;

                    assignments.add(assignment);
                }
            }
        } catch (JSONException e) {
            Logger.logWarning(e.getMessage());
        }
    }

    @Override
    protected String getUrl() {
        // The same base URL is used for fetching, for POST in addDevices and as the prefix of the
        // DELETE path.
        return ShpUrls.DEVICE_ASSIGNMENTS_URL;
    }

    /**
     * Unlike getProfileIdForDevice, this returns the first match. A device with no assignment
     * counts as not enabled.
     */
    boolean isEnabled(final Device device) {
        for (Assignment assignment : assignments) {
            if (assignment.deviceId.equalsIgnoreCase(device.getId())) {
                return assignment.enabled;
            }
        }

        return false;    //By default, return false.
    }

    private class Assignment {
        String deviceId;
        String profileId;
        /**
         * Starts as true, matching the default that parseResponse uses.
         */
        boolean enabled = true;
    }
}
