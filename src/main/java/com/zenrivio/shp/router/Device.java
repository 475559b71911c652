package com.zenrivio.shp.router;

import android.text.TextUtils;

import com.android.volley.Request;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.network.AuthJsonRequest;
import com.zenrivio.shp.network.RequestManager;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.AnalyticsReporter;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a device under a managed router.
 */
public class Device extends ApiRequest {


    /**
     * Online status of the device
     */
    public enum OnlineStatus {
        /**
         * Device is offline.
         */
        OFFLINE,
        /**
         * Device is currently online.
         */
        ONLINE
    }

    /**
     * Antivirus status of the device
     */
    public enum AntivirusStatus {
        /**
         * Antivirus status of the device is unknown
         */
        AV_UNKNOWN(-1),
        /**
         * Antivirus is not installed on the device
         */
        AV_NOT_INSTALLED(0),
        /**
         * Antivirus status: MF antivirus is installed on the device.
         */
        AV_MF_INSALLED(1),
        /**
         * Antivirus status: non-MF antivirus is installed on the device.
         */
        AV_NON_MF_INSALLED(2),
        /**
         * Antivirus status: installation request is pending
         */
        AV_INSTALL_PENDING(3),
        /**
         * Antivirus status: no antivirus is required for the device.
         * Headless devices fall under this condition.
         */
        AV_NOT_REQUIRED(4);

        /**
         * Integer code the service uses for "has_av". parseResponse also uses it as the fallback
         * when that key is missing.
         */
        private int value;

        private AntivirusStatus(int value) {
            this.value = value;
        }
    }

    /**
     * Device types
     */
    public enum DeviceType {
        /**
         * Smartphone type of device
         */
        SMARTPHONE("smartphone"),
        /**
         * Phablet type of device
         */
        PHABLET("phablet"),
        /**
         * Laptop type of device.
         */
        LAPTOP("laptop"),
        /**
         * Tablet type of device.
         */
        TABLET("tablet"),
        /**
         * Lock type of device.
         */
        LOCK("lock"),
        /**
         * Desktop type of device.
         */
        DESKTOP("desktop"),
        /**
         * Switch type of device.
         */
        SWITCH("switch"),
        /**
         * TV type of device.
         */
        TV("tv"),
        /**
         * Console type of device.
         */
        CONSOLE("console"),
        /**
         * Camera type of device.
         */
        CAMERA("camera"),
        /**
         * IOT type of device.
         */
        IOT("iot"),
        /**
         * Smart bulb type of device.
         */
        SMART_BULB("smart-bulb"),
        /**
         * Multi media type of device.
         */
        MULTI_MEDIA("multi-media"),
        /**
         * Thermostat type of device.
         */
        THERMOSTAT("thermostat"),
        /**
         * Generic type of device.
         */
        GENERIC("generic"),
        /**
         * Mobile type of device.
         */
        MOBILE("mobile");

        /**
         * Wire string sent as "device_type" by buildBody. Incoming types are matched against it
         * ignoring case.
         */
        private String value;

        private DeviceType(String value) {
            this.value = value;
        }

        /**
         * Finds the device type for the given value.
         *
         * @param value key
         * @return matching device type, or GENERIC if none matches
         */
        public DeviceType fromValue(String value) {
            // Does not depend on the enum it is called on. Any constant gives the same result, so
            // Device calls it through its current type. A null or unrecognised value falls through
            // to GENERIC, because equalsIgnoreCase(null) is false.
            DeviceType types[] = values();
            for (DeviceType type : types) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return GENERIC;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Device exclusion states
     */
    public enum ExclusionStatus {
        /**
         * Device is not excluded.
         */
        NOT_EXCLUDED,
        /**
         * Device is excluded by the system.
         */
        SYSTEM_EXCLUDED,
        /**
         * Device is excluded by the user.
         */
        USER_EXCLUDED;
    }

    /**
     * Stays null until parseResponse reads an "id". equals, hashCode, getId and every device URL
     * depend on it.
     */
    private String deviceId = null;
    private String deviceModel;
    private OnlineStatus status = OnlineStatus.OFFLINE;
    private AntivirusStatus avStatus = AntivirusStatus.AV_UNKNOWN;
    private String ipAddress = null;
    private String hostName = null;
    private DeviceType deviceType = DeviceType.GENERIC;
    private int blocked = 0;
    private String os = null;
    private String nickname = null;
    private String displayName = null;
    private String manufacturer = null;
    private long lastSeen = 0;
    private String eulaAccepted = null;
    private String deviceTypeName = null;
    private String upnpUploaded = null;
    private String osName = null;
    private String deviceName = null;
    private String deviceTypeValue = null;
    /**
     * 1 means headless. setHeadless and editDevice only ever send "1" or "0".
     */
    private int headless;
    private boolean vulnerable;
    private boolean homeAway;
    private ExclusionStatus exclusionStatus = ExclusionStatus.NOT_EXCLUDED;

    Device(String profileId) {
        this.profileId = profileId;
    }

    /**
     * value must be a decimal integer string, otherwise parseInt throws NumberFormatException. If
     * the flag already matches, the callback succeeds without a request. Local state changes only
     * after the service accepts the new flag.
     */
    private void setHeadless(String value, final ResultListener callback) {
        final int headlessValue = Integer.parseInt(value);
        if (headless == headlessValue) {
            notifySuccess(callback);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("is_headless", value);
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }
        sendRequest(Request.Method.PUT, ShpUrls.headlessUrl(deviceId),
                body, new ResultListener() {

                    @Override
                    public void onSuccess() {
                        // A headless device needs no antivirus, so avStatus becomes
                        // AV_NOT_REQUIRED. Clearing the flag leaves the status AV_UNKNOWN until
                        // the next parse.
                        headless = headlessValue;
                        avStatus = (headless == 1)
                                ? AntivirusStatus.AV_NOT_REQUIRED : AntivirusStatus.AV_UNKNOWN;
                        notifySuccess(callback);
                    }

                    @Override
                    public void onFailure(SdkException e) {
                        notifyFailure(callback, e);
                    }
                });
    }

    /**
     * Sends the stored name, OS and type with no result callback, so the caller never learns the
     * outcome. org.json drops keys whose value is null, so unset fields are left out of the body.
     */
    void uploadDeviceInfo() {
        JSONObject body = new JSONObject();
        try {
            body.put("device_name", deviceName);
            body.put("os", osName);
            body.put("device_type", deviceTypeValue);
            body.put("source", "mobile");
        } catch (JSONException e) {
            Logger.logVerbose(e.getMessage());
        }
        // The device id is appended as the last path segment. Example: id "ab12" gives
        // DEVICE_INFO_URL + "/ab12".
        final String uploadPath = ShpUrls.DEVICE_INFO_URL + "/" + deviceId;
        RequestManager.addToQueue(new AuthJsonRequest(Request.Method.POST, uploadPath, body,
                getAuthToken(), null, null));
    }

    void setBlocked(int blocked) {
        this.blocked = blocked;
    }

    void setAvStatus(AntivirusStatus newAvStatus) {
        this.avStatus = newAvStatus;
    }

    void setExclusionStatus(ExclusionStatus newExclusionStatus) {
        this.exclusionStatus = newExclusionStatus;
    }

    void editDevice(final String nickname, final DeviceType deviceType,
                    final ResultListener callback) {
        // These types are treated as headless. Changing a device to or from one of them also
        // changes its headless flag and, through setHeadless, its AV status.
        final boolean isHeadless = deviceType.equals(DeviceType.CONSOLE)
                || deviceType.equals(DeviceType.CAMERA)
                || deviceType.equals(DeviceType.IOT)
                || deviceType.equals(DeviceType.SMART_BULB)
                || deviceType.equals(DeviceType.MULTI_MEDIA)
                || deviceType.equals(DeviceType.THERMOSTAT)
                || deviceType.equals(DeviceType.LOCK)
                || deviceType.equals(DeviceType.SWITCH);
        final String headLessTemp = isHeadless ? "1" : "0";
        // The headless flag is written first. If that request fails, the nickname and type are
        // never sent.
        setHeadless(headLessTemp, new ResultListener() {
            @Override
            public void onSuccess() {
                // Old values are kept so they can be restored if the update fails.
                final String oldName = Device.this.nickname;
                final Device.DeviceType oldType = Device.this.deviceType;
                // The new nickname and type are assigned before the update runs, so buildBody
                // sends them.
                Device.this.nickname = nickname;
                Device.this.deviceType = deviceType;
                final Map<String, String> parameters = new HashMap<>();
                parameters.put("deviceId", deviceId);
                Device.super.update(new ResultListener() {
                    @Override
                    public void onSuccess() {
                        // The display name follows the new nickname right away, without another
                        // fetch.
                        displayName = nickname;
                        notifySuccess(callback);
                        AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(),
                                "device_edit", "SDK",
                                "Devices", "Device - Edit",
                                new String[]{displayName,
                                        Device.this.deviceType.getValue(), null}, null, null,
                                Device.this.profileId, parameters);
                    }

                    @Override
                    public void onFailure(SdkException e) {
                        // Restoring before reporting failure means callers and the analytics event
                        // both see the previous type.
                        Device.this.nickname = oldName;
                        Device.this.deviceType = oldType;
                        notifyFailure(callback, e);
                        AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(),
                                "device_edit", "SDK",
                                "Devices", "Device - Edit",
                                new String[]{displayName,
                                        Device.this.deviceType.getValue(),
                                        null}, null, null,
                                Device.this.profileId, parameters);
                    }
                });
            }

            @Override
            public void onFailure(SdkException e) {
                notifyFailure(callback, e);
            }
        });
    }

    /**
     * Updates the device information and sends it to the service
     * when any of the given values is not empty.
     *
     * @param name   device name to send to router
     * @param type   device type to send to router
     * @param osName os name of the device
     */
    public void updateDeviceInfo(String name, String type, String osName) {
        // A null argument leaves that field unchanged. An empty string overwrites it but cannot
        // trigger a push on its own.
        if (name != null) {
            this.deviceName = name;
        }
        if (osName != null) {
            this.osName = osName;
        }
        if (type != null) {
            this.deviceTypeValue = type;
        }
        //push device information to service
        if (!TextUtils.isEmpty(name)
                || !TextUtils.isEmpty(type)
                || !TextUtils.isEmpty(osName)) {
            // Pushes all three stored values, not only the ones passed in this call.
            uploadDeviceInfo();
        }
    }

    /**
     * Each key falls back to the current value, so a partial response keeps earlier data. If there
     * is no id either in the response or from before, nothing else is read.
     */
    @Override
    protected void parseResponse(JSONObject response) {
        deviceId = response.optString("id", deviceId);
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        // Missing status keeps the current one, because OFFLINE and ONLINE have ordinals 0 and 1.
        // Any non-zero value counts as ONLINE.
        status = response.optInt("status", status.ordinal())
                == 0 ? OnlineStatus.OFFLINE : OnlineStatus.ONLINE;
        deviceModel = response.optString("device_model", deviceModel);
        ipAddress = response.optString("ip_address", ipAddress);
        hostName = response.optString("host_name", hostName);
        blocked = response.optInt("is_blocked", blocked);
        os = response.optString("os", os);
        manufacturer = response.optString("manufacturer", manufacturer);
        nickname = response.optString("device_nickname", nickname);
        // "device_type" is read twice. Once it is mapped to the enum, where unknown strings become
        // GENERIC. Once it is kept as the raw string in deviceTypeName.
        String type = response.optString("device_type", deviceType.value);
        deviceType = deviceType.fromValue(type);
        deviceTypeName = response.optString("device_type", deviceTypeName);
        // Codes outside -1..4 hit the default branch and leave avStatus unchanged. Example: 7
        // keeps the previous status.
        int av_status = response.optInt("has_av", avStatus.value);
        switch (av_status) {
            case -1:
                avStatus = AntivirusStatus.AV_UNKNOWN;
                break;
            case 0:
                avStatus = AntivirusStatus.AV_NOT_INSTALLED;
                break;
            case 1:
                avStatus = AntivirusStatus.AV_MF_INSALLED;
                break;
            case 2:
                avStatus = AntivirusStatus.AV_NON_MF_INSALLED;
                break;
            case 3:
                avStatus = AntivirusStatus.AV_INSTALL_PENDING;
                break;
            case 4:
                avStatus = AntivirusStatus.AV_NOT_REQUIRED;
                break;
            default:
                break;
        }
        headless = response.optInt("is_headless", headless);
        eulaAccepted = response.optString("eula_accepted", eulaAccepted);
        upnpUploaded = response.optString("upnp_uploaded", upnpUploaded);
        displayName = response.optString("display_name", displayName);
        lastSeen = response.optLong("last_seen", lastSeen);
        vulnerable = response.optBoolean("is_vulnerable", vulnerable);
        homeAway = response.optBoolean("is_home_away", homeAway);
        // Unlike the other keys, a missing "excl_status" defaults to 0 and resets the device to
        // NOT_EXCLUDED. 1 means system-excluded. Every other value, such as 2 or 5, means
        // user-excluded.
        int excludeState = response.optInt("excl_status", 0);
        exclusionStatus = (excludeState == 0)
                ? ExclusionStatus.NOT_EXCLUDED :
                (excludeState == 1)
                        ? ExclusionStatus.SYSTEM_EXCLUDED :
                        ExclusionStatus.USER_EXCLUDED;
    }

    public void setVulnerable(boolean vulnerable) {
        this.vulnerable = vulnerable;
    }

    /**
     * Body used by update() in editDevice: the wire type, the nickname, and a fixed "source". A
     * null nickname is omitted from the JSON.
     */
    @Override
    protected JSONObject buildBody() {
        JSONObject params = new JSONObject();
        try {
            params.put("device_type", deviceType.value);
            params.put("device_nickname", nickname);
            params.put("source", "mobile");
        } catch (JSONException e) {
            Logger.logVerbose(e.getMessage());
        }
        return params;
    }

    public void setHomeAway(boolean homeAway) {
        this.homeAway = homeAway;
    }

    @Override
    protected String getUrl() {
        return ShpUrls.deviceUrl(deviceId);
    }

    /**
     * Uploads the given content as the device xml.
     *
     * @param content the content to upload to device xml
     */
    public void saveXml(String content) {
        // The device id is concatenated straight onto the upload URL, with no separator added
        // here.
        String uploadPath = ShpUrls.DEVICE_UPLOAD_URL + getId();
        String filename = "device.xml";
        RequestManager.uploadFile(uploadPath, getAuthToken(), filename, content);
    }

    /**
     * The device id. DeviceList uses it to find, remove and address devices.
     */
    @Override
    public String getId() {
        return deviceId;
    }

    /**
     * Identity is the device id alone. Two instances parsed from different responses are equal
     * when their ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Device)) {
            return false;
        }

        Device u = (Device) o;
        return deviceId.equals(u.deviceId);
    }

    /**
     * Kept consistent with equals by hashing the same id.
     */
    @Override
    public int hashCode() {
        return deviceId.hashCode();
    }

    /**
     * Retrieves the status of the device.
     *
     * @return online status of the device
     */
    public OnlineStatus getStatus() {
        return status;
    }

    /**
     * Retrieves the AV status of the device.
     *
     * @return antivirus status of the device
     */
    public AntivirusStatus getAvStatus() {
        return avStatus;
    }

    /**
     * Retrieves the IP address of the device in router network.
     *
     * @return IP Address of the device
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Retrieves the host name of the device.
     *
     * @return host name of the device on network
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Retrieves the device type.
     *
     * @return type of device
     */
    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Retrieves the block status of the device in the router
     *
     * @return block status of device on router
     */
    public int getBlocked() {
        return blocked;
    }

    /**
     * Retrieves the os running in the device.
     *
     * @return OS of the device
     */
    public String getOs() {
        return os;
    }

    /**
     * Retrieves the nickname of the device.
     *
     * @return nickname of the device
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * Retrieves the display name of the device.
     *
     * @return display name of the device
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Retrieves the manufacturer of the device.
     *
     * @return manufacturer of the device
     */
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Retrieves the last seen in network.
     *
     * @return time in long
     */
    public long getLastSeen() {
        return lastSeen;
    }

    @Override
    public String toString() {
        return "Status: " + status
                + " IP: " + ipAddress
                + " id: " + deviceId
                + " host_name: " + hostName
                + " device_type: " + deviceType
                + " id: " + deviceId
                + " isBlocked: " + blocked
                + " os: " + os
                + " device_nickname: " + displayName
                + " manufacturer: " + manufacturer;
    }

    public boolean isVulnerable() {
        return vulnerable;
    }


    /**
     * True only for the exact string "1". Null and any other value give false.
     */
    public boolean isUpnpUploaded() {
        return "1".equals(upnpUploaded);
    }

    public int getHeadless() {
        return headless;
    }

    public boolean isHomeAway() {
        return homeAway;
    }


    public ExclusionStatus getExclusionStatus() {
        return exclusionStatus;
    }
}
