/*
 * Sends account requests to the backend and turns their replies into SDK state and analytics
 * events. Log in and sign up share requestAccount, and initialize is a log in with parameters the
 * caller builds; each posts to the account URL, loads the reply into RouterManager, records the
 * active router id in activeRouterId and then hands over to ShpSdk.completeInit, whose callback
 * decides whether the listener hears success or failure. Log out, the ebiz account check and
 * password reset are single requests whose results reach the listener through inherited ApiRequest
 * helpers. Analytics events on these paths are tagged with activeRouterId, so that field carries
 * state from the last account reply into later calls.
 */
package com.zenrivio.shp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrivio.shp.csp.CspClient;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.AnalyticsReporter;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.PrefsStore;
import com.zenrivio.shp.internal.ShpUrls;
import com.zenrivio.shp.network.AuthJsonRequest;
import com.zenrivio.shp.network.RequestManager;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.RouterConfig;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.security.SecureStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles account requests: sign up, log in, log out, ebiz account check and password reset.
 */
public class AuthClient extends ApiRequest {

    /**
     * Lazily created shared instance; volatile so the double-checked locking in getInstance
     * publishes a fully constructed object to other threads.
     */
    private static volatile AuthClient instance;

    /**
     * The active router's id after the last account reply; the analytics events carry it.
     */
    private String activeRouterId;

    /**
     * The raw reply of the last ebiz account check.
     */
    public String lastAccountJson;

    /**
     * Package-private: outside this package the only way to get an instance is getInstance.
     */
    AuthClient() {
    }

    /**
     * The unsynchronized null check keeps the common path lock-free, and the second check inside
     * the lock stops two threads that both saw null from each creating an instance.
     */
    public static AuthClient getInstance() {
        if (instance == null) {
            synchronized (AuthClient.class) {
                if (instance == null) {
                    instance = new AuthClient();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null because every request here builds its own body and URL inside the public
     * methods, so these ApiRequest hooks carry no data.
     */
    @Override
    protected JSONObject buildBody() {
        return null;
    }

    @Override
    protected void parseResponse(JSONObject data) {
    }

    @Override
    protected String getUrl() {
        return null;
    }

    /**
     * Logs in with the given parameters and stores them encrypted on success.
     *
     * @param extras            request parameters, extended with device, version and csp data
     * @param signUpResListener receives the result
     */
    public void initialize(JSONObject extras, final ResultListener signUpResListener) {
        // The string is taken before mobile_id, version and csp_id are added, so the encrypted
        // copy saved on success holds only the caller's parameters; extras itself is changed in
        // place by the puts below.
        final String params = extras.toString();
        AuthJsonRequest accountRequest;
        try {
            // ANDROID_ID from the secure settings identifies the device to the backend; a
            // JSONException from any put in this block silently skips the puts after it.
            extras.put("mobile_id", Settings.Secure.getString(ShpSdk.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            PackageInfo pInfo;
            try {
                pInfo = ShpSdk.getContext().getPackageManager().getPackageInfo(ShpSdk.getContext().getPackageName(), 0);
                String version = pInfo.versionName;
                extras.put("version", version);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logErrorException(e);
            }
            extras.put("csp_id", CspClient.getInstance().getRoutingId());
        } catch (JSONException ignore) {
        }

        accountRequest = new AuthJsonRequest(Request.Method.POST, ShpUrls.ACCOUNT_URL, extras, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                SharedPreferences sp = ShpSdk.getContext().getSharedPreferences(AuthClient.class.getSimpleName(), Context.MODE_PRIVATE);
                // Saved only after the server accepts the parameters, encrypted with the default
                // SecureStore, under key init_param in preferences named after this class.
                sp.edit().putString("init_param", SecureStore.getDefaultInstance().encrypt(params)).apply();
                RouterManager routerManager = RouterManager.getInstance();
                // loadFromJson runs before activeRouter is read, because the routers are read from
                // this reply; the account id becomes null when no router config matches the id.
                routerManager.loadFromJson(response);
                activeRouterId = routerManager.activeRouter.getRouterId();
                RouterConfig config = RouterManager.getInstance().getRouterById(activeRouterId);
                final String accountId = config != null ? config.getAccountId() : null;
                // The listener hears success only after completeInit finishes; a completeInit
                // error reaches the listener as a failure even though the account call itself
                // succeeded.
                ShpSdk.completeInit(routerManager, new ShpSdk.InitCallback() {
                    @Override
                    public void onSuccess() {
                        AnalyticsReporter.sendEventWithDetails(ShpSdk.getContext(), "log_in", "SDK", "Onboarding", "Log in",
                                new String[]{"Success"}, null,
                                null, activeRouterId, accountId,null);
                        notifySuccess(signUpResListener);
                    }

                    @Override
                    public void onError(SdkException sdkException) {
                        notifyFailure(signUpResListener, sdkException);
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Expects the delivered error to be an SdkException so its errorCode and message
                // can fill the event. activeRouterId here is whatever an earlier reply left, or
                // null if none has arrived, so the event's router and account ids may be empty.
                notifyFailure(signUpResListener, (SdkException) error);
                RouterConfig config = RouterManager.getInstance().getRouterById(activeRouterId);
                final String accountId = config != null ? config.getAccountId() : null;
                AnalyticsReporter.sendEventWithDetails(ShpSdk.getContext(), "log_in", "SDK", "Onboarding", "Log in",
                        new String[]{"Failure", String.valueOf(((SdkException) error).errorCode),
                                ((SdkException) error).message}, null, null, activeRouterId, accountId,null);
            }
        });
        RequestManager.addToQueue(accountRequest);
    }

    /**
     * Logs out the tokens of all routers and clears the session on success.
     */
    public void logOut(final ResultListener logOutResli) {
        // Collects every router's access token in RouterManager order, so two routers give tokens
        // [t0, t1]; with no routers the body holds an empty tokens array.
        JSONObject body = new JSONObject();
        JSONArray tokens = new JSONArray();
        try {
            int i = 0;
            for (RouterConfig router : RouterManager.getInstance().routers) {
                tokens.put(i++, router.getAccessToken());
            }
            body.put("tokens", tokens);
        } catch (JSONException ignore) {
            Logger.logErrorException(ignore);
        }

        // The session is cleared only after the server confirms; on failure the tokens and routers
        // stay as they were.
        sendRequest(Request.Method.POST, ShpUrls.LOGOUT_URL, body, new ResultListener() {
            @Override
            public void onSuccess() {

                // The event is built before clearSession calls RouterManager.clearAll, so the
                // router lookup can still find the config for the account id.
                RouterConfig config = RouterManager.getInstance().getRouterById(activeRouterId);
                String accountId = config != null ? config.getAccountId() : null;
                AnalyticsReporter.sendEventWithDetails(ShpSdk.getContext(), "log_out", "SDK", "Onboarding", "Log out",
                        new String[]{"Log out"},
                        null, null, activeRouterId, accountId,null);
                ShpSdk.clearSession();
                notifySuccess(logOutResli);
            }

            @Override
            public void onFailure(SdkException error) {
                notifyFailure(logOutResli, error);
            }
        });
    }

    /**
     * Checks the ebiz account for the given id; the raw response is kept in lastAccountJson.
     */
    public void checkEbizAccount(String emailOrMerchantId, final ResultListener accountResponse) {
        // The lookup id is a path segment: for aff id 42, routing id 7 and id m100 the URL ends in
        // /42/7/m100 after EBIZ_ACCOUNT_URL.
        RequestManager.addToQueue(new AuthJsonRequest(Request.Method.GET, ShpUrls.EBIZ_ACCOUNT_URL + "/" + ShpSdk.getAffId() + "/" + CspClient.getInstance().getRoutingId() +
                "/" + emailOrMerchantId, null, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject in) {
                // Stored before handleResponse so a listener reading lastAccountJson in its
                // callback sees this reply.
                lastAccountJson = in.toString();
                AnalyticsReporter.sendEvent(ShpSdk.getContext(), "ebiz_account_check", "SDK", "Onboarding", "Ebiz account check",
                        new String[]{"Pass"}, null, null, activeRouterId);
                handleResponse(Request.Method.GET, in, accountResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure fields are prefixed with a dash, so error code 500 is sent as -500.
                AnalyticsReporter.sendEvent(ShpSdk.getContext(), "ebiz_account_check", "SDK", "Onboarding", "Ebiz account check",
                        new String[]{"Failed"
                                , "-" + (((SdkException) error).errorCode), "-" + ((SdkException) error).message}, null, null, activeRouterId);
                notifyError(error, accountResponse);
            }
        }));
    }

    /**
     * Requests a password reset e-mail.
     */
    public void forgetPassword(String userId, String culture, final ResultListener forgetPasswordResponse) {
        // The attempt event is sent before the body is built or the request is made, so it is
        // recorded even when those later steps fail.
        AnalyticsReporter.sendEvent(ShpSdk.getContext(), "forget_password_attempt", "SDK", "Onboarding", "Forget password - Attempt",
                new String[]{"Forget password - Attempt"}, null, null, activeRouterId);
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", userId);
            body.put("aff_id", ShpSdk.getAffId());
            body.put("csp_id", CspClient.getInstance().getRoutingId());
            body.put("culture", culture);
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }

        sendRequest(Request.Method.POST, ShpUrls.FORGET_PASSWORD_URL, body, new ResultListener() {
            @Override
            public void onSuccess() {
                // The listener is called directly rather than through notifySuccess, and the
                // email-sent event follows it; forgetPasswordResponse must be non-null for either
                // callback to work.
                forgetPasswordResponse.onSuccess();
                AnalyticsReporter.sendEvent(ShpSdk.getContext(), "forget_password_email_send", "SDK", "Onboarding", "Forget password - Email send",
                        new String[]{"Forget password - Email send"}, null, null, activeRouterId);
            }

            @Override
            public void onFailure(SdkException sdkException) {
                forgetPasswordResponse.onFailure(sdkException);
            }
        });
    }

    /**
     * Logs in with e-mail and password.
     */
    public void logIn(String email, String password, String culture, final ResultListener logInResultListener) {
        // Passes null as the router network id, so the request body carries no router_id and the
        // success and failure events are reported as log_in.
        requestAccount(email, password, null, culture, logInResultListener, false);
    }

    /**
     * Signs up with e-mail and password for the given router.
     */
    public void signUp(String email, String password, String routerNetworkId, String culture, final ResultListener signUpResponse) {
        // willRegister true makes requestAccount report sign_up instead of log_in events; the
        // request itself goes to the same account URL.
        requestAccount(email, password, routerNetworkId, culture, signUpResponse, true);
    }

    /**
     * Shared by logIn and signUp; unlike initialize it saves the e-mail as last user instead of
     * the encrypted parameters. org.json drops a key whose value is null, so a null
     * routerNetworkId or culture leaves that field out of the body.
     */
    private void requestAccount(String email, String password, String routerNetworkId, String culture, final ResultListener
            signUpResListener, final boolean willRegister) {
        JSONObject params = new JSONObject();
        try {
            params.put("aff_id", ShpSdk.getAffId());
            params.put("email", email);
            params.put("password", password);
            params.put("mobile_id", Settings.Secure.getString(ShpSdk.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("culture", culture);
            params.put("router_id", routerNetworkId);
            params.put("csp_id", CspClient.getInstance().getRoutingId());
        } catch (JSONException ignore) {
        }

        AuthJsonRequest accountRequest = new AuthJsonRequest(Request.Method.POST, ShpUrls.ACCOUNT_URL, params, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                RouterManager routerManager = RouterManager.getInstance();
                routerManager.loadFromJson(response);
                activeRouterId = routerManager.activeRouter.getRouterId();
                // The last user is saved as soon as the reply is loaded and before completeInit,
                // so it stays saved even if the profile fetch then fails.
                PrefsStore.saveLastUser(ShpSdk.getContext(), email);
                RouterConfig config = RouterManager.getInstance().getRouterById(activeRouterId);
                final String accountId = config != null ? config.getAccountId() : null;
                ShpSdk.completeInit(routerManager, new ShpSdk.InitCallback() {
                    @Override
                    public void onSuccess() {
                        // willRegister only picks the event name; the listener handling is the
                        // same for both.
                        if (willRegister) {
                            AnalyticsReporter.sendEventWithDetails(ShpSdk.getContext(), "sign_up", "SDK", "Onboarding", "Sign up",
                                    new String[]{"Success"}, null
                                    , null, activeRouterId, accountId,null);
                        } else {
                            AnalyticsReporter.sendEventWithDetails(ShpSdk.getContext(), "log_in", "SDK", "Onboarding", "Log in",
                                    new String[]{"Success"}, null
                                    , null, activeRouterId, accountId,null);
                        }
                        notifySuccess(signUpResListener);
                    }

                    @Override
                    public void onError(SdkException sdkException) {
                        notifyFailure(signUpResListener, sdkException);
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                RouterConfig config = RouterManager.getInstance().getRouterById(activeRouterId);
                final String accountId = config != null ? config.getAccountId() : null;
                // Failure events report routerNetworkId where success events report activeRouterId; for
                // log in that value is null.
                if (willRegister) {
                    AnalyticsReporter.sendEventWithDetails(ShpSdk.getContext(), "sign_up", "SDK", "Onboarding", "Sign up",
                            new String[]{"Failure", String.valueOf(((SdkException) error).errorCode),
                                    ((SdkException) error).message}, null, null, routerNetworkId, accountId,null);
                } else {
                    AnalyticsReporter.sendEventWithDetails(ShpSdk.getContext(), "log_in", "SDK", "Onboarding", "Log in",
                            new String[]{"Failure", String.valueOf(((SdkException) error).errorCode),
                                    ((SdkException) error).message}, null, null, routerNetworkId, accountId,null);
                }
                // Unlike initialize, the listener is notified after the analytics event here.
                notifyFailure(signUpResListener, (SdkException) error);
            }
        });
        RequestManager.addToQueue(accountRequest);
    }

}
