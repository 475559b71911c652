package com.zenrivio.shp.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.zenrivio.shp.internal.Logger;

/**
 * The device identifiers utility class
 * <p>Use {@link #getDeviceId(Context)} method to retrieve the device dentifier</p>
 */
class DeviceIdentifier {

    /**
     * Returns the hexadecimal equivalent of the given decimal
     * @param digit The decimal to find the equivalent for
     * @return The hexadecimal character representation
     */
    private static char hexDigit(int digit) {
        // Only 0 to 15 map to hex digits. Any other value falls through to '0'.
        switch (digit) {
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
            case  8:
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
        }

        return '0';
    }

    /**
     * Returns the model of the device
     * @return The device model
     */
    private static String deviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * This method and resolveDeviceId both lock on the class, so concurrent callers resolve the id
     * one at a time.
     */
    public static synchronized String getDeviceId(final Context context) {
        return resolveDeviceId(context);
    }

    /**
     * Each output character is (input char code + key char code) mod 16, written as one uppercase
     * hex digit, and the key repeats as needed. For example, 'E' (69) with '1' (49) gives 118 % 16
     * = 6, so '6'. The output is as long as the input. An empty secretKey with non-empty input
     * throws ArithmeticException.
     */
    public static String encodeWithKey(final String cyphertext, final String secretKey) {
        StringBuilder builder = new StringBuilder(cyphertext.length());
        char[] chars = cyphertext.toCharArray();

        int index = 0;
        for (char character : chars) {
            final int newChar = (character + secretKey.charAt(index % secretKey.length())) % 16;
            builder.append(hexDigit(newChar));

            ++index;
        }

        return builder.toString();
    }

    /**
     * Returns whether the given device identifier is invalid or not
     * @param id The id to test against
     * @return <code>true</code> if invalid, <code>false</code> otherwise
     */
    private static boolean isInvalidId(String id) {
        // An id is invalid if it is null or "unknown" in any case, or if it is made only of zeros;
        // "000" and "" both end up empty.
        if (id == null)
            return true;

        if (id.equalsIgnoreCase(Build.UNKNOWN))
            return true;

        while (id.length() > 0 && id.charAt(0) == '0') {
            id = id.substring(1);
        }

        return id.length() == 0;
    }

    /**
     * Resolves and returns the device identifier
     * @param context The {@code Context} to pass in
     * @return The resolved identifier
     */
    private static synchronized String resolveDeviceId(final Context context) {
        // The telephony id is tried first on telephony devices, and getFallbackId is used
        // otherwise.
        String deviceIdentifier = null;
        boolean hasTelephony = hasTelephony(context);
        if (hasTelephony) {
            try {
                final android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceIdentifier = tm.getDeviceId();
                // On "sdk" or "google_sdk" models the telephony id is dropped, so the fallback
                // below supplies one.
                if (isEmulator()) {
                    deviceIdentifier = null; // So that a dummy is generated for emulator
                    Logger.logError("Emulator detected. Setting device Id to null so that a dummy device id will get created.");
                }
            } catch (Exception e) {
                // An exception leaves the id null, which triggers the fallback further down.
                Logger.logErrorWithCause("Exception in finding IMEI", e);
            }
        } else {
            deviceIdentifier = getFallbackId(context);
        }

        try {
            // An id that parses as 0 is replaced with ANDROID_ID. Non-numeric ids, such as MAC
            // hex, and numbers too large for a long throw NumberFormatException and are kept as
            // they are.
            if (deviceIdentifier != null && Long.parseLong(deviceIdentifier) == 0L) {
                deviceIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                Logger.logError("got deviceId as 0, so setting it with ANDROID_ID = " + deviceIdentifier);
            }
        } catch (NumberFormatException ne) {
            Logger.logError("got NumberFormatException, ignoring...");
        }

        // This fallback only applies to the telephony branch; the other branch has already used
        // getFallbackId.
        if (deviceIdentifier == null && hasTelephony) {
            Logger.logWarning("Telephony hardware present but NULL imei returned. Try to get the non telephony device id");
            deviceIdentifier = getFallbackId(context);
        }

        return deviceIdentifier;
    }

    /**
     * Returns whether the app is running on an emulator or not
     * @return <code>true</code> if running on an emulator, <code>false</code> otherwise
     */
    private static boolean isEmulator() {
        if (deviceModel().equalsIgnoreCase("sdk"))
            return true;

        if (deviceModel().equalsIgnoreCase("google_sdk"))
            return true;

        return false;
    }

    /**
     * Returns the fallback device identifier
     * @param context The {@code Context} to pass in
     * @return The device identifier
     */
    private static String getFallbackId(final Context context) {
        // The fallback order is Build.SERIAL, then the MAC hex digits, then a dummy id.
        String fallbackId = Build.SERIAL;
        if (isInvalidId(fallbackId)) {
            Logger.logError("Test device or emulator detected");
            fallbackId = null;
        }

        // An empty digit string from getMacDigits is not null, so it is returned as is and not
        // replaced by the dummy.
        if ((fallbackId == null) || (fallbackId.length() == 0)) {
            fallbackId = getMacDigits(context);
        }

        if (fallbackId == null) {
            // The dummy id includes the current time, so it differs on each call; SecureStore
            // persists the first id it gets.
            fallbackId = "DMY" + Build.ID + System.currentTimeMillis();
        }

        Logger.logError("No telephony hardware. Using device Id - " + fallbackId);
        return fallbackId;
    }

    /**
     * Returns the MAC address of the device
     * @param context The {@code Context} to pass in
     * @return The device MAC
     */
    private static String getMacDigits(final Context context) {
        String macAddress = getMacAddress(context);
        Logger.logError("Got MAC address - " + macAddress);
        if (macAddress != null) {
            // Only hex digits are kept, so "AA:BB:CC:11:22:33" becomes "AABBCC112233".
            StringBuilder macBuilder = new StringBuilder(10);
            for (int i = 0; i < macAddress.length(); i++) {
                char c = macAddress.charAt(i);
                if (Character.isDigit(c) || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))
                    macBuilder.append(c);
            }

            macAddress = macBuilder.toString();
        }

        return macAddress;
    }

    /**
     * Returns the MAC address of the device
     * @param aContext The {@code Context} to pass in
     * @return The device MAC
     */
    private static String getMacAddress(final Context aContext) {
        try {
            // Any exception, including a missing Wi-Fi service, yields null.
            WifiManager wifiMan = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();

            return wifiInf.getMacAddress();
        } catch (Exception e) {
            Logger.logErrorWithCause("Exception in finding IMEI", e);
        }

        return null;
    }


    private static boolean hasTelephony(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

}
