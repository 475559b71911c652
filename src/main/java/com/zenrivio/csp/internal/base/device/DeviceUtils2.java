/*
 * Gathers device, OS, hardware, storage, battery, location, locale and network attributes through
 * Android system services, /proc files and Play Services, and returns them as strings or numbers.
 * Nearly every getter catches its own exceptions and returns a fixed fallback such as "NA", "0",
 * "-1" or "Unknown", so callers get a value instead of an error. Several identifiers, including
 * the advertising ID, SSID, local IPs and host name, pass through CryptoUtils.hash. MAC-style
 * values go through formatMacAddress and then formatHashedMac, which keeps the first three octets
 * and appends a hash of the whole address. getNetworkDetails chains getGatewayIp, the ARP lookup,
 * the BSSID and the SSID into one NetworkInfo2, and the class keeps no state of its own beyond
 * what PreferenceStore holds for the two GUIDs.
 */
package com.zenrivio.csp.internal.base.device;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.net.ConnectivityManagerCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.zenrivio.csp.api.types.AdIdType;
import com.zenrivio.csp.internal.base.enrollment.NetworkInfo2;
import com.zenrivio.csp.internal.base.collect.policy.CdcPropertyStore;
import com.zenrivio.csp.internal.base.crypto.CryptoUtils;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.common.NetworkType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceUtils2 {
    /**
     * Tag passed to LogHub for every log call in this class.
     */
    private final static String LOGIDENTIFIER = "DeviceUtils";

    /**
     * Reads the default display's metrics and joins height, then width, with "x". A portrait
     * display 1080 pixels wide and 1920 high gives "1920x1080"; any failure leaves "NA".
     */
    public static String getScreenResolution(Context context) {
        String resolution = "NA";
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            // gets screen height.
            int screenHeight = displayMetrics.heightPixels;

            // gets screen width.
            int screenWidth = displayMetrics.widthPixels;
            resolution = screenHeight + "x" + screenWidth;
        } catch (Exception e) {
        }
        return resolution;

    }

    /**
     * Computes the physical diagonal from each pixel count divided by its axis dpi, rounded to one
     * decimal. Example: 1080 px at 400 xdpi is 2.7 in and 1920 px at 400 ydpi is 4.8 in; sqrt(7.29
     * + 23.04) ≈ 5.507, so "5.5" is returned.
     */
    public static String getScreenDiagonalInches(Context context) {
        String screenInches = "NA";
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            double x = Math
                    .pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
            double y = Math
                    .pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
            double screenInchesDouble = Math.sqrt(x + y);
            // Multiplying by 10, rounding and dividing by 10.0 keeps one decimal place; the double
            // divisor stops the long from Math.round being truncated to a whole number.
            double roundOne = Math.round(screenInchesDouble * 10) / 10.0;
            screenInches = String.valueOf(roundOne);
        } catch (Exception e) {
        }
        return screenInches;
    }

    /**
     * Long display name of the default time zone in the default locale, or "NA" if that throws.
     */
    public static String getTimeZoneName() {
        String str = "NA";
        try {
            str = TimeZone.getDefault().getDisplayName();
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Current offset of the default zone from UTC in seconds, daylight saving included, as a
     * string; "0" is the fallback.
     */
    public static String getTimeZoneOffset() {
        String str = "0";
        try {
            // getOffset expects milliseconds since the epoch
            long offset = (TimeZone.getDefault().getOffset(getUnixTime() * 1000L) / 1000);
            str = String.valueOf(offset);
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Adds epoch seconds to the zone offset in seconds, giving local wall-clock time counted in
     * seconds. Example: 1000 epoch seconds with offset "7200" gives "8200". If either string fails
     * to parse, "0" is returned.
     */
    public static String getTimeAndOffsetSum() {
        String str = "0";
        try {
            long offset = Long.parseLong(getUnixTimeString())
                    + Long.parseLong(getTimeZoneOffset());
            str = Long.valueOf(offset).toString();
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Whole seconds since the epoch; the integer division drops the milliseconds.
     */
    public static long getUnixTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * String form of getUnixTime, or "0" if that throws.
     */
    public static String getUnixTimeString() {
        try {
            return String.valueOf(getUnixTime());
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * "Unknown" is kept when the operator name is empty, and also when the service or the name is
     * null and the resulting exception is caught.
     */
    public static String getNetworkOperatorName(Context context) {
        String res = "Unknown";
        try {
            String operator = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE))
                    .getNetworkOperatorName();
            if (!operator.isEmpty()) {
                res = operator;
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Splits the operator code into its first three digits and the remainder, parses each as an
     * int and concatenates them. Parsing drops leading zeros, so "123045" becomes 123 and 45 and
     * returns "12345". A code shorter than three characters or with non-digits throws and leaves
     * "Unknown".
     */
    public static String getMccMnc(Context context) {
        String mccmnc = "Unknown";
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String networkOper = telephonyManager.getNetworkOperator();

            if (!TextUtils.isEmpty(networkOper)) {
                int mcc = Integer.parseInt(networkOper.substring(0, 3));
                int mnc = Integer.parseInt(networkOper.substring(3));
                mccmnc = "" + mcc + mnc;
            }
        } catch (Exception e) {
        }
        return mccmnc;
    }

    /**
     * True only when the telephony service reports PHONE_TYPE_CDMA; a missing service or any
     * exception gives false.
     */
    public static boolean isCdmaPhone(Context context) {
        try {
            if (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns a hashed advertising ID, or "NA" when the stored policy turns it off, the user has
     * limited ad tracking, or Play Services throws one of the three caught exceptions.
     */
    public static String getAdvertisingId(Context context) {
        String advertisingId = "NA";
        try {
            String enabledSendAdvId = new CdcPropertyStore(context).getProperty(AdIdType.AD_ID.getValue());
            // check initial config if enabled || disabled advertisingId
            if (!StringUtils.isNotEmpty(enabledSendAdvId) || Boolean.parseBoolean(enabledSendAdvId)) {
                // getAdvertisingIdInfo is called twice, once for the tracking flag and once for
                // the ID. The Play Services client rejects calls on the main thread with
                // IllegalStateException, which is not caught here, so callers must run this off
                // the main thread.
                if (!AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled()) {
                    advertisingId = CryptoUtils.hash(AdvertisingIdClient
                            .getAdvertisingIdInfo(context).getId());
                    // The ID is hashed and that hash is hashed again, so the returned value is the
                    // hash of the hash.
                    advertisingId = CryptoUtils.hash(advertisingId);
                }
            }
        } catch (IOException e) {
            LogHub.error(LOGIDENTIFIER, e.getMessage());
        } catch (GooglePlayServicesNotAvailableException e) {
            LogHub.error(LOGIDENTIFIER, e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
            LogHub.error(LOGIDENTIFIER, e.getMessage());
        }
        return advertisingId;
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED; the two external getters
     * below return 0 otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Free space on the data partition in whole megabytes; 0 on failure.
     */
    public static long getDataAvailableSpace() {
        long res = 0;
        try {
            res = getAvailableSpaceMb(Environment.getDataDirectory());
        } catch (Exception e) {
        }
        return res;

    }

    /**
     * Total size of the data partition in whole megabytes; 0 on failure.
     */
    public static long getDataTotalSpace() {
        long res = 0;
        try {
            res = getTotalSpaceMb(Environment.getDataDirectory());
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Free external storage in megabytes; 0 when storage is not mounted or StatFs throws.
     */
    public static long getExternalAvailableSpace() {
        long res = 0;
        try {
            if (isExternalStorageMounted()) {
                res = getAvailableSpaceMb(Environment
                        .getExternalStorageDirectory());
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Total external storage in megabytes; 0 when not mounted or on failure.
     */
    public static long getExternalStorageTotalSpace() {
        long res = 0;
        try {
            if (isExternalStorageMounted()) {
                res = getTotalSpaceMb(Environment.getExternalStorageDirectory());
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Multiplies block count by block size and divides by 1048576 (1024 × 1024), truncating.
     * Example: 1,000,000 blocks of 4096 bytes are 4,096,000,000 bytes, which gives 3906.
     */
    private static long getTotalSpaceMb(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        long blockSize, blockCount;
        // The long getters exist from API 18; older devices use the int getters, whose values are
        // widened into the long locals before multiplying, so the product cannot overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            blockCount = stat.getBlockCount();
        }
        return (blockCount * blockSize) / 1048576;
    }

    /**
     * Same calculation as getTotalSpaceMb but with the blocks available to the app instead of all
     * blocks; 1024 * 1024 equals the 1048576 used there.
     */
    private static long getAvailableSpaceMb(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        long blockSize, availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        return (availableBlocks * blockSize) / (1024 * 1024);
    }

    /**
     * Maps the background data restriction status to "0" when it equals 1 and to "1" for any other
     * value, including the 0 left when the lookup throws.
     */
    public static String getBackgroundDataState(Context context) {
        int state = 0;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // isSdkAbove is strictly greater, so API 23 itself goes through the compat helper and
            // only API 24 and later call the framework method directly.
            if(isSdkAbove(23)) {
                state = connectivityManager.getRestrictBackgroundStatus();
            } else {
                state = ConnectivityManagerCompat.getRestrictBackgroundStatus(connectivityManager);
            }
        } catch (Exception ex) {
            LogHub.error(LOGIDENTIFIER, ex.getMessage());
        }

        return (state == 1) ? "0" : "1";
    }

    /**
     * Strict comparison: isSdkAbove(23) is false on API 23 and true from API 24.
     */
    private static boolean isSdkAbove(int apiLevel) {
        return Build.VERSION.SDK_INT > apiLevel;
    }

    /**
     * "1" when the GPS provider is enabled, "0" when it is off or the check throws, and "NA" only
     * when there is no location service.
     */
    public static String getGpsState(Context context) {
        boolean state = false;
        try {
            LocationManager manager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return "NA";
            }
            if (manager != null) {
                state = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception ex) {
            LogHub.error(LOGIDENTIFIER, ex.getMessage());
        }

        return state ? "1" : "0";
    }

    /**
     * Looks for an installed accessibility service that belongs to this app's package and returns
     * "1" if it is also in the enabled list and "0" if not. "NA" is returned when the manager is
     * missing, the app has no such service, or an exception occurs.
     */
    public static String getAccessibilityServiceState(Context context) {
        try {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager == null) {
                return "NA";
            }
            String packageName = context.getPackageName();
            List<AccessibilityServiceInfo> enalbledAccessibilityServiceList = accessibilityManager
                    .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            List<AccessibilityServiceInfo> installedAccessibilityServiceList = accessibilityManager
                    .getInstalledAccessibilityServiceList();
            // Only the first matching service is checked, because the method returns from inside
            // the loop; any further service of the same package is ignored.
            for (AccessibilityServiceInfo curInfo : installedAccessibilityServiceList) {
                if (packageName
                        .equals(curInfo.getResolveInfo().serviceInfo.packageName)) {
                    if (enalbledAccessibilityServiceList.contains(curInfo)) {
                        return "1";
                    }
                    return "0";
                }
            }

        } catch (Exception ex) {
            LogHub.error(LOGIDENTIFIER, ex.getMessage());
        }

        return "NA";
    }

    /**
     * Registering a null receiver for the sticky battery broadcast returns the last battery intent
     * without leaving a receiver registered; its status extra is then mapped to a readable word.
     */
    public static String getBatteryStatus(Context context) {

        String result = "NA";
        try {
            IntentFilter ifilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            if (batteryStatus == null) {
                return result;
            }
            // A missing extra defaults to -1, falls to the default branch and reads as "Unknown".
            switch (batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    result = "Charging";
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    result = "Discharging";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    result = "Full";
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    result = "Not charging";
                    break;
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                default:
                    result = "Unknown";
                    break;
            }
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Returns the raw EXTRA_LEVEL from the sticky battery intent, not divided by EXTRA_SCALE, or
     * -1 when there is no intent, no extra or an exception.
     */
    public static int getBatteryLevel(Context context) {
        int result = -1;
        try {
            IntentFilter ifilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            if (batteryStatus == null) {
                return result;
            }
            return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Works like getExternalAvailableSpace but with no mount check and a " MB" suffix, e.g. "3906
     * MB"; a failure returns "NA" instead of 0.
     */
    public static String getExternalAvailableSpaceMb() {
        try {
            long externalAvailableMb;
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize;
            long availableBlocks;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = statFs.getBlockSizeLong();
                availableBlocks = statFs.getAvailableBlocksLong();
            } else {
                blockSize = statFs.getBlockSize();
                availableBlocks = statFs.getAvailableBlocks();
            }
            externalAvailableMb = (blockSize * availableBlocks) / 1048576;
            return externalAvailableMb + " MB";
        } catch (Exception e) {
            return "NA";
        }
    }

    /**
     * Total external storage as "<n> MB" with no mount check, or "NA" if StatFs fails.
     */
    public static String getExternalTotalSpace() {
        try {
            long externalTotalMb;
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long blockSize;
            long totalBlocks;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = statFs.getBlockSizeLong();
                totalBlocks = statFs.getBlockCountLong();
            } else {
                blockSize = statFs.getBlockSize();
                totalBlocks = statFs.getBlockCount();
            }
            externalTotalMb = (blockSize * totalBlocks) / 1048576;
            return externalTotalMb + " MB";
        } catch (Exception e) {
            return "NA";
        }
    }

    /**
     * Formats the current instant in UTC with the pattern "yyyy/MM/dd HH:mm:ss.SSS"; "NA" if
     * formatting throws.
     */
    public static String getUtcTimestamp() {
        String utctimestamp = "NA";
        try {
            final TimeZone utc = TimeZone.getTimeZone("UTC");
            final Calendar currentTimeUTC = Calendar.getInstance(utc);
            final SimpleDateFormat utctime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            // The formatter needs its own zone set, because the Date taken from the calendar
            // carries no zone and SimpleDateFormat would otherwise use the default one.
            utctime.setTimeZone(utc);
            utctimestamp = utctime.format(currentTimeUTC.getTime());
        } catch (Exception e) {

        }
        return utctimestamp;
    }

    /**
     * Returns "latitude[,longitude][,altitude]" of the last known network location, or "NA".
     */
    public static String getLocation(Context context) {
        // Each getter below asks the location manager separately, so the three parts can come from
        // different last known fixes if a new one arrives between calls.
        String latitude = getLatitude(context);
        String longitude = getLongitude(context);
        String altitude = getAltitude(context);
        StringBuilder builder = new StringBuilder();
        // Longitude and altitude are appended only after a latitude. Example: "12.5", "NA" and
        // "30.0" give "12.5,30.0"; a missing latitude gives "NA" whatever the other two are.
        if (!latitude.equals("NA")) {
            builder.append(latitude);
            if (!longitude.equals("NA")) {
                builder.append(",");
                builder.append(longitude);
            }
            if (!altitude.equals("NA")) {
                builder.append(",");
                builder.append(altitude);
            }
        } else {
            altitude = "NA";
            builder.append(altitude);
        }
        return builder.toString();
    }

    /**
     * Latitude of the network provider's last known fix, or "NA" when there is no location
     * service, no fix, no location permission (SecurityException) or any other failure.
     */
    public static String getLatitude(Context context) {
        String latitude = "NA";
        try {
            LocationManager manager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                try {
                    Location lastKnownLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastKnownLocation != null) {
                        latitude = String.valueOf(lastKnownLocation.getLatitude());
                    }
                } catch (SecurityException e) {
                }
            }
        } catch (Exception e) {
        }
        return latitude;
    }

    /**
     * Longitude counterpart of getLatitude, with the same fallbacks.
     */
    public static String getLongitude(Context context) {
        String longitude = "NA";
        try {
            LocationManager manager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                try {
                    Location lastKnownLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastKnownLocation != null) {
                        longitude = String.valueOf(lastKnownLocation.getLongitude());
                    }
                } catch (SecurityException e) {
                }
            }
        } catch (Exception e) {
        }
        return longitude;
    }

    /**
     * Altitude counterpart of getLatitude; a fix without altitude still yields a number, since
     * Location reports 0.0 in that case.
     */
    public static String getAltitude(Context context) {
        String altitude = "NA";
        try {
            LocationManager manager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                try {
                    Location lastKnownLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastKnownLocation != null) {
                        altitude = String.valueOf(lastKnownLocation.getAltitude());
                    }
                } catch (SecurityException e) {
                }
            }
        } catch (Exception e) {
        }
        return altitude;
    }

    /**
     * Returns the GUID held by PreferenceStore, generating a random UUID and saving it whenever
     * the stored value is empty; a null context returns null.
     */
    public static String getInstallId(Context context) {
        if (context == null) {
            return null;
        }
        String guid = PreferenceStore.getSoftwareGuid(context);
        if (!StringUtils.isNotEmpty(guid)) {// get a new GUID
            guid = UUID.randomUUID().toString();
            PreferenceStore.setSoftwareGuid(context, guid);
        }
        return guid;
    }

    /**
     * Same scheme as getInstallId but through the hardware GUID accessors, so the two IDs are
     * separate random UUIDs.
     */
    public static String getOrCreateDeviceId(Context context) {
        if (context == null) {
            return null;
        }
        String guid = PreferenceStore.getHardwareGuid(context);
        if (!StringUtils.isNotEmpty(guid)) {// get a new GUID
            guid = UUID.randomUUID().toString();
            PreferenceStore.setHardwareGuid(context, guid);
        }
        return guid;
    }

    public static String getLocalIpAddress() {
        String ip = "127.0.0.1";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // IPv6 addresses are excluded by type, so an interface that has only IPv6
                    // leaves the previously kept value in place.
                    if (!inetAddress.isLoopbackAddress()
                            && !(inetAddress instanceof Inet6Address)) {
                        ip = inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            ip = "127.0.0.1";
        }
        return ip;
    }

    /**
     * Collects site-local addresses that are neither loopback nor link-local, each followed by ",
     * ", and returns the hash of that whole string instead of the addresses; "NA" on failure.
     */
    public static String getLocalIpAddresses() {
        String ret = "NA";
        try {
            StringBuilder ips = new StringBuilder();
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()
                            && inetAddress.isSiteLocalAddress()) {
                        ips.append(inetAddress.getHostAddress().toString() + ", ");
                    }
                }
            }
            // The trailing ", " after the last address is part of the hashed text, so the hash
            // matches only text built in exactly this form.
            ret = CryptoUtils.hash(ips.toString());
        } catch (Exception ex) {
        }

        return ret;
    }

    /**
     * Lists the packages (with their versions) that can open a web link.
     */
    public static String getInstalledBrowsers(Context context) {
        // Queries activities that handle a VIEW intent for an http URL, limited to those matching
        // the default category; each found package adds "name - version, ".
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.google.com"));
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> browsers = packageManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            StringBuilder result = new StringBuilder();
            for (ResolveInfo browser : browsers) {
                result.append(browser.activityInfo.packageName);
                // When the package lookup fails, only the name is appended, without " - " or the
                // trailing ", ", so it runs into the following entry.
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(browser.activityInfo.packageName, 0);
                    result.append(" - ");
                    result.append(packageInfo.versionName);
                    result.append(", ");
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            // No matching activities give an empty string; only an exception gives "NA".
            return result.toString();
        } catch (Exception e) {
            return "NA";
        }
    }

    /**
     * Reads the "net.hostname" system property through Build's hidden getString and hashes it.
     */
    public static String getHostName() {
        try {
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);
            // A failure of the reflective lookup or invoke, or a null property value making
            // toString throw, ends in the catch and returns "NA".
            return CryptoUtils.hash(getString.invoke(null, "net.hostname").toString());
        } catch (Exception e) {
            return "NA";
        }
    }

    /**
     * Resolves the activity that would open an http URL by default and returns its label and
     * version joined by "-"; "NA" when nothing resolves, the package is not found or an exception
     * occurs.
     */
    public static String getDefaultBrowser(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            PackageManager packageManager = context.getPackageManager();
            // When several browsers match and none is set as default, resolveActivity can return
            // the system chooser, so the label may be that of the chooser instead of a browser.
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(resolveInfo.activityInfo.packageName, 0);
                    return resolveInfo.loadLabel(packageManager) + "-" + packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    return "NA";
                }
            }
        } catch (Exception e) {
        }
        return "NA";
    }

    /**
     * Reads the DHCP gateway from the Wi-Fi manager and formats it as a dotted IPv4 string; "NA"
     * when the service or DHCP info is missing or the conversion throws.
     */
    public static String getGatewayIp(Context context) {
        String deviceValue = "NA";

        try {

            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            if (wm == null) {
                return deviceValue;
            }

            DhcpInfo dhcpInfo = wm.getDhcpInfo();

            if (dhcpInfo == null) {
                return deviceValue;
            }

            InetAddress serverAddress = InetAddress.getByAddress(intToBytes(dhcpInfo.gateway));
            deviceValue = serverAddress.getHostAddress();
        } catch (Exception ex) {
        }
        return deviceValue;
    }

    /**
     * Looks up the IP in the ARP table and formats the result through formatHashedMac; a null IP,
     * no matching row or a malformed MAC all end as "NA", because the lookup returns null for
     * them.
     */
    public static String getMacForIp(String IP) {
        String result = "NA";
        result = findMacInArpTable(IP);
        result = formatHashedMac(result);
        return result;
    }

    /**
     * Attempts to find the MAC address of an IP in "/proc/net/arp". Only the
     * first entry for the IP is used, and only a well-formed MAC address is
     * returned.
     */
    private static String findMacInArpTable(String IP) {
        if (IP == null) {
            return null;
        }

        String ret = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are separated by runs of spaces; the first is the IP and the fourth the
                // hardware address. Rows with fewer than four columns are passed over.
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {
                    String ipAddress = splitted[0];
                    // Returns on the first row for this IP even when its MAC is malformed, so
                    // later rows for the same IP are never read.
                    if (IP.equals(ipAddress)) {
                        String mac = splitted[3];

                        // The pattern checks only the shape: six pairs of any characters separated
                        // by colons, 17 characters in all.
                        if (mac.matches("..:..:..:..:..:..")) {
                            ret = mac;
                        }
                        return ret;
                    }
                }
            }

        } catch (Exception ex) {
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ioexception) {

            }
        }
        return ret;
    }

    /**
     * Little-endian split: byte 0 holds bits 0 to 7 and byte 3 bits 24 to 31; the unsigned shift
     * and mask isolate each byte.
     */
    private static byte[] intToBytes(int my_int) {
        return new byte[]{(byte) (my_int & 0xFF), (byte) ((my_int >>> 8) & 0xFF),
                (byte) ((my_int >>> 16) & 0xFF), (byte) ((my_int >>> 24) & 0xFF)};
    }

    /**
     * Gets the raw MAC, logs it at debug level, then returns it in formatHashedMac form; a raw
     * "NA" stays "NA". A null from the Wi-Fi path throws on compareTo and is caught, also giving
     * "NA".
     */
    public static String getMacAddressId(Context context) {
        String res = "NA";
        try {


            String mac = getMacAddress(context);
            LogHub.debug(LOGIDENTIFIER, "The mac address of the device is: " + mac + ".");

            if (mac.compareTo("NA") != 0) {
                mac = formatHashedMac(mac);
                res = mac;
            }
        } catch (Exception e) {

        }

        return res;
    }

    /**
     * Raw MAC from the current Wi-Fi connection info, neither formatted nor hashed; a null from
     * getMacAddress is returned as null, and a missing service gives "NA".
     */
    public static String getWifiMacAddress(Context context) {
        String mac = "NA";
        try {
            WifiManager wifiMan = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            WifiInfo conInfo = wifiMan.getConnectionInfo();
            mac = conInfo.getMacAddress();
        } catch (Exception ex) {

        }
        return mac;
    }

    /**
     * Returns the constant "NA", as do the three getters that follow.
     */
    public static String getUnsupportedMac() {
        return "NA";
    }

    public static String getUnsupportedImei() {
        return "NA";
    }

    public static String getUnsupportedSerial() {
        return "NA";
    }

    public static String getUnsupportedDeviceName() {
        return "NA";
    }

    /**
     * From API 23 (M) the wlan0 interface is read directly; earlier versions ask WifiManager.
     */
    public static String getMacAddress(Context context) {
        String res = "NA";

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                res = getWlanMacAddress();
            } else {
                res = getWifiMacAddress(context);
            }

        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Finds the interface named wlan0, ignoring case, and formats its hardware address as
     * upper-case hex pairs separated by colons, e.g. bytes 0x0A and 0xFF give "0A:FF". "NA" when
     * no wlan0 exists, it has no hardware address, or enumeration fails.
     */
    public static String getWlanMacAddress() {
        String value = "NA";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return value;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // For a Byte argument %02X prints the unsigned value, so (byte) 0xAB becomes
                    // "AB" instead of a negative number.
                    res1.append(String.format("%02X:", b));
                }

                // Drops the trailing colon; the length check covers an empty address array, which
                // returns "".
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
        }
        return value;
    }

    public static String getPlatform() {
        return "android";
    }

    /**
     * RELEASE exactly as the OS reports it, e.g. "8.1.0".
     */
    public static String getOsVersion() {
        String res = "NA";
        try {
            res = Build.VERSION.RELEASE;
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * First dot-separated part of RELEASE: "8.1.0" gives "8" and "10" gives "10"; "-1" only when
     * RELEASE is null or the split throws.
     */
    public static String getMajorVersion() {
        String res = "-1";
        try {
            String version = Build.VERSION.RELEASE;
            if (version != null) {
                String[] tokens = version.split("\\.");
                if (tokens.length > 0 && tokens[0] != null) {
                    res = tokens[0];
                }
            }
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Second part of RELEASE: "8.1.0" gives "1", while a single-part release such as "10" has no
     * second token and gives "-1".
     */
    public static String getMinorVersion() {
        String res = "-1";
        try {
            String version = Build.VERSION.RELEASE;
            if (version != null) {
                String[] tokens = version.split("\\.");
                if (tokens.length > 1 && tokens[1] != null) {
                    res = tokens[1];
                }
            }
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Third part of RELEASE, defaulting to "0" instead of "-1": "8.1.0" gives "0" from its token
     * and "10" gives "0" from the default.
     */
    public static String getPatchVersion() {
        String res = "0";
        try {
            String version = Build.VERSION.RELEASE;
            if (version != null) {
                String[] tokens = version.split("\\.");
                if (tokens.length > 2 && tokens[2] != null) {
                    res = tokens[2];
                }
            }
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * "tablet" when isTablet is true, otherwise "mobile".
     */
    public static String getDeviceType(Context context) {
        String res = "mobile";

        if (isTablet(context)) {
            res = "tablet";
        }

        return res;
    }

    /**
     * True when the SDK level is below 7 or EmulatorDetector reports an emulator; an exception
     * gives false.
     */
    public static boolean isLowEndDevice(Context context) {
        boolean res = false;
        try {
            res = (getSdkVersion(context) < 7 || EmulatorDetector.isEmulator(context));
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Devices that isLowEndDevice flags, emulators included, are never reported as tablets. From
     * API 13 a smallest width of 600dp or more marks a tablet, so 600 is a tablet and 599 is not;
     * older versions require a screen size class of LARGE or above.
     */
    public static boolean isTablet(Context context) {
        try {
            boolean notLowEndDevice = !isLowEndDevice(context.getApplicationContext());
            boolean isTablet = false;
            if (notLowEndDevice) {
                Configuration configuration = context.getResources().getConfiguration();
                // The nested conditional computes "not a tablet" and the trailing "? false : true"
                // inverts it.
                isTablet = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
                        ? configuration.smallestScreenWidthDp < 600
                        : (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE)
                        ? false : true;
            }
            return isTablet;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * The context is unused; the result is SDK_INT.
     */
    public static int getSdkVersion(Context context) {
        int res = 0;
        try {
            res = Build.VERSION.SDK_INT;
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Build.MODEL, the same value getModel returns.
     */
    public static String getDeviceModel() {
        String res = "NA";
        try {
            res = Build.MODEL;
        } catch (Exception e) {

        }
        return res;
    }

    public static String getPackageName(Context context) {
        String res = "NA";
        try {
            res = context.getPackageName();
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Settings.Secure.ANDROID_ID returned unhashed; "NA" only on exception, and a null result from
     * the provider is passed through.
     */
    public static String getAndroidId(Context context) {
        String res = "NA";
        try {
            res = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Hashes the telephony device ID when it is non-empty; a null or emptied ID from getDeviceId
     * is returned as is.
     */
    public static String getHashedDeviceId(Context context) {
        String deviceId = getDeviceId(context);
        if (StringUtils.isNotEmpty(deviceId)) {
            deviceId = CryptoUtils.hash(deviceId);
        }

        return deviceId;
    }

    /**
     * Returns the trimmed text after the colon on the first line containing "Processor" with a
     * capital P. An empty string results when no such line or no file exists, and "NA" only for
     * exceptions other than IOException.
     */
    public static String getCpuModel() {
        try {
            String cpuModel;
            StringBuilder res = new StringBuilder();
            File f1 = new File("/proc/cpuinfo");
            if (f1.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                    while ((cpuModel = br.readLine()) != null) {
                        if ((cpuModel.contains("Processor"))) {
                            int temp = cpuModel.indexOf(":");
                            // temp > 0 requires a colon that is not the first character; temp + 1
                            // is at most the length, so substring stays in range and may return
                            // "".
                            if (temp > 0 && temp < cpuModel.length()) {
                                temp = temp + 1;
                                String tempStr = cpuModel.substring(temp);
                                tempStr = tempStr.trim();
                                res.append(tempStr);
                                // only the first processor line is used
                                break;
                            }
                        }
                    }
                    br.close();
                } catch (IOException ioe) {

                }
            }
            return res.toString();
        } catch (Exception e) {
            return "NA";
        }

    }

    /**
     * Counts lines of /proc/cpuinfo containing lowercase "processor" with a colon after the first
     * character. Example: four lines "processor : 0" to "processor : 3" give "4". A missing file
     * gives "0", a read error returns the count so far, and an error on close reaches the outer
     * catch and gives "NA".
     */
    public static String getCpuCount() {
        int cpuCount = 0;
        try {
            File f1 = new File("/proc/cpuinfo");
            if (f1.exists()) {

                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                    String cpuModel;
                    while ((cpuModel = bufferedReader.readLine()) != null) {
                        // Case matters here: lines labelled "Processor" with a capital P, which
                        // getCpuModel reads, are not counted.
                        if ((cpuModel.contains("processor"))) {
                            int temp = cpuModel.indexOf(":");
                            if (temp > 0 && temp < cpuModel.length()) {
                                cpuCount++;
                            }
                        }
                    }
                } catch (IOException ex) {
                    LogHub.error(LOGIDENTIFIER, ex.getMessage());
                } finally {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                }

            }
        } catch (Exception ex) {
            return "NA";
        }
        return String.valueOf(cpuCount);
    }

    /**
     * Reads the telephony device ID, which needs phone-state permission; a SecurityException or
     * missing service leaves null, which is returned as is.
     */
    private static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            LogHub.error(LOGIDENTIFIER, e.getMessage());
        }

        // An ID whose characters are all the same, e.g. "000000000000000", is replaced with an
        // empty string; a one-character ID also counts as all the same.
        if (StringUtils.isNotEmpty(deviceId)) {
            boolean allSame = true;
            for (int i = 0; i < deviceId.length(); i++) {
                // Index 0 is skipped because it would only be compared with itself.
                if (i > 0) {
                    if (deviceId.charAt(i) != deviceId.charAt(0)) {
                        allSame = false;
                        break;
                    }
                }
            }

            if (allSame) {
                deviceId = "";
            }

        }
        return deviceId;
    }

    /**
     * Formats the MAC address and, when it is longer than its first three
     * octets, keeps those octets and appends a hash of the whole address.
     */
    private static String formatHashedMac(String macStr) {
        // Returns "NA" for null or empty input. Example: "aa:bb:cc:dd:ee:ff" is formatted to
        // "AA-BB-CC-DD-EE-FF", which is longer than 9 characters, so the result is "AA-BB-CC-"
        // followed by the hash of the full formatted address. Input of 9 characters or fewer comes
        // back formatted but unhashed.
        String respStr = "NA";
        try {
            if ((macStr != null) && (!macStr.isEmpty())) {
                respStr = formatMacAddress(macStr);

                // Hash the MAC address only if it is not trimmed.
                if (respStr.length() > "11-22-bb-".length()) {
                    respStr = new StringBuilder(
                            respStr.substring(0, "11-22-bb-".length())).append(
                            CryptoUtils.hash(respStr)).toString();
                }
            }
        } catch (Exception e) {
            respStr = "NA";
        }
        return respStr;
    }

    /**
     * Formats the MAC address to be consistent always. Replaces all ":" with
     * "-" and also converts all octets to upper case.
     */
    private static String formatMacAddress(String macStr) {
        // Null or empty input returns "NA"; every character other than ':' is copied before
        // upper-casing, so "0a:1b" becomes "0A-1B".
        String respStr = "NA";
        try {
            if ((macStr != null) && (!macStr.isEmpty())) {
                StringBuilder buffer = new StringBuilder();
                for (int index = 0; index < macStr.length(); index++) {
                    char ch = macStr.charAt(index);
                    if (ch == ':') {
                        buffer.append('-');
                    } else {
                        buffer.append(ch);
                    }
                }
                // toUpperCase uses the default locale.
                respStr = buffer.toString().toUpperCase();
            }
        } catch (Exception e) {

        }
        return respStr;
    }

    /**
     * Returns the access point BSSID in formatHashedMac form; a null BSSID gives "NA" through that
     * method, and a missing Wi-Fi service gives "NA" through the catch.
     */
    public static String getWifiBssid(Context context) {
        String mac = "NA";
        try {
            WifiManager wifiMan = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            mac = wifiInfo.getBSSID();
            mac = formatHashedMac(mac);
        } catch (Exception ex) {
            mac = "NA";
        }
        return mac;
    }

    /**
     * Strips the double quotes that Android puts around UTF-8 SSIDs and hashes the bare name, so
     * "\"net\"" is hashed as net. A null SSID or missing service gives "NA".
     */
    public static String getWifiSsid(Context context) {
        String ssid = "NA";
        try {
            WifiManager wifiMan = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            ssid = wifiInfo.getSSID();
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            ssid = CryptoUtils.hash(ssid);
        } catch (Exception ex) {
            ssid = "NA";
        }

        return ssid;
    }

    /**
     * Same value as getDeviceModel.
     */
    public static String getModel() {
        String res = "NA";
        try {
            res = Build.MODEL;
        } catch (Exception e) {

        }
        return res;
    }

    public static String getManufacturer() {
        String res = "NA";
        try {
            res = Build.MANUFACTURER;
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Joins language and country with "-", so "en" and "US" give "en-US"; an empty country leaves
     * just "en".
     */
    public static String getLocale() {
        String res = "NA";
        try {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            if (country.length() > 0) {
                res = language + "-" + country;
            } else {
                res = language;
            }

        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Country code of the default locale, which may be empty.
     */
    public static String getCountry() {
        String res = "NA";
        try {
            res = Locale.getDefault().getCountry();
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Fills a NetworkInfo2 for the active network. Only a connected Wi-Fi network triggers the
     * lookups; any other connected type stores empty strings and NetworkType.DIRECT.
     */
    public static NetworkInfo2 getNetworkDetails(Context context) {
        NetworkType status = NetworkType.DIRECT;
        NetworkInfo2 info = new NetworkInfo2();
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The default NetworkInfo2 is returned untouched when there is no connectivity
            // service or no active network.
            if (connectivityManager == null) {
                return info;
            }
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            if (isConnected == false) {
                return info;
            }

            String ip = "";
            String ipmac = "";
            String rourtermac = "";
            String ssid = "";
            // isConnectedOrConnecting above also admits a network that is still connecting, so
            // isConnected is required as well before Wi-Fi details are read.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected()) {
                status = NetworkType.WIFI;
                ip = getGatewayIp(context);
                // The gateway MAC comes from the ARP table and the router MAC from the access
                // point BSSID, both in formatHashedMac form. If getGatewayIp returns "NA", no ARP
                // row matches and this also gives "NA".
                ipmac = getMacForIp(ip);
                rourtermac = getWifiBssid(context);
                ssid = getWifiSsid(context);
            }
            info.setGatewayMac(ipmac);
            info.setGatewayIp(ip);
            info.setRouterMac(rourtermac);
            info.setSsid(ssid);
            // The setters run only on the connected path; if an exception occurs part way, fields
            // already set keep their values and the rest keep the defaults of the new object.
            info.setType(status);
        } catch (Exception ex) {

        }
        return info;
    }
}
