/*
 * Keeps one router's child parental-control profiles, which devices belong to which profile, and a
 * flag that says whether every profile's network is paused. loadProfiles fetches the profile list
 * when the cached copy is expired, parses and caches it, then builds and refreshes a
 * DeviceAssignments object. The device methods depend on that object: until it exists they fail
 * with code 10009 or return null or false. Each change first checks SDK initialization and, in all
 * of them except setDeviceParentalControl, the parental-control subscription, then hands the
 * server call to ParentalControl or sendRequest. Local state changes only in the success callback,
 * which then notifies the listener and sends an analytics event.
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

public final class ParentalControlManager extends ApiRequest {
    /**
     * Null until a successful loadProfiles response creates it, and replaced with a new object on
     * each later fetch.
     */
    private DeviceAssignments deviceAssignments;
    /**
     * Taken from the server's meta flag in parseResponse, then recomputed locally by
     * updateAllPaused after each successful change.
     */
    private boolean allPaused;
    /**
     * Holds only non-parent profiles, because parseResponse drops parent entries.
     */
    private final List<ParentalControl> profiles = new ArrayList<>();
    /**
     * Static, so it is shared by the managers of every router.
     */
    private static ParentalControlManager instance;

    /**
     * Despite its name, the inherited profileId field holds the router id; it is used for the
     * subscription lookups, for analytics, and to create new ParentalControl and DeviceAssignments
     * objects.
     */
    ParentalControlManager(String routerId) {
        this.profileId = routerId;
    }

    // Returns the active router's manager, or the last one seen when no router is active
    @Deprecated
    public static synchronized ParentalControlManager getInstance() {
        // After invalidate or resetInstance this returns null until an active router exists again.
        if(RouterManager.getInstance().activeRouter != null)
            instance = RouterManager.getInstance().activeRouter.getParentalControlManager();

        return instance;
    }

    @Override
    protected String getUrl() {
        return ShpUrls.PROFILES_URL;
    }

    /**
     * True only when the list is non-empty and every profile is paused. For example, with three
     * profiles where the second is unpaused, the loop sets false at the second profile and
     * returns.
     */
    private void updateAllPaused() {
        // Starting from the emptiness test makes an empty list give false rather than a vacuous
        // true.
        this.allPaused = !this.profiles.isEmpty();
        for (ParentalControl pc : this.profiles) {
            if(!pc.isNetworkPaused()) {
                this.allPaused = false;
                return;
            }
        }
    }

    /**
     * Returns null until loadProfiles has built deviceAssignments. Profile ids match ignoring case
     * here.
     */
    public ParentalControl getProfileForDevice(Device device) {
        if(deviceAssignments == null)
            return null;

        // A device with no assigned profile yields a null id, and equalsIgnoreCase(null) is false,
        // so the loop finds nothing and the method returns null.
        String profile = deviceAssignments.getProfileIdForDevice(device);
        for (ParentalControl profile2 : profiles) {
            if(profile2.getId().equalsIgnoreCase(profile))
                return profile2;
        }

        return null;
    }

    /**
     * Call only after loadProfiles has built deviceAssignments.
     */
    public List<Device> getDevicesOf(ParentalControl pc) {
        return deviceAssignments.getDevicesForProfile(pc);
    }

    /**
     * On a fresh fetch, the caller's final success or failure comes from the DeviceAssignments
     * refresh, not from parsing the profile list.
     */
    public void loadProfiles(final ResultListener listener) {
        if(!ensureInitialized(listener))
            return;

        // The router is looked up by the stored router id, so the subscription is checked on the
        // router this manager belongs to.
        if(!RouterManager.getInstance().getRouterById(profileId).getSubscription().isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // While the cache is still fresh, success is reported without a request, and the existing
        // deviceAssignments is kept.
        if (isExpired()) {
            RequestManager.addToQueue(new AuthJsonRequest(getUrl(), null, getAuthToken(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        // The raw response is stored before parsing, so cacheResponse below saves
                        // the same text that was parsed.
                        cachedResponse = response.toString();
                        parseResponse(response);
                        lastUpdateTime = System.currentTimeMillis();
                        cacheResponse("cached_profiles");

                        // The assignments are rebuilt only after profiles is filled, so profile
                        // lookups done during the refresh see the new list.
                        deviceAssignments = new DeviceAssignments(profileId);
                        deviceAssignments.refresh(listener);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    SdkException sdkException=(SdkException)error;
                    Logger.logError("failed " + error+ "   " + sdkException);
                    // On failure, the profiles are restored from the "cached_profiles" entry
                    // before the error is passed to the listener.
                    loadFromCache("cached_profiles");
                    notifyError (sdkException,listener);
                }
            }));
        } else {
            notifySuccess(listener);
        }
    }

    /**
     * Wraps the single device in a list and passes its current profile, which is null when it has
     * none, together with the enable flag.
     */
    public void setDeviceParentalControl(final Device device, final boolean enable, final ResultListener listener) {
        if (!ensureInitialized(listener))
            return;

        // Any exclusion status other than NOT_EXCLUDED rejects the call with 10012 before the
        // assignments are touched.
        if(device.getExclusionStatus() != Device.ExclusionStatus.NOT_EXCLUDED) {
            notifyFailure(listener, new SdkException(10012));
            return;
        }

        if (deviceAssignments != null) {
            List<Device> devices = new ArrayList<>();
            devices.add(device);
            deviceAssignments.addDevices(devices, getProfileForDevice(device), enable, listener);
        } else {
            // Before loadProfiles has built the assignments there is nothing to change.
            notifyFailure(listener, new SdkException(10009));
        }

        // The analytics event is sent only when the device resolves to a profile, and that lookup
        // runs after addDevices has been issued.
        ParentalControl pc = getProfileForDevice(device);
        if(pc != null) {
            Map<String, String> params = new HashMap<>();
            params.put("profileId", pc.getId());
            params.put("deviceId", device.getId());
            if(enable) {
                AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "device_parental_control_on", "SDK", "Parental Control", "Device - Parental control - on", null, null, null, profileId, params);
            } else {
                AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "device_parental_control_off", "SDK", "Parental Control", "Device - Parental control - off", null, null, null, profileId, params);
            }
        }
    }

    /**
     * The profile is removed locally only after the server delete succeeds, and allPaused is then
     * recomputed; deleting the only unpaused profile, for example, turns allPaused true.
     */
    public void deleteProfile(final ParentalControl pc, final ResultListener listener) {
        if(!ensureInitialized(listener))
            return;

        if(!RouterManager.getInstance().getRouterById(profileId).getSubscription().isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // Built before the call so both callbacks report the same profile id.
        final Map<String, String> params = new HashMap<>();
        params.put("profileId", pc.getId());
        pc.delete(new ResultListener() {
            @Override
            public void onSuccess() {
                profiles.remove(pc);
                updateAllPaused();
                notifySuccess(listener);
                AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_delete_kids_profile", "SDK", "Parental Control", "Parental control - Delete kids profile", new String[]{"Success"}, null, null, profileId, params);
            }

            @Override
            public void onFailure(SdkException error) {
                notifyFailure(listener, error);
                AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_delete_kids_profile", "SDK", "Parental Control", "Parental control - Delete kids profile", new String[] {"Failure"}, null, null, profileId, params);
            }
        });
    }

    /**
     * The checks run in a fixed order (initialization, subscription, exclusion, assignments
     * present), so the first one that fails decides the error code.
     */
    public void unassignDevice(final ParentalControl pc, Device device, final ResultListener listener) {
        if(!ensureInitialized(listener))
            return;

        if(!RouterManager.getInstance().getRouterById(profileId).getSubscription().isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        if(!(device.getExclusionStatus() == Device.ExclusionStatus.NOT_EXCLUDED)) {
            notifyFailure(listener, new SdkException(10012));
            return;
        }

        if (deviceAssignments == null) {
            notifyFailure(listener, new SdkException(10009));
            return;
        }

        deviceAssignments.removeDevice(pc, device, listener);
    }

    public void editProfile(final ParentalControl pc, final String newName, final int newAge, final ResultListener listener) {
        if(!ensureInitialized(listener))
            return;

        if(!RouterManager.getInstance().getRouterById(profileId).getSubscription().isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        final Map<String, String> params = new HashMap<>();
        params.put("profileId", pc.getId());
        // The name and age are written to the local object only after the server accepts them, so
        // the failure event reports the unchanged values.
        pc.editProfile(newName, newAge, new ResultListener() {
            @Override
            public void onSuccess() {
                pc.setAge(newAge);
                pc.setProfileName(newName);
                AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_edit_kids_profile", "SDK", "Parental Control", "Parental control - Edit kids profile",
                        new String[]{"Success", pc.getProfileName(), "" + pc.getAge()}, null, null, profileId, params);
                notifySuccess(listener);
            }

            @Override
            public void onFailure(SdkException error) {
                notifyError(error, listener);
                AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_edit_kids_profile", "SDK", "Parental Control", "Parental control - Edit kids profile",
                        new String[]{"Failure", pc.getProfileName(), "" + pc.getAge()}, null, null, profileId, params);
            }
        });
    }

    public void pauseProfile(final ParentalControl pc, final boolean paused, final ResultListener listener) {
        if (!ensureInitialized(listener))
            return;

        if(!RouterManager.getInstance().getRouterById(profileId).getSubscription().isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        final Map<String, String> params = new HashMap<>();
        params.put("profileId", pc.getId());
        // On success the profile's local flag is set before updateAllPaused runs. With two
        // profiles where one is already paused, pausing the other makes allPaused true.
        pc.toggleNetworkPause(paused, new ResultListener() {
            @Override
            public void onSuccess() {
                pc.setNetworkPaused(paused);
                updateAllPaused();
                notifySuccess(listener);
                // The paused flag picks either the pause event or the unpause event.
                if(paused) {
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_pause_internet_profile", "SDK", "Parental Control", "Parental control - Pause internet for a profile", new String[]{"Success", null}, null, null, profileId, params);
                } else {
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_unpause_internet_profile", "SDK", "Parental Control", "Parental control - Unpause internet for a profile", new String[]{"Success", null}, null, null, profileId, params);
                }
            }

            @Override
            public void onFailure(SdkException error) {
                notifyError(error, listener);
                if(paused) {
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_pause_internet_profile", "SDK", "Parental Control", "Parental control - Pause internet for a profile", new String[]{"Failure", null}, null, null, profileId, params);
                } else {
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_unpause_internet_profile", "SDK", "Parental Control", "Parental control - Unpause internet for a profile", new String[]{"Failure", null}, null, null, profileId, params);
                }
            }
        });
    }

    public void addProfile(final String newProfileName, final int age, final ResultListener listener) {
        if(!ensureInitialized(listener))
            return;

        if(!RouterManager.getInstance().getRouterById(profileId).getSubscription().isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // Zero and negative ages are rejected with 10002 before any request is made.
        if (age <= 0) {
            notifyFailure(listener, new SdkException(10002, "Age can't be 0"));
            return;
        }

        // The new profile is bound to this router and is added to profiles only after
        // createProfile succeeds; its id is read after that success.
        final ParentalControl profile = new ParentalControl(profileId);
        profile.createProfile(newProfileName, age, new ResultListener() {
            @Override
            public void onSuccess() {
                profiles.add(profile);
                updateAllPaused();
                notifySuccess(listener);
                Map<String, String> params = new HashMap<>();
                params.put("profileId", profile.getId());
                AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_add_kids_profile", "SDK", "Parental Control", "Parental control - Add kids profile",
                        new String[]{"Success", profile.getProfileName(), "" + profile.getAge()}, null, null , profileId, params);
            }

            @Override
            public void onFailure(SdkException error) {
                Logger.logWarning("failure ");
                notifyError(error, listener);
                // The failure event is sent through sendEvent with no profile params.
                AnalyticsReporter.sendEvent(ShpSdk.getContext(), "parental_control_add_kids_profile", "SDK", "Parental Control", "Parental control - Add kids profile",
                        new String[]{"Failure", null, null}, null, null, profileId);
            }
        });
    }

    /**
     * Always passes true as the enable flag to addDevices.
     */
    public void setDevicesForProfile(List<Device> devices, ParentalControl pc, ResultListener listener) {
        if (!ensureInitialized(listener))
            return;

        if(!RouterManager.getInstance().getRouterById(profileId).getSubscription().isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        if (deviceAssignments == null) {
            notifyFailure(listener, new SdkException(10009));
            return;
        }

        deviceAssignments.addDevices(devices, pc, true, listener);
    }

    /**
     * Does not call updateAllPaused, so after a load allPaused holds the server's value.
     */
    @Override
    protected void parseResponse(JSONObject object) {
        JSONObject metaData = object.optJSONObject("meta");
        if(metaData != null) {
            // When meta is present but the flag is missing, allPaused becomes false; when meta is
            // absent, the previous value stays.
            allPaused = metaData.optBoolean("is_all_profile_paused", false);
        }

        JSONArray array = object.optJSONArray("members");
        // The list is cleared only when a "members" array is present, so a response without one
        // keeps the earlier profiles.
        if (array != null) {
            this.profiles.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                // Null entries are skipped, and each remaining entry is parsed into a
                // ParentalControl bound to this router.
                if (json != null) {
                    ParentalControl pc = new ParentalControl(profileId);
                    pc.parseResponse(json);
                    if (!pc.isParent())
                        profiles.add(pc);
                }
            }
        }

    }

    public void pauseAllProfiles(final boolean paused, final ResultListener listener) {
        if (!ensureInitialized(listener))
            return;

        if(!RouterManager.getInstance().getRouterById(profileId).getSubscription().isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
            return;
        }

        // The body is {"is_network_paused": paused}; if put throws, the exception is logged and
        // the request is still sent.
        JSONObject body = new JSONObject();
        try {
            body.put("is_network_paused", paused);
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }

        sendRequest(Request.Method.PUT, ShpUrls.getNetworkPauseUrl(), body, new ResultListener() {
            @Override
            public void onSuccess() {
                // Every local profile takes the new flag before updateAllPaused runs, so with an
                // empty list the result is still false even when paused is true.
                for (ParentalControl pc : profiles) {
                    pc.setNetworkPaused(paused);
                }
                updateAllPaused();
                notifySuccess(listener);
                if(paused) {
                    AnalyticsReporter.sendEvent(ShpSdk.getContext(), "parental_control_pause_internet_all_profiles", "SDK", "Parental Control", "Parental control - Pause internet for all profiles", new String[]{"Success"}, null, null, profileId);
                } else {
                    AnalyticsReporter.sendEvent(ShpSdk.getContext(), "parental_control_unpause_internet_all_profiles", "SDK", "Parental Control", "Parental control - Unpause internet for all profiles", new String[]{"Success"}, null, null, profileId);
                }
            }

            @Override
            public void onFailure(SdkException error){
                notifyError(error, listener);
                if(paused) {
                    AnalyticsReporter.sendEvent(ShpSdk.getContext(), "parental_control_pause_internet_all_profiles", "SDK", "Parental Control", "Parental control - Pause internet for all profiles", new String[]{"Failure"}, null, null, profileId);
                } else {
                    AnalyticsReporter.sendEvent(ShpSdk.getContext(), "parental_control_unpause_internet_all_profiles", "SDK", "Parental Control", "Parental control - Unpause internet for all profiles", new String[]{"Failure"}, null, null, profileId);
                }
            }
        });

    }

    /**
     * An empty JSON object.
     */
    @Override
    protected JSONObject buildBody() {
        return new JSONObject();
    }

    /**
     * Reports false until deviceAssignments exists.
     */
    public boolean isDeviceAssigned(Device device) {
        if(deviceAssignments != null) {
            return deviceAssignments.isEnabled(device);
        }
        return false;
    }

    /**
     * Matches ids exactly and case-sensitively, unlike getProfileForDevice, which ignores case.
     */
    public ParentalControl findProfileById(String id) {
        for (ParentalControl profile : profiles) {
            if(profile.getId().equals(id))
                return profile;
        }
        return null;
    }

    /**
     * The deviceAssignments reference is kept; only its own invalidate is called.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if(deviceAssignments != null)
            deviceAssignments.invalidate();
        instance = null;
    }

    public boolean isAllPaused() {
        return allPaused;
    }

    /**
     * Returns the live list, so callers see later additions and removals and can change it
     * directly.
     */
    public List<ParentalControl> getProfiles() {
        return profiles;
    }

    /**
     * Invalidates this manager and clears the shared static under the class lock, the same lock
     * getInstance uses.
     */
    public void resetInstance() {
        this.invalidate();
        synchronized (ParentalControlManager.class) {
            instance = null;
        }
    }
}
