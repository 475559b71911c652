/*
 * Builds analytics events and screen views and sends them. The shorter trackEvent overloads look
 * up the router config by id to get the account id, then hand off to the full trackEvent. That
 * method sets category, action, labels, screen, trigger and feature, adds shared product fields
 * through addCommonProperties, then calls finish. trackScreen does a lighter version that adds
 * only the account id. The app version is cached in a static field after the first lookup, and any
 * exception while building an event is logged and swallowed so callers never see it.
 */
package com.intel.shg.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.DeviceUtils2;
import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.api.trackers.AnalyticsTracker;
import com.elmetor.analytics.api.trackers.EventTracker;
import com.elmetor.analytics.api.trackers.ScreenTracker;
import com.elmetor.analytics.framework.Tracker;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class AnalyticsReporter {

    /**
     * Cached versionName, read from the package manager on first use; it stays null if the lookup
     * throws, so the next call tries again.
     */
    private static String appVersion;

    /**
     * Adds the fields to the given tracker in place and returns that same tracker. Empty accountId
     * and routerId are left out, while an empty affId is replaced by the default value.
     */
    private static Tracker addCommonProperties(Context context, AnalyticsTracker tracker, String routerId, String accountId, String affId, Map<String, String> properties) {

        // Client time as milliseconds since the epoch, written as a decimal string.
        tracker.add("Product.Client_Date_Time", String.valueOf(new Date().getTime()));
        tracker.add("Product.Timezone", TimeZone.getDefault().getID());

        // If the package lookup fails, the error is logged and the event still gets every other
        // field, just without App_Version.
        try {
            if (appVersion == null) {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            tracker.add("Product.App_Version", appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logThrowable(e);
        }

        tracker.add("Product.Platform", "Android");
        tracker.add("Product.Culture", DeviceUtils2.getHomeLocale());

        // If the passed affID is empty use 1388
        tracker.add("Product.AffID", (TextUtils.isEmpty(affId) ? "1388" : affId));

        if (!TextUtils.isEmpty(accountId)) {
            tracker.add("Product.AccountID", accountId);
        }

        // Only the keys profileId, deviceId and secRouterId are copied, under Product.* names; all
        // other map keys are ignored, and a present key with a null value is still added.
        if (properties != null) {
            if (properties.containsKey("profileId")) {
                tracker.add("Product.ProfileID", properties.get("profileId"));
            }
            if (properties.containsKey("deviceId")) {
                tracker.add("Product.DeviceID", properties.get("deviceId"));
            }
            if (properties.containsKey("secRouterId")) {
                tracker.add("Product.SecondaryRouterID", properties.get("secRouterId"));
            }
        }
        if (!TextUtils.isEmpty(routerId)) {
            tracker.add("Product.RouterID", routerId);
        }

        tracker.add("Engagement.Interactive", "Interactive");

        return tracker;
    }

    /**
     * Passes null properties. The account id comes from the router config, or is null when no
     * router matches routerId.
     */
    public static void trackEvent(Context context, String event, String appContext, String category,
                                  String eventAction, String[] labels, String screenName,
                                  String trigger, String routerId) {

        RouterConfig router = RouterManager.getInstance().getRouterById(routerId);
        trackEvent(context, event, appContext, category, eventAction, labels, screenName,
                trigger, routerId, (router == null) ? null : router.getAccountId(), null);
    }

    public static void trackEvent(Context context, String event, String appContext, String category, String eventAction,
                                  String[] labels, String screenName, String trigger, String routerId, String accountId,
                                  Map<String, String> properties) {
        EventTracker tracker = Track.event(event)
                .category(category)
                .action(eventAction);
        try {
            if (labels != null) {
                // Index 0 goes to label and indexes 1 to 5 go to label1 to label5, so at most six
                // labels are sent; for example, a seven-element array loses its last element.
                for (int i = 0; i < labels.length; i++) {
                    if (i == 0) tracker.label(labels[i]);
                    else if (i == 1) tracker.label1(labels[i]);
                    else if (i == 2) tracker.label2(labels[i]);
                    else if (i == 3) tracker.label3(labels[i]);
                    else if (i == 4) tracker.label4(labels[i]);
                    else if (i == 5) tracker.label5(labels[i]);
                }
            }
            if (screenName != null) {
                tracker.screen(screenName);
            }
            if (trigger != null) {
                tracker.trigger(trigger);
            }
            // The feature is set even when appContext is null.
            tracker.feature(appContext);

            // The affiliate id comes from the router config; an unknown router leaves it null, so
            // addCommonProperties falls back to its default.
            String affId = null;
            RouterConfig router = RouterManager.getInstance().getRouterById(routerId);
            if (router != null) affId = router.getAffId();
            addCommonProperties(context, tracker, routerId, accountId, affId, properties);
            // finish runs only after every field is added; an exception earlier in the try block
            // means the event is never finished.
            tracker.finish();
        } catch (Exception e) {
            AppLogger.logThrowable(e);
        }
    }

    /**
     * Same as the first overload, but the caller's properties map is forwarded.
     */
    public static void trackEvent(Context context, String event, String appContext, String category,
                                  String eventAction, String[] labels, String screenName,
                                  String trigger, String routerId, Map<String, String> properties) {
        RouterConfig router = RouterManager.getInstance().getRouterById(routerId);
        trackEvent(context, event, appContext, category, eventAction, labels, screenName,
                trigger, routerId, (router == null) ? null : router.getAccountId(), properties);
    }

    public static void trackScreen(String screenName, String appContext, String trigger, String[] labels, String routerId) {
        ScreenTracker tracker;
        tracker = Track.screen(screenName);
        String accountId = null;
        try {
            tracker.feature(null);
            tracker.trigger(trigger);

            // Here index 0 maps to label1, so there is no base label; only five labels are used
            // and a sixth element is dropped.
            if (labels != null) {
                for (int i = 0; i < labels.length; i++) {
                    if (i + 1 == 1) tracker.label1(labels[i]);
                    else if (i + 1 == 2) tracker.label2(labels[i]);
                    else if (i + 1 == 3) tracker.label3(labels[i]);
                    else if (i + 1 == 4) tracker.label4(labels[i]);
                    else if (i + 1 == 5) tracker.label5(labels[i]);
                }
            }
            // Unlike trackEvent, only the account id is added; none of the common product fields
            // are attached.
            RouterConfig router = RouterManager.getInstance().getRouterById(routerId);
            if (router != null) accountId = router.getAccountId();
            if (!TextUtils.isEmpty(accountId))
                tracker.add("Product.AccountID", accountId);

            tracker.finish();
        } catch (Exception e) {
            AppLogger.logThrowable(e);
        }
    }


    /**
     * Delegates with a null trigger.
     */
    public static void trackScreen(String screenName, String appContext, String[] labels, String routerId) {
        trackScreen(screenName, appContext, null, labels, routerId);
    }

}
