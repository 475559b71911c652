/*
 * Holds the SDK's global state and drives start-up as a chain of asynchronous steps: initialize
 * stores the context and parameters, then CSP client setup, the device id request (with an
 * sd-params fetch as fallback), router manager setup and the profile fetch each start the next
 * step on success. The initialized flag becomes true only when completeInit's profile fetch
 * succeeds, and a failure in any later step clears it and reports an SdkException. notifyCallback
 * and notifyError deliver results to an InitCallback or ResultListener on the main thread.
 * clearSession undoes a session by clearing the flag, CSP registrations, routers and stored
 * preferences.
 */
package com.zenrivio.shp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.elmetor.analytics.crypto.AES256Decryption;
import com.zenrivio.shp.csp.CspClient;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.fingerprinting.FingerprintingService;
import com.zenrivio.shp.internal.LocaleUtils;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.PrefsStore;
import com.zenrivio.shp.network.RequestManager;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterIdFetcher;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.router.Subscription;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The ShpSdk class is the entry point of the SDK initialization
 */
public final class ShpSdk {
    /**
     * The application context rather than the one passed in, so holding it statically does not
     * keep an Activity alive.
     */
    private static Context appContext;
    /**
     * The caller's params map, held by reference; connect merges extraParams into it, so the
     * caller's map is changed too.
     */
    private static Map<String, String> configMap;
    /**
     * The caller's additionalParams map, or a new map when that is null; initialize puts aff_id
     * into it.
     */
    private static Map<String, String> extraParams;
    private static String affId;
    /**
     * Set to true only by a successful completeInit; cleared by each failing start-up step and by
     * markUninitialized.
     */
    static boolean initialized;

    public interface InitCallback {
        void onSuccess();

        void onError(SdkException sdkException);
    }

    public interface ResultCallback {
        void onSuccess(String result);

        void onError(SdkException sdkException);
    }

    /**
     * Initialize the SDK library, needs a non-null context
     */
    public static synchronized void initialize(Context context, String affId, Map<String,
            String> additionalParams, Map<String, String> params, final InitCallback callback) {
        // A repeat call after success reports success at once without redoing any step; this
        // callback runs on the caller's thread rather than through notifyCallback.
        if (initialized) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        // Error 10002 goes through notifyError, which posts to the main thread when called from
        // another thread.
        if (context == null || context.getApplicationContext() == null) {
            notifyError(callback, new SdkException(10002, "INVALID_PARAM: Context can't be null"));
            return;
        }

        ShpSdk.appContext = context.getApplicationContext();
        ShpSdk.configMap = params;
        ShpSdk.extraParams = additionalParams;
        ShpSdk.affId = affId;


        // RequestManager is set up with the given context before any of the steps below run.
        RequestManager.init(context);

        if (ShpSdk.extraParams == null) {
            ShpSdk.extraParams = new HashMap<>();
        }
        // aff_id is added so the JSON sent with the CSP device id request includes it, giving
        // {"aff_id":"42"} for an empty map and aff id 42.
        ShpSdk.extraParams.put("aff_id", ShpSdk.affId);

        connectCsp(new JSONObject(ShpSdk.extraParams).toString(), new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                connect(callback);
            }

            @Override
            public void onFailure(SdkException sdkException) {
                notifyError(callback, sdkException);
            }
        });
        // Runs once connectCsp returns and does not depend on the chain's result.
        initAnalytics();
    }

    /**
     * extraParams, including aff_id, is merged into configMap before it goes to
     * RouterManager.initialize; if either map is null no merge happens and configMap is passed as
     * it is.
     */
    static synchronized void connect(final InitCallback initCallback) {
        if (configMap != null && extraParams != null) {
            configMap.putAll(extraParams);
        }
        final RouterManager routerManager = RouterManager.getInstance();
        routerManager.initialize(configMap, new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                completeInit(routerManager, initCallback);
            }

            @Override
            public void onFailure(SdkException sdkException) {
                // The router manager's own error is replaced by code 10003, so callers don't see
                // its detail.
                initialized = false;
                notifyError(initCallback, new SdkException(10003));
            }
        });
    }

    /**
     * Needs only appContext, which initialize sets, not a finished start-up; before initialize the
     * callback gets error 10001. On success the result is the fetcher's routerId after
     * fetchRouterIds completes.
     */
    public static void fetchUserProfile(final ResultCallback fetchCompleteCallback) {
        if (appContext == null) {
            if (fetchCompleteCallback != null) {
                fetchCompleteCallback.onError(new SdkException(10001));
            }
            return;
        }

        final RouterIdFetcher fetcher = new RouterIdFetcher();
        fetcher.fetchRouterIds(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                if (fetchCompleteCallback != null) {
                    fetchCompleteCallback.onSuccess(fetcher.routerId);
                }
            }

            @Override
            public void onFailure(SdkException sdkException) {
                if (fetchCompleteCallback != null) {
                    fetchCompleteCallback.onError(sdkException);
                }
            }
        });
    }

    /**
     * Registers for FCM push; the private overload does the work.
     */
    public static void registerMessaging(ApiRequest.ResultListener resultListener) {
        registerMessaging(CspClient.PushType.FCM, resultListener);
    }

    /**
     * Last start-up step, also reached from AuthClient after a log in or sign up. Once profiles
     * load it marks the SDK initialized, reloads config for the device locale and, if the router
     * from getOnRouter has a subscription with device block set, starts FingerprintingService; an
     * exception from that start is only logged and success is still reported.
     */
    static void completeInit(final RouterManager routerManager, final InitCallback initCallback) {
        routerManager.fetchProfiles(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                initialized = true;
                reloadConfig();
                RouterConfig router = RouterManager.getInstance().getOnRouter();
                if(router != null) {
                    Subscription subscription = router.getSubscription();
                    if (subscription != null && subscription.isDeviceBlock()) {
                        try {
                            FingerprintingService.start(appContext, null);
                        } catch (Exception e) {
                            Logger.logError("Exception " + e);
                        }
                    }
                }
                notifyCallback(initCallback);
            }

            @Override
            public void onFailure(SdkException sdkException) {
                initialized = false;
                notifyError(initCallback, sdkException);
            }
        });
    }

    /**
     * A registration failure becomes error 10051; both results go through the main-thread helpers.
     */
    private static void registerMessaging(final CspClient.PushType pushType, final ApiRequest.ResultListener resultListener){
        CspClient.getInstance().registerChannels(pushType, new CspClient.Callback() {
            @Override
            public void onSuccess() {
                Logger.logInfo("CSP Messaging Registration Successful");
                notifyCallback(resultListener);
            }

            @Override
            public void onFailure() {
                Logger.logError("CSP Messaging Registration Failed");
                notifyError(resultListener, new SdkException(10051));
            }
        });
    }
    /**
     * retrieve the config data for the given locale
     */
    @Deprecated
    public static void fetchConfig(String locale, final ApiRequest.ResultListener resultListener) {
        // Delegates to the active router's setLocale, so RouterManager.activeRouter must already
        // be set when this is called.
        RouterConfig activeRouter = RouterManager.getInstance().activeRouter;
        activeRouter.setLocale(locale, resultListener);
    }

    /**
     * check if the sdk was initialized
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * @return the aff ID of the app
     */
    public static synchronized String getAffId() {
        return affId;
    }

    /**
     * Takes an Object so InitCallback and ApiRequest.ResultListener can share one helper; any
     * other type, or null, is ignored. Off the main thread the call is posted to the main looper
     * and returns before the callback runs; on the main thread the callback runs at once.
     */
    private static void notifyCallback(final Object callback) {
        if (callback == null) {
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler h = new Handler(Looper.getMainLooper());

            h.post(new Runnable() {
                @Override
                public void run() {
                    if (callback instanceof InitCallback) {
                        ((InitCallback) callback).onSuccess();
                    } else if (callback instanceof ApiRequest.ResultListener) {
                        ((ApiRequest.ResultListener) callback).onSuccess();
                    }
                }
            });
        } else {
            if (callback instanceof InitCallback) {
                ((InitCallback) callback).onSuccess();
            } else if (callback instanceof ApiRequest.ResultListener) {
                ((ApiRequest.ResultListener) callback).onSuccess();
            }
        }
    }

    /**
     * Same dispatch as notifyCallback, but calls onError or onFailure with the given exception.
     */
    private static void notifyError(final Object callback, final SdkException sdkException) {
        if (callback == null) {
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler h = new Handler(Looper.getMainLooper());

            h.post(new Runnable() {
                @Override
                public void run() {
                    if (callback instanceof InitCallback) {
                        ((InitCallback) callback).onError(sdkException);
                    } else if (callback instanceof ApiRequest.ResultListener) {
                        ((ApiRequest.ResultListener) callback).onFailure(sdkException);
                    }
                }
            });
        } else {
            if (callback instanceof InitCallback) {
                ((InitCallback) callback).onError(sdkException);
            } else if (callback instanceof ApiRequest.ResultListener) {
                ((ApiRequest.ResultListener) callback).onFailure(sdkException);
            }
        }

    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Fallback when the device id request fails: a successful sd-params fetch continues the chain,
     * otherwise start-up ends with error 10005. Success calls the callback directly rather than
     * through notifyCallback.
     */
    private static void ensureCspRegistered(final ApiRequest.ResultListener callback) {
        CspClient.getInstance().fetchSdParams(new CspClient.Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                initialized = false;
                notifyError(callback, new SdkException(10005));
            }
        });
    }

    /**
     * First network step; error 10008 ends start-up if the CSP client cannot be set up.
     */
    private static void connectCsp(final String paramsJson, final ApiRequest.ResultListener callback) {
        CspClient.getInstance().initializeClient(new CspClient.Callback() {
            @Override
            public void onSuccess() {
                registerCspSession(paramsJson, callback);
            }

            @Override
            public void onFailure() {
                initialized = false;
                notifyError(callback, new SdkException(10008));
            }
        });
    }

    /**
     * Sends the JSON parameters built in initialize with the device id request; a failure here is
     * not reported but falls back to ensureCspRegistered.
     */
    private static void registerCspSession(final String paramsJson, final ApiRequest.ResultListener callback) {
        CspClient.getInstance().requestDeviceId(paramsJson, new CspClient.Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                ensureCspRegistered(callback);
            }
        });
    }

    public static void markUninitialized() {
        initialized = false;
    }

    /**
     * Clears the flag, CSP channels, routers and then the stored preferences; appContext must be
     * set because PrefsStore.clearPrefs is given it.
     */
    public static void clearSession() {
        markUninitialized();
        unregisterMessaging();
        RouterManager.getInstance().clearAll();
        PrefsStore.clearPrefs(appContext);
    }

    /**
     * The analytics config is an encrypted asset that is read, decrypted and passed to Track; any
     * failure, such as a missing asset, is logged and leaves analytics uninitialized without
     * affecting start-up.
     */
    private static void initAnalytics() {
        try {
            AES256Decryption aes = new AES256Decryption();
            InputStream in = appContext.getAssets().open("sdk_analytics_config.json");
            String enc = LocaleUtils.readStream(in);
            String dec = aes.decrypt(enc);
            JsonConfigurationManager configuration = new JsonConfigurationManager(dec);
            Track.initialize(appContext, configuration);
        } catch (Exception e) {
            Logger.logErrorException(e);
        }
    }

    /**
     * Passes no listener, so the result of the reload is not reported to anyone.
     */
    private static void reloadConfig() {
        fetchConfig(LocaleUtils.getLocaleTag(), null);
    }

    /**
     * Called only from clearSession.
     */
    private static void unregisterMessaging(){
        CspClient.getInstance().unregisterAll();
    }
}
