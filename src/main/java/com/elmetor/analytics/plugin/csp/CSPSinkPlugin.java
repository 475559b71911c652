package com.elmetor.analytics.plugin.csp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.clientid.ClientIDManager;
import com.elmetor.analytics.clientid.IClientIDManager;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.elmetor.analytics.crypto.AES256Decryption;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.hashing.HashingManager;
import com.elmetor.analytics.framework.sink.TelemetrySink;
import com.elmetor.analytics.framework.utility.Utility;
import com.elmetor.analytics.plugin.csp.constants.CSPKeys;
import com.elmetor.analytics.plugin.csp.utility.DeviceUtils;
import com.zenrivio.csp.api.core.ServiceClient;
import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.api.core.ErrorCode;
import com.zenrivio.csp.api.contract.Callback;
import com.zenrivio.csp.api.contract.ResponseListener;
import com.zenrivio.csp.data.ErrorResponse;
import com.zenrivio.csp.data.ProfileResponse;
import com.zenrivio.csp.data.StatusResponse;
import com.zenrivio.csp.data.UrlConfig;
import com.zenrivio.csp.service.SdkInfoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CSPSinkPlugin plugin will dispatch all data to CSP framework.
 */
public class CSPSinkPlugin extends TelemetrySink {

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes. The product fits in an int before it is
     * widened to long.
     */
    private static final long DEFAULT_SESSION_DURATION = 30 * 60 * 1000;
    private static final String TAG = "CSPSinkPlugin";
    /**
     * Separates the values of a raw event. Its position-based layout is described in
     * validateRawEventDataFromIndexes.
     */
    private static final char ATTRIBUTE_SEPARATOR = 0x01;

    /**
     * Static, so every instance shares one value, which is the one assigned most recently by
     * initializeOptions.
     */
    public static String applicationId;
    private String cspEventType;
    private String trackingId;
    private String customPolicy;

    private IClientIDManager clientID;
    private ISession sessionId;
    private HashingManager hashingManager;

    private ServiceClient mCspApiClient;
    private int failedConnects;
    private List<Map<String, String>> mEventCache = new ArrayList<>();
    private List<Map<String, String>> mHashAttributeCache = new ArrayList<>();
    private final Map<String, String> deviceInformation = new HashMap<>();
    private List<String> mCSPDataIndexing;
    private BroadcastReceiver configurationBroadcast;
    private String cspRawVersion;

    public static final String DATA_SOURCE = "app";
    private static final String SharedPackageName = "com.elmetor.analytics.csp";
    private static final String CONFIG_KEY = "register_event";
    private static final String KEEP_POLICY = "true";
    private static final String CSP_CATEGORY = "analytics";
    private static final String CSP_INTENT_FILTER = "com.elmetor.analytics.plugin.csp.ConfigurationBroadcaster";
    private static final String CSP_EVENT_CATEGORY = "core";
    private static final String EVENT_ID = "custompolicyrefresh.analytics";
    /** Connect attempts in all, the first one included, after which a failed client is not replaced. */
    private static final int MAX_CONNECT_ATTEMPTS = 3;


    /**
     * Initialize with given context and configuration
     *
     * @param context    Current application context.
     * @param options    Options for this sink.
     */
    public CSPSinkPlugin(Context context, IConfiguration options) {
        super(context, options);
        initializeClientID();
        initializeCSPClient(context);
        initializeDeviceInformation();
        hashingManager = AnalyticsContext.getContext().getHashingManager();
    }


    /**
     * Initialize client ID
     */
    private void initializeClientID(){
        clientID = ClientIDManager.getInstance(mContext);
    }


    @Override
    protected void initializeOptions(IConfiguration options) {
        try {
            applicationId = options.getValue(CSPKeys.CspConfigurationKeys.APPLICATION_ID.value);
            if (TextUtils.isEmpty(applicationId)) {
                throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.APPLICATION_ID.value + " is missing or empty for CSP plugin");
            }
            cspEventType = options.getValue(CSPKeys.CspConfigurationKeys.EVENT_TYPE.value);
            if (TextUtils.isEmpty(cspEventType)) {
                throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.EVENT_TYPE.value + " is missing or empty for CSP plugin");
            }
            trackingId = options.getValue(CSPKeys.CspConfigurationKeys.GA_TRACKER_ID.value);
            if (TextUtils.isEmpty(trackingId)) {
                throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.GA_TRACKER_ID.value + " is missing or empty for CSP plugin");
            }
            customPolicy = options.getValue(CSPKeys.CspConfigurationKeys.CUSTOM_POLICY.value);
            if (TextUtils.isEmpty(customPolicy)) {
                throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.CUSTOM_POLICY.value + " is missing or empty for CSP plugin");
            }
            // The raw version is optional and keeps its default of "1" when missing or empty.
            String versionNumber = options.getValue(CSPKeys.CspConfigurationKeys.RAW_VERSION.value);
            cspRawVersion = TextUtils.isEmpty(versionNumber) ? "1" : versionNumber;
            // Accepted values are only TRUE or FALSE, in any letter case. The connection listener
            // later checks for TRUE in the same way.
            if(!(customPolicy.equalsIgnoreCase("TRUE") || customPolicy.equalsIgnoreCase("FALSE"))) {
                throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.CUSTOM_POLICY.value + " should be TRUE/FALSE for CSP plugin");
            }
            sessionId = new GUIDSession(DEFAULT_SESSION_DURATION);
            initializeDataIndexes(options);
        } catch (Throwable ex) {
            // Rethrows the checked InitializationException, or anything else thrown above, as it
            // is, without wrapping, so callers see the original type even though this method
            // declares no checked exceptions.
            throw CSPSinkPlugin.<RuntimeException>sneakyThrow(ex);
        }
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so any Throwable passes through unchanged.
        // The method never returns normally; the RuntimeException return type only lets callers
        // write "throw".
        throw (T) thrown;
    }

    @Override
    protected Map<String, String> defaultKeyMap() {
        return new HashMap<>();
    }

    @Override
    protected Map<String, String> transform(Map<String, String> data) {
        Map<String, String> cspConfiguration = validateDebugOrRelease(new HashMap<String, String>());
        addHitTime(cspConfiguration);
        addSessionId(cspConfiguration);
        addTrackerID(cspConfiguration);
        addClientID(cspConfiguration);
        addDataSource(cspConfiguration);
        // Device information goes in first and the per-event values overwrite it, so a key present
        // in both keeps the per-event value.
        Map<String, String> cspDeviceConfiguration = addDeviceInformation(cspConfiguration);
        if(AnalyticsContext.getContext().isHashed() && hashingManager != null) {
            // Hashing covers only the device and configuration keys. The caller's data is merged
            // afterwards without hashing, and any key it shares replaces the hashed value.
            cspDeviceConfiguration = hashingManager.applyHash(cspDeviceConfiguration, true);
        }
        cspDeviceConfiguration.putAll(data);
        if(AnalyticsContext.getContext().isHashed() && hashingManager != null) {
            // Attribute maps are built from the merged map, so they see the caller's data,
            // including the "IsAttributeMap" marker.
            logHashAttributeMaps(cspDeviceConfiguration);
        }
        // Only keys listed in the data indexes survive. Everything else added above is dropped
        // unless it is indexed.
        return super.transform(validateEventDataFromIndexes(cspDeviceConfiguration));
    }


    /**
     * Method to merge the device information into the given event data.
     *
     * @param eventData Input map of data
     */
    private Map<String, String> addDeviceInformation(Map<String, String> eventData) {
        if (deviceInformation != null) {
            Map<String, String> cspDeviceConfiguration = new HashMap<>();
            cspDeviceConfiguration.putAll(deviceInformation);
            cspDeviceConfiguration.putAll(eventData);
            return cspDeviceConfiguration;
        } else {
            return eventData;
        }
    }

    /**
     * Method to add field HitTime with current system time for each event
     *
     * @param eventData Input map of data
     */
    private void addHitTime(Map<String, String> eventData) {
        // An existing hit time is kept. Only a missing one is set to the current time.
        if (!eventData.containsKey(CSPKeys.CSP_HIT_TIME.value)) {
            long currentTime = getCurrentTime();
            eventData.put(CSPKeys.CSP_HIT_TIME.value, String.valueOf(currentTime));
        }
    }

    /**
     * Method to add field sessionId for each event
     *
     * @param eventData Input map of data
     */
    private void addSessionId(Map<String, String> eventData) {
        eventData.put(CSPKeys.CSPHighLevelKeys.SESSION_ID.value, sessionId.getSessionId());
    }

    /**
     * Method to add tracker id for application id
     *
     * @param eventData Input map of data
     */
    private void addTrackerID(Map<String, String> eventData) {
        eventData.put(CSPKeys.CSP_JSON_KEY_APP_TRACKER_ID.value, trackingId);
    }

    /**
     * Method to add client id
     *
     * @param eventData Input map of data
     */
    private void addClientID(Map<String, String> eventData) {
        eventData.put(CSPKeys.CSPHighLevelKeys.CLIENT_ID.value, clientID.getClientId());
    }

    /**
     * Method to add data source
     *
     * @param eventData Input map of data
     */
    private void addDataSource(Map<String, String> eventData) {
        eventData.put(CSPKeys.CSPHighLevelKeys.DATA_SOURCE.value, DATA_SOURCE);
    }


    /**
     * This method is to add some extra data setting for example it specifies the event is from debug
     * environment or not.
     *
     * @param eventData Input map of data
     * @return Updated map after adding extra data to the input map.
     */
    private Map<String, String> validateDebugOrRelease(Map<String, String> eventData) {
        if (AnalyticsContext.getContext().isDebug()) {
            eventData.put(CSPKeys.CSP_CONFIG_APPLICATION_DEBUG.value, "debug");
        }
        return eventData;
    }


    /**
     * Method to initialize the data indexes from the configuration
     *
     * @param configuration Input configuration
     */
    private void initializeDataIndexes(IConfiguration configuration) throws InitializationException {
        List<String> cspDataIndexes = configuration.getValues(CSPKeys.CspConfigurationKeys.DATA_INDEXES.value);
        // A null or empty index list is rejected. Without indexes every transformed event would
        // come out empty.
        if (cspDataIndexes == null || cspDataIndexes.size() == 0) {
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.DATA_INDEXES.value + " is missing or empty for CSP plugin");
        } else {
            mCSPDataIndexing = cspDataIndexes;
        }

    }


    /**
     * Is this method will be used to validate event data from indexes
     *
     * @param eventData Event data which need to be checked from indexes
     * @return return Valid map after  validations
     */
    private Map<String, String> validateEventDataFromIndexes(Map<String, String> eventData) {
        Map<String, String> tempKeyValue = new HashMap<>();
        if (mCSPDataIndexing != null) {
            for (String cspIndexing : mCSPDataIndexing) {
                // Index keys absent from the event are skipped rather than added with a null
                // value. With no indexes the result is an empty map.
                if (eventData.containsKey(cspIndexing)) {
                    tempKeyValue.put(cspIndexing, eventData.get(cspIndexing));
                }
            }
        }
        return tempKeyValue;
    }

    /**
     * Is this method will be used to build the raw event data from indexes
     *
     * @param header Keys whose values are taken from the event map
     * @param eventMap eventMap data which need to fetched data from indexes
     * @return return Values of the header keys joined by the attribute separator
     */
    private String validateRawEventDataFromIndexes(List<String> header, Map<String, String> eventMap) {
        StringBuilder eventBuilder = new StringBuilder();
        if (header != null ) {
            for (String value : header) {
                if( eventMap.containsKey(value)) {
                    eventBuilder.append(eventMap.get(value));
                }
                // The separator is appended for every header key, even a missing one, so each
                // value keeps its position. For example, header [a, b, c] with map {a=1, c=3}
                // gives "1", SOH, SOH, "3", where SOH is the 0x01 character. A key mapped to null
                // appends the text "null".
                eventBuilder.append(ATTRIBUTE_SEPARATOR);
            }
            // Drops only the trailing separator. An empty header yields "".
            if (eventBuilder.length() > 0)
                eventBuilder.deleteCharAt(eventBuilder.length() - 1);
        }
        return eventBuilder.toString();
    }

    /**
     * Just dispatching data to the CSP backed server.
     *
     * @param cspDeviceConfiguration built configuration for csp
     * @return true on success else false
     */
    @Override
    protected boolean post(Map<String, String> cspDeviceConfiguration) {
        return logEvents(cspDeviceConfiguration);
    }


    /**
     * getCurrentTime get the current time.
     *
     * @return Current time in milliseconds
     */
    private long getCurrentTime() {
        return System.currentTimeMillis();
    }


    /**
     * getEventDataInJson get the current event into JSON object
     *
     * @return Event data as JSON object
     */
    private JSONObject getEventDataInJson(Map<String, String> keyDataValueMap) {
        // A null map still produces an empty JSON object, so the event always has a data field.
        if (keyDataValueMap == null)
            return new JSONObject();
        else
            return new JSONObject(keyDataValueMap);
    }

    /**
     * getGenAppEventJson Get Json object in Gen App format
     *
     * @return Json formatted Gen App string
     */
    private String getGenAppEventJson(Map<String, String> keyDataValueMap, String cspEventType) {
        JSONObject genAppEventJson = new JSONObject();
        try {
            JSONObject eventData = new JSONObject();
            eventData.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_APPLICATION_ID.value, applicationId);
            eventData.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_EVENT_TYPE.value, cspEventType);
            // The timestamp is taken when the JSON is built, so cached events get the time they
            // are flushed, while the hit time records when the event was recorded.
            eventData.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_EVENT_TIMESTAMP.value, String.valueOf(getCurrentTime()));
            if(AnalyticsContext.getContext().isHashed()){
                eventData.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_IS_HASHED.value, "true");
            } else {
                eventData.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_IS_HASHED.value, "false");
            }
            JSONObject cspData = getEventDataInJson(keyDataValueMap);
            eventData.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_EVENT_DATA.value, cspData);
            // The event object is attached to the root last. A JSON error partway through
            // therefore yields "{}".
            genAppEventJson.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_EVENT.value, eventData);
        } catch (JSONException e) {
            // Serialization errors are ignored.
        }
        return genAppEventJson.toString();
    }

    /**
     * Is this method is used to print the logs
     *
     * @param str logs string
     */
    private void logging(String str) {
        if (AnalyticsContext.getContext().isDebug()) {
            Log.i(TAG, str);
        }
    }

    /**
     *  Log all events to the CSP backed server.
     */
    private boolean logEvents(Map<String, String> cspDeviceConfiguration) {
        try {
            if (mCspApiClient != null && mCspApiClient.isConnected()) {
                dispatchToCsp(cspDeviceConfiguration, cspEventType);
            } else {
                logging("CSP service is not initialize");
                cacheEventLocally(cspDeviceConfiguration);
            }
            // True means the event was either handed to the service or cached while disconnected.
            // False only comes from an exception here. The service result arrives later in the
            // callback and is only logged.
            return true;
        } catch (Exception e) {
            logging(e.getMessage());
            return false;
        }

    }

    /**
     *  Log all hashed events to the CSP backed server.
     */
    private boolean logHashedEvents(Map<String, String> cspDeviceConfiguration) {
        try {
            if(hashingManager != null ) {
                if (mCspApiClient != null && mCspApiClient.isConnected()) {
                    // The hashed attribute event type is passed both as the event type and as the
                    // storage code.
                    dispatchToCspRaw(cspDeviceConfiguration, hashingManager.getHashedAttributeEventType(),
                            hashingManager.getHashedAttributeEventType(), hashingManager.getHashedIndex());
                } else {
                    logging("CSP service is not initialize");
                    cacheHashAttributeLocally(cspDeviceConfiguration);
                }
            }
            // Also true when there is no hashing manager, in which case nothing is sent or cached.
            return true;

        } catch (Exception e) {
            logging(e.getMessage());
            return false;
        }

    }

    /**
     * Dispatch all hash attribute data off the relative event queue.
     */
    private void dispatchAllCacheHashAttribute() {
        // Each cached attribute map is sent as a raw event with the current hashing manager's
        // event type and index. The cache is then cleared.
        if (mHashAttributeCache != null && hashingManager != null) {
            for (Map<String, String> hashAttribute : mHashAttributeCache) {
                dispatchToCspRaw(hashAttribute, hashingManager.getHashedAttributeEventType(),
                        hashingManager.getHashedAttributeEventType() , hashingManager.getHashedIndex());
            }
            mHashAttributeCache.clear();
        }
    }

    /**
     * Creates attribute maps from the incoming data map through the hashing manager
     * and logs each of them as a hashed event.
     */
    private void logHashAttributeMaps(Map<String,String> incomingMap) {
        // Attribute maps are created only when the merged event carries the "IsAttributeMap" key.
        if(incomingMap.containsKey("IsAttributeMap") && hashingManager != null) {
            List<Map<String, String>> hashAttributeMaps = hashingManager.createAttributeMap(incomingMap ,applicationId);
            for (Map<String, String> map : hashAttributeMaps) {
                logHashedEvents(map);
            }
        }


    }


    /**
     * Refresh the policy from CSP server.
     */
    private void getPolicy() {
        SdkInfoImpl.service.getPolicy(mCspApiClient, applicationId);
    }

    /**
     * Dispatch all cached data off the relative event queue.
     */

    private void dispatchAllCacheEvents() {

        if (mEventCache != null) {
            // Cached events are sent with the current event type, not the one in effect when they
            // were cached. The cache is cleared once all posts are issued, whatever their results
            // are later.
            for (Map<String, String> cacheEvent : mEventCache) {
                dispatchToCsp(cacheEvent, cspEventType);
            }
            mEventCache.clear();
        }
    }

    /**
     * Dispatch Event to the CSP Server
     */
    private void dispatchToCsp(Map<String, String> cspDeviceConfiguration, String eventType) {
        String postMessage = getGenAppEventJson(cspDeviceConfiguration, eventType);
        logging("after::" + postMessage);
        SdkInfoImpl.service.reportEvent(mCspApiClient, postMessage).setCallback(new Callback<StatusResponse>() {
            @Override
            public void onResult(final StatusResponse statusResponse) {
                if (statusResponse.getFlag().isSet()) {
                    logging("CSP data successfully post from Analytic library.");
                } else {
                    logging(statusResponse.getError().getErrorMessage());
                }
            }
        });

    }


    /**
     * Dispatch Event to the CSP Server
     */
    private void dispatchToCspRaw(Map<String, String> eventMap, String eventType, String storageType, List<String> header) {
        String postMessage = validateRawEventDataFromIndexes(header, eventMap);
        logging("after::" + postMessage);
        String header_param = getJSONHeader(eventType, storageType, header);
        logging("after::Header" + header_param);
        SdkInfoImpl.service.reportRawEvent(mCspApiClient, header_param, postMessage).setCallback(new Callback<ProfileResponse>() {
            @Override
            public void onResult(final ProfileResponse profileResponse) {
                if (profileResponse.getFlag().isSet()) {
                    logging("CSP data successfully post from Analytic library.");
                } else {
                    logging(profileResponse.getError().getErrorMessage());
                }
            }
        });

    }

    /**
     * getHeaderKeys will create comma separated header for csp raw API
     */
    private String getHeaderKeys(List<String> header ) {
        // Field names are joined in header order, for example [a, b, c] gives "a,b,c". This lines
        // up with the positions of the raw values built from the same header.
        StringBuilder headerBuilder = new StringBuilder();
        if (header != null ) {
            for (String value : header) {
                headerBuilder.append(value);
                headerBuilder.append(",");
            }
            if (headerBuilder.length() > 0)
                headerBuilder.deleteCharAt(headerBuilder.length() - 1);
        }
        return headerBuilder.toString();
    }


    /**
     * getJSONHeader Get Header in JSON format
     */
    private String getJSONHeader(String eventType , String storageCode , List<String> header){
        JSONObject genAppHeaderEventJson = new JSONObject();
        try {
            JSONObject headerValue = new JSONObject();
            headerValue.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_APPLICATION_ID.value, applicationId);
            headerValue.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_EVENT_TYPE.value, eventType);
            headerValue.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_FIELD_NAME.value, getHeaderKeys(header));
            headerValue.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_TIMESTAMP.value, String.valueOf(getCurrentTime()));
            headerValue.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_STORAGE_CODE.value, storageCode);
            headerValue.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_RAW_VERSION.value,cspRawVersion);
            genAppHeaderEventJson.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_ROOT_EVENT.value,headerValue);
        } catch (JSONException e) {
            // Serialization errors are ignored.
        }
        return genAppHeaderEventJson.toString();
    }


    /**
     * Initialize CSP client with given context.
     *
     * @param context Current application context.
     */
    private void initializeCSPClient(Context context) {
        try {
            mCspApiClient = new ServiceClient.Builder(context)
                    .addApi(SdkInfoImpl.instance)
                    .setListener(serviceConnectionListener)
                    .build();
            // Establish connection to the services
            mCspApiClient.connect();
        } catch (ApiException ex) {
            logging(ex.getMessage());
        }
    }

    /**
     * Internal listener which always get called after CSP service Initialize
     */
    private ResponseListener serviceConnectionListener = new ResponseListener() {
        @Override
        public void onSuccess(ErrorCode errorCode) {
            logging("CspApiClient Connected" + errorCode.describe());
            // With a custom policy, the order is: set the policy parameters, register for the
            // refresh event, then fetch the policy. Only after that are the events cached while
            // disconnected flushed. The configuration receiver is registered only in this branch,
            // so without a custom policy no configuration broadcasts are handled.
            if (customPolicy.equalsIgnoreCase("TRUE")) {
                setCSPParams();
                registerEvent();
                getPolicy();
                dispatchAllCacheEvents();
                dispatchAllCacheHashAttribute();
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(configurationBroadcast);
                LocalBroadcastManager.getInstance(mContext).registerReceiver(configurationBroadcast,
                        new IntentFilter(CSP_INTENT_FILTER));
            } else {
                dispatchAllCacheEvents();
                dispatchAllCacheHashAttribute();
            }
        }

        @Override
        public void onFailure(ErrorCode errorCode) {
            logging("CspApiClient onFailure" + errorCode.describe());
            // The failed client is discarded (a failed connect never registers it) and a new one
            // is built and connected, up to MAX_CONNECT_ATTEMPTS in all; after that, events stay in
            // the local caches.
            mCspApiClient = null;
            if (++failedConnects < MAX_CONNECT_ATTEMPTS) {
                initializeCSPClient(mContext);
            }
        }

        public void onStop(ErrorCode errorCode) {
            logging("CspApiClient onStop" + errorCode.describe());
            // Clearing the client makes later events go to the local caches until a new client
            // connects.
            mCspApiClient = null;
        }
    };

    /**
     * This method will save all csp Params
     */
    private void setCSPParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("keepoldpolicy", KEEP_POLICY);
            JSONObject cspConfiguration = new JSONObject();
            cspConfiguration.put("app_ver", DeviceUtils.getInstance().getApplicationVersion(mContext));
            cspConfiguration.put("category", CSP_CATEGORY);
            jsonObject.put("additional_info", cspConfiguration);
        } catch (JSONException e) {
            logging(e.getMessage());
        }
        // The policy body keeps the old policy and adds the app version and the analytics category
        // as additional info.
        SdkInfoImpl.service.setParamsForApp(mCspApiClient, applicationId, "csp_custom_policy",
                jsonObject.toString(), false);
    }

    /**
     * Initialize device information
     */
    private void initializeDeviceInformation() {
        DeviceUtils deviceUtils = DeviceUtils.getInstance();
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_SCREEN_SIZE.value, deviceUtils.getResolution(mContext));
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_APP_BUNDLE_ID.value, deviceUtils.getPackageId(mContext));
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_DEVICE_LOCALE.value, deviceUtils.getDeviceLocale());
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_APP_NAME.value, deviceUtils.applicationLabel(mContext));
        deviceInformation.put(CSPKeys.CSP_APPLICATION_VERSION.value, deviceUtils.getApplicationVersion(mContext));
        deviceInformation.put(CSPKeys.CSPHighLevelKeys.USERAGENT.value, deviceUtils.getUserAgent());
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_DEVICE_MODEL.value, deviceUtils.getDeviceModel());
    }


    /**
     * Register event
     */
    private void registerEvent() {
        String statusMessage = Utility.getStringDataFromSharedPref(mContext, SharedPackageName, CONFIG_KEY);
        // The flag is saved only after a successful registration, so a failed attempt is retried
        // on the next connection. After success, registration is skipped from then on.
        if (!"TRUE".equalsIgnoreCase(statusMessage)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("eventcategory", CSP_EVENT_CATEGORY);
                jsonObject.put("eventid", EVENT_ID);
                jsonObject.put("intent_filter", CSP_INTENT_FILTER);
            } catch (JSONException e) {
                logging(e.getMessage());
            }
            SdkInfoImpl.service.registerEvent(mCspApiClient, applicationId, jsonObject.toString(), "").setCallback(new Callback<ErrorResponse>() {
                @Override
                public void onResult(final ErrorResponse result) {
                    if (result.getFlag().isSet()) {
                        Utility.saveStringDataFromSharedPref(mContext, SharedPackageName, CONFIG_KEY, "TRUE");
                    }
                }
            });
        }

    }

    /**
     * This broadcast event is used to update the configuration from CSP service.
     */
    {
        // Instance initializers run before the constructor body, so the receiver exists before the
        // client is built and its listener can register it.
        configurationBroadcast = new BroadcastReceiver() {

            // This field shadows the plugin's context. It holds the context passed to the latest
            // broadcast, which is the one handed to the configuration update.
            private Context mContext;

            @Override
            public void onReceive(Context context, Intent intent) {
                mContext = context;
                JSONObject jsonObject = new JSONObject();
                try {
                    // The request identifies the app and category whose URL configuration is
                    // fetched. The returned value is decrypted before it is applied.
                    jsonObject.put("appid", applicationId);
                    jsonObject.put("category", CSP_CATEGORY);
                } catch (JSONException e) {
                    logging(e.getMessage());
                }
                SdkInfoImpl.service.getCustomPolicy(mCspApiClient, jsonObject.toString()).setCallback(new Callback<UrlConfig>() {
                    @Override
                    public void onResult(final UrlConfig result) {
                        if (result.getFlag().isSet()) {
                            String urlConfiguration = result.getUrl();
                            try {
                                String configuration = decryptConfiguration(urlConfiguration);
                                logging(configuration);
                                JsonConfigurationManager options = new JsonConfigurationManager(configuration);
                                AnalyticsContext.getContext().updateConfiguration(mContext, configuration, options);
                            } catch (InitializationException ex) {
                                logging(ex.getMessage());
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * New Configuration data is readable means decrypt it.
     *
     * @param configuration Encrypted string.
     * @return Decrypted string
     */
    private String decryptConfiguration(String configuration) {
        if (!TextUtils.isEmpty(configuration)) {
            try {
                return new AES256Decryption().decrypt(configuration);
            } catch (Exception e) {
                logging(e.getMessage());
            }
        }
        // Null comes back both for empty input and for any decryption failure.
        return null;
    }

    @Override
    public boolean userAttribute(Map<String, String> data) {
        // A null map is rejected before transform. Otherwise the data follows the same transform
        // and dispatch path as posted events.
        if (data == null)
            return false;
        final Map<String, String> cspDeviceConfiguration;

        // transform data
        cspDeviceConfiguration = transform(data);

        // post data
        return logEvents(cspDeviceConfiguration);
    }

    /**
     * Store all process event on local after that whenever all csp services
     * come again we will send all stored data
     */
    private void cacheEventLocally(Map<String, String> cspKeyValueMap){
        // Null maps are not cached, so a flush never posts a null event.
        if(cspKeyValueMap!= null){
            this.mEventCache.add(cspKeyValueMap);
        }
    }

    /**
     * Store all process event on local after that whenever all csp services
     * come again we will send all stored data
     */
    private void cacheHashAttributeLocally(Map<String, String> cspKeyValueMap){
        // Null maps are not cached here either, so a flush never builds a raw event from null.
        if(cspKeyValueMap!= null){
            this.mHashAttributeCache.add(cspKeyValueMap);
        }
    }

}
