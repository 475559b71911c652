/*
 * Sends analytics events through the Track API. Each public send method calls buildEvent, which
 * sets the category, action, labels, screen, trigger and feature and then adds shared product
 * properties through addCommonProperties. The send method then finishes the tracker when one was
 * built. Router details come from RouterManager by router ID: the router's account ID becomes the
 * event's account ID in sendEvent and sendRouterEvent, and its affiliate ID and locale override
 * the SDK-wide defaults.
 */
package com.zenrivio.shp.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.api.trackers.AnalyticsTracker;
import com.elmetor.analytics.api.trackers.EventTracker;
import com.elmetor.analytics.framework.Tracker;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.csp.CspClient;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class AnalyticsReporter {

    /**
     * Cached after the first successful package lookup and shared by every later event.
     */
    private static String appVersion;

    private static Tracker addCommonProperties(Context context, String routerId, AnalyticsTracker tracker, String accountId, String affId, Map<String, String> previousProperties, String locale) {
        // Milliseconds since the epoch, as a decimal string.
        tracker.add("Product.Client_Date_Time", String.valueOf(new Date().getTime()));
        tracker.add("Product.Timezone", TimeZone.getDefault().getID());

        try {
            if (appVersion == null) {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            tracker.add("Product.App_Version", appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            tracker.add("Product.App_Version", appVersion);
            Logger.logErrorException(e);
        }
        tracker.add("Product.Platform", "Android");
        // A router locale, when set, wins over the device locale tag. Likewise, a router affiliate
        // ID wins over the SDK's.
        tracker.add("Product.Culture", TextUtils.isEmpty(locale) ? LocaleUtils.getLocaleTag() : locale);
        tracker.add("Product.AffID", TextUtils.isEmpty(affId) ? ShpSdk.getAffId() : affId);

        // Only the three known keys are copied, each under its own Product name. Other entries are
        // ignored.
        if (previousProperties != null) {
            if (previousProperties.containsKey("deviceId")) {
                tracker.add("Product.DeviceID", previousProperties.get("deviceId"));
            }
            if (previousProperties.containsKey("profileId")) {
                tracker.add("Product.ProfileID", previousProperties.get("profileId"));
            }
            if (previousProperties.containsKey("secondaryRouterId")) {
                tracker.add("Product.SecondaryRouterID", previousProperties.get("secondaryRouterId"));
            }
        }
        // Router, routing and account IDs are added only when non-empty, so events without them
        // lack those properties instead of carrying blanks.
        if (!TextUtils.isEmpty(routerId)) {
            tracker.add("Product.RouterID", routerId);
        }

        String mcspId = CspClient.getInstance().getRoutingId();
        if (!TextUtils.isEmpty(mcspId)) {
            tracker.add("Product.Mobilecspid", mcspId);
        }

        if (!TextUtils.isEmpty(accountId)) {
            tracker.add("Product.AccountID", accountId);
        }
        // Every event built here is marked non-interactive.
        tracker.add("Engagement.Interactive", "Non-interactive");
        return tracker;
    }

    /**
     * Uses the router's account ID, or null when the ID matches no router, and sends no previous
     * properties. Any exception is logged and does not reach the caller.
     */
    public static void sendEvent(Context context, String action, String feature, String category, String event, String[] props, String screen, String trigger, String routerId) {
        String serialNumber = null;
        try {

            RouterConfig router = RouterManager.getInstance().getRouterById(routerId);
            if (router != null) {
                serialNumber = RouterManager.getInstance().getRouterById(routerId).getAccountId();
            }
            sendEventWithDetails(context, action, feature, category, event, props, screen, trigger, routerId, serialNumber, null);

        } catch (Exception e) {
            Logger.logErrorException(e);
        }
    }

    /**
     * Works like sendEventWithDetails, with timespan added as Product.ResponseTime before
     * finishing.
     */
    public static void sendTimedEvent(Context context, String action, String feature, String category, String event, String[] props, String screen, String trigger, String timespan, String routerId, String accountId, Map<String, String> previousProperties) {

        try {
            EventTracker tracker = buildEvent(context, action, feature, category, event, props, screen, trigger, routerId, accountId, previousProperties);
            if (tracker != null) {
                tracker.add("Product.ResponseTime", timespan);
                tracker.finish();
            }
        } catch (Exception e) {
            Logger.logErrorException(e);
        }
    }

    public static void sendEventWithDetails(Context context, String action, String feature, String category, String event, String[] props, String screen, String trigger, String routerId, String accountId, Map<String, String> previousProperties) {

        try {
            EventTracker tracker = buildEvent(context, action, feature, category, event, props, screen, trigger, routerId, accountId, previousProperties);
            if (tracker != null) {
                tracker.finish();
            }
        } catch (Exception e) {
            Logger.logErrorException(e);
        }
    }

    /**
     * Unlike sendEvent, the router lookup runs before the try, so an exception from RouterManager
     * reaches the caller.
     */
    public static void sendRouterEvent(Context context, String action, String feature, String category, String event, String[] props, String screen, String trigger, String routerId, Map<String, String> previousProperties) {
        String serialNumber = null;
        RouterConfig router = RouterManager.getInstance().getRouterById(routerId);

        if (router != null) {
            serialNumber = RouterManager.getInstance().getRouterById(routerId).getAccountId();
        }
        try {
            EventTracker tracker = buildEvent(context, action, feature, category, event, props, screen, trigger, routerId, serialNumber, previousProperties);
            if (tracker != null) {
                tracker.finish();
            }
        } catch (Exception e) {
            Logger.logErrorException(e);
        }
    }
    /**
     * Returns null when Track gives no tracker or when anything throws, and callers then skip
     * finish. The action argument names the event, while the event argument fills its action
     * field.
     */
    private static EventTracker buildEvent(Context context, String action, String feature, String category, String event, String[] props, String screen, String trigger, String routerId, String accountId, Map<String, String> previousProperties) {

        try {
            EventTracker tracker = Track.event(action).category(category).action(event);
            if (tracker == null) {
                return null;
            }
            if (props != null) {
                // Up to six props map to label through label5. For example, {"a", "b"} sets label
                // "a" and label1 "b", and entries from index 6 on are ignored.
                for (int i = 0; i < props.length; i++) {
                    if (i == 0) {
                        tracker.label(props[i]);
                    } else if (i == 1) {
                        tracker.label1(props[i]);
                    } else if (i == 2) {
                        tracker.label2(props[i]);
                    } else if (i == 3) {
                        tracker.label3(props[i]);
                    } else if (i == 4) {
                        tracker.label4(props[i]);
                    } else if (i == 5) {
                        tracker.label5(props[i]);
                    }
                }
            }
            if (screen != null) {
                tracker.screen(screen);
            }
            if (trigger != null) {
                tracker.trigger(trigger);
            }
            tracker.feature(feature);

            String locale = null;
            String affId = null;
            // A null or unknown router ID leaves affId and locale null, so addCommonProperties
            // uses the SDK and device defaults.
            RouterConfig router = RouterManager.getInstance().getRouterById(routerId);

            if (router != null) {
                affId = router.getAffId();
                locale = router.getLocale();
            }
            addCommonProperties(context, routerId, tracker, accountId, affId, previousProperties, locale);
            return tracker;

        } catch (Exception e) {
            Logger.logErrorException(e);
            return null;
        }
    }
}
