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
import com.zenrivio.csp.api.contract.Callback;
import com.zenrivio.csp.api.contract.ResponseListener;
import com.zenrivio.csp.api.core.ErrorCode;
import com.zenrivio.csp.api.core.ServiceClient;
import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.service.SdkInfoImpl;
import com.zenrivio.csp.data.ErrorResponse;
import com.zenrivio.csp.data.ProfileResponse;
import com.zenrivio.csp.data.UrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CSP Raw plugins class handle the data submission via CSP library
 */
public class CSPRawSinkPlugin extends TelemetrySink
{
    private static final String TAG = CSPRawSinkPlugin.class.getSimpleName();

    private static final String CSP_CATEGORY = "analytics";
    private static final String CSP_INTENT_FILTER = "com.elmetor.analytics.plugin.csp.ConfigurationBroadcaster";
    private static final String CSP_EVENT_CATEGORY = "core";
    private static final String EVENT_ID = "custompolicyrefresh.analytics";
    private static final String CONFIG_KEY = "register_event";
    /** Connect attempts in all, the first one included, after which a failed client is not replaced. */
    private static final int MAX_CONNECT_ATTEMPTS = 3;

    // The string to access the reference of shared preferences object for further usage
    private static final String SharedPackageName = "com.elmetor.analytics.csp";
    // The default session duration
    private static final long DEFAULT_SESSION_DURATION = 1000 * 60 * 30;
    /**
     * Separates field values in the posted raw data; see validateEventDataFromIndexes.
     */
    private static final char ATTRIBUTE_SEPARATOR = 0x01;

    private static final String KEEP_POLICY = "true";

    public static final String DATA_SOURCE = "app";
    /**
     * Device details gathered once in the constructor and laid under every event's own fields.
     */
    private final Map<String, String> deviceInformation = new HashMap<String, String>();
    private String cspEventType;
    private String cspStorageCode;
    private String cspRawVersion;
    private String trackingId;
    private String customPolicy;
    private String applicationId;
    private ISession sessionId;
    private IClientIDManager clientID;
    // The reference of CSP service client to handle the CSP data submission using CSP library
    private ServiceClient mCspApiClient;
    private int failedConnects;
    // The fields/values for indexing as per CSP doc for submitting raw data into CSP.
    private List<String> mCSPDataIndexing;

    // The cashed events to be dispatched later when CSP service is in ready mode
    private List<Map<String, String>> mEventCache = new ArrayList<Map<String, String>>();
    // The cashed attribute map to be dispatched later when CSP service is in ready mode
    private List<Map<String, String>> mHashAttributeCache = new ArrayList<Map<String, String>>();
    /**
     * Stays null if construction fails before this step, which turns off every hashing path in
     * this class.
     */
    private HashingManager hashingManager;

    /**
     * The constructor of CSP Raw plugin
     *
     * @param context
     * @param configuration IConfiguration
     */
    public CSPRawSinkPlugin(Context context, IConfiguration configuration)
    {
        // Fields with initializers here (caches, listeners, deviceInformation) are assigned only
        // after super returns, so code run during the super constructor sees them unset.
        super(context, configuration);

        try
        {
            // With a null context no client is built, so no connection callback fires and events
            // cached by logEvents are never dispatched. In the other branch the connection
            // listener is already assigned, because field initializers ran before this body.
            if (context == null)
            {
                return;
            }
            else
            {
                // Initialize client id manager
                initializeClientID();
                // Initialize the CSP API client
                initializeCSPClient(context);
                // Initialize the device information
                initializeDeviceInformation();
                // Get handler for Hashing manager
                hashingManager = AnalyticsContext.getContext().getHashingManager();
            }
        }
        catch (Exception e)
        {
            // Any setup failure is only logged, and only in debug mode; the steps after the
            // failing one are skipped, leaving their fields unset.
            logging(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, String> defaultKeyMap()
    {
        return new HashMap<String, String>();
    }

    /**
     * Initialize all options for CSP Raw plugins using configuration
     */
    @Override
    protected void initializeOptions(IConfiguration configuration)
    {
        // Values are checked in order; the first missing one aborts with InitializationException
        // and leaves the later fields null.
        try
        {
            // Handle validation for all mandatory fields for CSP Raw plugin
            // All the values from config will be read

            applicationId = configuration.getValue(CSPKeys.CspConfigurationKeys.APPLICATION_ID.value);
            if (TextUtils.isEmpty(applicationId))
            {
                throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.APPLICATION_ID.value + " is missing or empty for CSP Raw plugin");
            }

            cspEventType = configuration.getValue(CSPKeys.CspConfigurationKeys.EVENT_TYPE.value);
            if (TextUtils.isEmpty(cspEventType))
            {
                throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.EVENT_TYPE.value + " is missing or empty for CSP Raw plugin");
            }

            // CspApiClient storage code
            cspStorageCode = configuration.getValue(CSPKeys.CspConfigurationKeys.STORAGE_CODE.value);
            if (TextUtils.isEmpty(cspStorageCode))
            {
                throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.STORAGE_CODE.value + " is missing or empty for CSP Raw plugin");
            }

            // CspApiClient raw version
            cspRawVersion = configuration.getValue(CSPKeys.CspConfigurationKeys.RAW_VERSION.value);
            if (TextUtils.isEmpty(cspRawVersion))
            {
                throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.RAW_VERSION.value + " is missing or empty for CSP Raw plugin");
            }

            trackingId = configuration.getValue(CSPKeys.CspConfigurationKeys.GA_TRACKER_ID.value);
            if (TextUtils.isEmpty(trackingId))
            {
                throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.GA_TRACKER_ID.value + " is missing or empty for CSP Raw plugin");
            }

            customPolicy = configuration.getValue(CSPKeys.CspConfigurationKeys.CUSTOM_POLICY.value);
            if (TextUtils.isEmpty(customPolicy))
            {
                throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.CUSTOM_POLICY.value + " is missing or empty for CSP plugin");
            }
            else
            {
                // Only TRUE or FALSE in any letter case is accepted; onSuccess compares the same
                // way.
                if (!customPolicy.equalsIgnoreCase("TRUE") && !customPolicy.equalsIgnoreCase("FALSE"))
                {
                    throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.CUSTOM_POLICY.value + " should be TRUE/FALSE for CSP Raw plugin");
                }
            }

            // Replaces any earlier session object whenever options are initialized.
            sessionId = new GUIDSession(DEFAULT_SESSION_DURATION);
            // Initialize all indexing all available keys in HashTags as per CSP raw scope.
            initializeDataIndexes(configuration);
        }
        catch (Throwable throwable)
        {
            // The checked InitializationException is rethrown as-is without being declared, so
            // callers receive it rather than a wrapper.
            throw CSPRawSinkPlugin.<RuntimeException>sneakyThrow(throwable);
        }
    }

    /**
     * Initialize all indexing all available keys in CSP.
     *
     * @throws InitializationException if mandatory configuration is missing
     */
    private void initializeDataIndexes(IConfiguration configuration) throws InitializationException
    {
        List<String> dataIndexes = configuration.getValues(CSPKeys.CspConfigurationKeys.DATA_INDEXES.value);
        // An empty list is rejected because both the posted values and the header field names are
        // built from it.
        if (dataIndexes == null || dataIndexes.size() == 0)
        {
            throw new InitializationException("Mandatory field " + CSPKeys.CspConfigurationKeys.DATA_INDEXES.value + " is missing or empty for CSP Raw plugin");
        }
        mCSPDataIndexing = dataIndexes;
    }

    /**
     * Initialize device information
     */
    private void initializeDeviceInformation()
    {
        // Read once; later changes such as a new locale are not picked up by this instance.
        final DeviceUtils deviceUtils = DeviceUtils.getInstance();
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_SCREEN_SIZE.value, deviceUtils.getResolution(mContext));
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_APP_BUNDLE_ID.value, deviceUtils.getPackageId(mContext));
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_DEVICE_LOCALE.value, deviceUtils.getDeviceLocale());
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_APP_NAME.value, deviceUtils.applicationLabel(mContext));
        deviceInformation.put(CSPKeys.CSP_APPLICATION_VERSION.value, deviceUtils.getApplicationVersion(mContext));
        deviceInformation.put(CSPKeys.CSPHighLevelKeys.USERAGENT.value, deviceUtils.getUserAgent());
        deviceInformation.put(CSPKeys.CSP_JSON_KEY_DEVICE_MODEL.value, deviceUtils.getDeviceModel());
    }

    /**
     * Initialize client ID Manager
     */
    private void initializeClientID()
    {
        clientID = ClientIDManager.getInstance(mContext);
    }

    /**
     * Handler for Log routing for Blackbox Test case.
     *
     * @param message - log
     */
    private void logging(String message)
    {
        // Output appears only in debug mode, so failures caught elsewhere leave no trace in
        // release builds.
        if (AnalyticsContext.getContext().isDebug())
        {
            Log.i(TAG, message);
        }
    }


    //************************
    // HIT Cache functions
    //************************

    /**
     * Save event logs, if CSP service is not initialize.
     *
     * @param hitMap - HitMap
     */
    private void cacheEventLocally(Map<String, String> hitMap)
    {
        // The cache has no size limit and keeps arrival order until a connection succeeds.
        if (hitMap != null)
        {
            // Cashed all maps till CSP service is initialize
            mEventCache.add(hitMap);
        }
    }

    /**
     * Save hash attribute maps, if CSP service is not initialize.
     *
     * @param hitMap - attribute map
     */
    private void cacheHashAttributeLocally(Map<String, String> hitMap)
    {
        // Filled only by logHashedEvents while disconnected; flushed by
        // dispatchAllCacheHashAttribute.
        if (hitMap != null)
        {
            // Cashed all attribute maps till CSP service is initialize
            mHashAttributeCache.add(hitMap);
        }
    }

    //************************
    // Connection functions
    //************************

    /**
     * Initializes the CSP service API client
     *
     * @param context Context
     */
    private void initializeCSPClient(Context context)
    {
        try
        {
            mCspApiClient = new ServiceClient.Builder(context).addApi(SdkInfoImpl.instance).setListener(serviceConnectionListener).build();
            mCspApiClient.connect();
        }
        catch (ApiException apiException)
        {
            // A failed build or connect is only logged; if connect threw, mCspApiClient is set
            // but not connected, so events go to the caches.
            logging(apiException.getMessage());
        }
    }

    private ResponseListener serviceConnectionListener = new ResponseListener()
    {
        @Override
        public void onSuccess(ErrorCode errorCode)
        {
            logging("CspApiClient Connected" + errorCode.describe());
            // Policy calls and receiver registration happen only when customPolicy is TRUE; cached
            // data is flushed in both branches, after the policy calls.
            if (customPolicy.equalsIgnoreCase("TRUE"))
            {
                // 1. Set the Customer Parameters (like AppID, Category) using CSP_SetPolicy Api.
                setCSPParams();
                // 2. Register events (just once after client is connected) using CCSP_RegisterCustomerPolicyEvent Api.
                registerEvent();
                // 3.Fetch latest configuration from CSP IRI using CSP_GetPolicy
                getPolicy();
                // Flash all cached data once CSP service is initialize
                // Save All previous cached HIT
                dispatchAllCacheEvents();
                // Save All previous cached Hash map
                dispatchAllCacheHashAttribute();
                // Registering the broadcast for configuration
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(configurationBroadcast);
                LocalBroadcastManager.getInstance(mContext).registerReceiver(configurationBroadcast, new IntentFilter(CSP_INTENT_FILTER));
            }
            else
            {
                // Flash all cached data once CSP service is initialize
                // Save All previous cached HIT
                dispatchAllCacheEvents();
                // Save All previous cached Hash map
                dispatchAllCacheHashAttribute();
            }
        }

        @Override
        public void onFailure(ErrorCode reason)
        {
            // Each failure starts a fresh connect attempt straight away, up to MAX_CONNECT_ATTEMPTS
            // in all; while the client is null, events go to the caches.
            logging("CspApiClient onFailure" + reason.describe());
            // mark the state of the service client object
            mCspApiClient = null;
            // reinitialize the service client object
            if (++failedConnects < MAX_CONNECT_ATTEMPTS) {
                initializeCSPClient(mContext);
            }
        }

        public void onStop(ErrorCode reason)
        {
            // With the client cleared, logEvents caches events; nothing here reconnects, so they
            // leave only after a later onSuccess.
            logging("CspApiClient onStop" + reason.describe());

            // unmark the state of the service client object
            mCspApiClient = null;
        }
    };

    /**
     * Fetch latest configuration from CSP IRI using CSP_GetPolicy
     */
    private void getPolicy()
    {
        SdkInfoImpl.service.getPolicy(mCspApiClient, applicationId);
    }

    /**
     * 1. Set the Customer Parameters (like AppID, Category) using CSP_SetPolicy Api.
     */
    private void setCSPParams()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // keepoldpolicy is sent as the string "true", not a JSON boolean.
            jsonObject.put("keepoldpolicy",KEEP_POLICY);
            JSONObject additionalInfo = new JSONObject();
            additionalInfo.put("app_ver", DeviceUtils.getInstance().getApplicationVersion(mContext));
            additionalInfo.put("category",CSP_CATEGORY);
            jsonObject.put("additional_info",additionalInfo);
        }
        catch (JSONException e)
        {
            logging(e.getMessage());
        }
        // Sent even if building the JSON failed, carrying only the keys added before the failure.
        SdkInfoImpl.service.setParamsForApp(mCspApiClient, applicationId, "csp_custom_policy", jsonObject.toString(),false);

    }

    /**
     * 2. Register events (just once after client is connected) using CCSP_RegisterCustomerPolicyEvent Api.
     */
    private void registerEvent()
    {
        // Registration is recorded in shared preferences, so it is attempted on each connect until
        // one success is stored, and never after that.
        String registerStatus = Utility.getStringDataFromSharedPref(mContext, SharedPackageName, CONFIG_KEY);
        if (!"TRUE".equalsIgnoreCase(registerStatus))
        {
            // Register event only once for entire runtime / application.
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put("eventcategory", CSP_EVENT_CATEGORY);
                jsonObject.put("eventid", EVENT_ID);
                jsonObject.put("intent_filter", CSP_INTENT_FILTER);
            }
            catch (JSONException e)
            {
                logging(e.getMessage());
            }
            // The event is registered with the same action string as the local receiver registered
            // in onSuccess.
            SdkInfoImpl.service.registerEvent(mCspApiClient, applicationId, jsonObject.toString(), "").setCallback(new Callback<ErrorResponse>()
            {
                @Override
                public void onResult(ErrorResponse errorResponse)
                {
                    // Only a successful result is stored; a failure leaves the flag unset so the
                    // next connect retries.
                    if (errorResponse.getFlag().isSet())
                    {
                        // Remember locally that the event is registered.
                        Utility.saveStringDataFromSharedPref(mContext, SharedPackageName, CONFIG_KEY, "TRUE");
                    }
                }
            });
        }
    }

    // UrlConfig
    private BroadcastReceiver configurationBroadcast = new BroadcastReceiver()
    {

        // Shadows the plugin's mContext; updateConfiguration below gets the context of the latest
        // broadcast.
        private Context mContext;

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            this.mContext = context;

            JSONObject category = new JSONObject();
            try
            {
                category.put("appid", applicationId);
                category.put("category", CSP_CATEGORY);
            }
            catch (JSONException e)
            {
                logging(e.getMessage());
            }
            // Call CSPApi with the params app_id and category
            SdkInfoImpl.service.getCustomPolicy(mCspApiClient, category.toString()).setCallback(new Callback<UrlConfig>()
            {
                @Override
                public void onResult(UrlConfig configResponse)
                {
                    // On failure the broadcast is ignored and the current configuration stays.
                    if (configResponse.getFlag().isSet())
                    {
                        // Get the updated analytics configuration
                        String encodedUrl = configResponse.getUrl();
                        try
                        {
                            // decryptConfiguration returns null for empty input or any decryption
                            // error, and that null is passed on to JsonConfigurationManager.
                            String configuration = decryptConfiguration(encodedUrl);
                            logging(configuration);
                            JsonConfigurationManager jsonConfiguration = new JsonConfigurationManager(configuration);

                            // Update the configuration in local reference - added context here
                            AnalyticsContext.getContext().updateConfiguration(mContext, configuration, jsonConfiguration);
                        }
                        catch (InitializationException e)
                        {
                            // A configuration rejected here is only logged; updateConfiguration is
                            // not called, so the previous one stays in place.
                            logging(e.getMessage());
                        }
                    }
                }
            });

        }
    };

    /**
     * Decrypting the configuration from CSP
     *
     * @param encodedUrl Encrypted string
     * @return Decrypted JSON string
     */
    private String decryptConfiguration(String encodedUrl)
    {
        // Null or empty input and any decryption exception both yield null.
        if (!TextUtils.isEmpty(encodedUrl))
        {
            try
            {
                AES256Decryption decrypt = new AES256Decryption();
                String decryptedString = decrypt.decrypt(encodedUrl);

                return decryptedString;
            }
            catch (Exception e)
            {
                // Log about the exception
                logging(e.getMessage());
            }
        }
        return null;
    }
    // End of UrlConfig

    //****************************
    // Session Name related Functions
    //****************************

    /**
     * Return the current time in milliseconds
     *
     * @return Long - time in milliseconds
     */
    private long getCurrentTime()
    {
        return System.currentTimeMillis();
    }

    //****************************
    // Logic for events logging.
    //****************************

    /**
     * Dispatch all local cached events
     */
    private void dispatchAllCacheEvents()
    {
        // Sends in cache order, then clears. If a dispatch throws, clear is skipped and the
        // entries already sent go out again on the next flush.
        if (mEventCache != null)
        {
            for (Map<String, String> eventMap : mEventCache)
            {
                dispatchToCsp(eventMap, cspEventType, cspStorageCode, mCSPDataIndexing);
            }
            // Once all cache data dispatched to CSP, clearing all data from local reference
            mEventCache.clear();
        }
    }

    /**
     * Log event into tech cloody cloud
     *
     * @param eventMap - Event
     * @return true , if event log successfully.
     */
    private boolean logEvents(Map<String, String> eventMap)
    {
        try
        {
            // Check whether CSP service is available or not.
            if (mCspApiClient != null && mCspApiClient.isConnected())
            {
                dispatchToCsp(eventMap, cspEventType, cspStorageCode, mCSPDataIndexing);
            }
            else
            {
                logging("CSP service is not initialize");
                // Cashed all maps till CSP service is initialize
                cacheEventLocally(eventMap);
            }
        }
        catch (Exception e)
        {
            logging(e.getMessage());
            // False only when dispatching throws; an event that was cached counts as success.
            return false;
        }

        return true;
    }

    /**
     * Log event, if the same is requested for Hashed Attribute maps
     *
     * @param eventMap - Attribute map
     */
    private void logHashAttributeMaps(Map<String, String> eventMap)
    {
        // Runs only for events carrying the IsAttributeMap key; each map returned by
        // createAttributeMap is sent as its own hashed event.
        if (eventMap.containsKey("IsAttributeMap") && hashingManager != null)
        {
            //Filter target key-value pairs and Create new HITMap for individual attributes
            for (Map<String, String> attributeMap : hashingManager.createAttributeMap(eventMap, applicationId))
            {
                logHashedEvents(attributeMap);
            }
        }
    }

    /**
     * Log eventMap into tech cloudy cloud.
     *
     * @param eventMap - Event map
     * @return true , if log successfully.
     */
    private boolean logHashedEvents(Map<String, String> eventMap)
    {
        // Without a hashing manager the event is dropped and true is still returned.
        if (hashingManager != null)
        {
            try
            {
                // Check whether CSP service is available or not.
                if (mCspApiClient != null && mCspApiClient.isConnected())
                {
                    // Get hashing specific event type from Hashing Manager
                    // Get hashing specific event indexes from Hashing Manager
                    dispatchToCsp(eventMap, hashingManager.getHashedAttributeEventType(), hashingManager.getHashedAttributeEventType(), hashingManager.getHashedIndex());
                }
                else
                {
                    logging("CSP service is not initialize");
                    // Cashed all maps till CSP service is initialize
                    cacheHashAttributeLocally(eventMap);
                }
            }
            catch (Exception e)
            {
                logging(e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Dispatch all local cached Hashing attributes
     */
    private void dispatchAllCacheHashAttribute()
    {
        // Runs only with a hashing manager; logHashedEvents caches nothing without one either.
        if (mHashAttributeCache != null && hashingManager != null)
        {
            for (Map<String, String> attributeMap : mHashAttributeCache)
            {
                // Get hashing specific event type from Hashing Manager
                // Get hashing specific event indexes from Hashing Manager
                dispatchToCsp(attributeMap, hashingManager.getHashedAttributeEventType(), hashingManager.getHashedAttributeEventType(), hashingManager.getHashedIndex());
            }
            // Once all cache data dispatched to CSP, clearing all data from local reference
            mHashAttributeCache.clear();
        }
    }

    /**
     * Log data into tech cloudy cloud.
     *
     * @param eventMap      - Event map
     * @param eventType     - eventType as per CSP guide
     * @param storageCode   - storage code as per CSP guide
     * @param mCSPDataIndex - indexing as per CSP guide
     */
    private void dispatchToCsp(Map<String, String> eventMap, String eventType, String storageCode, List<String> mCSPDataIndex)
    {
        // Fill the data as per indexing.
        String jsonData = validateEventDataFromIndexes(mCSPDataIndex, eventMap);
        // Payload and header are logged only in debug mode.
        logging("after::" + jsonData);

        // Log all data into tech cloody cloud
        String jsonHeader = getJSONHeader(eventType, storageCode, mCSPDataIndex);
        logging("after::Header" + jsonHeader);

        // The result arrives asynchronously and is only logged; a failed post is neither cached
        // nor retried.
        SdkInfoImpl.service.reportRawEvent(mCspApiClient, jsonHeader, jsonData).setCallback(new Callback<ProfileResponse>()
        {
            @Override
            public void onResult(ProfileResponse profileResponse)
            {
                if (!profileResponse.getFlag().isSet())
                {
                    logging(profileResponse.getError().getErrorMessage());
                }
                else
                {
                    logging("CSP data successfully post from Analytic library.");
                }
            }
        });
    }

    /**
     * Create JSON Header from the given indexing, event type etc...
     *
     * @param cspEventType
     * @param storageCode
     * @param mCSPDataIndex
     * @return
     */
    private String getJSONHeader(String cspEventType, String storageCode, List<String> mCSPDataIndex)
    {
        // If any put fails, mainFormat stays empty and "{}" is returned.
        JSONObject mainFormat = new JSONObject();
        try
        {
            JSONObject format = new JSONObject();
            format.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_APPLICATION_ID.value, applicationId);
            format.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_EVENT_TYPE.value, cspEventType);
            // Field names follow the same order as the values in the data string; both come from
            // the same index list passed to dispatchToCsp.
            format.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_FIELD_NAME.value, getHeaderKeys(mCSPDataIndex));
            // This is the send time, separate from the event's hit time; cached events get a
            // header time later than their hit time.
            format.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_TIMESTAMP.value, String.valueOf(getCurrentTime()));
            format.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_STORAGE_CODE.value, storageCode);
            format.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_RAW_VERSION.value, cspRawVersion);
            // Reflects the hashing setting at send time, not whether this particular event was
            // hashed.
            if (AnalyticsContext.getContext().isHashed())
            {
                // Hashing is enable for Analytics
                format.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_IS_HASHED.value, "true");
            }
            else
            {
                format.put(CSPKeys.CspJsonKeys.CSP_JSON_KEY_IS_HASHED.value, "false");
            }
            mainFormat.put(CSPKeys.CSPRawJsonKeys.CSP_JSON_HEADER_KEY_ROOT_EVENT.value, format);
        }
        catch (JSONException e)
        {
        }
        return mainFormat.toString();
    }

    /**
     * Creates string of data indexes, field name separated by ,
     *
     * @param mCSPDataIndex
     * @return
     */
    private String getHeaderKeys(List<String> mCSPDataIndex)
    {
        StringBuilder headerString = new StringBuilder();
        if (mCSPDataIndex != null)
        {
            for (String key : mCSPDataIndex)
            {
                // Example: [a, b, c] gives "a,b,c"; an empty or null list gives an empty string.
                headerString.append(key).append(",");
            }
            if (headerString.length() > 0)
            {
                headerString.deleteCharAt(headerString.length() - 1);
            }
        }
        return headerString.toString();
    }

    /**
     * Validate event data
     *
     * @param mCSPDataIndex
     * @param eventMap
     */
    private String validateEventDataFromIndexes(List<String> mCSPDataIndex, Map<String, String> eventMap)
    {
        StringBuilder finalData = new StringBuilder();
        if (mCSPDataIndex != null)
        {
            for (String index : mCSPDataIndex)
            {
                // Every index gets a slot, empty when the event lacks the key, so positions match
                // the header field list. Example: indexes [a, b, c] with {a=1, c=3} give 1, an
                // empty slot and 3 joined by ATTRIBUTE_SEPARATOR. A key mapped to null appends the
                // text "null".
                if (eventMap.containsKey(index))
                {
                    finalData.append(eventMap.get(index));
                }
                finalData.append(ATTRIBUTE_SEPARATOR);
            }
            // Removes only the trailing separator; with a non-empty list at least one was
            // appended.
            if (finalData.length() > 0)
            {
                // Remove last end attribute separator
                finalData.deleteCharAt(finalData.length() - 1);
            }
        }
        return finalData.toString();
    }

    /**
     * Perform data transformation here. After that the converted data would be passed to post.
     *
     * @param eventMap
     * @return the new/transformed data for posting event
     */
    @Override
    protected Map<String, String> transform(Map<String, String> eventMap)
    {
        // Order matters: plugin fields are built first, device info goes under them, hashing
        // covers only these base fields, and then the caller's event overrides any key with the
        // same name.
        Map<String, String> baseEvent = validateDebugOrRelease(new HashMap<String, String>());
        // The map holds at most the debug key here, so hit time is normally the current time; a
        // hit time in the caller's event overwrites it at putAll.
        addHitTime(baseEvent);
        addSessionId(baseEvent);
        addTrackerID(baseEvent);
        addClientID(baseEvent);
        addDataSource(baseEvent);
        baseEvent = addDeviceInformation(baseEvent);

        // applyHash's return value replaces baseEvent.
        if (AnalyticsContext.getContext().isHashed() && hashingManager != null)
        {
            // HashingHaddler for hashing of HashTa attribute map
            baseEvent = hashingManager.applyHash(baseEvent, true);
        }

        // Caller values win over every field added above and do not go through applyHash here.
        baseEvent.putAll(eventMap);

        // Attribute maps are built from the merged event, so they contain both base fields and
        // caller values.
        if (AnalyticsContext.getContext().isHashed() && hashingManager != null)
        {
            // HashingHaddler for creating Individual Hit for each hashable attribute
            logHashAttributeMaps(baseEvent);
        }

        return super.transform(baseEvent);
    }

    /**
     * Validate for debug/release mode
     *
     * @param baseEvent
     * @return
     */
    private Map<String, String> validateDebugOrRelease(Map<String, String> baseEvent)
    {
        if (AnalyticsContext.getContext().isDebug())
        {
            baseEvent.put(CSPKeys.CSP_CONFIG_APPLICATION_DEBUG.value, "debug");
        }
        return baseEvent;
    }

    /**
     * Add data source
     *
     * @param baseEvent
     */
    private void addDataSource(Map<String, String> baseEvent)
    {
        baseEvent.put(CSPKeys.CSPHighLevelKeys.DATA_SOURCE.value, DATA_SOURCE);
    }

    /**
     * Add session Id
     *
     * @param baseEvent Hasmap data passed
     */
    private void addSessionId(Map<String, String> baseEvent)
    {
        if (sessionId != null)
        {
            baseEvent.put(CSPKeys.CSPHighLevelKeys.SESSION_ID.value, sessionId.getSessionId());
        }
    }

    /**
     * Add tracker id
     *
     * @param baseEvent
     */
    private void addTrackerID(Map<String, String> baseEvent)
    {
        baseEvent.put(CSPKeys.CSP_JSON_KEY_APP_TRACKER_ID.value, trackingId);
    }

    /**
     * Add client id
     *
     * @param baseEvent
     */
    private void addClientID(Map<String, String> baseEvent)
    {
        if (clientID != null)
        {
            baseEvent.put(CSPKeys.CSPHighLevelKeys.CLIENT_ID.value, clientID.getClientId());
        }
    }

    /**
     * Add hit time
     *
     * @param baseEvent
     */
    private void addHitTime(Map<String, String> baseEvent)
    {
        if (!baseEvent.containsKey(CSPKeys.CSP_HIT_TIME.value))
        {
            baseEvent.put(CSPKeys.CSP_HIT_TIME.value, String.valueOf(getCurrentTime()));
        }
    }

    /**
     * Add device information
     *
     * @param baseEvent
     */
    private Map<String, String> addDeviceInformation(Map<String, String> baseEvent)
    {
        // Base values override device values with the same key; a new map is returned and
        // baseEvent is left unchanged.
        if (deviceInformation != null)
        {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.putAll(this.deviceInformation);
            parameters.putAll(baseEvent);

            return parameters;
        }

        return baseEvent;
    }

    /**
     * Log post
     *
     * @param eventMap
     * @return true, if post event successfully.
     */
    @Override
    protected boolean post(Map<String, String> eventMap)
    {
        // Shares the logEvents path with userAttribute, so events are cached while disconnected.
        return logEvents(eventMap);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean userAttribute(Map<String, String> eventMap)
    {
        // Null is rejected. Otherwise this runs transform itself before logging, so attributes get
        // the same base fields and hashing as events.
        if (eventMap == null)
        {
            return false;
        }
        else
        {
            Map<String, String> transformedData = this.transform(eventMap);
            return this.logEvents(transformedData);
        }
    }

    /**
     * Rethrows the given throwable without declaring checked exceptions.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
    {
        // The cast is erased, so any throwable, checked or not, is rethrown without being
        // declared.
        throw (T) throwable;
    }
}
