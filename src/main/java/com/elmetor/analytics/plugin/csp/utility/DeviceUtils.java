/*
 * Gathers device and app details for analytics: app label, app version, locale, device model,
 * screen resolution and user agent. One shared instance is created eagerly and reached through
 * getInstance. Label, locale, model and resolution are cached in fields after the first successful
 * lookup; version and user agent are read fresh on each call. Failures are caught and turn into
 * null, an empty string or "Not Found" rather than thrown exceptions.
 */
package com.elmetor.analytics.plugin.csp.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

public class DeviceUtils {

    private static DeviceUtils mDeviceUtils = new DeviceUtils();
    private String mApplicationLabel;
    private String mDeviceLocale;
    private String mDeviceModel;
    private String mDeviceResolution;

    private DeviceUtils() {
        // hide default constructor
    }

    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input gives
     * "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static DeviceUtils getInstance() {
        return mDeviceUtils;
    }

    /**
     * Returns null when the package lookup fails, and since the cache stays null the lookup is
     * tried again on the next call.
     */
    public String applicationLabel(Context context) {
        if (null == mApplicationLabel) {
            try {
                final PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo(this.getPackageId(context), 0);
                } catch (final PackageManager.NameNotFoundException e) {
                    // do nothing
                }
                if (null != ai) {
                    mApplicationLabel = pm.getApplicationLabel(ai).toString();
                }
            } catch (final Exception e) {
                // do nothing
            }
        }
        return mApplicationLabel;
    }

    /**
     * Not cached; gives "" if the package cannot be found.
     */
    public String getApplicationVersion(Context context) {
        String applicationVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return applicationVersion;
    }

    /**
     * Joins language and country with a hyphen, e.g. "en" and "US" give "en-US"; with an empty
     * country only "en" is kept.
     */
    public String getDeviceLocale() {
        if (null == mDeviceLocale) {
            try {
                String language = Locale.getDefault().getLanguage();
                String country = Locale.getDefault().getCountry();
                if (country.length() > 0) {
                    mDeviceLocale = language + "-" + country;
                } else {
                    mDeviceLocale = language;
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        return mDeviceLocale;
    }

    public String getDeviceModel() {
        try {
            if (mDeviceModel == null) {
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                // The prefix test ignores case, so manufacturer "vendor" with model "Vendor 5"
                // gives "Vendor 5", while model "X1" gives "Vendor X1".
                if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                    mDeviceModel = capitalize(model) ;
                } else {
                    mDeviceModel = capitalize(manufacturer) + " " + model;
                }
                return mDeviceModel ;
            }
            return mDeviceModel;
        } catch (Exception e) {
            // This fallback is not cached, so a later call tries again.
            return "Not Found";
        }
    }

    public String getPackageId(Context context) {
        return context.getPackageName();
    }

    public String getResolution(Context context) {
        if (mDeviceResolution == null) {
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager wm = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
                // These early returns leave the cache unset, so a later call retries.
                if (wm == null) return "Not Found";
                Display display = wm.getDefaultDisplay();
                if (display == null) return "Not Found";
                display.getMetrics(displayMetrics);
                // Height comes first, e.g. a display 1920 pixels tall and 1080 wide gives
                // "1920x1080".
                mDeviceResolution = displayMetrics.heightPixels + "x" + displayMetrics.widthPixels;
                return mDeviceResolution;
            } catch (Exception e) {
                // The cache is still unset here, so this returns null.
                return mDeviceResolution;
            }
        }
        return mDeviceResolution;
    }

    public String getUserAgent() {
        try {
            // Not cached; an exception while reading the property gives "Not Found".
            return System.getProperty("http.agent");
        } catch (Exception e) {
            return "Not Found";
        }
    }
}
