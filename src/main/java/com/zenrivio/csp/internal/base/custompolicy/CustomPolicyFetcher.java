package com.zenrivio.csp.internal.base.custompolicy;

import android.content.Context;

import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscovery;
import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.error.ErrorBuilder;
import com.zenrivio.csp.internal.base.error.ErrorDetail;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.event2.EventDispatcher;
import com.zenrivio.csp.internal.base.event2.EventHeader;
import com.zenrivio.csp.internal.base.event2.EventPacket;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.http.HttpHeaders;
import com.zenrivio.csp.internal.base.http.HttpResponse;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyData;
import com.zenrivio.csp.internal.common.ServerName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a internal model for fetching policies from the backend
 *
 */

public class CustomPolicyFetcher extends BaseModel {
	private static final String TAG = "b";
	private static final ReentrantLock LOCK = new ReentrantLock(true);
	private ErrorResult lastError;
	private Context context;
	private boolean notifyOnStore;
	private boolean returnCachedOnFail;

	public CustomPolicyFetcher(Context context, boolean notifyOnStore,
			boolean returnCachedOnFail) {
		super();
		this.context = context;
		this.notifyOnStore = notifyOnStore;
		this.returnCachedOnFail = returnCachedOnFail;
		name = "policy";
	}

	/**
	 * Performs the REST call to fetch the policy
	 * 
	 * @param appId
	 *            the name of the app
	 * @param category
	 *            the policy category
	 * @param prevRecord
	 *            the previously stored record, whose etag is sent
	 *
	 * @return if success the serialized policy otherwise null.
	 */
	private PolicyRecord fetchPolicy(String appId, String category,
			PolicyRecord prevRecord) {
		PolicyRecord record = null;
		ArrayList<String> listenerArr = getPolicyServers(appId);
		if ((null == listenerArr) || (listenerArr.size() == 0)) {
			LogHub.error(TAG, "unable to get policy servers");
			return null;
		} 
		CustomPolicyStore  store = new CustomPolicyStore(context);
		CustomPolicyRequest params = store.getParams(appId, category);
		if (params == null) {
			LogHub.info(TAG,String.format("unable to get policy params for appid %s ", appId));
			params = new CustomPolicyRequest();
		}
		PolicyData pData = params.getPolicy();
		if (pData == null) {
			pData = new PolicyData();
			params.setPolicy(pData);
		}
		if ((pData.getDeviceType() == null) || (pData.getDeviceType().isEmpty())) {
			pData.setDeviceType(DeviceUtils2.getDeviceType(context));
		}
		if ((pData.getDeviceOs() == null) || (pData.getDeviceOs().isEmpty())) {
			pData.setDeviceOs(DeviceUtils2.getOsVersion());
		}
		if ((pData.getLocation() == null) || (pData.getLocation().isEmpty())) {
			pData.setLocation(DeviceUtils2.getLocale());
		}
		HashMap<String, String> jsonObject = pData.getAdditionalInfo();
		if ((jsonObject == null) || (jsonObject.isEmpty())) {
			jsonObject = new HashMap<String, String>();
			jsonObject.put("category", category);
			pData.setAdditionalInfo(jsonObject);
		}
		pData.setAppId(appId);
		for (String pserver : listenerArr) {
			if ((pserver == null) || (pserver.isEmpty()) || 0 == pserver.compareToIgnoreCase("null")) {
				continue;
			}
			record = requestPolicy(pserver, appId, params, prevRecord);
			if (record != null) {
				LogHub.info(TAG, "got custom policy for appid %s" +appId);
				break;
			}
		}
		return record;
	}

	/**
	 * Performs the REST call to fetch the policy
	 * 
	 * @param pServer
	 *            the policy server
	 * @param appId
	 *            the application unique identifier
	 * @param requestParams
	 *            the policyParameters
	 * @param prevRecord
	 *            the previously stored record, whose etag is sent to server
	 * 
	 * @return if success PolicyRecord which holds the policyBlob and Etag and
	 *         other stuff otherwise null.
	 */
	private PolicyRecord requestPolicy(String pServer, String appId,
			CustomPolicyRequest requestParams, PolicyRecord prevRecord) {
		PolicyRecord record = null;
		// Initialize our CspHttpClient and query the service.
		CspHttpClient client = new CspHttpClient(context, appId,ServerName.SERVER_CUSTOM_POLICY.toString());
		client.setParent(this);
		try {
			String url = pServer + "Policy/GetCustomConfig";
			String paramString = requestParams.toJson();
			String etag = "";
			if (prevRecord != null) {
				etag = prevRecord.getEtag();
			}
			if (etag == null) {
				etag = "";
			}
			client.addHeader("If-None-Match", etag);
			HttpResponse httpResp = client.post(url, paramString,
					"application/json", "YOUR_POLICY_APP_ID");
			if (httpResp.getResponseCode() == 304) {
				if (prevRecord != null) {
					prevRecord.setStatusCode(304);
					record = prevRecord;
				} else {
					return null;
				}
			} else {

				String resultJson = httpResp.getBody();
				if (resultJson != null && resultJson.isEmpty()) {
					LogHub.error(TAG,
							"Failed to retrieve HTTP body for policy file request");
					return null;
				}
				record = new PolicyRecord();
				record.setBody(resultJson);
				record.setEtag(HttpHeaders.getEtag(httpResp.getHeaders()));
				HashMap<String, String> cspHeaders = HttpHeaders
						.getCspHeaders(httpResp.getHeaders());
				if (null == cspHeaders) {
					cspHeaders = new HashMap<String, String>();
				}

				String strContentType = HttpHeaders.getContentType(httpResp
						.getHeaders());
				if (strContentType != null) {
					cspHeaders.put("Content-Type", strContentType);
				}
				JSONObject jsonObj = new JSONObject();
				if (cspHeaders != null) {
					Set<String> headers = cspHeaders.keySet();
					for (String hdr : headers) {

						try {
							jsonObj.put(hdr, cspHeaders.get(hdr));
						} catch (JSONException jsonExcp) {

							LogHub.error(TAG,
									"Exception while adding content type :"
											+ jsonExcp.getMessage());
						}
					}
				}
				String headers = jsonObj.toString().replace("\\", "");
				record.setHeaders(headers);

			}
			String timeStamp = String.valueOf(DeviceUtils2.getUnixTime()
					+ HttpHeaders.getMaxAge(httpResp.getHeaders()));
			record.setTimestamp(timeStamp);
			record.setExpired(false);
		} catch (ErrorDetail ex) {
			if (null != ex) {
				LogHub.error(TAG,
						String.format("REST call failed, %s", ex.getMessage()));
				lastError = ErrorBuilder.buildErrorResult(
						client.getResponse(), appId,ServerName.SERVER_CUSTOM_POLICY.toString());
			}
			return null;
		}
		return record;
	}

	private ArrayList<String> getPolicyServers(String appid) {
		ServiceDiscovery discover = new ServiceDiscovery(context);
		return discover.getServiceUrls("YOUR_POLICY_APP_ID",
				"get",ServerName.SERVER_CUSTOM_POLICY.toString());
	}

	private void storePolicy(String appId, String catagetory, PolicyRecord record) {
		// Store the policy...
		LogHub.info(TAG,
				"storing custom policy for appid " + appId + " and category "+catagetory);
		// Use the store to save off the result, and emit the event so that
		// anyone listening for the event knows an update to the policy has
		// taken place.
		CustomPolicyStore store = new CustomPolicyStore(context);
		store.storeCustomPolicy(appId,catagetory, record.getBody(),
				record.getTimestamp(), record.getEtag(), record.getHeaders());

		if (notifyOnStore && (record.getStatusCode() != 304)) {
			EventPacket packet = new EventPacket();
			packet.setData(record.getBody());
			EventHeader eHeader = new EventHeader();
			eHeader.setEventAppId(appId);
			eHeader.setCategory("core");
			eHeader.setEventId("custompolicyrefresh."+catagetory);
			packet.setHeader(eHeader);
			packet.setSourceName("v1");
			EventDispatcher ed = EventDispatcher.getInstance(context);
			ed.post(packet);
		}
	}

	public PolicyRecord getPolicy(String appId, String category)
			throws com.zenrivio.csp.api.error.ApiException {

		if (!CspSetup.isValidName(appId) || !StringUtils.isNotEmpty(category)) {
			LogHub.error(TAG, "appid is invalid");
			if (null == lastError) {
				lastError = new ErrorResult();
			}
			lastError.setStatus(ErrorCode.INVALID_INPUT);
			lastError
					.setMessage("appId or category is invalid");
			return null;
		}

		PolicyRecord record = null;
		LOCK.lock();
		try {
			// With our app ID and category, retrieve the current policy
			// information from our policy storage.
			CustomPolicyStore store = newPolicyStore();
			record = store.getCustomPolicy(appId, category);
			// If we don't have a policy, or it's expired, then we need to
			// go fetch it!
			if ((record == null) || (record.isExpired())) {

				// Okay, we have to go fetch a new policy.
				PolicyRecord fetched = fetchPolicy(appId, category, record);

				// If we have a policy fetched, then we should store it.
				if (null != fetched) {
					storePolicy(appId, category, fetched);
					record = fetched;
				} else {
					// If we have a policy, but it's expired, and we had an
					// issue trying to retrieve a new policy, then just return
					// what we have.
					if (!returnCachedOnFail || (record == null)) {
						throw new ApiException("Unable to fetch Policy",
								"Unable to fetch Policy");
					}
				}
			}

		} finally {
			LOCK.unlock();
		}

		return record;
	}

	protected CustomPolicyStore newPolicyStore() {
		return new CustomPolicyStore(context);
	}

	/**
	 *  store the policy params
	 *
	 * @param appid the name of the app for which params are being stored
	 * 
	 * @param params
	 *            PolicyParams for the application.
	 *
	 * @return true if successful otherwise false
	 */
	public boolean saveParams(String appid, CustomPolicyRequest params) {
		if (!CspSetup.isValidName(appid)) {
			LogHub.error(TAG, "appid is invalid");
			return false;
		}

		if (params == null) {
			LogHub.error(TAG, "CspCustomPolicyRequest is null");
			return false;
		}
		CustomPolicyStore store = newPolicyStore();
		CustomPolicyRequest oldParams = store.getParams(appid, params.getCategory());
		if ((oldParams != null) && (oldParams.isSameAs(params))) {
			LogHub.info(TAG, "stored policy params same as passed one "
					+ params.toJson());
			return true;
		} else if (oldParams != null) {
			LogHub.info(TAG, "stored vs passed are different stored:"
					+ oldParams.toJson() + "  | passed: " + params.toJson());
		}
		return store.savePolicy(appid, params, "");
	}
}
