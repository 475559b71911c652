/*
 * Works out an identifier for the device and provides a key-mixing encoder. resolveDeviceId uses
 * the telephony device id on phones. Otherwise it falls back through Build.SERIAL, then the Wi-Fi
 * MAC reduced to hex digits, then a generated "DMY" id. A numeric id equal to zero is replaced by
 * ANDROID_ID, and emulator model names force the fallback path. encode turns each source character
 * plus a key character into one hex digit. No state is kept between calls.
 */
package com.intel.shg.prefs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.intel.shg.notification.AppLogger;

class DeviceIdProvider {

    /**
     * encode only passes values from 0 to 15 because it reduces modulo 16.
     */
    private static char hexDigit(int x) {
        switch (x) {
            case 0:
                return '0';
            case 1:
                return '1';
            case 2:
                return '2';
            case 3:
                return '3';
            case 4:
                return '4';
            case 5:
                return '5';
            case 6:
                return '6';
            case 7:
                return '7';
            case 8:
                return '8';
            case 9:
                return '9';
            case 10:
                return 'A';
            case 11:
                return 'B';
            case 12:
                return 'C';
            case 13:
                return 'D';
            case 14:
                return 'E';
            case 15:
                return 'F';
            default:
                return '0';
        }
    }

    private static String getDeviceModel() {
        return Build.MODEL;
    }

    public static synchronized String getDeviceId(Context context) {
         return resolveDeviceId(context);
    }

    /**
     * Each output char is hexDigit((source char + key char) % 16), cycling through the key; for
     * example, 'A' (65) with key '1' (49) gives 114 % 16 = 2, so '2'. The output length equals the
     * source length, and encodeKey must be non-empty or the modulo throws ArithmeticException.
     */
    public static String encode(String source, String encodeKey) {

        StringBuilder sb = new StringBuilder(source.length());

        char[] sourceChar = source.toCharArray();
        int keyIndex = 0;
        for (char sourceCh : sourceChar) {
            char keyCh = encodeKey.charAt(keyIndex % encodeKey.length());
            int num = (int)sourceCh;
            num += keyCh;
            num %= 16;
            char c = hexDigit(num);
            sb.append(c);
            keyIndex++;
        }
        return sb.toString();
    }

    /**
     * An id counts as invalid when it is null, "unknown" in any case, or empty or all zeros after
     * stripping leading zeros; "0000" becomes "" and is invalid, while "00A1" is valid.
     */
    private static boolean isInvalidId(String id) {
        if (id == null) {
            return true;
        }
        if (id.equalsIgnoreCase("unknown")) {
            return true;
        }
        while (id.length() > 0 && id.charAt(0) == '0') {
            id = id.substring(1);
        }
        if (id.length() == 0) {
            return true;
        }
        return false;
    }

    private static synchronized String resolveDeviceId(Context context) {

        boolean isPhoneDevice = hasTelephony(context);
        String deviceId = null;
        if(!isPhoneDevice){
             deviceId = getNonTelephonyId(context);
        }
        if (isPhoneDevice) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = telephonyManager.getDeviceId();

                // Clearing the id on an emulator sends control to the non-telephony fallback
                // below.
                if (isEmulator()) {
                    AppLogger.logWarning("Emulator detected. Setting device Id to null so that a dummy device id will get created.");
                    deviceId = null;
                }
            } catch (Exception e) {
                AppLogger.logError("Exception in finding IMEI", e);
            }
        }

        try{
            // An all-zero numeric id such as "000000000000000" becomes ANDROID_ID. Ids with
            // letters, or numbers too large for a long, throw NumberFormatException and are kept
            // unchanged.
            if(deviceId != null && Long.parseLong(deviceId) == 0) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                AppLogger.logWarning("got deviceId as 0, so setting it with ANDROID_ID");
            }
        }
        catch(NumberFormatException e){
            AppLogger.logWarning("got NumberFormatException, ignoring...");
        }


        // If we get NULL as a device id for a device having telephony h/w, we need to get the device id using non telephony device id mechanism.
        if (deviceId == null && isPhoneDevice) {
            AppLogger.logDebug("Telephony hardware present but NULL imei returned. Try to get the non telephony device id");
            // This fallback also runs when the telephony lookup threw, since deviceId is still
            // null then.
            deviceId = getNonTelephonyId(context);
        }

        return deviceId;
    }

    private static boolean isEmulator() {
        // Detection relies only on the model name.
        return getDeviceModel().equalsIgnoreCase("sdk") || getDeviceModel().equalsIgnoreCase("google_sdk");
    }

    private static String getNonTelephonyId(Context context) {
        String deviceId = null;
        deviceId = Build.SERIAL;
        if (isInvalidId(deviceId)) {
            AppLogger.logWarning("Test device or emulator detected");
            deviceId = null;
        }
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = getCleanMac(context);
        }
        if (deviceId == null) {
            // The generated id includes the current time, so every call that reaches this point
            // returns a different value.
            deviceId = "DMY" + Build.ID + System.currentTimeMillis();
        }
        AppLogger.logWarning("No telephony hardware. Using non telephony device Id");
        return deviceId;

    }

    /**
     * Keeps only hex digits and keeps their case; for example, "a1:b2:c3:d4:e5:f6" becomes
     * "a1b2c3d4e5f6".
     */
    private static String getCleanMac(Context context) {
        String mac = getMacAddress(context);
        AppLogger.logWarning("Got MAC address");
        if(mac != null) {
            StringBuilder sb = new StringBuilder(10);
            char c;
            for(int i=0; i<mac.length(); i++) {
                c = mac.charAt(i);
                if(Character.isDigit(c) || (c>='A' && c<='F') || (c>='a' && c<='f')) {
                    sb.append(c);
                }
            }
            mac = sb.toString();
        }

        return mac;
    }

    /**
     * Returns null if the Wi-Fi service or connection info lookup throws.
     */
    private static String getMacAddress(Context context){
        try{
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            return wInfo.getMacAddress();
        }catch (Exception ex){
            AppLogger.logError("Exception in finding IMEI", ex);
        }
        return null;
    }

    private static boolean hasTelephony(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
