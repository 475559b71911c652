/*
 * Static helpers for the device screens: fixed maps tie device type names to drawable resources
 * and Device.DeviceType values to those names, and methods convert between them, turn a seven-day
 * repeat array into display text, format a time zone's UTC offset, pick an OS glyph, and open
 * device, profile or web screens through intents. The maps are filled once in the static
 * initializer, except customTypeNames, which getCustomTypeName fills on its first call. The RTL
 * flag is static state written by setRtl and read by isRtl.
 */
package com.intel.shg.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.arris.securehomeplatform.R;
import com.intel.shg.SHGApplication;
import com.intel.shg.activities.DeviceDetailsActivity;
import com.intel.shg.activities.DeviceListActivity;
import com.intel.shg.activities.ProfileListActivity;
import com.intel.shg.analytics.AnalyticsReporter;
import com.intel.shg.cache.DataCache;
import com.zenrivio.shp.router.Device;
import com.zenrivio.shp.router.NotificationAction;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

public class DeviceUtils2 {

    /**
     * Stays false until setRtl runs, and afterwards reflects the last activity passed there.
     */
    public static boolean isRtl;
    /**
     * These icon maps are keyed by the names stored in typeNames; listIcons has no "generic"
     * entry, so looking it up returns null, while iconResources and detailIcons map it to the
     * unknown-device drawables.
     */
    public static final LinkedHashMap<String, Integer> listIcons = new LinkedHashMap<>();
    public static final LinkedHashMap<String, Integer> detailIcons = new LinkedHashMap<>();
    public static final LinkedHashMap<String, Integer> iconResources = new LinkedHashMap<>();
    /**
     * Several types share a name (SMARTPHONE and MOBILE give "mobile", PHABLET and TABLET
     * "tablet", LAPTOP and DESKTOP "desktop"), so mapping a name back to a type is not one to one
     * and insertion order decides typeFromName's answer.
     */
    private static final LinkedHashMap<Device.DeviceType, String> typeNames = new LinkedHashMap<>();
    private static final LinkedHashMap<Device.DeviceType, String> customTypeNames = new LinkedHashMap<>();

    static {
        iconResources.put("lock", R.drawable.lock);
        iconResources.put("switch", R.drawable.switchsoc);
        iconResources.put("tablet", R.drawable.tablet);
        iconResources.put("mobile", R.drawable.mobile);
        iconResources.put("desktop", R.drawable.pc);
        iconResources.put("tv", R.drawable.tv);
        iconResources.put("console", R.drawable.game);
        iconResources.put("camera", R.drawable.camera);
        iconResources.put("smart-bulb", R.drawable.lights);
        iconResources.put("multi-media", R.drawable.media);
        iconResources.put("thermostat", R.drawable.thermostat);
        iconResources.put("iot", R.drawable.iot);
        iconResources.put("generic", R.drawable.unknowndevice);

        detailIcons.put("lock", R.drawable.lock_detail);
        detailIcons.put("switch", R.drawable.switchsoc_detail);
        detailIcons.put("tablet", R.drawable.tablet_detail);
        detailIcons.put("mobile", R.drawable.mobile_detail);
        detailIcons.put("desktop", R.drawable.pc_detail);
        detailIcons.put("tv", R.drawable.tv_detail);
        detailIcons.put("console", R.drawable.game_detail);
        detailIcons.put("camera", R.drawable.camera_detail);
        detailIcons.put("smart-bulb", R.drawable.lights_detail);
        detailIcons.put("multi-media", R.drawable.media_detail);
        detailIcons.put("thermostat", R.drawable.thermostat_detail);
        detailIcons.put("iot", R.drawable.iot_deatil);
        detailIcons.put("generic", R.drawable.unknowndevice_detail);

        listIcons.put("smart-bulb", R.drawable.icn_lights);
        listIcons.put("thermostat", R.drawable.icn_thermostat);
        listIcons.put("camera", R.drawable.icn_camera);
        listIcons.put("lock", R.drawable.icn_lock);
        listIcons.put("switch", R.drawable.icn_switchsoc);
        listIcons.put("multi-media", R.drawable.icn_media);
        listIcons.put("iot", R.drawable.icn_iot);
        listIcons.put("mobile", R.drawable.icn_mobile);
        listIcons.put("tablet", R.drawable.icn_tablet);
        listIcons.put("desktop", R.drawable.icn_pc);
        listIcons.put("console", R.drawable.icn_game);
        listIcons.put("tv", R.drawable.icn_tv);

        typeNames.put(Device.DeviceType.SMARTPHONE, "mobile");
        typeNames.put(Device.DeviceType.PHABLET, "tablet");
        typeNames.put(Device.DeviceType.LAPTOP, "desktop");
        typeNames.put(Device.DeviceType.TABLET, "tablet");
        typeNames.put(Device.DeviceType.LOCK, "lock");
        typeNames.put(Device.DeviceType.DESKTOP, "desktop");
        typeNames.put(Device.DeviceType.SWITCH, "switch");
        typeNames.put(Device.DeviceType.TV, "tv");
        typeNames.put(Device.DeviceType.CONSOLE, "console");
        typeNames.put(Device.DeviceType.CAMERA, "camera");
        typeNames.put(Device.DeviceType.IOT, "iot");
        typeNames.put(Device.DeviceType.SMART_BULB, "smart-bulb");
        typeNames.put(Device.DeviceType.MULTI_MEDIA, "multi-media");
        typeNames.put(Device.DeviceType.THERMOSTAT, "thermostat");
        typeNames.put(Device.DeviceType.GENERIC, "generic");
        typeNames.put(Device.DeviceType.MOBILE, "mobile");
    }

    /**
     * Example: 16 dp at density 2.0 gives 32 px; a null context returns 0 rather than throwing.
     */
    public static float dpToPx(final Context context, final float dp) {
        if (context == null) {
            return 0;
        }
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Scans typeNames in insertion order, ignoring case, and returns the first key whose name
     * matches: "Mobile" yields SMARTPHONE, not MOBILE, and "desktop" yields LAPTOP; an unknown
     * name or null returns null.
     */
    public static Device.DeviceType typeFromName(final String typeName) {
        for (Device.DeviceType key : typeNames.keySet()) {
            if (typeNames.get(key).equalsIgnoreCase(typeName)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Treats indices 0 and 6 as the weekend pair and 1 to 5 as weekdays; any nonzero entry counts
     * as set for the everyday test, so an array with no zeros, including an empty one, gives the
     * everyday text, while any other array needs seven entries because indices 0 and 6 are read
     * directly.
     */
    public static String getRepeatText(Context context, int[] repeatDays) {
        boolean isEveryday = true;
        boolean isWeekend = false;
        boolean isWeekday = false;
        for (int day : repeatDays) {
            if (day == 0) {
                isEveryday = false;
                break;
            }
        }
        if (!isEveryday) {
            // Example: {1,0,0,0,0,0,1} is weekend, and any set day between the two ends clears it.
            isWeekend = repeatDays[0] == 1 && repeatDays[6] == 1;
            for (int i = 1; i < repeatDays.length-1; i++) {
                if (repeatDays[i] == 1) {
                    isWeekend = false;
                    break;
                }
            }
            // Example: {0,1,1,1,1,1,0} gives the weekdays text; every other mix falls through to
            // the list of day names.
            isWeekday = !isWeekend && repeatDays[0] == 0 && repeatDays[1] == 1 && repeatDays[2] == 1 && repeatDays[3] == 1 && repeatDays[4] == 1 && repeatDays[5] == 1 && repeatDays[6] == 0;
        }

        final Resources resources = context.getResources();
        final String displayText;
        if (isEveryday) {
            displayText = resources.getString(R.string.everyday);
        } else if (isWeekend) {
            displayText = resources.getString(R.string.weekend);
        } else if (isWeekday) {
            displayText = resources.getString(R.string.weekdays);
        } else {
            final StringBuilder daysString = new StringBuilder("");
            final String[] dayNames = resources.getStringArray(R.array.time_block_repeat_days_short);
            for (int i = 0; i < repeatDays.length; i++) {
                if (repeatDays[i] == 1) {
                    daysString.append(dayNames[i]).append(", ");
                }
            }
            // Example: {0,1,0,1,0,0,0} appends the short names at indices 1 and 3, each followed
            // by ", ", and the regex strips the final ", ".
            displayText = daysString.toString().replaceAll(", $", "");
        }
        AppLogger.logWarning("getDisplayText() " + displayText);

        return displayText;
    }

    /**
     * Loops over every key without stopping and keeps the name of the matching one, so a null or
     * unmapped type leaves the default "generic".
     */
    public static String getTypeName(final Device.DeviceType type) {
        String typeName = "generic";
        for (Device.DeviceType key : typeNames.keySet()) {
            if (key == type) {
                typeName = typeNames.get(key);
            }
        }
        return typeName;
    }


    /**
     * names is read only on the first call, while the map is empty: it then needs at least twelve
     * entries, and later calls ignore whatever array is passed. Pairs such as MOBILE and
     * SMARTPHONE share one label, and GENERIC has no entry, so it returns null.
     */
    public static String getCustomTypeName(final Device.DeviceType type, final String[] names){
        if (customTypeNames.isEmpty()) {
            customTypeNames.put(Device.DeviceType.SMART_BULB, names[0]);
            customTypeNames.put(Device.DeviceType.THERMOSTAT, names[1]);
            customTypeNames.put(Device.DeviceType.CAMERA, names[2]);
            customTypeNames.put(Device.DeviceType.LOCK, names[3]);
            customTypeNames.put(Device.DeviceType.SWITCH, names[4]);
            customTypeNames.put(Device.DeviceType.MULTI_MEDIA, names[5]);
            customTypeNames.put(Device.DeviceType.IOT, names[6]);
            customTypeNames.put(Device.DeviceType.MOBILE, names[7]);
            customTypeNames.put(Device.DeviceType.SMARTPHONE, names[7]);
            customTypeNames.put(Device.DeviceType.TABLET, names[8]);
            customTypeNames.put(Device.DeviceType.PHABLET, names[8]);
            customTypeNames.put(Device.DeviceType.DESKTOP, names[9]);
            customTypeNames.put(Device.DeviceType.LAPTOP, names[9]);
            customTypeNames.put(Device.DeviceType.CONSOLE, names[10]);
            customTypeNames.put(Device.DeviceType.TV, names[11]);
        }
        return customTypeNames.get(type);
    }

    public static void setRtl(final Activity activity) {
        // Stores the comparison in the static isRtl, so every later caller sees this activity's
        // direction until setRtl runs again.
        isRtl = activity.getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static void openTermsUrl(Context context){
        String url = context.getResources().getString(R.string.tos_url);
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Starts the viewer only when some activity can handle the intent, so with no handler the
        // call does nothing instead of throwing ActivityNotFoundException; openUrl and
        // openObligationsUrl make the same check.
        if (intent.resolveActivity(context.getPackageManager()) != null){
            context.startActivity(intent);

        }
    }

    public static void cancelNotification(Context context, int notido){
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notido);
    }

    /**
     * DEVICE_STORE opens a single device's details only when the action is NONE and exactly one
     * MAC id is given; every other case, including a null list, opens the device list filtered by
     * macIds. PARENTAL_CONTROL opens the filtered profile list, other targets do nothing, and only
     * DEVICE_STORE reports a screen to analytics.
     */
    public static void openDeviceScreen(final Context context, NotificationAction.TargetType screen, NotificationAction.ActionType action, final ArrayList<String> macIds, String valueToInsert) {
        switch(screen){
            case DEVICE_STORE: {
                final String deviceScreen;
                if (action == NotificationAction.ActionType.NONE && macIds != null && macIds.size() == 1) {
                    DeviceDetailsActivity.launch(context, macIds.get(0), action, valueToInsert);
                    deviceScreen = "Device details";
                } else {
                    DeviceListActivity.startFiltered(context, action, macIds, valueToInsert);
                    deviceScreen = "Filtered device list";
                }
                AnalyticsReporter.trackScreen(deviceScreen, null, null, null, valueToInsert);
                break;
            }
            case PARENTAL_CONTROL: {
                ProfileListActivity.startFiltered(context, action, macIds, valueToInsert);
                break;
            }
            default:
                break;
        }
    }

    public static void openUrl(final Context context, final String url){
        final Uri webpage = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(context.getPackageManager()) != null){
            context.startActivity(intent);

        }
    }

    public static boolean isRtl() {
        return isRtl;
    }

    public static boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty also covers null, so null and "" return false before the pattern is
        // tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static String getHomeLocale() {
        return SHGApplication.appContext.getResources().getString(R.string.home_locale);
    }

    /**
     * Matches lowercase substrings in this order and the first branch that fits wins, so a name
     * containing both "android" and "linux" gets the android glyph; an unmatched OS gives "" and a
     * null os throws at toLowerCase.
     */
    public static String osIcon(String os) {
        String icon = "";
        String lcos = os.toLowerCase();
        if (lcos.contains("android")) {
            icon = "\uf17b ";
        } else if (lcos.contains("mac") || lcos.contains("ios")) {
            icon = "\uf179 ";
        } else if (lcos.contains("linux") || lcos.contains("ubuntu")) {
            icon = "\uf17c ";
        } else if (lcos.contains("win")) {
            icon = "\uf17a ";
        } else if (lcos.contains("chrome")) {
            icon = "\uf268";
        }

        return icon;
    }

    public static void openObligationsUrl(Context context){
        String url = context.getResources().getString(R.string.obligations_url);
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(context.getPackageManager()) != null){
            context.startActivity(intent);

        }
    }

    /**
     * Uses the offset at the current instant, so daylight saving time is included; an unknown id
     * makes TimeZone fall back to GMT and gives "+00:00".
     */
    public static String formatUtcOffset(String id) {
        final TimeZone tz = TimeZone.getTimeZone(id);
        int offset = tz.getOffset(new Date().getTime()) / 60000;
        // Integer division truncates toward zero, so hour and min share a sign. Example: -330
        // minutes gives hour -5 and min -30, formatted as "-05:30", while +330 gives "+05:30".
        int hour = offset / 60;
        int min = offset % 60;
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%+03d", hour))
          .append(":")
          .append(String.format("%02d", Math.abs(min)));
        return sb.toString();
    }

    public static boolean isRouterReady(final String routerId) {
        final RouterConfig service = RouterManager.getInstance().getRouterById(routerId);
        final DataCache session = SHGApplication.getRouterSession(routerId);

        // A router is ready only when its config, its subscription and the application's session
        // for that id all exist.
        return service != null && service.getSubscription() != null && session != null;
    }
}
