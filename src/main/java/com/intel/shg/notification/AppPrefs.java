/*
 * Reads and writes the app's persisted interface state (coach-mark flags, tour and card
 * visibility, home set flags, last user, per-user services status and app version) through static
 * methods on one private SharedPreferences file obtained from getPrefs. Each setter opens an
 * editor, puts one value and saves it; all of them use apply(), which writes in the background,
 * except setServicesStatus, which uses commit() and writes before returning. Getters supply their
 * own defaults: true for the tour and the card, false for every coach and home set flag, null for
 * the last user.
 */
package com.intel.shg.notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Handles application preferences.
 */
public class AppPrefs {

    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_APP_SHOW_TOUR = "show_tour";
    private static final String KEY_APP_SHOW_CARD = "show_card";
    private static final String KEY_APP_HOME_SET_ONE_SHOWN = "home_set_one";
    private static final String KEY_APP_HOME_SET_TWO_SHOWN = "home_set_two";
    private static final String KEY_APP_HOME_SET_THREE_SHOWN = "home_set_three";
    private static final String KEY_APP_DEVICE_PAUSE_SHOWN = "device_pause";
    private static final String KEY_APP_DEVICE_SCAN_SHOWN = "device_scan";
    private static final String KEY_APP_BLOCK_DEVICE_SHOWN = "device_block_coach";
    private static final String KEY_APP_DEVICE_EDIT_SHOWN = "device_edit_coach";
    private static final String KEY_APP_DETAIL_COACH_SHOWN = "device_detail_coach";
    private static final String KEY_APP_SWIPE_CARD_COACH_SHOWN = "swipe_card_coach";
    private static final String KEY_APP_DEVICE_PROTECTION_COACH_SHOWN = "device_protection_coach";
    private static final String KEY_APP_BLOCKED_DEVICE_COACH_SHOWN = "blocked_device_coach";
    private static final String KEY_APP_SCORE_COACH_SHOWN = "security_score_coach";
    private static final String KEY_LAST_USER = "last_user";
    /**
     * Used as a prefix: setServicesStatus appends the user, so for user "u1" the key is
     * "shp_services_statusu1" and each user keeps a separate entry.
     */
    private static final String KEY_SERVICES_STATUS = "shp_services_status";

    /**
     * The device-level and list-level vulnerability coach flags are stored under separate keys and
     * are set independently.
     */
    private static final String KEY_DEVICE_VULNERABILITY = "KEY_DEVICE_VULNERABILITY";
    private static final String KEY_LIST_VULNERABILITY = "KEY_LIST_VULNERABILITY";


    /**
     * Each home set setter and its getter both go through the same field, so the pair reads and
     * writes one entry.
     */
    private static String homeSetOneKey = KEY_APP_HOME_SET_ONE_SHOWN;
    private static String homeSetTwoKey = KEY_APP_HOME_SET_TWO_SHOWN;
    private static String homeSetThreeKey = KEY_APP_HOME_SET_THREE_SHOWN;

    /**
     * The file name is the package name followed by "AppPrefs", so every method here works on one
     * shared file, opened in MODE_PRIVATE.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + AppPrefs.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static void setServicesStatus(Context context, String user, String status) {
       // commit() blocks the calling thread until the value is written, and the boolean it returns
       // is not used here.
       getPrefs(context).edit().putString(KEY_SERVICES_STATUS+user, status).commit();
    }
    public static void setAppVersion(Context context, String version) {
        getPrefs(context).edit().putString(KEY_APP_VERSION, version).apply();
    }
    public static void clearAll(Context context){
        // Removes every key in the file, including the last user, services statuses and all coach
        // flags, so afterwards the getters return their defaults and the tour and card show again.
        getPrefs(context).edit().clear().apply();
    }

    public static void setLastUser(Context context, String user) {
        getPrefs(context).edit().putString(KEY_LAST_USER, user).apply();
    }

    public static void setHomeSetOne(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(homeSetOneKey, value).apply();
    }
    public static void setShowTour(Context context, boolean isShown) {
        getPrefs(context).edit().putBoolean(KEY_APP_SHOW_TOUR, isShown).apply();
    }
    public static void setHomeSetTwo(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(homeSetTwoKey, value).apply();
    }

    /**
     * Defaults to true, so the tour shows until setShowTour stores false.
     */
    public static boolean isShowTour(Context context) {
        return getPrefs(context).getBoolean(KEY_APP_SHOW_TOUR,true);
    }
    public static void setHomeSetThree(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(homeSetThreeKey, value).apply();
    }
    public static boolean isShowCard(Context context) {
        return getPrefs(context).getBoolean(KEY_APP_SHOW_CARD,true);
    }
    /**
     * Writes false, and no method in this class writes true back, so once hidden the card stays
     * hidden until clearAll.
     */
    public static void hideCard(final Context context) {
        getPrefs(context).edit().putBoolean(KEY_APP_SHOW_CARD,false).apply();
    }
    public static void setPauseCoachShown(Context context,boolean value) {
        getPrefs(context).edit().putBoolean(KEY_APP_DEVICE_PAUSE_SHOWN, value).apply();
    }
    public static void setScanCoachShown(Context context,boolean value) {
        getPrefs(context).edit().putBoolean(KEY_APP_DEVICE_SCAN_SHOWN, value).apply();
    }
    public static boolean isHomeSetOne(Context context) {
        return getPrefs(context).getBoolean(homeSetOneKey, false);
    }
    public static void setDeviceBlockCoach(Context context,boolean value) {
        getPrefs(context).edit().putBoolean(KEY_APP_BLOCK_DEVICE_SHOWN, value).apply();
    }
    public static boolean isHomeSetTwo(Context context) {
        return getPrefs(context).getBoolean(homeSetTwoKey, false);
    }
    public static void setDeviceEditCoach(Context context,boolean value) {
        getPrefs(context).edit().putBoolean(KEY_APP_DEVICE_EDIT_SHOWN, value).apply();
    }
    public static boolean isHomeSetThree(Context context) {
        return getPrefs(context).getBoolean(homeSetThreeKey, false);
    }
    public static boolean isPauseCoachShown(Context context) {
        // Reads the pause coach flag written by setPauseCoachShown.
        return getPrefs(context).getBoolean(KEY_APP_DEVICE_PAUSE_SHOWN, false);
    }
    public static void setDeviceProtectionCoach(Context context,boolean value) {
        getPrefs(context).edit().putBoolean(KEY_APP_DEVICE_PROTECTION_COACH_SHOWN, value).apply();
    }
    public static boolean isScanCoachShown(Context context) {
        return getPrefs(context).getBoolean(KEY_APP_DEVICE_SCAN_SHOWN, false);
    }
    public static void setBlockedDeviceCoach(Context context,boolean value){
        getPrefs(context).edit().putBoolean(KEY_APP_BLOCKED_DEVICE_COACH_SHOWN, value).apply();
    }
    public static boolean isDeviceBlockCoachShown(Context context){
        return getPrefs(context).getBoolean(KEY_APP_BLOCK_DEVICE_SHOWN,false);
    }
    public static void setDeviceDetailCoach(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_APP_DETAIL_COACH_SHOWN, value).apply();
    }
    public static boolean isDeviceEditCoachShown(Context context){
        return getPrefs(context).getBoolean(KEY_APP_DEVICE_EDIT_SHOWN,false);
    }
    public static void setSwipeCardCoach(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_APP_SWIPE_CARD_COACH_SHOWN, value).apply();
    }
    public static boolean isDeviceProtectionCoachShown(Context context){
        return getPrefs(context).getBoolean(KEY_APP_DEVICE_PROTECTION_COACH_SHOWN,false);
    }
    public static void setSecurityScoreCoach(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_APP_SCORE_COACH_SHOWN, value).apply();
    }
    public static boolean isBlockedDeviceCoachShown(Context context){
        return getPrefs(context).getBoolean(KEY_APP_BLOCKED_DEVICE_COACH_SHOWN,false);
    }
    public static void setVulnerabilityCoachShown(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_DEVICE_VULNERABILITY, value).apply();
    }

    /**
     * True only when all six of these flags are true; the scan, detail, swipe card, security score
     * and list vulnerability coaches are not checked, and since each flag defaults to false a
     * fresh install returns false.
     */
    public static boolean allCoachesShown(Context context) {
        return isDeviceBlockCoachShown(context) &&
               isDeviceEditCoachShown(context) &&
               isPauseCoachShown(context) &&
               isBlockedDeviceCoachShown(context) &&
               isVulnerabilityCoachShown(context) &&
               isDeviceProtectionCoachShown(context);
    }

    public static void setListVulnerabilityCoachShown(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_LIST_VULNERABILITY, value).apply();
    }
    public static boolean isDeviceDetailCoachShown(Context context) {
        return getPrefs(context).getBoolean(KEY_APP_DETAIL_COACH_SHOWN,false);
    }

    /**
     * Returns null until setLastUser has stored a value, and again after clearAll.
     */
    public static String getLastUser(Context appContext) {
        return getPrefs(appContext).getString(KEY_LAST_USER, null);
    }

    public static boolean isSwipeCardCoachShown(Context context) {
        return getPrefs(context).getBoolean(KEY_APP_SWIPE_CARD_COACH_SHOWN,false);
    }
    public static boolean isSecurityScoreCoachShown(Context context) {
        return getPrefs(context).getBoolean(KEY_APP_SCORE_COACH_SHOWN,false);
    }
    public static boolean isVulnerabilityCoachShown(Context context) {
        return getPrefs(context).getBoolean(KEY_DEVICE_VULNERABILITY,false);
    }
    public static boolean isListVulnerabilityCoachShown(Context context) {
        return getPrefs(context).getBoolean(KEY_LIST_VULNERABILITY,false);
    }
}
