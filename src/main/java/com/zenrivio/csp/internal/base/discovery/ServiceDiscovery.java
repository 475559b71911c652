/*
 * Resolves which server URLs an application should use, through three tiers: a static in-memory
 * map of CspProfile per app id, DiscoveryDatabase, and an HTTP POST to the discovery server. Every
 * public lookup goes through resolveDiscovery. It holds a static fair lock while it reads the
 * cache, decides whether the cached profile is usable, and otherwise calls fetchDiscovery.
 * fetchDiscovery sends the cached etag as If-None-Match, keeps the cached profile on 304, and
 * stores each non-null result before returning it. The lookups by service name record failures as
 * extras on lastResult, which callers read through getResult after a null return.
 */
package com.zenrivio.csp.internal.base.discovery;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentInfo;
import com.zenrivio.csp.internal.base.enroll.BasicEnrollment;
import com.zenrivio.csp.internal.base.environment.EnvironmentStore;
import com.zenrivio.csp.internal.base.error.ErrorBuilder;
import com.zenrivio.csp.internal.base.error.ErrorDetail;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.error.ErrorSource;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.http.HttpHeaders;
import com.zenrivio.csp.internal.base.http.HttpResponse;
import com.zenrivio.csp.internal.base.http.UrlUtils;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.common.ErrorCode;
import com.zenrivio.csp.internal.common.ServerName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ServiceDiscovery extends BaseModel {

    private static final String TAG = "h";
    /**
     * When true, buildRequestBody adds the client id and nonce from basic enrollment to the
     * request.
     */
    private static boolean useCoreIdentity = true;
    private Context context;
    /**
     * The discovery URL is formatted on first use and then reused by all instances for the life of
     * the process; empty means it has not been built yet.
     */
    private static String cachedServerUrl = "";

    /**
     * This fair lock guards discoveryCache and the whole resolve, fetch and store sequence, so
     * lookups for any app run one at a time.
     */
    private static ReentrantLock cacheLock = new ReentrantLock(true);
    /**
     * Maps app id to the last loaded profile; an entry may be null when the database had no usable
     * row.
     */
    private static HashMap<String, CspProfile> discoveryCache = new HashMap<>();
    /**
     * Created lazily and never replaced afterwards, so extras added by earlier calls stay on it.
     */
    private ErrorResult lastResult;

    public ServiceDiscovery(Context context) {
        this.context = context;
        name = "servicediscovery";
    }

    /**
     * Makes at most two POST attempts. A stored result breaks the loop. A null, empty or over-long
     * body returns at once, and so does a backend error carrying any code except the client id /
     * nonce mismatch. Parse failures, store failures, a 304 with no cached profile, mismatch
     * errors and errors with no response go on to the next attempt. After both attempts it returns
     * the last result.
     */
    private CspProfile fetchDiscovery(CspAppInfo appInfo, CspProfile discovery) {
        CspProfile result = null;
        CspHttpClient httpClient;
        HttpResponse response;
        String jsonString = buildRequestBody(appInfo);
        String sdUrl = getDiscoveryUrl();

        for (int i = 0; i < 2; i++) {
            // Each attempt gets a new client, so the headers and the response read in the catch
            // belong to this attempt only.
            httpClient = new CspHttpClient(context, appInfo.getAppId(), ServerName.SERVER_DISCOVERY.toString());
            httpClient.setParent(this);

            String etag = "";
            // The etag comes from the cached profile's status message. resolveDiscovery blanks it
            // when routing params changed, which sends an empty If-None-Match.
            if (discovery != null) {
                etag = discovery.getStatusMessage();
            }
            if (etag == null) {
                etag = "";
            }
            httpClient.addHeader("If-None-Match", etag);

            try {
                response = httpClient.post(sdUrl, jsonString, "application/json", "YOUR_CSP_APP_ID");

                // 304 keeps the cached profile and moves its ttl to now plus max-age; for example,
                // now 1000 and max-age 3600 give ttl 4600. With no cached profile, result stays
                // null and the loop retries.
                if (response.getResponseCode() == 304) {
                    if (discovery != null) {
                        result = discovery;
                        long maxAge = HttpHeaders.getMaxAge(response.getHeaders());
                        discovery.setTtl(String.valueOf(DeviceUtils2.getUnixTime() + maxAge));
                    }
                } else {
                    // A null, empty or over-long body is logged and returned at once, with no
                    // second attempt.
                    String respBody = response.getBody();
                    // Responses larger than 20480 characters are rejected
                    if (respBody != null && !respBody.isEmpty() && respBody.length() <= 20480) {
                        result = new CspProfile();

                        if (result.load(respBody) == false) {
                            LogHub.error(TAG, String.format("Unable to parse sd json %s", respBody));
                            result = null;
                        } else {
                            // The response etag is kept as the status message, so it is saved and
                            // sent as If-None-Match next time.
                            result.setStatusMessage(HttpHeaders.getEtag(response.getHeaders()));
                        }
                    } else {
                        LogHub.error(TAG, "Invalid Service discovery response" + respBody);
                        return result;
                    }
                }

                // Both the revalidated 304 profile and a newly parsed one are written with the
                // request's routing params. Only a successful save ends the loop; a failed save
                // clears result and retries.
                if (result != null) {
                    DiscoveryDatabase db = this.newDiscoveryDatabase();
                    boolean res = db.saveDiscovery(appInfo.getAppId(), result.toJsonString(), result.getTtl(), StringUtils.mapToJsonString(appInfo.getRoutingParams()), result.getStatusMessage());
                    if (!res) {
                        LogHub.error(TAG, String.format("Unable to store sd json %s", result.toJsonString()));
                        result = null;
                    } else {
                        break;
                    }
                }
            } catch (ErrorDetail error) {
                // Only a client id / nonce mismatch from the backend is retried
                if (httpClient.getResponse() != null) {
                    // A missing error result or backend detail falls through to the next attempt,
                    // as does an ErrorDetail with no response at all.
                    ErrorResult errorResult = ErrorBuilder.buildErrorResult(httpClient.getResponse(), appInfo.getAppId(), ServerName.SERVER_DISCOVERY.toString());
                    if (errorResult != null && errorResult.getDetail(ErrorSource.CSP_BACKEND) != null && !ErrorCode.ClientIdNonceMistch.toString().equals(errorResult.getDetail(ErrorSource.CSP_BACKEND).getErrorCode())) {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Under cacheLock, a fresh cached profile with matching routing params is returned as is, and
     * a stale one or one whose routing params changed triggers fetchDiscovery. If the fetch fails,
     * the cached profile is still returned when routing params matched. Otherwise the fixed app id
     * gets the FallbackServerList defaults and any other id gets null.
     */
    private CspProfile resolveDiscovery(CspAppInfo appInfo) {
        CspProfile profile = null;
        boolean routingParamsAreSame = true;

        cacheLock.lock();
        try {

            //Get sd on disk or from cache.
            profile = this.getCachedDiscovery(appInfo);
            if (profile != null) {

                // Routing params are compared only when appInfo has loaded its own. A mismatch
                // blanks the etag, so the request carries an empty If-None-Match.
                if (appInfo.isLoaded() && StringUtils.areMapsEqualIgnoreCase(profile.getRoutingParams(), appInfo.getRoutingParams()) == false) {
                    profile.setStatusMessage("");
                    routingParamsAreSame = false;
                    LogHub.debug(TAG, "The routingParams are not same for appid:" + appInfo.getAppId()
                            + ", routingParamsAreSame is set to false");
                }

                if (profile.isStale()) {
                    LogHub.debug(TAG, "SD ttl is expired");
                    // For a stale profile, an appInfo without loaded routing params takes the
                    // stored ones, so the refresh request carries them.
                    if (!appInfo.isLoaded()) {
                        appInfo.setRoutingParams(profile.getRoutingParams());
                    }
                } else if (routingParamsAreSame) {
                    LogHub.debug(TAG, "routingParams are same for appid:" + appInfo.getAppId() + ", so returning from cache");
                    return profile;
                }
            }

            //Call server for sd json
            CspProfile result = fetchDiscovery(appInfo, profile);
            if (result != null) {
                return result;
            }

            LogHub.error(TAG, String.format("Invalid Service discovery response from server"));
            // If stale, routing params did not change, failed fetching sd, use current
            // stale sd and fail silently.
            if (routingParamsAreSame && profile != null) {
                return profile;
            }

            // This is an exact string comparison, so only this id falls back to the built-in
            // endpoints.
            if ("YOUR_CSP_APP_ID".compareTo(appInfo.getAppId()) == 0) {
                profile = new FallbackServerList(context).buildDefaultDiscovery();
            } else {
                profile = null;
            }
        }finally {
            cacheLock.unlock();
        }

        return profile;
    }

    private String getDiscoveryUrl() {
        if(cachedServerUrl.isEmpty()) { //Build cached server url only once
            String sdUrl = "https://servicediscovery%sccs.vendor.%s.example/applicationurls";
            cachedServerUrl = UrlUtils.formatUrlTemplate(context, sdUrl);
        }
        return cachedServerUrl;
    }

    /**
     * Returns null for a null appInfo or an empty app id. A missing or stale map entry is reloaded
     * from the database and put back even when the load gives null, so a later call tries the
     * database again. Staleness is then set by comparing the current Unix time with the ttl; for
     * example, ttl 4600 at time 4601 marks the profile stale.
     */
    private CspProfile getCachedDiscovery(CspAppInfo appInfo) {
        CspProfile result = null;

        if (appInfo == null || !StringUtils.isNotEmpty(appInfo.getAppId())) {
            return null;
        }

        result = discoveryCache.get(appInfo.getAppId());
        if (result == null || result.isStale()) {
            result = new DiscoveryDatabase(context).getDiscovery(appInfo.getAppId());
            discoveryCache.put(appInfo.getAppId(), result);
        }

        if (result != null) {
            // Long.valueOf throws NumberFormatException on a non-numeric ttl. getServiceEndpoint
            // catches it; getServiceEndpoints and fetchDiscoveryInfo let it propagate.
            if (DeviceUtils2.getUnixTime() > Long.valueOf(result.getTtl())) {
                result.setStale(true);
            }
        }

        return result;
    }


    /**
     * The body holds enrollment client id and nonce (when enrollment info exists), op, SDK
     * version, locale, a one-app list with app id, pp version and routing params, and the
     * environment root.
     */
    private String buildRequestBody(CspAppInfo appInfo) {
        CspRequest request = new CspRequest();

        //Get required device info.
        if (useCoreIdentity) {
            BasicEnrollment enrollment = new BasicEnrollment(context, "YOUR_CSP_APP_ID", true, false);
            EnrollmentInfo enrollInfo = enrollment.getEnrollInfo();
            if (enrollInfo != null) {
                request.setClientId(enrollInfo.getDeviceIdentity().getClientId());
                request.setNonce(enrollInfo.getDeviceIdentity().getNonce());
            }
        }

        request.setOp(appInfo.getOp());
        request.setSdkVersion(CspSetup.getVersionName());
        request.setLocale(DeviceUtils2.getLocale());

        ArrayList<CspAppRequest> applications = new ArrayList<CspAppRequest>();
        CspAppRequest application = new CspAppRequest();
        application.setAppId(appInfo.getAppId());
        application.setPpVersion(appInfo.getPpVersion());
        application.setRoutingParams(appInfo.getRoutingParams());

        applications.add(application);
        request.setAppList(applications);
        request.setEnv(new EnvironmentStore(context).getEnvironmentRoot());

        return request.toJsonString();
    }

    public ErrorResult getResult() {
        return lastResult;
    }

    /**
     * Looks up the endpoint of a service for an application through service discovery.
     * This is a blocking API, so please call from non UI thread only.
     *
     * @param appId    - the application id to discover services for.
     * @param op       - the operation sent with the discovery request.
     * @param srvcName - the service name for which the Server url is desired.
     * @return the matching ServiceEndpoint.
     * If it is null, there might be some error, please check ErrorResult value.
     */

    public ServiceEndpoint getServiceEndpoint(String appId, String op, String srvcName) {
        if (lastResult == null) {
            lastResult = new ErrorResult();
        }
        try {
            CspAppInfo objdata = new CspAppInfo();
            objdata.setAppId(appId);
            objdata.setOp(op);

            CspProfile info = resolveDiscovery(objdata);
            if (info == null || info.getUrls() == null) {
                LogHub.error(TAG, "unable to get server urls");
                lastResult.addExtra("SD_FAILED", "SD_FAILED");
                return null;
            }

            // The first endpoint whose service name equals srvcName exactly, case included, is
            // returned.
            for (ServiceEndpoint obj : info.getUrls()) {
                if (obj.getServiceName().compareTo(srvcName) == 0) {
                    return obj;
                }
            }

            lastResult.addExtra("SERVICE_NOT_PRESENT", "SERVICE_NOT_PRESENT");
            return null;
        } catch (Exception ex) {
            LogHub.error(TAG, "Exception in getCSPServerInfo :" + ex.getMessage());
            lastResult.addExtra("SD_FAILED", "SD_FAILED");
            return null;
        }
    }

    //This method fetches both discovery and deviceId.
    public CspProfile fetchDiscoveryInfo(CspAppInfo appInfo) {
        CspProfile discovery = null;
        discovery = getDiscovery(appInfo);
        // Hardware id, install id and the enrollment client id are added only when discovery
        // resolved; a null profile is returned unchanged.
        if(discovery != null) {
            discovery.setHwid(DeviceUtils2.getOrCreateDeviceId(context));
            discovery.setSwid(DeviceUtils2.getInstallId(context));
            discovery.setDeviceId(new BasicEnrollment(context, "YOUR_CSP_APP_ID", true, false).getClientId());
        }
        return discovery;
    }

    public ArrayList<ServiceEndpoint> getServiceEndpoints(String appId, String op) {
        CspAppInfo objdata = new CspAppInfo();
        objdata.setAppId(appId);
        objdata.setOp(op);

        // Unlike getServiceEndpoint, this records nothing on lastResult and does not catch
        // exceptions.
        CspProfile info = getDiscovery(objdata);
        if (info == null || info.getUrls() == null) {
            LogHub.error(TAG, "service discovery failed for appId :" + appId);
            return null;
        }

        return info.getUrls();
    }

    public CspProfile getDiscovery(CspAppInfo appInfo) {
        return resolveDiscovery(appInfo);
    }

    /**
     * An overridable factory, so the store step in fetchDiscovery can use another
     * DiscoveryDatabase.
     */
    protected DiscoveryDatabase newDiscoveryDatabase() {
        return (DiscoveryDatabase) new DiscoveryDatabase(context);
    }

    /**
     * Returns the matched endpoint's primary URL, then its secondary URL, skipping null or empty
     * ones, or null when none remain. An empty appId or serviceName records
     * MANDATORY_PARAMS_NOT_PRESENT, and a null one throws from isEmpty.
     */
    public ArrayList<String> getServiceUrls(String appId, String op, String serviceName) {
        ArrayList<String> listOfUrls = new ArrayList<>();
        if (lastResult == null) {
            lastResult = new ErrorResult();
        }

        if (appId.isEmpty()) {
            LogHub.error(TAG, "appid is empty");
        } else if (serviceName.isEmpty()) {
            LogHub.error(TAG, "serviceName is empty");
        } else {
            LogHub.info(TAG, String.format("doing service discovery for appid %s serviceName %s", appId, serviceName));

            ServiceEndpoint serviceEndPoint = getServiceEndpoint(appId, op, serviceName);
            if (serviceEndPoint != null) {
                String primaryURL = serviceEndPoint.getPrimaryUrl();
                if (primaryURL == null || primaryURL.isEmpty()) {
                    LogHub.info(TAG, "primaryUrl is empty");
                } else {
                    listOfUrls.add(primaryURL);
                }

                String secondaryURL = serviceEndPoint.getSecondaryUrl();
                if (secondaryURL == null || secondaryURL.isEmpty()) {
                    LogHub.info(TAG, "secondaryURL is empty");
                } else {
                    listOfUrls.add(secondaryURL);
                }

                // The endpoint was found but both URLs are empty; a missing endpoint already got
                // its extra inside getServiceEndpoint.
                if (listOfUrls.size() == 0) {
                    lastResult.addExtra("SERVICE_NOT_PRESENT", "SERVICE_NOT_PRESENT");
                }

            }

            if (listOfUrls.size() > 0) {
                return listOfUrls;
            }
            return null;
        }
        lastResult.addExtra("MANDATORY_PARAMS_NOT_PRESENT", "MANDATORY_PARAMS_NOT_PRESENT");
        return null;
    }

}
