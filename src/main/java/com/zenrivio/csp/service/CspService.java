/*
 * Declares requests to the service, each taking a ServiceClient plus request strings and returning
 * a Result on which the caller sets a Callback.
 */
package com.zenrivio.csp.service;

import com.zenrivio.csp.api.contract.Result;
import com.zenrivio.csp.api.core.ServiceClient;

/**
 * Contract abstracts out the implementation of service calls
 *
 */
public interface CspService {


    Result getAppInfo(ServiceClient client,String inputJSON);

    Result reportRawEvent(ServiceClient client,String inputJSONHeaders, String rawData);

    Result getPolicy(ServiceClient client,String appId);

    Result setParamsForApp(ServiceClient client,String appId, String appVersion, String payloadData, boolean extendedInfo);

    Result getClientId(ServiceClient client,String appId);

    Result reportEvent(ServiceClient client,String inputJSON);

    Result getCustomPolicy(ServiceClient client,String inputJSON);






    /**
     * Unlike the other members, this one carries an explicit public modifier, which interface
     * methods already have implicitly.
     */
    public Result registerEvent(ServiceClient client, String appId,
                                String installerType, String packageName);

}
