/*
 * Keeps the process-wide list of notifications, newest first, and reacts to incoming ones.
 * fetchNotifications reloads the list through ApiRequest.sendRequest when the cache has expired,
 * and parseResponse rebuilds it keeping only notifications for routers RouterManager knows.
 * fetchPayload fetches a single pushed notification, and handleResponse acts on its type: it
 * updates router protection status, subscription, scan state or the device list, then deliverIfNew
 * or deliverNotification puts it at the front of the list and sends a local broadcast. Most
 * methods work on instance.notifications rather than this object's own list, so getInstance must
 * have run first. reset drops the singleton so the next getInstance starts empty.
 */
package com.zenrivio.shp.router;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.network.AuthJsonRequest;
import com.zenrivio.shp.network.RequestManager;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.fingerprinting.FingerprintingService;
import com.zenrivio.shp.internal.AnalyticsReporter;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.PrefsStore;
import com.zenrivio.shp.internal.ShpUrls;
import com.zenrivio.shp.vulnscan.VulnerabilityScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationManager2 extends ApiRequest {

    /**
     * Created lazily by getInstance and cleared by reset.
     */
    private static NotificationManager2 instance;
    private List<Notification2> notifications;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Epoch seconds of the most recent fetchPayload call; it is reported in the fetch analytics.
     */
    private long lastFetchTime = 0l;

    /**
     * Requires ShpSdk.getContext() to be usable, because the broadcast manager is taken from it
     * here.
     */
    NotificationManager2() {
        notifications = new ArrayList<>();
        localBroadcastManager = LocalBroadcastManager.getInstance(ShpSdk.getContext());
    }

    /**
     * Synchronized, so threads that call it at the same time share one instance. reset clears the
     * instance under the same class lock.
     */
    public static synchronized NotificationManager2 getInstance() {
        if (instance == null) {
            instance = new NotificationManager2();
        }
        return instance;
    }


    /**
     * Delivers only when no listed notification has the same id, so a repeated push such as a
     * second "n1" is dropped. Delivery is posted to the main thread and skipped when the message
     * is null.
     */
    private void deliverIfNew(final Notification2 notification) {
        boolean deviceShpStatusRefreshRequired = true;
        for (Notification2 n : instance.notifications) {
            if (n.getId().equals(notification.getId())) {
                deviceShpStatusRefreshRequired = false;
                break;
            }
        }

        if (deviceShpStatusRefreshRequired) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (null != notification.getMessage()) {
                        deliverNotification(notification);
                    }
                }
            });
        }
    }

    private void logFetchResult(String notificationId, Notification2 notification, boolean status, String errorReason) {
        // Analytics timestamp in epoch seconds, in the same unit as lastFetchTime.
        String notificationTime = String.valueOf(System.currentTimeMillis() / 1000);
        // The fields are positional. A success gives ["Success", id, null, null, lastFetchTime,
        // null]; a failure puts the reason in the last slot.
        String[] paramValues = new String[]{((status) ? "Success"  : "Failure"), notificationId, null, null, String.valueOf(lastFetchTime), (status) ? null : errorReason };
        // On a failed fetch there is no notification, so the router lookup runs with a null id.
        RouterConfig config = RouterManager.getInstance().getRouterById(notification != null ? notification.profileId : null);
        String accountId = config != null ? config.getAccountId() : null;
        Map<String, String> additional = new HashMap<>();
        additional.put("secondaryRouterId", notification != null ? notification.profileId : null);
        AnalyticsReporter.sendTimedEvent(ShpSdk.getContext(), "fetch_notification_payload", "SDK", "Notification", "Fetch Notification Payload", paramValues, null, "Push Notificaiton received", notificationTime,null, accountId, additional);
    }

    /**
     * Moves the saved scan state from STARTED to COMPLETED only once: a second completion finds
     * COMPLETED and returns without broadcasting.
     */
    private void broadcastScanCompleted(Notification2 notification) {
        if (!"STARTED".equalsIgnoreCase(PrefsStore.getVulScanState(ShpSdk.getContext(), notification.profileId))) return;

        PrefsStore.saveVulScanState(ShpSdk.getContext(), notification.profileId, "COMPLETED");
        Intent intent = new Intent("com.zenrivio.shp.SCAN_STATUS");
        intent.putExtra("scan_state", "COMPLETED");
        intent.putExtra("router_id_extra", notification.profileId);
        LocalBroadcastManager.getInstance(ShpSdk.getContext()).sendBroadcast(intent);
    }

    /**
     * Dispatches on the type. Scan completion and RESET return early, and the turn-on types return
     * after their refresh is started. Every other type falls through to deliverIfNew at the end.
     */
    private void handleResponse(JSONObject response) {
        final Notification2 notification = new Notification2(response);

        logFetchResult(notification.getId(), notification, true, "No Error");
        // A scan-completed notification is never added to the list. It only broadcasts when its
        // scan_id matches the saved one, then sends analytics.
        if (notification.getType() == Notification2.NotificationType.VULNERABILITY_SCAN_COMPLETED) {
            HashMap<String,String> params = notification.getParams();
            String scanId = params != null ? params.get("scan_id") : null;
            if (scanId != null && scanId.equals(PrefsStore.getScanId(ShpSdk.getContext()))) {
                broadcastScanCompleted(notification);
            }
            Map<String,String> additional = new HashMap<>();
            additional.put("secondaryRouterId", notification.profileId);
            AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "vulnerability_scan_completed", "SDK", "Notification", "Vulnerability Scan Completed", null, null,
                    null,  null, additional);
            return;
        }

        // RESET is delivered at once on the calling thread, skipping the duplicate check, the
        // main-thread post and the null-message check of deliverIfNew.
        if (notification.getType() == Notification2.NotificationType.RESET) {
            deliverNotification(notification);
            return;
        }

        // Clears the subscription cache first so the refresh reads current data. Status ON is
        // applied only when the refresh succeeds, and the notification is delivered in either
        // outcome.
        if (notification.getType() == Notification2.NotificationType.SHP_TURN_ON_SUCCESS ||
                notification.getType() == Notification2.NotificationType.SHP_TURN_ON_ROUTER) {
            RouterManager.getInstance().clearSubscriptionCache();
            RouterConfig router = RouterManager.getInstance().getRouterById(notification.profileId);
            router.getSubscription().refreshIfExpired(new ResultListener() {
                @Override
                public void onSuccess() {
                    router.applyShpStatus("ON");
                    deliverIfNew(notification);
                }

                @Override
                public void onFailure(SdkException exception) {
                    deliverIfNew(notification);
                }
            });
            return;
        }

        if (notification.getType() == Notification2.NotificationType.SHP_TURN_OFF_SUCCESS ||
                notification.getType() == Notification2.NotificationType.SHP_TURN_OFF_ROUTER) {
            // Success and router-initiated turn-off both set OFF; either failed type clears the
            // status with null.
            RouterManager.getInstance().getRouterById(notification.profileId).applyShpStatus("OFF");
        } else if (notification.getType() == Notification2.NotificationType.SHP_TURN_OFF_FAILED ||
                notification.getType() == Notification2.NotificationType.SHP_TURN_ON_FAILED) {
            RouterManager.getInstance().getRouterById(notification.profileId).applyShpStatus(null);
        } else if (notification.getType() == Notification2.NotificationType.START_VUL_SCAN) {
            Subscription subscription = RouterManager.getInstance().getRouterById(notification.profileId).getSubscription();
            if (subscription.isVulScan() && PrefsStore.getVulScanState(ShpSdk.getContext(), notification.getRouterId()).equals("STARTED")) {
                broadcastScanStarted(notification);
            } else if (subscription.isVulScan())  {
                DeviceList deviceList = RouterManager.getInstance().getRouterById(notification.profileId).getDeviceList();
                deviceList.invalidate();
                deviceList.refresh(new ResultListener() {
                    @Override
                    public void onSuccess() {
                        String scanId = notification.getParams().get("scan_id");
                        VulnerabilityScanner scanner = RouterManager.getInstance().getRouterById(notification.getRouterId()).getVulnerabilityScanner();
                        scanner.setScanId(scanId);
                        scanner.startScan();
                        Map<String,String> additional = new HashMap<>();
                        additional.put("secondaryRouterId", notification.profileId);
                        AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "start_vulnerability_scan_voice_control", "SDK", "Notification", "Vulnerability Scan start via Voice Control", null, null,
                                "Alexa", null, additional);
                        broadcastScanStarted(notification);
                    }

                    @Override
                    public void onFailure(SdkException exception) {

                    }
                });
            }
        }
        // Reached by every type not returned above, including the OFF, failure and scan-start
        // types just handled.
        deliverIfNew(notification);
    }

    /**
     * Unlike broadcastScanCompleted, this does not save any scan state.
     */
    private void broadcastScanStarted(Notification2 notification) {
        Intent intent = new Intent("com.zenrivio.shp.SCAN_STATUS");
        intent.putExtra("scan_state", "STARTED");
        intent.putExtra("router_id_extra", notification.profileId);

        LocalBroadcastManager.getInstance(ShpSdk.getContext()).sendBroadcast(intent);
    }

    /**
     * Sends delivery analytics, inserts the notification at index 0 so the list stays newest
     * first, then broadcasts it. NEW_DEVICE waits for a device-list refresh before broadcasting,
     * and reset-type notifications may remove the router and skip the broadcast.
     */
    private void deliverNotification(final Notification2 notification) {
        RouterConfig router = RouterManager.getInstance().getRouterById(notification.profileId);
        String accountId = router != null ? router.getAccountId() : null;
        Map<String, String> additional = new HashMap<>();
        additional.put("secondaryRouterId", notification.profileId);
        AnalyticsReporter.sendEventWithDetails(ShpSdk.getContext(),  "notification_delivered", "SDK", "Notification",
                "Notification delivered to user", new String[]{ null, notification.getId() }, null, null,
                null, accountId, additional);
        instance.notifications.add(0, notification);
        final Intent intent = new Intent("com.zenrivio.shp.ACTION_NOTIFICATION_RECEIVED");
        // Passed as a Parcelable, so receivers get a copy rebuilt through Notification2.CREATOR.
        intent.putExtra("com.zenrivio.shp.EXTRA_NEW_NOTIFICATION", notification);
        if (notification.getType() == Notification2.NotificationType.NEW_DEVICE) {
            additional.put("deviceId", notification.getParams().get("device_id"));
            AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "new_device_notification", "SDK", "Device registration",
                    "New device notification", new String[] { notification.getMessage(), null}, null,
                    "New Device found", null, additional);
            final DeviceList deviceList = RouterManager.getInstance().getRouterById(notification.profileId).getDeviceList();
            deviceList.invalidate();
            // The broadcast is sent in both callbacks, so a failed refresh still notifies the app.
            // Only on success, and only with the mobile fingerprinting subscription, does
            // fingerprinting start, and any exception from it is logged.
            deviceList.refresh(new ResultListener() {
                @Override
                public void onSuccess() {
                    RouterConfig routerConfig = RouterManager.getInstance().getRouterById(notification.profileId);
                    if (routerConfig != null && routerConfig.getSubscription().isMobileFp()) {
                        try {
                            FingerprintingService.start(ShpSdk.getContext(), null);
                        } catch (Exception e) {
                            Logger.logErrorException(e);
                        }
                    }
                    localBroadcastManager.sendBroadcast(intent);
                }

                @Override
                public void onFailure(SdkException exception) {
                    localBroadcastManager.sendBroadcast(intent);
                }
            });

            return;
        }

        boolean sendBroadcastToApp = true;
        // A reset_type param means the router is being removed. Its name and id are copied into
        // params while its config still exists, so receivers can show them afterwards.
        if (notification.getParams().get("reset_type") != null) {
            RouterConfig activeRouter = RouterManager.getInstance().getRouterById(notification.getRouterId());
            if (activeRouter != null && activeRouter.getRouterId().equals(notification.getRouterId())) {
                String routerName = activeRouter.getRouterName();
                notification.params.put("router_name", routerName);
                notification.params.put("router_id", notification.getRouterId());
            }
            // The broadcast is sent only when deleteRouter returns true.
            sendBroadcastToApp = RouterManager.getInstance().deleteRouter(notification.profileId);
            // This also drops the notification inserted above, because its router was just
            // deleted, but the intent sent below still carries it.
            pruneUnknownNotifications();
        }
        Logger.logInfo("sendBroadcastToApp:" + sendBroadcastToApp);
        if (sendBroadcastToApp) {
            localBroadcastManager.sendBroadcast(intent);
        } else {
            // Without a broadcast, no type-specific analytics are sent either.
            return;
        }
        if (notification.params.containsKey("device_id")) {
            additional.put("deviceId", notification.params.get("device_id"));
        }
        // Botnet, tracker and revoked-certificate types each send one extra event whose fields are
        // positional: the id in slot 2 and the current time in milliseconds in slot 5.
        if (notification.getType() == Notification2.NotificationType.BOTNET_DOMAIN) {
            AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "botnet_notification", "SDK", "Notification", "Botnet notification", new String[]
                    {null, notification.getId(), null, null, System.currentTimeMillis() + ""}, null, "Domain", null, additional);
        } else if (notification.getType() == Notification2.NotificationType.BOTNET_IP) {
            AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "botnet_notification", "SDK", "Notification", "Botnet notification", new String[]
                    {null, notification.getId(), null, null, System.currentTimeMillis() + ""}, null, "Ip", null, additional);
        } else if (notification.getType() == Notification2.NotificationType.TRACKER_DOMAIN) {
            AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "tracker_domain", "SDK", "Notification", "Client access Tracker Domain", new String[]
                    {null, notification.getId(), null, null, System.currentTimeMillis() + ""}, null, null, null, additional);
        } else if (notification.getType() == Notification2.NotificationType.REVOKED_TLS_CERT) {
            AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "fpi_notification", "SDK", "Notification", "FPI notification", new String[]
                    {null, notification.getId(), null, null, System.currentTimeMillis() + ""}, null, null, null, additional);
        }
    }

    /**
     * Linear search over RouterManager's routers. A notification parsed with no payload has router
     * id "", which matches no router id other than "".
     */
    private boolean isRouterKnown(Notification2 notification) {
        for (RouterConfig routerConfig : RouterManager.getInstance().routers) {
            if (routerConfig.getRouterId().equals(notification.getRouterId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new list and swaps the field, so a list obtained earlier from getNotifications
     * keeps the removed entries.
     */
    private void pruneUnknownNotifications() {
        List<Notification2> notif = new ArrayList<>();
        for (Notification2 notification2 : notifications) {
            if (isRouterKnown(notification2)) {
                notif.add(notification2);
            }
        }
        notifications = notif;
    }

    /**
     * When the cache has not expired, it reports success at once without a request. On a failed
     * request the list is reloaded from the "cached_messages" cache before the failure is
     * reported. Example: a count of 20 appends "?start=0&count=20".
     */
    public void fetchNotifications(int count, final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if (isExpired()) {
            super.sendRequest(Request.Method.GET,
                    getUrl() + "?start=0&count="+count, null,
                    new ResultListener() {
                        @Override
                        public void onSuccess() {
                            // The timestamp is set before caching, on success only, so a failed
                            // fetch leaves the cache age unchanged.
                            NotificationManager2.this.lastUpdateTime =
                                    System.currentTimeMillis();
                            cacheResponse("cached_messages");
                            notifySuccess(listener);
                        }

                        @Override
                        public void onFailure(SdkException exception) {
                            loadFromCache("cached_messages");
                            notifyFailure(listener, exception);
                        }
                    });

        } else {
            notifySuccess(listener);
        }
    }

    public void fetchDefaultNotifications(ResultListener listener) {
        fetchNotifications(20, listener);
    }

    /**
     * Removes the notification locally before the DELETE is sent, so it is gone from the list even
     * if the server call fails. If it is not in the list, nothing is sent and the listener is not
     * called.
     */
    public void removeNotification(Notification2 notification, ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        String url = ShpUrls.deleteNotificationUrl(notification.getId());
        int i = instance.notifications.indexOf(notification);
        if (i >= 0) {
            if ( i >= instance.notifications.size()) return;
            instance.notifications.remove(i);
            super.sendRequest(Request.Method.DELETE, url, null, listener);
        }
    }

    public void fetchPayload(final String url, final ResultListener listener) {
        // Keeps the last path segment with its leading slash, for example "/abc" from
        // ".../notifications/abc", and uses it as the id in failure analytics.
        final String path = url.substring(url.lastIndexOf("/"));
        lastFetchTime = (System.currentTimeMillis() / 1000);
        RequestManager.addToQueue(new AuthJsonRequest(Request.Method.GET, url, null,
            getAuthToken(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.logVerbose("Response : "+response.toString());
                handleResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                final SdkException error = (SdkException)volleyError;
                Logger.logWarning("Failed to fetch notification payload");
                // 10003: the token has expired, refresh it and fetch again
                if (10003 == error.errorCode) {
                        RouterManager.getInstance().refreshToken(
                                RouterManager.getInstance().activeRouter, new ResultListener() {
                            @Override
                            public void onSuccess() {
                                fetchPayload(url, new ResultListener() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onFailure(SdkException exception) {

                                    }
                                });
                            }

                            @Override
                            public void onFailure(SdkException exception) {
                                Logger.logWarning("token expired and "+
                                        "so failed to fetch notification payload.");
                            }
                        });
                }
                logFetchResult(path, null, false, error.message);
            }
        }));
    }

    /**
     * An empty list reports success without a request. Local statuses change only after the server
     * accepts the PUT. The parameter hides the field of the same name, so the callback updates
     * exactly the notifications passed in.
     */
    public void updateStatuses(List<Notification2> notifications,
                               final Notification2.NotificationStatus status, final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        JSONObject body = new JSONObject();
        JSONArray ids = new JSONArray();
        try {
            body.put("status", status.name());
            for (Notification2 notification : notifications) {
                ids.put(notification.getId());
            }
            if (ids.length() > 0) {
                body.put("message_ids", ids);
                super.sendRequest(Request.Method.PUT,
                        ShpUrls.notificationStatusUrl,
                        body, new ResultListener() {
                            @Override
                            public void onSuccess() {
                                for (Notification2 notification : notifications) {
                                    notification.setStatus(status);
                                }
                                notifySuccess(listener);
                            }

                            @Override
                            public void onFailure(SdkException exception) {
                                notifyFailure(listener, exception);
                            }
                        });
            } else {
                notifySuccess(listener);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Like Notification2, it uses the token of the router RouterManager reports as on.
     */
    @Override
    protected String getAuthToken() {
        RouterConfig r = RouterManager.getInstance().getOnRouter();
        return r.accessToken;
    }

    /**
     * A response without a notifications array leaves the current list untouched. Otherwise the
     * list is cleared and rebuilt in server order, skipping null entries and notifications for
     * unknown routers.
     */
    @Override
    protected void parseResponse(JSONObject response) {
        JSONArray notifications = response.optJSONArray("notifications");
        if (null == notifications) {
            return;
        }

        instance.notifications.clear();
        for (int i = 0, size = notifications.length(); i < size; i++) {
            JSONObject jsonObject = notifications.optJSONObject(i);
            if (jsonObject != null) {
                Notification2 notification = new Notification2(jsonObject);
                if (isRouterKnown(notification)) {
                    instance.notifications.add(notification);
                }
            }
        }
    }

    @Override
    protected JSONObject buildBody() {
        return null;
    }

    @Override
    protected String getUrl() {
        return ShpUrls.notificationsUrl;
    }

    /**
     * Returns the live list, not a copy. Callers see later insertions, but not the list that
     * pruneUnknownNotifications swaps in.
     */
    public List<Notification2> getNotifications() {
        if (null == instance) {
            return notifications;
        }

        return instance.notifications;
    }

    public void reset() {
        // invalidate() runs before the singleton is dropped. The next getInstance() call creates
        // a fresh, empty manager.
        invalidate();
        synchronized (NotificationManager2.class) {
            instance = null;
        }
    }
}
