/*
 * Exposes a single shared client API for a CSP SDK. It fetches app discovery profiles with a
 * device id, device ids, policies and custom policies, reports JSON and raw events, registers
 * events, and stores per-app service parameters. Each synchronous operation wraps its work in a
 * TelemetryLogger that is always flushed in a finally block. Each async variant submits a Runnable
 * to the shared executor, fills its callback with a value or an ErrorInfo and a flag, and then
 * hands it to CspCore.deliverResult. The context, executor and event dispatcher are static, so
 * getInstance must run before any other call.
 */
package com.zenrivio.csp.clientapi;

import android.content.Context;

import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.api.contract.ErrorInfo;
import com.zenrivio.csp.data.ClientIdData;
import com.zenrivio.csp.data.ErrorResponse;
import com.zenrivio.csp.data.ProfileResponse;
import com.zenrivio.csp.data.ServiceResponse;
import com.zenrivio.csp.data.SessionIdData;
import com.zenrivio.csp.data.StatusResponse;
import com.zenrivio.csp.data.TokenData;
import com.zenrivio.csp.data.UrlConfig;
import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.TelemetryLogger;
import com.zenrivio.csp.internal.base.executor.WorkerExecutor;
import com.zenrivio.csp.internal.base.discovery.CspAppInfo;
import com.zenrivio.csp.internal.base.discovery.CspProfile;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscovery;
import com.zenrivio.csp.internal.base.enrollment.DeviceCallbackStore;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentInfo;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentStatus;
import com.zenrivio.csp.internal.base.collect.policy.EnrollmentManager;
import com.zenrivio.csp.internal.base.enroll.BasicEnrollment;
import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFormat;
import com.zenrivio.csp.internal.base.event.EventSink;
import com.zenrivio.csp.internal.base.event2.ContextData;
import com.zenrivio.csp.internal.base.event2.EventDefinition;
import com.zenrivio.csp.internal.base.event2.EventDispatcher;
import com.zenrivio.csp.internal.base.event2.EventHeader;
import com.zenrivio.csp.internal.base.event2.EventRegistration;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.ppinfo.PpInfoClient;
import com.zenrivio.csp.internal.base.policy.PolicyCatalog;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyData;
import com.zenrivio.csp.internal.base.custompolicy.CustomPolicyFetcher;
import com.zenrivio.csp.internal.base.custompolicy.CustomPolicyKey;
import com.zenrivio.csp.internal.base.custompolicy.CustomPolicyRequest;
import com.zenrivio.csp.internal.base.custompolicy.PolicyRecord;
import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.util.NetworkUtils;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.common.EnrollmentMode;
import com.zenrivio.csp.internal.common.Operation;
import com.zenrivio.csp.internal.common.Result;
import com.zenrivio.csp.internal.common.ServerName;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * This class is the main class for the Internal CSP Client APi implementation
 *
 */
public class ClientApiImpl extends BaseModel {

	private static final String TAG = "a";

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance, and
	 * the executor set just before it, to other threads.
	 */
	private static volatile ClientApiImpl instance;
	/**
	 * Static but assigned through the constructor, so it holds the context from the first
	 * getInstance call only; later calls with another context do not replace it.
	 */
	private static Context context;
	/**
	 * Reassigned on every registerEvent call from EventDispatcher.getInstance, so it holds
	 * whatever the last registration fetched.
	 */
	private static EventDispatcher eventDispatcher;
	/**
	 * Shared by every async method through submitTask, and created only once, together with the
	 * singleton.
	 */
	private static ThreadPoolExecutor executor;

	private ClientApiImpl(Context context) {
		this.context = context;
		this.name = "coreapi";
		this.type = "core";
	}

	/**
	 * Double-checked locking: the unsynchronized check avoids locking once the instance exists,
	 * and the second check stops two racing threads from building two executors. The executor is
	 * assigned before the volatile instance write, so any thread that sees the instance also sees
	 * the executor.
	 */
	public static ClientApiImpl getInstance(Context context) {
		if (instance == null) {
			synchronized (ClientApiImpl.class) {
				if (instance == null) {
					executor = WorkerExecutor.createExecutor(10, "SDK API Thread Pool");
					instance = new ClientApiImpl(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Returns true only when the event parses and the event router accepts it; a failed load or a
	 * missing router gives false. Both strings must be non-null, since their lengths are read;
	 * reportRawEventAsync checks this before calling.
	 */
	private boolean reportRawEvent(String jsonHeaders, String rawdata) {
		TelemetryLogger logger = new TelemetryLogger();

		try {

			// Runs the setup check before any event parsing, like every other synchronous entry
			// point except registerEvent, setParamsForApp, getDeviceId and getPolicy.
			ensureContextReady();

			LogHub.info(TAG, "ReportRawEvent called, jsonHeaders=" + jsonHeaders + "& rawData=" + rawdata);
			Event cloudEvent = new Event(EventFormat.raw,false);

			//Load and parse the incoming event into the event object
			if (!cloudEvent.load(jsonHeaders, rawdata)) {
				LogHub.error(TAG, "Failed to load event data passed in report client event");
				return false;
			}

			logger.setFields(cloudEvent.getApplicationId(), this.type, this.name, "McCoreClientImpl.reportRawEventSync");
			// The metric is the combined input size; for example, 20 header characters and 30 data
			// characters record 50.
			logger.addMetric("McCoreClientImpl.reportRawEventSync", jsonHeaders.length() + rawdata.length());

			EventSink eventRouter = CspCore.getEventRouter();
			if (eventRouter != null) {
				return eventRouter.submitEvent(cloudEvent);
			}

			return false;
		} finally {
			logger.flush();
		}
	}

	/**
	 * Rejects a null map, a map smaller than minSize, and any entry with a null or empty key or
	 * value. With minSize 0 an empty map passes, because the loop never runs and the method
	 * returns true.
	 */
	private boolean hasNonEmptyEntries(HashMap<String, String> params, int minSize) {
		if (params == null)
			return false;

		if (params.size() < minSize) {
			return false;
		}

		for(String key : params.keySet()) {
			if (key == null || key.isEmpty())
				return false;
			if (params.get(key) == null || params.get(key).isEmpty())
				return false;
		}
		return true;
	}

	/**
	 * Validates the app info JSON and stores the app's device-id callback. It then runs service
	 * discovery, obtains a client id through BasicEnrollment, marks the app status, and returns
	 * the profile JSON with the device id. Each failure throws ApiException, and the async wrapper
	 * turns its detail into the callback error.
	 */
	private String getAppInfo(String jsonInput) throws ApiException {

		TelemetryLogger logger = new TelemetryLogger();

		try {

			ensureContextReady();

			CspAppInfo appInfo = new CspAppInfo();
			boolean result = appInfo.load(jsonInput);
			if (!result) {
				throw new ApiException("AppInfo Seriliazer failed", "AppInfo Seriliazer failed for JSON :" + jsonInput);
			}

			// Only the GET operation is accepted, compared without regard to case.
			if (!appInfo.getOp().equalsIgnoreCase(Operation.GET.getValue())) {
				throw new ApiException("Invalid opCode passed", "Invalid opCode passed :" + jsonInput);
			}

			// The minimum size is 0, so a null routing map is rejected but an empty one is
			// accepted.
			if (!hasNonEmptyEntries(appInfo.getRoutingParams(), 0)) {
				throw new ApiException("Invalid routing params", "Invalid routing params passed :" + jsonInput);
			}

			logger.setFields(appInfo.getAppId(), this.type, this.name, "McCoreClientImpl.getAppInfoSync");
			logger.addMetric("McCoreClientImpl.getAppInfoSync", jsonInput.length());

			// The callback string must be non-null here, since its length is read. It is stored
			// per app id only when non-empty.
			String deviceCallback = appInfo.getDeviceIdCallback();
			if (deviceCallback.length() > 0){
				DeviceCallbackStore deviceCallbackStore = new DeviceCallbackStore(context);
				deviceCallbackStore.storeCallback(appInfo.getAppId(), deviceCallback);
			}

			// The app info is marked loaded before it is handed to service discovery.
			appInfo.setLoaded(true);

			// Package-private factory, so a subclass in the same package can supply its own
			// ServiceDiscovery; setParent links it back to this model.
			ServiceDiscovery sd = createServiceDiscovery();
			sd.setParent(this);
			CspProfile profile = sd.fetchDiscoveryInfo(appInfo);
			if (profile == null) {
				logger.logError(com.zenrivio.csp.internal.base.error.ErrorCode.OE_SD_FAILED.getCode(), "SD Failure");
				throw new ApiException("ServiceDiscovery for PP failed", "ServiceDiscovery for PP failed");
			}

			//Device Id section
			PolicyCatalog catalog = new PolicyCatalog();
			// The offline-enrollment policy for this app decides how BasicEnrollment is built, and
			// it is echoed in the error detail if no client id comes back.
			boolean isOfflineEnrollmentEnabled = catalog.isEnabled(appInfo.getAppId(), EnrollmentMode.OFFLINE_ENROLLMENT);

			BasicEnrollment bem =  createDeviceIdRequest(appInfo.getAppId(), isOfflineEnrollmentEnabled);
			String deviceId = bem.getClientId();
			if (deviceId == null || deviceId.isEmpty()) {
				String code = com.zenrivio.csp.internal.base.error.ErrorCode.OE_CLIENT_ID_GENERATION_FAILED.getCode();
				String detail = "clientid generation failed and OfflineEnrollment enabled:" +isOfflineEnrollmentEnabled;
				logger.logError(code, detail);
				throw new ApiException("Device Id is null or empty", "Device Id is null or empty");
			}

			EnrollmentManager enrollmentManager = new EnrollmentManager(context);
			// The status is only set after a non-empty client id exists, so a failed enrollment
			// leaves it untouched.
			enrollmentManager.updateAppStatus(appInfo.getAppId(), "1");

			profile.setDeviceId(deviceId);

			logger.setSuccess(true);
			// The regex matches a single backslash and removes every one of them; for example, the
			// escaped slash in "a\/b" comes out as "a/b".
			return profile.toJsonString().replaceAll("\\\\", "");
		} finally {
			logger.flush();
		}
	}

	/**
	 * Parses the event as JSON with validation switched on, then submits it to the event router.
	 * The router's answer becomes both the return value and the telemetry success flag, and a
	 * parse failure returns false before any telemetry fields are set.
	 */
	private boolean reportEvent(String eventData) {

		TelemetryLogger logger = new TelemetryLogger();

		try {

			ensureContextReady();

			LogHub.info(TAG, "ReportEvent called, eventdata=" + eventData);
			Event cloudEvent = new Event(EventFormat.json,false);

			//Load and parse the incoming event into the event object, validate if requested
			if (!cloudEvent.parseEvent(eventData, true)) {
				LogHub.error(TAG, "Failed to load event data passed in report client event");
				return false;
			}

			logger.setFields(cloudEvent.getApplicationId(), this.type, this.name, "McCoreClientImpl.reportClientEventSync");
			logger.addMetric("McCoreClientImpl.reportClientEventSync", eventData.length());

			EventSink eventRouter = CspCore.getEventRouter();
			boolean status = false;
			if (eventRouter != null) {
				status = eventRouter.submitEvent(cloudEvent);
			}
			logger.setSuccess(status);
			return status;
		} finally {
			logger.flush();
		}
	}

	/**
	 * Loads the key JSON and asks CustomPolicyFetcher for the policy stored under the app id and
	 * category. A JSON parse failure or a null record throws ApiException, so a normal return is
	 * never null.
	 */
	private PolicyRecord getCustomPolicy(String input) throws ApiException {
		PolicyRecord result = null;
		TelemetryLogger logger = new TelemetryLogger();

		try {

			ensureContextReady();

			CustomPolicyKey customPolicyKey = new CustomPolicyKey();
			boolean loaded = customPolicyKey.loadFromJson(input);
			if( !loaded ) {
				throw new ApiException("Unable to seriliaze input json", "Unable to seriliaze input json :" +input);
			}

			logger.setFields(customPolicyKey.getAppId(), this.type, this.name, "McCoreClientImpl.getCustomPolicySync");
			logger.addMetric("McCoreClientImpl.getCustomPolicySync", input.length());
			CustomPolicyFetcher customPolicyFetcher = new CustomPolicyFetcher(context, false, true);
			// The app id is trimmed and the category is lower-cased and trimmed, so " Ads " and
			// "ads" look up the same record.
			result = customPolicyFetcher.getPolicy(customPolicyKey.getAppId().trim(),customPolicyKey.getCategory().toLowerCase().trim());
			if(result == null ) {
				throw new ApiException("Unable to fetch Policy", "Unable to fetch Policy");
			}
			logger.setSuccess(true);

		} finally {
			logger.flush();
		}
		return result;
	}

	/**
	 * Returns null on success and an ErrorInfo from CspCore.buildRegistration on any failure;
	 * registerEventAsync depends on this, treating null as success. A null regInfoStr records a
	 * metric length of 0 and is then handled by EventDefinition.load.
	 */
	public ErrorInfo registerEvent(String appid, String regInfoStr, String contextData) {

		TelemetryLogger logger = new TelemetryLogger();

		try {

			logger.setFields(appid, this.type, this.name, "McCoreClientImpl.registerEvent");
			long len =  (null == regInfoStr ) ? 0L : regInfoStr.length();
			logger.addMetric("McCoreClientImpl.registerEvent", len);

			LogHub.info(TAG, "Performing Registration");

			EventDefinition request = new EventDefinition();
			boolean loaded = request.load(regInfoStr);
			if (!loaded) {
				return CspCore.buildRegistration(ErrorCode.CLIENTAPI, "RegisterEvent regInfo failed for JSON");
			}

			// A registration without an intent filter is refused with INVALID_INPUT before any
			// header is built.
			if(request.getIntentFilter() == null || request.getIntentFilter().isEmpty() ) {
				return CspCore.buildRegistration(ErrorCode.INVALID_INPUT, "No intent filter present in regInfo");
			}

			EventRegistration reg = new EventRegistration();
			EventHeader header = new EventHeader();
			header.setPpAppId(appid);
			header.setEventId(request.getEventId());
			header.setCategory(request.getEventCategory());
			// The event app id falls back to the caller's app id when the registration JSON leaves
			// it null or empty.
			if(request.getEventAppId() != null && !request.getEventAppId().isEmpty()) {
				header.setEventAppId(request.getEventAppId());
			}
			else {
				header.setEventAppId(appid);
			}
			ContextData ctxtData = new ContextData();
			// The whole registration JSON is used as the context key, and the caller's context
			// data as its value.
			ctxtData.setKey(regInfoStr);

			if(contextData == null) {
				// A null context value is stored as an empty string.
				contextData = "";
			}
			ctxtData.setValue(contextData);

			reg.setHeader(header);
			reg.setContextData(ctxtData);

			// Fetched on every call rather than once, and a null dispatcher is reported as a
			// CLIENTAPI error instead of being used.
			eventDispatcher = EventDispatcher.getInstance(context);
			if (null == eventDispatcher) {
				return CspCore.buildRegistration(ErrorCode.CLIENTAPI, "Event Dispatcher is null");
			}

			// Invoke the event dispatcher method for registration
			boolean result = eventDispatcher.register(reg);
			if(!result) {
				return CspCore.buildRegistration(ErrorCode.CLIENTAPI, "registerEvent fails internally");
			}
			logger.setSuccess(true);
			return null;
		} finally {
			logger.flush();
		}
	}

	/**
	 * This method sets the parameters for app.
	 *
	 * @param appId
	 *            the app id
	 * @param serviceName
	 *            the service name
	 * @param data
	 *            the json params
	 * @param prioritize
	 *            the prioritize
	 * @return the error info
	 */
	public ErrorInfo setParamsForApp(String appId, String serviceName, String data, boolean prioritize) {

		// Chooses a branch by comparing serviceName without regard to case: policy params,
		// metering info, custom policy params, or anything else as INVALID_INPUT. Like
		// registerEvent, it returns null on success and an ErrorInfo on failure. serviceName must
		// be non-null; setParamsForAppAsync checks it before calling.
		TelemetryLogger logger = new TelemetryLogger();

		try {
			logger.setFields(appId, this.type, this.name, "McCoreClientImpl.setParamsForApp");
			int len  =  (null == data ) ? 0 : data.length();
			logger.addMetric("McCoreClientImpl.setParamsForApp", len);

			LogHub.info(TAG, "Performing SetParamsForApp");
			if(serviceName.compareToIgnoreCase(ServerName.SERVER_POLICY.toString()) == 0) {

				PolicyData pData = new PolicyData();
				if(pData.load(data) == false) {
					LogHub.error(TAG, "failed to parse input json");
					return CspCore.buildRegistration(ErrorCode.INVALID_INPUT,"failed to parse input json");
				}

				// The map only carries the raw JSON into the success log message.
				HashMap<String,String> map = new HashMap<>();
				map.put("json", data);

				PolicyClient pmgr = createPolicyManager();
				// A successful result may also carry TRUE, which marks the app as pending in
				// CspCore. getPolicy later reads that mark and passes it to fetchPolicyJson.
				Result<Boolean> result = pmgr.savePolicyParams(appId, pData);
				if (result.isSuccess()) {
					logger.logMessage("SetParamsForApp  success for policy params update.appid " +appId, map);
					logger.setSuccess(true);

					if (result.getValue() != null && result.getValue())
					{
						LogHub.info(TAG, String.format("AppId %s added to always hit", appId));
						CspCore.getInstance(context).markPending(appId);
					}
					// Returns here, so the shared success path at the end of the method is not
					// reached for the policy branch.
					return null;
				}
				else {
					return CspCore.buildRegistration(ErrorCode.CLIENTAPI, "Failed to set policy params for app");
				}
			}
			else if(serviceName.compareToIgnoreCase("CSP_Metering") == 0) {

				// The metering data is passed on as raw text with no JSON check, unlike the two
				// policy branches.
				boolean result = PpInfoClient.getInstance(context).setPpInfo(appId, data);
				if (!result)
				{
					return CspCore.buildRegistration(ErrorCode.CLIENTAPI, "Failed to set metering info for app");
				}
			}
			else if (serviceName.compareToIgnoreCase(ServerName.SERVER_CUSTOM_POLICY.toString()) == 0) {
				CustomPolicyRequest customPolicyRequest = new CustomPolicyRequest();
				if(customPolicyRequest.loadFromJson(data) == false) {
					LogHub.error(TAG, "failed to parse input json");
					return CspCore.buildRegistration(ErrorCode.INVALID_INPUT,"failed to parse input json");
				}

				HashMap<String,String> map = new HashMap<>();
				map.put("json", data);
				// Built with the same constructor arguments as in getCustomPolicy, so both methods
				// go through the same fetcher setup.
				CustomPolicyFetcher saver = new CustomPolicyFetcher(context, false, true);
				boolean saveResult = saver.saveParams(appId, customPolicyRequest);
				if(saveResult == false) {
					return CspCore.buildRegistration(ErrorCode.CLIENTAPI, "Failed to set policy params for app");
				}
				logger.logMessage("SetParamsForApp  success for policy params update.appid " +appId, map);
			}
			else {
				String errorStr = String.format("Invalid  service name %s. Valid ones are - csp_policy", serviceName);
				LogHub.error(TAG, errorStr);
				// Any service name not matched above ends here, with INVALID_INPUT.
				return CspCore.buildRegistration(ErrorCode.INVALID_INPUT, "Invalid service name passed");
			}

			logger.setSuccess(true);
			return null;
		} finally {
			logger.flush();
		}
	}

	/**
	 * Package-private factory used by getAppInfo and getDeviceId, so the enrollment object can be
	 * swapped in the same package.
	 */
	BasicEnrollment createDeviceIdRequest(String appId, boolean isOfflineEnrollmentEnabled) {
		return new BasicEnrollment(context, appId, false, isOfflineEnrollmentEnabled);
	}

	/**
	 * Checks the app id with CspSetup.isValidName, then reads the enrollment info for that app. It
	 * returns the client id only when one is present and non-empty; otherwise it logs
	 * OE_CLIENT_ID_GENERATION_FAILED and throws.
	 */
	public String getDeviceId(String appId) throws ApiException {

		TelemetryLogger logger = new TelemetryLogger();

		try {

			if (!CspSetup.isValidName(appId)) {
				LogHub.debug(TAG, "app id is invalid");
				throw new ApiException("app id is invalid", "app id is invalid");
			}

			logger.setFields(appId, this.type, this.name, "McCoreClientImpl.getDeviceIdSync");
			logger.addMetric("McCoreClientImpl.getDeviceIdSync", 0L);

			PolicyCatalog catalog = new PolicyCatalog();
			boolean isOfflineEnrollmentEnabled = catalog.isEnabled(appId, EnrollmentMode.OFFLINE_ENROLLMENT);

			BasicEnrollment bem = createDeviceIdRequest(appId, isOfflineEnrollmentEnabled);
			bem.setParent(this);
			EnrollmentInfo info = bem.getEnrollInfo();

			if (  info != null &&
				  info.getDeviceIdentity() != null &&
				  info.getDeviceIdentity().getClientId() != null &&
				  !info.getDeviceIdentity().getClientId().isEmpty() ) {

				// An offline enrollment status only logs a warning; the offline client id is still
				// returned.
				if (info != null
					  && info.getEnrollStatus() != null
					  && info.getEnrollStatus().equals(EnrollmentStatus.OFFLINE.getValue())) {
					logger.logWarning(com.zenrivio.csp.internal.base.error.ErrorCode.OE_CLIENT_ID_OFFLINE.getCode(), "returning offline clientid");
				}

				EnrollmentManager enrollmentManager = new EnrollmentManager(context);
				// Sets the same app status as getAppInfo, once a client id is confirmed.
				enrollmentManager.updateAppStatus(appId, "1");

				logger.setSuccess(true);
				return info.getDeviceIdentity().getClientId();
			}
			else {
				String code = com.zenrivio.csp.internal.base.error.ErrorCode.OE_CLIENT_ID_GENERATION_FAILED.getCode();
				String detail = "clientid generation failed and OfflineEnrollment enabled:" +isOfflineEnrollmentEnabled;
				logger.logError(code, detail);
				throw new ApiException("Device Id is null or empty", "Device Id is null or empty");
			}

		} finally {
			logger.flush();
		}
	}

	/**
	 * Initializes CspSetup only when no upgrade is needed; when an upgrade is needed, the call
	 * does nothing.
	 */
	void ensureContextReady() {
		if (!CspSetup.isUpgradeNeeded(context)) {
			CspSetup.initialize(context);
		}
	}

	/**
	 * When the executor is null or shut down, the task is only logged and dropped, so its callback
	 * is never delivered.
	 */
	void submitTask (Runnable task) {
		if (executor == null || executor.isShutdown()) {
			LogHub.error(TAG, "Executor service is null or not started");
		}
		else {
			executor.submit(task);
		}
	}

	public void getAppInfoAsync(final String jsonString, final ClientIdData callback) {
		submitTask(new Runnable() {
			@Override
			public void run() {
				// The success flag tracks whether setFlag was already called. It does not track
				// whether the call worked. An empty result sets it to true after
				// setFlag(false).
				boolean success = false;
				if(!StringUtils.isNotEmpty(jsonString)) {
					callback.setError(CspCore.buildRegistration(ErrorCode.INVALID_INPUT, "Invalid Input"));
				} else {
					try {
						String result = getAppInfo(jsonString);
						if (StringUtils.isNotEmpty(result)) {
							callback.setValue(result);
							callback.setFlag(true);
							success = true;
						} else {
							if (context != null && !NetworkUtils.isNetworkAvailable(context)) {
								callback.setError(CspCore.buildRegistration(ErrorCode.NETWORK, "Network Not Available"));
							} else {
								callback.setError(CspCore.buildRegistration(ErrorCode.CLIENTAPI, "API Failed"));
							}
							callback.setFlag(false);
							success = true;
						}
					} catch (ApiException e) {
						// An ApiException leaves success false, so the callback ends with
						// setFlag(false) and the exception detail.
						callback.setError(CspCore.buildRegistration(ErrorCode.CLIENTAPI, e.getDetail()));
					}
				}
				if (!success) {
					callback.setFlag(false);
				}
				// Every path sets the notify flag before delivery, so CspCore receives the filled
				// callback whether the call succeeded or failed.
				callback.setNotifyOnResult(true);
				CspCore.getInstance(context).deliverResult(callback);
			}
		});
	}

	/**
	 * The single string is an app id, checked with CspSetup.isValidName, and follows the same
	 * success-flag pattern as getAppInfoAsync.
	 */
	public void getDeviceIdAsync(final String jsonString, final SessionIdData callback) {

		submitTask(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				if (!CspSetup.isValidName(jsonString)) {
					callback.setError(CspCore.buildRegistration(ErrorCode.INVALID_INPUT, "Invalid Input"));
				} else {
					try {
						String result = getDeviceId(jsonString);
						if (result != null && !result.isEmpty()) {
							success = true;
							callback.setFlag(true);
							callback.setValue(result);
						} else {
							callback.setError(CspCore.buildRegistration(ErrorCode.CLIENTAPI, "API Failed"));
							callback.setFlag(false);
							success = true;
						}
					} catch (ApiException e) {
						callback.setError(CspCore.buildRegistration(ErrorCode.CLIENTAPI, e.getDetail()));
					}
				}
				if (!success) {
					callback.setFlag(false);
				}
				callback.setNotifyOnResult(true);
				CspCore.getInstance(context).deliverResult(callback);
			}
		});
	}

	/**
	 * On success the callback receives the record's body as its URL, plus the record's headers and
	 * expiry state. Because getCustomPolicy throws instead of returning null, failures arrive
	 * through the catch block.
	 */
	public void getCustomPolicyAsync(final String jsonString, final UrlConfig callback) {
		submitTask(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				if(!StringUtils.isNotEmpty(jsonString)) {
					callback.setError(CspCore.buildRegistration(ErrorCode.INVALID_INPUT, "Invalid Input"));
				} else {
					try {
						final PolicyRecord result = getCustomPolicy(jsonString);
						if (result != null) {
							callback.setUrl(result.getBody());
							callback.setHeaders(result.getHeaders());
							callback.setExpired(result.isExpired());
							callback.setFlag(true);
							success = true;
						} else {
							callback.setError(CspCore.buildRegistration(ErrorCode.CLIENTAPI, "Failed to fetch Custom Policy"));
							callback.setFlag(false);
							success = true;
						}
					} catch (ApiException e) {
						callback.setError(CspCore.buildRegistration(ErrorCode.CLIENTAPI, e.getDetail()));
					}
				}

				if (!success) {
					callback.setFlag(false);
				}
				callback.setNotifyOnResult(true);
				CspCore.getInstance(context).deliverResult(callback);
			}
		});
	}

	/**
	 * Like getDeviceIdAsync, the input is checked as an app id name, and the fetched policy JSON
	 * is placed in the callback as its token.
	 */
	public void getPolicyAsync(final String jsonString, final TokenData callback) {

		submitTask(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				if (!CspSetup.isValidName(jsonString)) {
					callback.setError(CspCore.buildRegistration(ErrorCode.INVALID_INPUT, "Invalid Input"));
				} else {
					try {
						final String result = getPolicy(jsonString);
						if (StringUtils.isNotEmpty(result)) {
							callback.setToken(result);
							callback.setFlag(true);
							success = true;
						} else {
							callback.setError(CspCore.buildRegistration(ErrorCode.CLIENTAPI, "Unable to fetch Policy"));
							callback.setFlag(false);
							success = true;
						}
					} catch (ApiException e) {
						callback.setError(CspCore.buildRegistration(ErrorCode.CLIENTAPI, e.getDetail()));
					}
				}
				if (!success) {
					callback.setFlag(false);
				}
				callback.setNotifyOnResult(true);
				CspCore.getInstance(context).deliverResult(callback);
			}
		});

	}

	/**
	 * reportEvent throws no ApiException, so a false result leaves success false and the final
	 * check sets the flag to false.
	 */
	public void reportEventAsync(final String jsonString, final StatusResponse callback) {
		submitTask(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				if(!StringUtils.isNotEmpty(jsonString)) {
					callback.setError(CspCore.buildRegistration(ErrorCode.INVALID_INPUT, "Invalid Input"));
				} else {
					boolean result = reportEvent(jsonString);
					if (result) {
						callback.setFlag(true);
						success = true;
					} else {
						callback.setError(CspCore.buildRegistration(ErrorCode.CLIENTAPI, "Internal Client API error"));
					}
				}
				if (!success) {
					callback.setFlag(false);
				}
				callback.setNotifyOnResult(true);
				CspCore.getInstance(context).deliverResult(callback);
			}
		});
	}

	/**
	 * Both the header JSON and the data must be non-empty; otherwise the raw event is never
	 * parsed.
	 */
	public void reportRawEventAsync(final String jsonheader, final String jsonString, final ProfileResponse callback) {
		submitTask(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				if(!StringUtils.isNotEmpty(jsonheader) ||  !StringUtils.isNotEmpty(jsonString)) {
					callback.setError(CspCore.buildRegistration(ErrorCode.INVALID_INPUT, "Invalid Input"));
				} else {
					boolean result = reportRawEvent(jsonheader, jsonString);
					if (result) {
						callback.setFlag(true);
						success = true;
					} else {
						callback.setError(CspCore.buildRegistration(ErrorCode.CLIENTAPI, "Internal Client API error"));
					}

				}

				if (!success) {
					callback.setFlag(false);
				}
				callback.setNotifyOnResult(true);
				CspCore.getInstance(context).deliverResult(callback);
			}
		});
	}

	/**
	 * The callback error is always overwritten with registerEvent's result, so a null result
	 * clears any earlier error and counts as success.
	 */
	public void registerEventAsync(final String appId, final String regInfoStr, final String contextData, final ErrorResponse callback) {
		submitTask(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				if(!CspSetup.isValidName(appId) || !StringUtils.isNotEmpty(regInfoStr)) {
					callback.setError((CspCore.buildRegistration(ErrorCode.INVALID_INPUT, "Invalid Input")));
				} else {
					ErrorInfo result = registerEvent(appId, regInfoStr, contextData);
					callback.setError(result);
					if (result == null) {
						callback.setFlag(true);
						success = true;
					}
				}
				if (!success) {
					callback.setFlag(false);
				}
				callback.setNotifyOnResult(true);
				CspCore.getInstance(context).deliverResult(callback);
			}
		});
	}

	/**
	 * Requires a valid app id and non-empty service name and data, which keeps the null checks in
	 * setParamsForApp from being reached with null input.
	 */
	public void setParamsForAppAsync(final String appId, final String serviceName, final String data, final boolean prioritize, final ServiceResponse callback) {
		submitTask(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				if(!CspSetup.isValidName(appId) || !StringUtils.isNotEmpty(serviceName) ||  !StringUtils.isNotEmpty(data)) {
					callback.setError(CspCore.buildRegistration(ErrorCode.INVALID_INPUT, "Invalid Input"));
				} else {
					ErrorInfo result = setParamsForApp(appId, serviceName, data, prioritize);
					callback.setError(result);
					if (result == null) {
						callback.setFlag(true);
						success = true;
					}
				}
				if (!success) {
					callback.setFlag(false);
				}
				callback.setNotifyOnResult(true);
				CspCore.getInstance(context).deliverResult(callback);
			}
		});
	}

	/**
	 * Package-private factory used by getAppInfo, so service discovery can be replaced in the same
	 * package.
	 */
	ServiceDiscovery createServiceDiscovery () {
		return new ServiceDiscovery(context);
	}

	/**
	 * Asks the policy client for the app's policy JSON, passing whether CspCore marks the app as
	 * pending, a mark set by setParamsForApp. A null or empty result throws ApiException, so a
	 * normal return is never empty.
	 */
	public String getPolicy(String appId) throws ApiException {

		TelemetryLogger logger = new TelemetryLogger();

		try {

			String result = null;

			logger.setFields(appId, this.type, this.name, "McCoreClientImpl.getPolicySync");
			logger.addMetric("McCoreClientImpl.getPolicySync", 0L);

			PolicyClient pmgr = createPolicyManager();
			result = pmgr.fetchPolicyJson(appId, CspCore.getInstance(context).isPending(appId));
			if (result != null && !result.isEmpty()) {
				logger.setSuccess(true);
				return result;
			} else {
				throw new ApiException("Unable to fetch Policy", "Unable to fetch Policy");
			}

		} finally {
			logger.flush();
		}
	}

	/**
	 * Shared by setParamsForApp and getPolicy; it links each new PolicyClient to this model
	 * through setParent.
	 */
	PolicyClient createPolicyManager()
	{
		PolicyClient pmgr = new PolicyClient(context, false);
		pmgr.setParent(this);
		return pmgr;
	}
}
