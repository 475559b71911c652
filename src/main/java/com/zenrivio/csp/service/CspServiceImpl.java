package com.zenrivio.csp.service;

import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.api.contract.ErrorInfo;
import com.zenrivio.csp.api.contract.Result;
import com.zenrivio.csp.api.core.ServiceClient;
import com.zenrivio.csp.data.ClientIdData;
import com.zenrivio.csp.data.ErrorResponse;
import com.zenrivio.csp.data.ProfileResponse;
import com.zenrivio.csp.data.ServiceResponse;
import com.zenrivio.csp.data.SessionIdData;
import com.zenrivio.csp.data.StatusResponse;
import com.zenrivio.csp.data.TokenData;
import com.zenrivio.csp.data.UrlConfig;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.logging.LogHub;

/**
 * Implementation of CspService interface
 */
public class CspServiceImpl implements CspService {
    private static final String TAG = "a";



    /*
      Helper method to resolve an error while making a request. If this returns null,
      the request will be sent to the service.
     */
    private ErrorInfo resolveError(ServiceClient client) {
        // A null client is reported as a NETWORK error rather than INVALID_INPUT; any other client
        // decides through validateApi.
        ErrorInfo retVal;

        if (client == null) {
            ErrorResult eResult = new ErrorResult();

            eResult.setStatus(ErrorCode.NETWORK);

            return eResult;
        }

        // Validation receives the shared SdkInfoImpl instance created in its static initializer.
        retVal = client.validateApi(SdkInfoImpl.instance);

        return retVal;
    }

    /**
     * Method to request app info from service asynchronously
     */
    @Override
    public Result getAppInfo(ServiceClient client, String inputJSON) {
        LogHub.debug(TAG, "API : getAppInfo() with inputJSON = " + inputJSON);

        // The same object is returned now and handed to the async call to be filled in later, so
        // it doubles as the result sink.
        ClientIdData response = new ClientIdData();
        ErrorInfo error = resolveError(client);

        if (error == null) {//No error so far, so forward the request to the client API.
            // client is non-null here because resolveError returns an error for null.
            com.zenrivio.csp.clientapi.ClientApiImpl.getInstance(client.getContext()).getAppInfoAsync(inputJSON, response);
        } else {
            // Failure is recorded before notifyOnResult is set, so a callback attached afterwards
            // receives the complete error at once.
            response.setFlag(false);
            response.setError(error);
            response.setNotifyOnResult(true);
        }
        // Returned without waiting; on success the outcome arrives through the callback attached
        // later.
        return response;

    }





    /**
     * Method to report raw events to service asynchronously
     */
    @Override
    public Result reportRawEvent(ServiceClient client, String inputJSONHeaders, String rawData) {
        LogHub.debug(TAG, "API : reportRawEvent() with inputJSONHeaders  = " + inputJSONHeaders + " & rawData " + rawData);
        // The Result type differs per call (ProfileResponse here); callers casting the Result must
        // match it.
        ProfileResponse response = new ProfileResponse();
        ErrorInfo error = resolveError(client);
        if (error == null) {//No error so far, so forward the request to the client API.
            com.zenrivio.csp.clientapi.ClientApiImpl.getInstance(client.getContext()).reportRawEventAsync(inputJSONHeaders, rawData, response);
        } else {
            response.setFlag(false);
            response.setError(error);
            response.setNotifyOnResult(true);
        }
        return response;
    }

    /**
     * Method to get the policy from service asynchronously
     */
    @Override
    public Result getPolicy(ServiceClient client, String appId) {
        LogHub.debug(TAG, "API : getPolicy() with appId = " + appId);
        TokenData resp = new TokenData();
        ErrorInfo error = resolveError(client);
        if (error == null) {//No error so far, so forward the request to the client API.
            com.zenrivio.csp.clientapi.ClientApiImpl.getInstance(client.getContext()).getPolicyAsync(appId, resp);
        } else {
            // Same failure ordering as getAppInfo: populate first, then enable immediate
            // notification.
            resp.setFlag(false);
            resp.setError(error);
            resp.setNotifyOnResult(true);
        }
        return resp;
    }

    /**
     * Method to register an event with the service asynchronously.
     *
     * @param appId         Identifier of the application.
     * @param installerType Registration info sent with the event.
     * @param packageName   Context data sent with the event.
     */
    @Override
    public Result registerEvent(ServiceClient client, String appId,
                                String installerType, String packageName) {
        LogHub.debug(TAG, String.format("API : registerEvent called with appId : %s, regInfo : %s, contextData :%s .", appId, installerType, packageName));
        // ErrorResponse serves as the Result on both paths, not only on failure.
        ErrorResponse resp = new ErrorResponse();
        ErrorInfo error = resolveError(client);
        if (error == null) {//No error so far, so forward the request to the client API.
            com.zenrivio.csp.clientapi.ClientApiImpl.getInstance(client.getContext()).registerEventAsync(appId, installerType, packageName, resp);
        } else {
            resp.setFlag(false);
            resp.setError(error);
            resp.setNotifyOnResult(true);
        }
        return resp;
    }

    /**
     * Method to set parameters for an app on the service asynchronously
     */
    @Override
    public Result setParamsForApp(ServiceClient client, String appId, String appVersion, String payloadData, boolean extendedInfo) {
        LogHub.debug(TAG, String.format("API : setParamsForApp called with appId : %s, serviceName : %s and inputJSON : %s", appId, appVersion, payloadData));
        ServiceResponse resp = new ServiceResponse();
        ErrorInfo error = resolveError(client);
        if (error == null) {//No error so far, so forward the request to the client API.
            // extendedInfo is passed to the client API but is not logged.
            com.zenrivio.csp.clientapi.ClientApiImpl.getInstance(client.getContext()).setParamsForAppAsync(appId, appVersion, payloadData, extendedInfo, resp);
        } else {
            resp.setFlag(false);
            resp.setError(error);
            resp.setNotifyOnResult(true);
        }
        return resp;

    }

    /**
     * Method to get the client id from service asynchronously
     */
    @Override
    public Result getClientId(ServiceClient client, String appId) {
        LogHub.debug(TAG, "API : getClientId() with appId = " + appId);
        // The returned object is a SessionIdData, filled by getDeviceIdAsync.
        SessionIdData response = new SessionIdData();
        ErrorInfo error = resolveError(client);
        if (error == null) {//No error so far, so forward the request to the client API.
            com.zenrivio.csp.clientapi.ClientApiImpl.getInstance(client.getContext()).getDeviceIdAsync(appId, response);
        } else {
            response.setFlag(false);
            response.setError(error);
            response.setNotifyOnResult(true);
        }
        return response;
    }

    /**
     * Method to report events to service asynchronously
     */
    @Override
    public Result reportEvent(ServiceClient client, String inputJSON) {

        LogHub.debug(TAG, "API : reportEvent() with inputJSON = " + inputJSON);

        StatusResponse response = new StatusResponse();
        ErrorInfo error = resolveError(client);

        if (error == null) {//No error so far, so forward the request to the client API.
            // The StatusResponse is filled by reportEventAsync; this method returns without
            // waiting for it.
            com.zenrivio.csp.clientapi.ClientApiImpl.getInstance(client.getContext()).reportEventAsync(inputJSON, response);
        } else {
            response.setFlag(false);
            response.setError(error);
            response.setNotifyOnResult(true);
        }
        return response;
    }



    /**
     * Method to get a custom policy from service asynchronously
     */

    @Override
    public Result getCustomPolicy(ServiceClient client, String inputJSON) {
        LogHub.debug(TAG, "API : getCustomPolicy() with inputJson = " + inputJSON);
        // UrlConfig is the Result type for custom policy requests.
        UrlConfig response = new UrlConfig();
        ErrorInfo error = resolveError(client);
        if (error == null) {//No error so far, so forward the request to the client API.
            com.zenrivio.csp.clientapi.ClientApiImpl.getInstance(client.getContext()).getCustomPolicyAsync(inputJSON, response);
        } else {
            response.setFlag(false);
            response.setError(error);
            response.setNotifyOnResult(true);
        }
        return response;
    }

}
