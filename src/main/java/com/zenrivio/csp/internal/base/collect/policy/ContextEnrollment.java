/*
 * Builds a JSON context-enrollment request for this device, posts it to the context enrollment
 * service, and then posts the same payload to the event registry. doEnroll looks up the service
 * endpoint and resolves the client id from device enrollment. It then takes a class-wide fair
 * lock, assembles the payload and tries the primary and then the secondary URL, stopping at the
 * first post that does not throw. The payload joins collected parameters with the install id,
 * network id, upload time and registration flag. It also carries per-app feature status strings
 * read from every stored policy, stored per-app data and states, and channel registrations.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import android.content.Context;

import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentInfo;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentStatus;
import com.zenrivio.csp.internal.base.enroll.BasicEnrollment;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.discovery.AppStateStore;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscovery;
import com.zenrivio.csp.internal.base.discovery.ServiceEndpoint;
import com.zenrivio.csp.internal.base.error.ErrorBuilder;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.event2.EventHeader;
import com.zenrivio.csp.internal.base.event2.EventListener;
import com.zenrivio.csp.internal.base.event2.EventPacket;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.lookup.JsonLookup;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyStore;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.common.CacheMode;
import com.zenrivio.csp.internal.common.ServerName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ContextEnrollment extends BaseModel {
    private String appId;
    private Context context;
    /**
     * Set in doEnroll each time a post throws, so it holds the error for the most recent failed
     * URL; getFailure returns it.
     */
    private ErrorResult failure;
    /**
     * Maps app id to a string such as "a|1,b|2". It is rebuilt by loadFeatureStatus during each
     * payload build and read afterwards by buildPayload, populateRequest, addPolicyEntries and
     * addAppStatuses.
     */
    private HashMap<String,String> appStatuses;
    /**
     * Null until setExtras is called; addSwId merges it into the collected parameters when it is
     * non-empty.
     */
    private HashMap<String,String> extras;
    private final String featureStatusKey = "policy_general_settings.feature_status";
    private static final String TAG = "e";
    /**
     * Static, so doEnroll calls on different instances build and post their payloads one at a
     * time.
     */
    private static final ReentrantLock LOCK = new ReentrantLock(true);

    public ContextEnrollment(Context context)
    {
        this(context, "e4924ad0-c513-11e3-be43-ef8523d0c858");
    }

	public ContextEnrollment(Context context, String appId)
	{
        this.context = context;

        // A null or empty id falls back to the same fixed id that the one-argument constructor
        // uses.
        if(appId == null || appId.isEmpty()) {
            appId = "e4924ad0-c513-11e3-be43-ef8523d0c858";
        }

        this.appId = appId;
        this.name = "contextenroll";

        this.appStatuses = new HashMap<String, String>();
	}

    /**
     * An empty result makes doEnroll give up without posting.
     */
    private String buildPayload(String deviceId){

        // Order matters here: loadFeatureStatus must fill appStatuses before it is read.
        // populateRequest must create the apps map before addPolicyEntries and addAppStatuses,
        // which add only app ids not already in it.
        ContextEnrollRequest request = new ContextEnrollRequest();

        EnrollRequestBody enrollRequest = new EnrollRequestBody();
        // These are the collected parameters for appId, with sw_id added and any extras merged in.
        HashMap<String,String> extraFields = addSwId(loadPolicy());

        if(extraFields == null || extraFields.isEmpty()){
            return "";
        }

        // Get current wifi id as network id
        extraFields.put("network_id", DeviceUtils2.getNetworkDetails(context).buildNetworkId());
        extraFields.put("uploadtime", String.valueOf(DeviceUtils2.getUnixTime()));

        // Set Default values for msg reg
        // If Map has atleast one item, msg reg flag is set
        extraFields.put("is_msg_reg", loadStatusMap().size() > 0 ? "true" : "false");

        // get feauture flags for all apps.
        loadFeatureStatus();

        // get feature flags for common cid
        enrollRequest.setFeatureStatus(appStatuses.containsKey("e4924ad0-c513-11e3-be43-ef8523d0c858") ? appStatuses.get("e4924ad0-c513-11e3-be43-ef8523d0c858") : "");
        // The client id comes from the device enrollment record and the application id is this
        // instance's appId, while the feature status set above is the fixed id's entry.
        enrollRequest.setClientId(deviceId);
        enrollRequest.setApplicationId(appId);
        enrollRequest.setSdkVersion(CspSetup.getVersionName());
        enrollRequest.setExtraFields(extraFields);
        request.setEnrollRequest(enrollRequest);
        populateRequest(request);
        addPolicyEntries(request);
        addAppStatuses(request);

        return request.toJson();
    }

    private HashMap<String,String> addSwId(HashMap<String,String> paramMap)
    {
        // A null map from loadPolicy is replaced so that sw_id can still be added.
        if(paramMap == null) {
            paramMap = new HashMap<String, String>();
        }

        paramMap.put("sw_id", DeviceUtils2.getInstallId(context));

        if(extras != null && !extras.isEmpty()) {
            // The merged map returned by mergeMaps replaces paramMap, so callers must use the
            // return value.
            paramMap = StringUtils.mergeMaps(paramMap, extras);
        }

        return paramMap;
    }

    private void postUploadCallback(String payload) {
        EventListener listener = CspCore.getRegistry();

        // Without a registry the callback is skipped, but doEnroll still reports the upload as
        // successful.
        if(listener == null) {
            LogHub.error(TAG, "event dispatcher was null in postDataForCallback");
            return;
        }

        LogHub.info(TAG, "posting context upload callback");

        EventHeader header = new EventHeader();
        header.setCategory("core");
        header.setEventId("contextdata");
        header.setEventAppId("");

        EventPacket packet = new EventPacket();
        packet.setData(payload);
        packet.setHeader(header);
        packet.setSourceName("v1");


        listener.post(packet);
    }

    private String getDeviceId() {
        BasicEnrollment bclient = this.newDeviceClient();
        bclient.setParent(this);
        EnrollmentInfo enrinfo = bclient.getEnrollInfo();

        if (enrinfo == null) {
            // no device id. so device enrollment wasnt done and will get it
            // later.
            // so dont worry about context upload now
            LogHub.error(TAG, "deviceid empty.so no context upload.");
            return null;
        }

        // For an offline record, a second BasicEnrollment with default settings is asked for its
        // enrollment info and its result is discarded. The client id from the first lookup is
        // returned either way.
        if (enrinfo.getEnrollStatus()!= null && enrinfo.getEnrollStatus().equalsIgnoreCase(EnrollmentStatus.OFFLINE.getValue())) {
            LogHub.info(TAG, "deviceid is offline now.so trying to register it now.");

            BasicEnrollment client = new BasicEnrollment(context);
            client.setParent(this);
            client.getEnrollInfo();
        }

        return enrinfo.getDeviceIdentity().getClientId();
    }
	
	private void loadFeatureStatus()
    {
        PolicyStore policyStore = new PolicyStore(context);

        // collect the feature status of every app with a stored policy
        ArrayList<String> allAppIds = policyStore.getAllAppIds();

        // Cleared first so apps no longer in the store keep no old status; a null id list leaves
        // the map empty.
        appStatuses.clear();

        if(allAppIds == null) {
            return;
        }

        for (String cAppId : allAppIds)
        {
            // Both ids are compared ignoring case and get no entry in appStatuses.
            if (cAppId.equalsIgnoreCase("d2a94b5c-2ddd-4917-b9ab-c4c01fcc4a43") || cAppId.equalsIgnoreCase("MDC")) {
                continue;
            }

            PolicyClient client = new PolicyClient(context, true);
            PolicyResult pr = client.getPolicyWithStrategy(cAppId, CacheMode.cacheThenServer);

            if(pr == null) {
                LogHub.info(TAG, "Could not fetch policy for appid: " + cAppId);
                continue;
            }

            String json = pr.getPolicyJson();
            JsonLookup lookup = new JsonLookup(json, "json");
            // An app whose policy JSON is not valid gets no entry in appStatuses.
            if (!lookup.isValidJson(json)) {
                LogHub.error(TAG, "Failed to set policy for lookup");
                continue;
            }

            String keyValue;
            try
            {
                // feature_status is a comma-separated list; only the keys of the parsed map are
                // used below, and its boolean values are ignored.
                keyValue = lookup.lookupValue("policy_general_settings.feature_status");
            }
            catch (ApiException e) {
                LogHub.error(TAG, "Failed to get value for key " + featureStatusKey + " from policy for appid " + cAppId + ". Key may not be present");
                continue;
            }
            LogHub.info(TAG, "The value for key " + featureStatusKey + "for AppId " + cAppId + " is : " + keyValue);

            HashMap<String, Boolean> lmap = StringUtils.stringToBooleanMap(keyValue, ",");
            String temp = "";
            for (String key : lmap.keySet())
            {
                String fullKey = "policy_general_settings." + key;
                String val = null;
                try
                {
                    // Each listed key is read under policy_general_settings, and keys missing from
                    // the policy are left out of the string.
                    val = lookup.lookupValue(fullKey);
                }
                catch (ApiException e)
                {
                    LogHub.error(TAG, "Failed to get value for key " + fullKey + "%s from policy for appid " + cAppId + ". Key may not be present");
                    continue;
                }
                // Example: feature_status "a,b" with a set to "1" and b missing gives "a|1,",
                // which the trim below turns into "a|1".
                temp = temp + key + "|" + val + ",";
                LogHub.info(TAG, "The value for key " + featureStatusKey + " for appid " + cAppId + " is: " + val);
            }

            if(!temp.isEmpty()) {
                temp = temp.substring(0, temp.length() - 1);
            }

            // If every listed key is missing, the app still gets an entry, with the empty string
            // as its value.
            appStatuses.put(cAppId, temp);
        }
    }

    void populateRequest(ContextEnrollRequest request)
    {
        // Each stored entry is keyed by app id, and its value is the serialized data that
        // EnrollmentDataSerializer loads.
        HashMap<String,String> testEntries = loadFeatureMap();
        HashMap<String,PolicyPayload> entries = new HashMap<String,PolicyPayload>();
        HashMap<String,String> userMap = new HashMap<String,String>();

        for (String key : testEntries.keySet())
        {
            EnrollmentDataSerializer ds = new EnrollmentDataSerializer();
            ds.load(testEntries.get(key));

            for (String k : ds.getUserInfo().getNetworks().keySet())
            {
                // All apps share one key-type map, so when two apps list the same network key, the
                // app iterated later wins, in HashMap order.
                userMap.put(k, ds.getUserInfo().getNetworks().get(k));
            }

            PolicyPayload pp = new PolicyPayload();
            ParamPolicy pv = new ParamPolicy();
            pv.setParams(ds.getData());

            StringMapJson userInfo = new StringMapJson();
            userInfo.setValues(ds.getUserInfo().getNetworks());
            pv.setKeyTypes(userInfo);

            StatusInfo statusi = new StatusInfo();
            statusi.setAppStatus(new AppStateStore(context).getState(key));
            // Apps absent from appStatuses get the empty string rather than null.
            statusi.setFeatureStatus(appStatuses.containsKey(key) ? appStatuses.get(key) : "");

            pp.setPrivacyPolicy(pv);
            pp.setSdkStatus(statusi);
            entries.put(key, pp);
        }

        StringMapJson typeMap = new StringMapJson();
        typeMap.setValues(userMap);
        request.setKeyTypes(typeMap);

        ParamMap params = new ParamMap();
        HashMap<String,String> regMap = loadStatusMap();
        boolean reg_status = true;
        // Registrations are sent only if every value is non-empty. An LS entry with an empty value
        // is tolerated, but an LS entry with a null value is not. For example, {A:"t", LS:""} is
        // kept, while {A:""} makes the request carry an empty channels map.
        for (String key : regMap.keySet()) {
            if (StringUtils.isNotEmpty(regMap.get(key)))
                continue;

            if (key.equalsIgnoreCase("LS") && regMap.get(key) != null)
                continue; // ignore the LS channel entry if present with an
            // empty value

            reg_status = false;
        }
        if (reg_status == false)
            regMap = new HashMap<String, String>();

        params.setParams(regMap);
        request.setChannels(params);

        PolicyEntryMapJson policyEntriesJS = new PolicyEntryMapJson();
        policyEntriesJS.setEntries(entries);
        request.setApps(policyEntriesJS);
    }

    public void setExtras(HashMap<String,String> extras) {
        this.extras = extras;
    }

	public boolean doEnroll()
	{
        LogHub.info(TAG, "doEnroll()");

        // get url to use from settings service
        ServiceDiscovery ss = this.newSettingsClient();
        ss.setParent(this);
        // The endpoint is looked up for the fixed id, with the "get" argument and the context
        // enrollment server name.
        ServiceEndpoint settings = ss.getServiceEndpoint("e4924ad0-c513-11e3-be43-ef8523d0c858", "get", ServerName.SERVER_CONTEXT_ENROLLMENT.toString());

        if (settings == null) {
            LogHub.error(TAG, "Unable to get Context Enrollment URL's");
            return false;
        }

        String devId = getDeviceId();

        if(devId == null || devId.isEmpty()) {
            LogHub.error(TAG, "clientid is null or empty - with out which we cannot do anything");
            return false;
        }

        LOCK.lock();

		try {
            String payload = buildPayload(devId);
			if (payload == null || payload.isEmpty()) {
                LogHub.error(TAG, "clientid is null or empty - with out which we cannot do anything");
				return false;
			}


            // The primary URL is tried first; if both URLs are skipped the method returns false
            // and leaves failure unchanged.
            ArrayList<String> urls = new ArrayList<String>();
            urls.add(settings.getPrimaryUrl());
            urls.add(settings.getSecondaryUrl());

            for (String url : urls) {
                // A null, empty or literal "null" URL (compared ignoring case) is skipped.
                if (url == null || url.isEmpty() || url.compareToIgnoreCase("null") == 0) {
                    continue;
                }

                CspHttpClient context = this.newHttpSender();
                context.setParent(this);
                String contentType = "application/json";
                try {
                    // The payload is posted to the URL with "/SyncContext" appended, and the
                    // callback below runs only if this call does not throw.
                    context.post(url + "/SyncContext", payload, contentType, "e4924ad0-c513-11e3-be43-ef8523d0c858");

                    postUploadCallback(payload);

                    LogHub.info(TAG, "context enroll successfull");
                    return true;
                }
                catch (Exception httpex) {
                    LogHub.error(TAG, "Exception in doEnroll while httpClient call :" + httpex.getMessage());
                    // The error is built from the client's response, and the loop moves on to the
                    // next URL.
                    failure = ErrorBuilder.buildErrorResult(context.getResponse(), appId, ServerName.SERVER_CONTEXT_ENROLLMENT.toString());
                }
            }

		} catch (Exception e) {
            // Catches errors from building the payload; the lock is still released and false is
            // returned.
            LogHub.error(TAG, "Exception in doEnroll:" + e.getMessage());
		} finally {
            LOCK.unlock();
		}

        return false;
	}

	public ErrorResult getFailure() {
		return failure;
	}

    /*
     * Add all the policies for apps which did not update for context enrollment and the last seen states.
     */

    void addPolicyEntries(ContextEnrollRequest request)
    {
        // Every app with a stored state but no entry from populateRequest gets a payload carrying
        // only its state and feature status.
        HashMap<String,String> statusMap = new AppStateStore(context).getAllStates();
        HashMap<String,PolicyPayload> appMap = request.getApps().getEntries();

        for (String appId : statusMap.keySet())
        {
            if(appMap.containsKey(appId))
                continue;

            PolicyPayload pp = new PolicyPayload();
            StatusInfo statusi = new StatusInfo();

            statusi.setAppStatus(statusMap.get(appId));
            statusi.setFeatureStatus(appStatuses.containsKey(appId) ? appStatuses.get(appId) : "");
            pp.setSdkStatus(statusi);
            appMap.put(appId, pp);
        }

        PolicyEntryMapJson jsonMap = request.getApps();
        // Writing the map back keeps the additions even when getEntries returned a new map because
        // none was stored.
        jsonMap.setEntries(appMap);
        request.setApps(jsonMap);
    }

    ServiceDiscovery newSettingsClient()
    {
        // These factory methods are package-private and non-final, so a subclass in the same
        // package can override them.
        return new ServiceDiscovery(this.context);
    }

    /* Add app status even if there are no policies available */
    void addAppStatuses(ContextEnrollRequest request)
    {
        // Adds apps that have a feature status but no entry yet; the fixed id is skipped because
        // buildPayload already sends its status at the top level.
        HashMap<String,PolicyPayload> appMap = request.getApps().getEntries();

        for (String appId : appStatuses.keySet())
        {
            if(appId.equalsIgnoreCase("e4924ad0-c513-11e3-be43-ef8523d0c858") || appMap.containsKey(appId))
				continue;
		
            PolicyPayload pp = new PolicyPayload();
            StatusInfo statusi = new StatusInfo();
            statusi.setFeatureStatus(appStatuses.containsKey(appId) ? appStatuses.get(appId) : "");
            pp.setSdkStatus(statusi);
            appMap.put(appId, pp);
        }

        PolicyEntryMapJson jsonMap = request.getApps();
        jsonMap.setEntries(appMap);
        request.setApps(jsonMap);
    }

    BasicEnrollment newDeviceClient()
    {
        // The device client is built for the fixed id rather than this instance's appId.
        return new BasicEnrollment(context, "e4924ad0-c513-11e3-be43-ef8523d0c858", true, false);
    }

    HashMap<String,String> loadPolicy() {
		FtParamCollector collector = new FtParamCollector();
		// The parameters collected here are for this instance's appId, and the map may be null,
		// which addSwId handles.
		return collector.collectParams(context, appId);
	}

	HashMap<String,String> loadFeatureMap() {
		
		EnrollmentDataStore store = new EnrollmentDataStore(context);
		return store.getAppData();
	}

	CspHttpClient newHttpSender() {
		return new CspHttpClient(context, appId, ServerName.SERVER_CONTEXT_ENROLLMENT.toString());
	}
	
	HashMap<String,String> loadStatusMap() {
		EnrollmentDataStore store = new EnrollmentDataStore(context);
		// Besides populateRequest, this map drives the is_msg_reg flag in buildPayload, which is
		// "true" when the map has at least one entry.
		return store.getAppRegistrations();
	}
}
