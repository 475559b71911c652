/*
 * Fetches one router's parental-control profiles, device list and notifications, keeps the
 * resulting managers in public fields, and answers every waiting FetchCallback once all three
 * fetches have reported. fetchData passes each callback to loadData, which looks up the router's
 * RouterConfig, queues the callback and, unless a load is already running, starts ProfileFetcher,
 * DeviceListFetcher and NotificationFetcher with one shared completion Callback. That callback
 * counts reports against APICallCount; on the last one it clears the loading flag, sends a local
 * ACTION_CACHE_REFRESHED broadcast and hands the same Result to every queued callback. clear()
 * drops the cached managers and queued callbacks, but only when no load is running.
 */
package com.intel.shg.cache;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.intel.shg.SHGApplication;
import com.intel.shg.notification.AppLogger;
import com.intel.shg.notification.NotificationStore;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.DeviceList;
import com.zenrivio.shp.router.NotificationManager2;
import com.zenrivio.shp.router.ParentalControlManager;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DataCache {

    public RouterConfig service;
    public DeviceList devices;
    public ParentalControlManager profiles;
    public NotificationManager2 notifications;
    /**
     * Last non-null Result reported during the current load, reset to null when a load starts;
     * delivering null means no fetcher failed.
     */
    Result result  = null;
    /**
     * Number of reports received in the current load, reset to 0 before the fetchers start.
     */
    private AtomicInteger counter = new AtomicInteger();
    public String routerId;
    private int APICallCount = 0;
    /**
     * True from the start of a load until its last report, or until starting a fetcher throws;
     * while it is set, fetchData only queues.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Callbacks waiting for the running load, answered in queue order and then cleared.
     */
    private final List<FetchCallback> pendingCallbacks = new Vector<>();

    public DataCache(final String routerId) {
        this.routerId = routerId;
    }

    private void broadcastRefresh() {
        LocalBroadcastManager.getInstance(SHGApplication.appContext).sendBroadcast(new Intent("ACTION_CACHE_REFRESHED"));
    }


    /**
     * If there is no service or service store for routerId, the callback is answered at once with
     * SdkException code 10008 and is not queued. Otherwise it is queued, and if a load is already
     * running it simply waits for that load's result.
     */
    private <T> void loadData(final FetchCallback callback) {
        // Re-read on every call, and the fetchers read this same field, so they work on the config
        // found here.
        service = RouterManager.getInstance().getRouterById(routerId);
        if(service == null || service.getSubscription() == null) {
            callback.onResult(new Result(new SdkException(10008, null),null));
            return;
        }

        // Queued before the loading check, so a caller arriving mid-load is answered when that
        // load finishes.
        pendingCallbacks.add(callback);
        if (loading.get()) {
            AppLogger.logWarning("Cache is already loading");
            return;
        }
        result = null;
        loading.set(true);
        counter.set(0);
        AppLogger.logWarning("counter > " + counter.get());
        try {
            //Main callback to sync up all the API call results
            Callback completeCallback = new Callback() {
                @Override
                public void onComplete(Result result) {
                    // Only a non-null Result replaces the stored one, so a later success does not
                    // erase an earlier failure, and if two fetchers fail the last to report wins.
                    // Example: the device list fails while profiles and notifications succeed, and
                    // every callback gets the device-list error.
                    if (result != null)
                        DataCache.this.result = result;

                    counter.incrementAndGet();
                    AppLogger.logWarning("now counter > " + counter.get());
                    AppLogger.logWarning(counter + " out of " + APICallCount + " API completed");
                    // With APICallCount at 3, the third report, whichever fetcher sends it, ends
                    // the load.
                    if (counter.get() == APICallCount) {
                        loading.set(false);
                        broadcastRefresh();
                        // Every queued callback receives the same Result instance, after the
                        // broadcast has been sent.
                        for (int i = 0; i < pendingCallbacks.size(); i++) {
                            pendingCallbacks.get(i).onResult(DataCache.this.result);
                        }
                        pendingCallbacks.clear();
                    }
                }
            };

            //Call and get result for all the API
            APICallCount = 3;

            new ProfileFetcher(completeCallback).fetch();
            new DeviceListFetcher(completeCallback).fetch();
            new NotificationFetcher(completeCallback).fetch();
        } catch (Exception ex) {
            // If starting a fetcher throws, loading is reset so the next fetchData starts a fresh
            // load; callbacks already queued stay in the list until a later load completes.
            loading.set(false);
            AppLogger.logThrowable(ex);
        }
    }

    /**
     * Does nothing while a load runs or before any loadData has found a service; otherwise it
     * invalidates the router config, drops queued callbacks and nulls the three cached managers.
     */
    public synchronized void clear() {
        if (loading.get() == true) {
            return;
        }
        if(service == null) {
            return;
        }

        service.invalidate();

        pendingCallbacks.clear();

        loading.set(false);

        this.devices = null;
        this.profiles = null;
        this.notifications =null;
    }

    public void fetchData(final FetchCallback callback) {
        AppLogger.logInfo("Cache Promise: Call to fetchData");

        loadData(callback);
    }


    /**
     * Stores the router's device list in devices before refreshing it, then reports null on
     * success or a Result wrapping the SdkException on failure.
     */
    private class DeviceListFetcher {
        private Callback callback;
        private Result result = null;

        DeviceListFetcher(Callback finalCallback){
            this.callback = finalCallback;
        }

        public void fetch(){
            result = null;
            devices = service.getDeviceList();
            //Refresh for Live Data. Update the cache if called
            devices.refresh(new ApiRequest.ResultListener() {
                @Override
                public void onSuccess() {
                    AppLogger.logWarning("Success Device list");
                    callback.onComplete(result);
                }

                @Override
                public void onFailure(SdkException e) {
                    result = new Result(e,null);
                    AppLogger.logWarning("Something went wrong in Device List");
                    callback.onComplete(result);
                }
            });
        }
    }

    private class ProfileFetcher {
        private Callback callback;
        private Result result = null;

        ProfileFetcher(Callback finalCallback){
            this.callback = finalCallback;
        }

        public void fetch(){
            result = null;
            profiles = service.getParentalControlManager();
            //Before loading Profiles it should check for Parental Controls is enable or not. If it is not enable we should not call profiles
            if(service.getSubscription().isParentalControlSubscribed()) {
                profiles.loadProfiles(new ApiRequest.ResultListener() {
                    @Override
                    public void onSuccess() {
                        AppLogger.logWarning("Success profile");
                        callback.onComplete(result);
                    }

                    @Override
                    public void onFailure(SdkException e) {
                        result = new Result(e,null);
                        AppLogger.logWarning("Something went wrong in SF profiles");
                        callback.onComplete(result);
                    }
                });
            }
            else
            {
                AppLogger.logInfo("Parental Controls is not enabled");
                // Reporting even though no request was made lets the count reach APICallCount;
                // without it the load would never finish.
                callback.onComplete(result);
                return;
            }
        }
    }

    public interface FetchCallback {
        void onResult(Result result);
    }

    /**
     * Uses the NotificationManager2 singleton rather than the router config; on success it reports
     * before asking NotificationStore to refresh, so the load's callbacks can run before that
     * refresh starts.
     */
    private class NotificationFetcher {

        private Callback callback;
        private Result result = null;

        NotificationFetcher(Callback finalCallback){
            this.callback = finalCallback;
        }

        public void fetch(){
            result = null;
            notifications = NotificationManager2.getInstance();
            ApiRequest.ResultListener listener = new ApiRequest.ResultListener() {
                public void onSuccess() {
                    AppLogger.logWarning("Success notifications");
                    callback.onComplete(result);
                    NotificationStore.getInstance().refresh();
                }

                public void onFailure(SdkException e) {
                    result = new Result(e,null);
                    AppLogger.logWarning("Something went wrong in notifications");
                    callback.onComplete(result);
                }
            };

            notifications.fetchNotifications(100,listener);
        }

    }
    public interface Callback {
        void onComplete(Result result);
    }

    /**
     * A non-static inner class, so each Result keeps a reference to the DataCache that built it
     * and needs one to be created; message is null in every Result built here.
     */
    public class Result {

        public final SdkException error;
        public final String message;

        public Result(final SdkException error, final String message) {
            this.error = error;
            this.message = message;
        }

    }
}
