/*
 * Base class for router resources that talk to a REST endpoint. Subclasses supply getUrl,
 * buildBody and parseResponse, and fetch, save, update and delete map to GET, POST, PUT and DELETE
 * through sendRequest. Each request is queued on RequestManager with the token of the router
 * matching profileId, or of the active router. Its raw reply is kept in cachedResponse, which
 * cacheResponse and loadFromCache store and restore encrypted. lastUpdateTime drives isExpired and
 * is zeroed by invalidate.
 */
package com.zenrivio.shp.router;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrivio.csp.internal.base.http.UrlUtils;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;
import com.zenrivio.shp.network.AuthJsonRequest;
import com.zenrivio.shp.network.RequestManager;
import com.zenrivio.shp.network.StringResponseRequest;
import com.zenrivio.shp.security.SecureStore;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class ApiRequest {
    /**
     * Router id this resource belongs to; it selects the auth token and is appended to cache keys,
     * and when null the active router's token and the bare key are used.
     */
    protected String profileId;
    /**
     * Epoch milliseconds compared by isExpired; 0 after invalidate.
     */
    protected long lastUpdateTime;
    protected String cachedResponse;

    protected void sendRequest(final int method, String url, JSONObject body, final ResultListener listener) {
        RequestManager.addToQueue(new AuthJsonRequest(method, url, body, getAuthToken(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stored before parsing, so the raw reply is kept for cacheResponse even if
                // parseResponse then fails; DELETE replies overwrite it too.
                cachedResponse = response.toString();
                handleResponse(method, response, listener);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyError(error, listener);
            }
        }));
    }

    protected void handleResponse(int method, JSONObject response, ResultListener listener) {
        try {
            // DELETE replies are not parsed, and a null reply skips parsing but still counts as
            // success.
            if (method != Request.Method.DELETE && response != null) {
                parseResponse(response);
            }

            if (listener != null) {
                listener.onSuccess();
            }
        } catch (NullPointerException | JSONException e) {
            Logger.logInfoWithError("Error while parsing json",e);
            if(listener != null) {
                notifyError(new SdkException(10008, null), listener);
            }
        }
    }

    /**
     * Notifies caller that an error has occurred.
     *
     * @param volleyError the volley error
     * @param listener the listener
     */
    protected void notifyError(VolleyError volleyError, ResultListener listener) {
        if (listener != null) {
            listener.onFailure((SdkException) volleyError);
        }
    }

    /**
     * Notifies caller that an error has occurred.
     *
     * @param listener the listener
     * @param sdkException the SdkException object
     */
    protected void notifyFailure(ResultListener listener, SdkException sdkException) {
        if (listener != null) listener.onFailure(sdkException);
    }

    protected void cacheResponse(String key) {
        // Nothing is stored until a reply or restored value exists. With profileId "r1" and key
        // "devices" the entry is written under "devices:r1".
        if (cachedResponse == null) {
            return;
        }
        SecureStore secureStore = SecureStore.getDefaultInstance();
        if (profileId != null) {
            key = key + ":" + profileId;
        }
        secureStore.putEncrypted(key, cachedResponse);
    }

    protected abstract void parseResponse(JSONObject response) throws JSONException;

    protected abstract JSONObject buildBody();

    protected void update(final ResultListener listener) {
        sendRequest(Request.Method.PUT, getUrl(), buildBody(), listener);
    }

    protected void loadFromCache(String key) {
        SecureStore secureStore = SecureStore.getDefaultInstance();
        // Uses the same key rule as cacheResponse, so both must get the same base key and
        // profileId to meet.
        if (profileId != null) {
            key = key + ":" + profileId;
        }
        cachedResponse = secureStore.getDecrypted(key, cachedResponse);
        // Any exception from building or parsing the JSON is logged as a warning and swallowed, so
        // callers get no failure signal.
        try {
            parseResponse(new JSONObject(cachedResponse));
        } catch (JSONException e) {
            Logger.logWarning("exception " + e);
        } catch (Exception e1) {
            Logger.logWarning("exception " + e1);
        }
    }

    protected abstract String getUrl();

    protected void fetch(final ResultListener listener) {
        sendRequest(Request.Method.GET, getUrl(), null, listener);
    }

    protected String getId() {
        return getClass().getSimpleName();
    }

    protected void delete(final ResultListener listener) {
        sendRequest(Request.Method.DELETE, getUrl(), null, listener);
    }

    protected void save(final ResultListener listener) {
        sendRequest(Request.Method.POST, getUrl(), buildBody(), listener);
    }

    public interface ResultListener {
        void onSuccess();

        void onFailure(SdkException sdkException);
    }

    protected void notifySuccess(ResultListener listener) {
        if (listener != null) listener.onSuccess();
    }

    /**
     * True once at least one whole minute has passed since lastUpdateTime. toMinutes truncates, so
     * 59,999 ms gives 0 and false while 60,000 ms gives 1 and true; after invalidate the delta is
     * the whole epoch time, so it reports expired.
     */
    protected boolean isExpired() {
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - lastUpdateTime;

        Logger.logError("CurrentTime: " + currentTime);
        Logger.logError("LastTime: " + lastUpdateTime);
        Logger.logError("delta: " + delta);
        Logger.logError("deltainMin: " + TimeUnit.MILLISECONDS.toMinutes(delta));

        long min = 1;
        Logger.logError("min: " + min);

        if (TimeUnit.MILLISECONDS.toMinutes(delta) >= min) {
            Logger.logError("timeouthappened");
            return true;
        }
        return false;
    }

    public void invalidate() {
        lastUpdateTime = 0;
    }

    /**
     * Callers should stop when this returns false; the listener has then already received
     * SdkException 10001.
     */
    protected boolean ensureInitialized(ResultListener listener) {
        if (!ShpSdk.isInitialized()) {
            notifyFailure(listener, new SdkException(10001));
            return false;
        }

        return true;
    }

    /**
     * Fallback for refreshRouterCommand that requests cmd.js from the SDK base URL; both outcomes
     * are only logged.
     */
    private static void refreshRouter() {
        RequestManager.addToQueue(new StringResponseRequest(Request.Method.GET, ShpUrls.getBaseUrl(ShpSdk.getContext()) + "cmd.js", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.logError("Router refresh command success and response is : " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logWarning("Router refresh command from ip failed");

            }
        }));
    }

    /**
     * Fire-and-forget GET of cmd.js from the server-setting-adjusted gateway URL; on error it
     * tries once more via refreshRouter, and no listener learns the result.
     */
    protected void refreshRouterCommand() {
        RequestManager.addToQueue(new StringResponseRequest(Request.Method.GET, UrlUtils.applyServerSetting("http://gateway.example:8080/cmd.js"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.logError("Router refresh command success and response is : " + response);
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                Logger.logWarning("Router refresh command failed");
                refreshRouter();
            }
        }));
    }

    /**
     * Prefers the router registered under profileId, falls back to the active router, and returns
     * null when neither exists, so the request is then built with a null token.
     */
    protected String getAuthToken(){
        RouterConfig routerConfig =  RouterManager.getInstance().getRouterById(profileId);
        if(routerConfig == null) {
            if(RouterManager.getInstance().activeRouter == null) {
                return null;
            }else{
                routerConfig = RouterManager.getInstance().activeRouter;
            }
        }

        return routerConfig.accessToken;
    }
}
