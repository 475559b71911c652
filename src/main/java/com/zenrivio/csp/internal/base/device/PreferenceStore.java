/*
 * Persists small per-install values in SharedPreferences: the SDK version code, cookie store text,
 * device id, hardware and software GUIDs, a first-data-collection marker and arbitrary boolean
 * flags. Each value lives in its own private preferences file named after its key, holding a
 * single entry under that same key. Writers use commit, which writes synchronously, and ignore its
 * result. Readers fall back to 0, false or an empty string when nothing is stored. isSdkOutdated
 * ties this store to CspSetup by comparing the saved version with the code built from the current
 * version name.
 */
package com.zenrivio.csp.internal.base.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.csp.internal.common.ConfigKey;

public class PreferenceStore {

    public static int getSdkVersion(final Context context) {
        final SharedPreferences sdkVersion = context.getSharedPreferences(ConfigKey.KEY_SDK_VERSION.toString(),
                Context.MODE_PRIVATE);
        // Returns 0 when nothing was ever saved, so a fresh install compares as outdated against
        // any positive version code.
        return sdkVersion.getInt(ConfigKey.KEY_SDK_VERSION.toString(), 0);
    }

    public static void setSdkVersion(final Context context, int version) {
        final SharedPreferences.Editor sdkVersionEditor = context.getSharedPreferences(
                ConfigKey.KEY_SDK_VERSION.toString(), Context.MODE_PRIVATE).edit();
        sdkVersionEditor.putInt(ConfigKey.KEY_SDK_VERSION.toString(), version).commit();
    }
    
    public static void setCookieStore(final Context context, String value) {
        final SharedPreferences.Editor cookieStoreEditor = context.getSharedPreferences(
                ConfigKey.KEY_COOKIE_STORE.toString(), Context.MODE_PRIVATE).edit();
        cookieStoreEditor.putString(ConfigKey.KEY_COOKIE_STORE.toString(), value).commit();
    }
    
    /**
     * A saved 0 against 370163 gives true, and after setSdkVersion stores 370163 it gives false. A
     * version code of -1 gives false for any saved value of 0 or more.
     */
    public static boolean isSdkOutdated(final Context context) {
        return (getSdkVersion(context) < CspSetup.getVersionCode(context));
    }
    
    public static void setDeviceId(final Context context, String deviceId) {
        final SharedPreferences.Editor deviceIdEditor = context.getSharedPreferences(
                ConfigKey.KEY_DEVICE_ID.toString(), Context.MODE_PRIVATE).edit();
        deviceIdEditor.putString(ConfigKey.KEY_DEVICE_ID.toString(), deviceId).commit();
    }
    
    public static String getDeviceId(final Context context)
    {
        final SharedPreferences deviceId = context.getSharedPreferences(ConfigKey.KEY_DEVICE_ID.toString(),
                Context.MODE_PRIVATE);
        return deviceId.getString(ConfigKey.KEY_DEVICE_ID.toString(), "");
    }
    
    /**
     * The key names both the preferences file and the entry, so each key gets its own file.
     */
    public static void setBooleanPref(Context context, String key, boolean value) {
        final SharedPreferences.Editor dialogStateEditor = context.getSharedPreferences(
                key, Context.MODE_PRIVATE).edit();
        dialogStateEditor.putBoolean(key, value).commit();
    }

    public static boolean getBooleanPref(final Context context, String key) {
        final SharedPreferences dialogState = context.getSharedPreferences(key,
                Context.MODE_PRIVATE);
        return dialogState.getBoolean(key, false);
    }

    public static void setHardwareGuid(final Context context, String value) {
        final SharedPreferences.Editor guidPrefEditor = context.getSharedPreferences(
                ConfigKey.KEY_HARDWARE_GUID.toString(), Context.MODE_PRIVATE).edit();
        guidPrefEditor.putString(ConfigKey.KEY_HARDWARE_GUID.toString(), value).commit();
    }
    
    /**
     * Stays true until markFirstDataCollection has stored a value. Any stored string that
     * StringUtils.isNotEmpty accepts makes it false.
     */
    public static boolean isFirstDataCollection(final Context context)
    {
        final SharedPreferences firstCollectionPref = context.getSharedPreferences(ConfigKey.KEY_FIRST_DATA_COLLECTION_TRIGGER_CALL.toString(),
                Context.MODE_PRIVATE);
        boolean isFirstCollection = true;
        String collectionVal = firstCollectionPref.getString(ConfigKey.KEY_FIRST_DATA_COLLECTION_TRIGGER_CALL.toString(), "");
        if (StringUtils.isNotEmpty(collectionVal)) {
                isFirstCollection = false;
        } 
        return isFirstCollection;
    }
    
    public static void markFirstDataCollection(final Context context) {
        final SharedPreferences.Editor collectionPrefEditor = context.getSharedPreferences(
                ConfigKey.KEY_FIRST_DATA_COLLECTION_TRIGGER_CALL.toString(), Context.MODE_PRIVATE).edit();
        // The key's own string is stored as the value; only its non-emptiness matters to
        // isFirstDataCollection.
        collectionPrefEditor.putString(ConfigKey.KEY_FIRST_DATA_COLLECTION_TRIGGER_CALL.toString(), ConfigKey.KEY_FIRST_DATA_COLLECTION_TRIGGER_CALL.toString()).commit();
    }
    
    public static void setSoftwareGuid(final Context context, String value) {
        final SharedPreferences.Editor guidPrefEditor = context.getSharedPreferences(
                ConfigKey.KEY_SOFTWARE_GUID.toString(), Context.MODE_PRIVATE).edit();
        guidPrefEditor.putString(ConfigKey.KEY_SOFTWARE_GUID.toString(), value).commit();
    }

    public static String getCookieStore(final Context context) {
        final SharedPreferences cookiePref = context.getSharedPreferences(ConfigKey.KEY_COOKIE_STORE.toString(),
                Context.MODE_PRIVATE);
        return cookiePref.getString(ConfigKey.KEY_COOKIE_STORE.toString(), "");
    }
    
    public static String getHardwareGuid(final Context context) {
        final SharedPreferences guidPref = context.getSharedPreferences(ConfigKey.KEY_HARDWARE_GUID.toString(),
                Context.MODE_PRIVATE);
        return guidPref.getString(ConfigKey.KEY_HARDWARE_GUID.toString(), "");
        }

    public static String getSoftwareGuid(final Context context) {
        final SharedPreferences guidPref = context.getSharedPreferences(ConfigKey.KEY_SOFTWARE_GUID.toString(),
                Context.MODE_PRIVATE);
        return guidPref.getString(ConfigKey.KEY_SOFTWARE_GUID.toString(), "");
        }
}
