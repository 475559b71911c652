package com.zenrivio.shp.internal;

import android.content.Context;
import android.net.Uri;

import com.zenrivio.csp.internal.base.http.UrlUtils;

/**
 * The URLs of the SHP cloud calls. They all stand under one base URL, the CSP service
 * "CSP_SHP_RouterApi" (its primary url in the CSP app-info reply, see CspClient), which also
 * serves the router's ids.js and cmd.js. Until that reply arrives the base is the CSP fallback's
 * address for the same service.
 */
public final class ShpUrls {
    private static final String SERVICE_NAME = "CSP_SHP_RouterApi";
    private static String baseUrl;

    public static String ACCOUNT_URL;
    public static String LOGOUT_URL;
    public static String EBIZ_ACCOUNT_URL;
    public static String FORGET_PASSWORD_URL;
    public static String REFRESH_TOKEN;
    public static String ADD_ROUTER;
    public static String ROUTER_RESET;
    public static String PROFILES;
    public static String PROFILES_URL;
    public static String SUBSCRIPTION;
    public static String APP_VERSION_URL;
    public static String ROUTER_NAME_URL;
    public static String TIMEZONE_LOCALE_URL;
    public static String COMMAND;
    public static String DEVICES_URL;
    /** The device id is appended directly. */
    public static String AV_MESSAGE_URL;
    public static String DEVICE_INFO_URL;
    /** The device id is appended directly. */
    public static String DEVICE_UPLOAD_URL;
    public static String DEVICE_ASSIGNMENTS_URL;
    public static String SECURITY_SCORE;
    public static String homeAwayUrl;
    public static String homeAwayDevicesUrl;
    public static String notificationsUrl;
    public static String notificationStatusUrl;
    public static String cspIdUrl;
    /** Starts a vulnerability scan (POST); a scan's own URL stops it. */
    public static String VULN_SCAN_URL;
    /** The router's last vulnerability scan and what it found. */
    public static String VULN_SCAN_RESULT_URL;

    static {
        setBaseUrl(UrlUtils.applyServerSetting("http://shgw.router:8080/"));
    }

    private ShpUrls() {
    }

    /**
     * Takes a service's url from the CSP app-info reply; only the SHP service is kept.
     */
    public static synchronized void setServiceUrl(String serviceName, String url) {
        if (SERVICE_NAME.equals(serviceName) && url != null && !url.isEmpty()) {
            setBaseUrl(url);
        }
    }

    private static void setBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url : url + "/";
        String api = baseUrl + "shp/v1/";
        ACCOUNT_URL = api + "account";
        LOGOUT_URL = api + "account/logout";
        EBIZ_ACCOUNT_URL = api + "ebiz/account";
        FORGET_PASSWORD_URL = api + "account/password/forgot";
        REFRESH_TOKEN = api + "token/refresh";
        ADD_ROUTER = api + "routers";
        ROUTER_RESET = api + "router/reset";
        PROFILES = api + "profiles";
        PROFILES_URL = api + "members";
        SUBSCRIPTION = api + "subscription";
        APP_VERSION_URL = api + "app/version";
        ROUTER_NAME_URL = api + "router/name";
        TIMEZONE_LOCALE_URL = api + "router/timezone";
        COMMAND = api + "router/command";
        DEVICES_URL = api + "devices";
        AV_MESSAGE_URL = api + "av/message/";
        DEVICE_INFO_URL = api + "devices/info";
        DEVICE_UPLOAD_URL = api + "devices/upload/";
        DEVICE_ASSIGNMENTS_URL = api + "assignments";
        SECURITY_SCORE = api + "score";
        homeAwayUrl = api + "homeaway";
        homeAwayDevicesUrl = api + "homeaway/devices";
        notificationsUrl = api + "notifications";
        notificationStatusUrl = api + "notifications/status";
        cspIdUrl = api + "cspid";
        VULN_SCAN_URL = api + "vulnscan/scans";
        VULN_SCAN_RESULT_URL = api + "vulnscan/result";
    }

    /**
     * The base URL, ending with "/", under which ids.js and cmd.js are read.
     */
    public static synchronized String getBaseUrl(Context context) {
        return baseUrl;
    }

    public static String forgetDeviceUrl(String deviceId) {
        return DEVICES_URL + "/" + deviceId;
    }

    public static String deviceUrl(String deviceId) {
        return DEVICES_URL + "/" + deviceId;
    }

    public static String blockDeviceUrl(String deviceId) {
        return DEVICES_URL + "/" + deviceId + "/block";
    }

    public static String headlessUrl(String deviceId) {
        return DEVICES_URL + "/" + deviceId + "/headless";
    }

    public static String exclusionsUrl() {
        return DEVICES_URL + "/exclusions";
    }

    public static String getProfileUrl(String memberId) {
        return PROFILES_URL + "/" + memberId;
    }

    /** Pauses or resumes every member. */
    public static String getNetworkPauseUrl() {
        return PROFILES_URL + "/pause";
    }

    public static String getNetworkPauseUrl(String memberId) {
        return getProfileUrl(memberId) + "/pause";
    }

    public static String getProfileCategoriesUrl(String memberId) {
        return getProfileUrl(memberId) + "/categories";
    }

    public static String deviceDomainsUrl(String memberId) {
        return getProfileUrl(memberId) + "/domains";
    }

    public static String domainsUrl() {
        return PROFILES_URL + "/domains";
    }

    public static String removeDomainUrl(String memberId, String domain) {
        return deviceDomainsUrl(memberId) + "?url=" + Uri.encode(domain);
    }

    /** status is "all", "allowed" or "blocked". */
    public static String removeDomainsUrl(String memberId, String status) {
        return deviceDomainsUrl(memberId) + "/" + status;
    }

    /** The web-time rules of a member. */
    public static String encodeKey(String memberId) {
        return getProfileUrl(memberId) + "/webtimes";
    }

    /** One web-time rule of a member. */
    public static String encodeRuleKey(String memberId, String ruleId) {
        return encodeKey(memberId) + "/" + ruleId;
    }

    public static String vulnScanUrl(String scanId) {
        return VULN_SCAN_URL + "/" + scanId;
    }

    public static String getAccessRulesUrl() {
        return baseUrl + "shp/v1/access";
    }

    public static String getAccessRuleDevicesUrl() {
        return getAccessRulesUrl() + "/devices";
    }

    public static String getAccessRuleStatusUrl() {
        return getAccessRulesUrl() + "/status";
    }

    public static String getAlexaTasksUrl() {
        return baseUrl + "shp/v1/voice/alexa/tasks";
    }

    public static String getGoogleTasksUrl() {
        return baseUrl + "shp/v1/voice/google/tasks";
    }

    public static String getAlexaVoiceCommandsUrl() {
        return baseUrl + "shp/v1/voice/alexa/commands";
    }

    public static String getGoogleVoiceCommandsUrl() {
        return baseUrl + "shp/v1/voice/google/commands";
    }

    public static String getCardsUrl() {
        return baseUrl + "shp/v1/cards";
    }

    public static String deleteNotificationUrl(String notificationId) {
        return notificationsUrl + "/" + notificationId;
    }

    /** A pushed notification; the id is the last path segment. */
    public static String getMessageUrl(String messageId) {
        return baseUrl + "shp/v1/messages/" + messageId;
    }

    /**
     * A card's or notification's request url: relative ones stand under the base URL.
     */
    public static String resolveUrl(String url) {
        if (url == null || Uri.parse(url).getScheme() != null) {
            return url;
        }
        return baseUrl + (url.startsWith("/") ? url.substring(1) : url);
    }
}
