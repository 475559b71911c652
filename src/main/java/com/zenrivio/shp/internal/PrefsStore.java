/*
 * Reads and writes the SDK's string settings in one private SharedPreferences file. Some keys are
 * global, and others are prefixed with a router ID and a colon so that each router keeps its own
 * value.
 */
package com.zenrivio.shp.internal;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    public static SharedPreferences getPrefs(Context context) {
        // The file name is the package name with the class's simple name appended without a
        // separator, such as "com.example.appPrefsStore". Renaming the class would point at a new,
        // empty file.
        String name = context.getPackageName().concat(PrefsStore.class.getSimpleName());
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void saveAppVersion(Context context, String appVersion) {
        getPrefs(context).edit().putString("app_version", appVersion).apply();
    }

    public static void saveServicesStatus(Context context, String routerId, String status) {
        // commit writes to disk before returning, while the apply calls elsewhere write in the
        // background.
        getPrefs(context).edit().putString(routerId + ":shp_services_status", status).commit();
    }

    public static void clearPrefs(Context context) {
        // Removes every key, including the per-router ones.
        getPrefs(context).edit().clear().apply();
    }

    public static void saveLastUser(Context context, String lastUser) {
        getPrefs(context).edit().putString("last_user", lastUser).apply();
    }

    public static void saveVulScanState(Context context, String routerId, String state) {
        getPrefs(context).edit().putString(routerId + ":vul_scan_state", state).apply();
    }

    public static String getAppVersion(Context context) {
        return getPrefs(context).getString("app_version", "0.0");
    }

    public static String getServicesStatus(Context context, String routerId) {
        return getPrefs(context).getString(routerId + ":shp_services_status", null);
    }

    public static String getScanId(Context context) {
        return getPrefs(context).getString("scan_id", null);
    }

    public static String getVulScanState(Context context, String routerId) {
        // A router with no stored state reads as "COMPLETED".
        return getPrefs(context).getString(routerId + ":vul_scan_state", "COMPLETED");
    }

    public static void saveScanId(Context context, String scanId) {
        getPrefs(context).edit().putString("scan_id", scanId).apply();
    }
}
