/*
 * Keeps the signed-in routers in one shared instance, each a RouterConfig with its tokens, router
 * id and account id, and persists them encrypted in SecureStore under "router_info". initialize
 * loads the stored list and then either refreshes tokens close to expiry or falls back to a full
 * AuthClient initialization. addRouter posts a new router, appends it and calls fetchProfiles,
 * which matches profiles to routers by account id, saves the list, and registers every router's
 * subscription through syncAll. After a load or a removal, activeRouter becomes the first
 * remaining entry.
 */
package com.zenrivio.shp.router;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrivio.shp.AuthClient;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.network.AuthJsonRequest;
import com.zenrivio.shp.network.RequestManager;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.AnalyticsReporter;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;
import com.zenrivio.shp.security.SecureStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouterManager extends ApiRequest {

    /**
     * The order matters, because activeRouter is taken from index 0 after loading or deleting.
     */
    public  List<RouterConfig> routers;
    public RouterConfig activeRouter;

    private static RouterManager instance = new RouterManager() ;
    public static RouterManager getInstance(){
        return instance;
    }
    /**
     * Appends one router built from a token response. Here "expires_in" is a lifetime in seconds,
     * turned into an absolute time in milliseconds; for example, 3600 becomes now + 3,600,000.
     */
    private void parseRouter(JSONObject response){
        RouterConfig context = new RouterConfig();
        context.accessToken = response.optString("access_token");
        context.refreshToken = response.optString("refresh_token");
        context.tokenExpiresAt = response.optLong("expires_in") * 1000 + System.currentTimeMillis();
        context.routerId = response.optString("router_id");
        context.accountId = response.optString("account_id");
        Logger.logInfo("SHPRouterManager : SHPRouterContext = " + context);
        routers.add(context);
    }
    /**
     * Refreshes the token of every router that expires within six hours (6 * 60 * 60 * 1000 =
     * 21,600,000 ms from now). Once all selected refreshes have succeeded, it saves the updated
     * tokens and then reports success to the listener.
     */
    private void refreshExpiring(final ResultListener listener) {
        final AtomicInteger counter = new AtomicInteger();
        final AtomicInteger selected = new AtomicInteger();
        final AtomicBoolean failed = new AtomicBoolean();
        for (final RouterConfig context : routers) {
            if (context.tokenExpiresAt < System.currentTimeMillis() + 6 * 60 * 60 * 1000) {
                selected.incrementAndGet();
                // token expires within six hours - refresh it
                refreshToken(context, new ResultListener() {
                    @Override
                    public void onSuccess() {

                      counter.incrementAndGet();
                      // Saving and success run once every router selected for refresh is done.
                      if (counter.get() == selected.get()){
                          counter.set(0);
                          saveRouters();
                          notifySuccess(listener);
                      }




                    }

                    @Override
                    public void onFailure(SdkException exception) {
                        // Only the first failed refresh is reported, so the listener hears of the
                        // failure once; the success count can then no longer be reached.
                        if (!failed.getAndSet(true)) {
                            notifyFailure(listener, exception);
                        }
                    }
                });
            }
        }
        // When no router is near expiry, success is reported without any request.
        if(selected.get() == 0)
            notifySuccess(listener);
    }
    /**
     * Registers the subscription of each router. Once the number of successful registrations
     * equals the size of routers, it publishes the active router's subscription and reports
     * success. Each router that fails passes its own failure to the listener.
     */
    private void syncAll(final ResultListener listener) {

        final AtomicInteger counter = new AtomicInteger();
        counter.set(0);
        // Iterating over a copy keeps the loop valid if routers changes while the registrations
        // are being started.
        List<RouterConfig> routersClone = new ArrayList<>(routers);
        for (final RouterConfig router : routersClone) {
            router.registerSubscription(new ResultListener() {
                @Override
                public synchronized void onSuccess() {
                    counter.incrementAndGet();
                    if (routers.size()  == counter.get()) {
                        activeRouter.publishSubscription();
                        notifySuccess(listener);
                    }
                }

                @Override
                public void onFailure(SdkException exception) {
                    notifyFailure(listener, exception);
                }
            });
        }
    }
    /**
     * Rebuilds routers from the encrypted "router_info" entry written by saveRouters. There
     * "expires_in" already holds the absolute expiry in milliseconds, so it is read back unchanged
     * instead of being converted as in parseRouter.
     */
    private void loadRouters(){
        SecureStore store = SecureStore.getDefaultInstance();
        try {
            JSONObject jsonObject = new JSONObject(store.getDecrypted("router_info", null));
            if (jsonObject != null) {
                JSONArray routersJson = jsonObject.optJSONArray("router_info");
                routers.clear();
                for(int i = 0 ; i < routersJson.length();i++) {
                    JSONObject response = routersJson.optJSONObject(i);
                    RouterConfig context = new RouterConfig();
                    context.accessToken = response.optString("access_token");
                    context.refreshToken = response.optString("refresh_token");
                    context.tokenExpiresAt = response.optLong("expires_in");
                    context.routerId = response.optString("router_id");
                    context.accountId = response.optString("account_id");
                    routers.add(context);
                }
                // The first stored router becomes active. An empty stored array throws here and
                // ends in the catch, with routers emptied and activeRouter unchanged.
                activeRouter = routers.get(0) ;
                return;
            }
        } catch (Exception e) {
            // A missing or unreadable entry only logs a warning; when the failure comes before the
            // clear, routers stays as it was.
            Logger.logWarning("No router info available " + e);

        }
    }

    /**
     * Writes every router to SecureStore as one JSON object whose "router_info" array mirrors what
     * loadRouters reads. "expires_in" is stored as the absolute tokenExpiresAt.
     */
    private void saveRouters() {
        try {
            JSONArray routersJson = new JSONArray();
            for (RouterConfig router : routers) {
                JSONObject request = new JSONObject();
                request.put("access_token", router.accessToken);
                request.put("refresh_token", router.refreshToken);
                request.put("expires_in", router.tokenExpiresAt);
                request.put("router_id", router.routerId);
                request.put("account_id", router.accountId);
                routersJson.put(request);
            }

            JSONObject json = new JSONObject();
            json.put("router_info", routersJson);
            SecureStore.getDefaultInstance().putEncrypted("router_info", json.toString());
        }catch (Exception e){

        }
    }
    /**
     * Requests the profiles from getUrl with the token from getAuthToken, and updates each router
     * whose accountId matches a profile's account_id. It then takes one of three paths, depending
     * on how many matched.
     */
    public void fetchProfiles(final ResultListener listener) {
            RequestManager.addToQueue(new AuthJsonRequest(getUrl(), null,getAuthToken(), new Response.Listener<JSONObject>() {
                @Override
    public void onResponse(JSONObject response) {

                    JSONArray profiles = response.optJSONArray("profile_info");
                    int matched = 0 ;
                    for(int i = 0 ; i < profiles.length(); i++)
                    {
                        JSONObject profileInfo = profiles.optJSONObject(i);
                        String account_id = profileInfo.optString("account_id");
                        for (RouterConfig context : routers) {
                            // accountId holds the account_id value, as set in parseRouter.
                            if (context.accountId.equals(account_id)) {
                                matched ++ ;
                                context.updateFromJson(profileInfo);
                                break;
                            }
                        }
                    }
                    SharedPreferences prefs = ShpSdk.getContext().getSharedPreferences(
                            AuthClient.class.getSimpleName(), Context.MODE_PRIVATE);
                    String url = SecureStore.getDefaultInstance().decrypt(prefs.getString("init_param", null));
                    // Routers are saved and synced only when every profile matched a router and
                    // the counts agree, for example two routers and two matching profiles. With
                    // three profiles and two matches, the code instead reinitializes from the
                    // stored "init_param" JSON; it reports 10008 if that JSON does not parse, or
                    // 10003 if none is stored.
                    if (matched == profiles.length() && matched == routers.size()) {
                        saveRouters();
                        syncAll(listener);

                    }
                    else if(url != null)
                    {
                        try {
                            JSONObject initParams = new JSONObject(url);
                            AuthClient.getInstance().initialize(initParams, listener);
                            return;
                        }
                        catch (JSONException e) {
                            notifyError(new SdkException(10008) , listener);
                        }

                    }
                    else
                        notifyError(new SdkException(10003), listener);
                }
            }, new Response.ErrorListener() {
                @Override
    public void onErrorResponse(VolleyError error) {
                    Logger.logWarning("error : " + error);
                    notifyError(error, listener);
                }
            })) ;
        }
    /**
     * Exchanges the router's refresh token for new tokens and stores them on the same
     * RouterConfig. It does not save them, so refreshExpiring calls saveRouters afterwards.
     */
    void refreshToken(final RouterConfig router, final ResultListener listener) {

        if(router == null)
        {
            notifyFailure(listener,new SdkException(10008));
            return;
        }
        JSONObject request = new JSONObject();

        try {
            request.put("refresh_token", router.getRefreshToken());
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }
        // org.json drops a key put with a null value, so a router without a refresh token leaves
        // the request empty and fails with 10003 without a network call.
        if (request.length() == 0)
            listener.onFailure(new SdkException(10003));
        else
            RequestManager.addToQueue(new AuthJsonRequest(Request.Method.POST, ShpUrls.REFRESH_TOKEN, request, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    String accessToken = response.optString("access_token", null);
                    String refreshToken = response.optString("refresh_token", null);
                    // A response without "expires_in" gives 0, so the expiry becomes the current
                    // time and the next refreshExpiring picks this router again.
                    long expiration = response.optLong("expires_in", 0);
                    router.accessToken = accessToken;
                    router.refreshToken = refreshToken;
                    router.tokenExpiresAt = expiration * 1000 + System.currentTimeMillis();

                    notifySuccess(listener);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    notifyFailure(listener, (SdkException) error);
                }
            })) ;
    }
    //adds a new router
    public void addRouter(final String id , String name,final ResultListener listener) {
        // An id already in routers is refused with 10011 before any request is made. Otherwise the
        // new router is posted with the active router's access token, appended by parseRouter from
        // the response, and then reconciled and synced through fetchProfiles.
        final Map <String,String> params = new HashMap<String, String>();
        params.put("secondaryRouterId",id);
        for(int i = 0 ;i < routers. size() ; i++)
        {
            if(routers.get(i).routerId.equals(id))
            {
                AnalyticsReporter.sendEventWithDetails(ShpSdk.getContext() , "adding_new_router", "SDK", "Multi Router", "When the user add new router to his account",new String[]{"Failure"}, null , "Add new router API is called" , activeRouter.routerId ,activeRouter.accountId, params);
                notifyFailure(listener , new SdkException(10011));
                return;
            }
        }
        JSONObject request = new JSONObject();
        try {
            request.put("router_id",id);
            request.put("router_name" ,name) ;

        }
        catch (Exception e){

        }
        RequestManager.addToQueue(new AuthJsonRequest(Request.Method.POST, ShpUrls.ADD_ROUTER, request, activeRouter.accessToken, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // parseRouter must run before fetchProfiles, so that the new router is in routers
                // when profiles are matched and counted.
                parseRouter(response);
                fetchProfiles(listener);

                AnalyticsReporter.sendRouterEvent(ShpSdk.getContext() , "adding_new_router", "SDK", "Multi Router", "When the user add new router to his account",new String[]{"Success"}, null , "Add new router API is called" , activeRouter.routerId , params);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                notifyFailure(listener, (SdkException) error);

                AnalyticsReporter.sendEventWithDetails(ShpSdk.getContext() , "adding_new_router", "SDK", "Multi Router", "When the user add new router to his account",new String[]{"Failure"}, null , "Add new router API is called" , activeRouter.routerId ,activeRouter.accountId, params);
            }
        })) ;

    }
    /**
     * Chooses between reusing the stored routers and a full AuthClient initialization. With
     * params, AuthClient runs when there are no stored routers or when the stored parameters
     * differ; otherwise expiring tokens are refreshed, and a refresh failure also falls back to
     * AuthClient. Without params, having no routers fails with 10003; otherwise only the refresh
     * runs.
     */
    public void initialize(Map<String, String> params, final ResultListener listener){
        loadRouters();
        if (params != null) {
            // The keys go into the JSON in sorted order before its string is compared with the
            // stored parameters.
            TreeMap<String, String> sortedParams = new TreeMap(params);
            final JSONObject url = new JSONObject(sortedParams);
            if(routers.size() == 0) {
                    AuthClient.getInstance().initialize(url, listener);
                    return ;
                }

            SharedPreferences prefs = ShpSdk.getContext().getSharedPreferences(
                    AuthClient.class.getSimpleName(), Context.MODE_PRIVATE);
            String oldParams = SecureStore.getDefaultInstance().decrypt(prefs.getString("init_param", null));

            // The comparison ignores case, and only a stored value that differs triggers
            // reinitialization; with no stored parameters the code goes on to the refresh.
            if(oldParams != null && !oldParams.equalsIgnoreCase(url.toString())) {
                AuthClient.getInstance().initialize(url, listener);
                prefs.edit().clear().apply();
                return ;
            }
            refreshExpiring(new ResultListener() {
                @Override
                public void onSuccess() {
                    notifySuccess(listener);
                }

                @Override
                public void onFailure(SdkException error) {
                    AuthClient.getInstance().initialize(url, listener);
                }
            });
        }
         else {
            if(routers.size() == 0) {
                listener.onFailure(new SdkException(10003));
                return;

            }
            refreshExpiring(listener);
        }
    }
    /**
     * fetchProfiles handles its response in its own listener, so nothing is parsed here; getUrl
     * supplies the profiles address it uses.
     */
    @Override
    protected void parseResponse(JSONObject response) {

    }

    @Override
    protected JSONObject buildBody() {
        return null;
    }

    @Override
    protected String getUrl() {
        return ShpUrls.PROFILES;
    }

    /**
     * Starts with an empty list and a blank active config, so activeRouter is not null before
     * anything is loaded.
     */
    public RouterManager()
    {
        routers = new ArrayList<>();
        activeRouter = new RouterConfig();
    }

    /**
     * Removes the first router with this id and saves the list. It then makes the first remaining
     * router active, or logs out when none remain. It returns false when no router matches, and
     * null entries are skipped.
     */
    boolean deleteRouter(String id){

        int index = -1 ;

        for (RouterConfig config : routers) {
            if(config != null && config.getRouterId().equals(id)) {
                index = routers.indexOf(config);break;
            }
        }
        Logger.logError("index of Router to be deleted is " +index);
        if(index != -1)
        {

            routers.remove(index);

            saveRouters();
            if(routers.size() > 0)
                activeRouter = routers. get(0);
            else
                AuthClient.getInstance().logOut(null);

            return true;
        }
        else
            return false;


    }

    /**
     * This API deletes the cached subscription of all routers
     */
    public void clearSubscriptionCache() {

        // Each router's cached entry is overwritten with an empty string, and its in-memory expiry
        // is set to 0, a time that refreshIfExpired treats as past.
        for (RouterConfig router : routers) {
            SecureStore.getDefaultInstance().putEncrypted("cached_subscription:" + router.getRouterId(), "");
            Subscription sub = router.getSubscription();
            if (sub != null) {
                sub.expiresAt = 0;
            }
        }
    }
     /**
      * Resets the device, parental control and notification singletons, invalidates every router
      * and empties the list. activeRouter is left null, so getRouterById and getOnRouter return
      * null until routers are loaded again.
      */
     public void clearAll()
    {
        DeviceList devices = DeviceList.getInstance();

        if (devices != null)
            devices.clearInstance();

        ParentalControlManager pc = ParentalControlManager.getInstance();

        if (pc != null)
            pc.resetInstance();

        NotificationManager2 nm = NotificationManager2.getInstance();

        if (nm != null)
            nm.reset();

        for (RouterConfig routerConfig : routers) {
            routerConfig.invalidate();
        }
        activeRouter = null;
        routers.clear();
    }
    /**
     * Resets a router only when the SDK is initialized (otherwise 10001) and the router's
     * subscription has the soft reset feature (otherwise 10004). On success the router is removed
     * through deleteRouter, and the listener is notified when one is given.
     */
    public  void resetRouter(final RouterConfig cntx , final ResultListener listener)
    {
        if (!ShpSdk.isInitialized()) {
            if (listener != null)
                listener.onFailure(new SdkException(10001));
            return;
        }
        final Subscription sub = cntx.getSubscription();

        if (!sub.isSoftReset()) {
            if (listener != null)
                listener.onFailure(new SdkException(10004, "NOT_SUBSCRIBED"));
            return;
        }
        RequestManager.addToQueue(new AuthJsonRequest(Request.Method.POST,
                ShpUrls.ROUTER_RESET, null, cntx.accessToken,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        AnalyticsReporter.sendEvent(ShpSdk.getContext(), "router_reset", "SDK", "Multi Router", "Request for router reset initiated", new String[]{"Success"}, null, "Request for router reset initiated", cntx.routerId);

                        refreshRouterCommand();
                        deleteRouter(cntx.routerId);
                        if (routers.size() == 0)
                            AuthClient.getInstance().logOut(null);

                        if (listener != null)
                            listener.onSuccess();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                AnalyticsReporter.sendEvent(ShpSdk.getContext(), "router_reset", "SDK", "Multi Router", "Request for router reset initiated", new String[]{"Failure"}, null, "Request for router reset initiated", cntx.routerId);

                if (listener != null)
                    listener.onFailure((SdkException) error);
            }
        }));
    }

    /**
     * Replaces routers with the entries of a token response. parseRouter converts each
     * "expires_in" as a lifetime in seconds, and the first entry becomes active, so an empty array
     * throws at get(0).
     */
    public void loadFromJson(JSONObject response){
        JSONArray routersJson = response.optJSONArray("router_info");
        routers.clear();
        for (int i = 0; i < routersJson.length(); i++) {
            parseRouter(routersJson.optJSONObject(i));
        }
        this.activeRouter = routers.get(0);
    }
    /**
     * Returns the router with this id, or activeRouter when none matches, so an unknown id
     * resolves to the active router.
     */
    public RouterConfig getRouterById(String id)
    {
        for (RouterConfig config : routers) {
            if (config.routerId.equals(id))
                return config;
        }
        return activeRouter;
     }
    /**
     * Returns the first router whose SHP status is "ON", falling back to activeRouter in the same
     * way as getRouterById.
     */
    public RouterConfig getOnRouter(){
        for (RouterConfig config : routers) {
            if (config.getShpStatus().equals("ON"))
                return config;
        }
        return activeRouter;
    }
}
