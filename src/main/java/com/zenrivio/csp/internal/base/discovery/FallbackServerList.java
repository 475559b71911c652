/*
 * Builds a hard-coded CspProfile that ServiceDiscovery returns for the fixed application id when
 * discovery cannot be fetched. buildDefaultDiscovery sets that application id, thirteen
 * ServiceEndpoint entries from buildDefaultEndpoints, status "notexists" and ttl "0". Each
 * endpoint gets a primary URL from a template passed through UrlUtils.formatUrlTemplate with the
 * held Context. It also gets an empty secondary URL and RetryParams with an empty retry type and
 * method and randomize "false". The create* factories are public and overridable, so subclasses
 * can substitute the objects that are built.
 */
package com.zenrivio.csp.internal.base.discovery;

import android.content.Context;

import com.zenrivio.csp.internal.base.http.UrlUtils;
import com.zenrivio.csp.internal.common.ServerName;

import java.util.ArrayList;

public class FallbackServerList {

    private static final String TAG = "i";
    private Context context;

    public FallbackServerList(Context context) {
        this.context = context;
    }

    private RetryParams buildAttributes(String retryType, String method, String randomize) {
        RetryParams attributes = createAttributes();
        attributes.setRetryType(retryType);
        attributes.setHttpMethod(method);
        attributes.setRandomize(randomize);
        return attributes;
    }

    /**
     * Ties one service name to its URLs and retry attributes; the key is a ServerName string,
     * which ServiceDiscovery matches exactly with compareTo.
     */
    private ServiceEndpoint buildEndpoint(String key, String value, String secondaryUrl, RetryParams attributes) {
        ServiceEndpoint urlservice = createEndpoint();
        urlservice.setServiceName(key);
        urlservice.setPrimaryUrl(value);
        urlservice.setSecondaryUrl(secondaryUrl);
        urlservice.setAdditionalParams(attributes);
        return urlservice;
    }

    /**
     * The list order follows the add calls, and ServiceDiscovery returns the first name match.
     * Several services share the same policy, analytics or gns host template, so they resolve to
     * the same base URL.
     */
    private ArrayList<ServiceEndpoint> buildDefaultEndpoints() {
        ArrayList<ServiceEndpoint> urls = new ArrayList<>();
        urls.add(buildEndpoint(ServerName.SERVER_BASIC_ENROLLMENT.toString(), UrlUtils.formatUrlTemplate(context, "https://basic-enroll%sccs.vendor.%s.example/api/"), "", buildAttributes("", "", "false")));
        urls.add(buildEndpoint(ServerName.SERVER_CONTEXT_ENROLLMENT.toString(), UrlUtils.formatUrlTemplate(context, "https://context-enroll%sccs.vendor.%s.example/api/"), "", buildAttributes("", "", "false")));
        urls.add(buildEndpoint(ServerName.SERVER_COMMAND_TRACKER.toString(), UrlUtils.formatUrlTemplate(context, "https://gns%sccs.vendor.%s.example/commandtrackerwebapi"), "", buildAttributes("", "", "false")));
        urls.add(buildEndpoint(ServerName.SERVER_POLICY.toString(), UrlUtils.formatUrlTemplate(context, "https://policy%sccs.vendor.%s.example/"), "", buildAttributes("", "", "false")));
        urls.add(buildEndpoint( ServerName.SERVER_CUSTOM_POLICY.toString(), UrlUtils.formatUrlTemplate(context, "https://policy%sccs.vendor.%s.example/"), "", buildAttributes("", "", "false")));
        urls.add(buildEndpoint(ServerName.SERVER_POLICY_ORCHESTRATION.toString(), UrlUtils.formatUrlTemplate(context, "https://policy%sccs.vendor.%s.example/"), "", buildAttributes("", "", "false")));
        urls.add(buildEndpoint(ServerName.SERVER_LIGHT_STREAMER_LOCATOR.toString(), UrlUtils.formatUrlTemplate(context, "https://lns%sccs.vendor.%s.example"), "", buildAttributes("", "", "false")));
        urls.add(buildEndpoint(ServerName.SERVER_MSG.toString(), UrlUtils.formatUrlTemplate(context, "https://gns%sccs.vendor.%s.example/messaging"), "", buildAttributes("", "", "false")));
        urls.add(buildEndpoint(ServerName.SERVER_GLOBAL_SERVICE.toString(), UrlUtils.formatUrlTemplate(context, "https://gns%sccs.vendor.%s.example/gnm"), "", buildAttributes("", "", "false")));
        urls.add(buildEndpoint(ServerName.SERVER_ENROLLMENT.toString(), UrlUtils.formatUrlTemplate(context, "https://enrollment%sccs.vendor.%s.example/"), "", buildAttributes("", "", "false")));
        urls.add(buildEndpoint(ServerName.SERVER_DATA_ANALYTICS_FLUME.toString(), UrlUtils.formatUrlTemplate(context, "https://analytics%sccs.vendor.%s.example/"), "", buildAttributes("", "", "false")));
        urls.add(buildEndpoint(ServerName.SERVER_DATA_ANALYTICS.toString(), UrlUtils.formatUrlTemplate(context, "https://analytics%sccs.vendor.%s.example/"), "", buildAttributes("", "", "false")));
        // Unlike the others, this template has no %s placeholder and uses plain http on port 8080.
        urls.add(buildEndpoint(ServerName.SERVER_SHP_ROUTER.toString(), UrlUtils.formatUrlTemplate(context, "http://shgw.router:8080/"), "", buildAttributes("", "", "false")));
        return urls;
    }

    /**
     * A new profile is built on each call, and this class does not store it. A ttl of "0" lies
     * before any current Unix time, so the staleness comparison ServiceDiscovery applies to cached
     * profiles would treat it as stale.
     */
    public CspProfile buildDefaultDiscovery() {
        CspProfile discovery = createDiscovery();
        discovery.setApplicationId("YOUR_CSP_APP_ID");
        discovery.setUrls(buildDefaultEndpoints());
        discovery.setProfileStatus("notexists");
        discovery.setTtl("0");
        return discovery;
    }

    public CspProfile createDiscovery() {
        return (CspProfile) new CspProfile();
    }

    public ServiceEndpoint createEndpoint() {
        return (ServiceEndpoint) new ServiceEndpoint();
    }

    public RetryParams createAttributes() {
        return (RetryParams) new RetryParams();
    }
}
