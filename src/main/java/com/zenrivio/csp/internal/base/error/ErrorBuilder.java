package com.zenrivio.csp.internal.base.error;

import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.internal.base.http.HttpResponse;

/**
 * This is the error builder class for CSP library. During any error
 * scenario, this class would be used for constructing the errors in
 * consistent manner
 */
public class ErrorBuilder
{
    private static final String TAG = "f";

    /**
     * This method constructs a common standard ErrorResult based on the error
     * received from the network invocation.
     * @param response
     *            - HTTPResponse received from network
     * @param appId
     *            - application id, a default one is used when null
     * @param svcName
     *            - service name for which the invocation was attempted
     * @return Constructed ErrorResult object
     */

    public static ErrorResult buildErrorResult(HttpResponse response, String appId, String svcName)
    {
        ErrorResult result = new ErrorResult();
        // Status and message are always NETWORK and "Network Error"; only details and extras
        // depend on the response.
        result.setStatus(ErrorCode.NETWORK);
        result.setMessage("Network Error");
        ErrorResponse cspErrorResponse = null;

        // Without a response the result carries no details and no extras.
        if (response == null)
            return result;

        String body = response.getBody();

        if (body != null)
        {
            cspErrorResponse = new ErrorResponse();
            if (!cspErrorResponse.load(body))
            {
                cspErrorResponse = null;
            }
        }

        // Stored even when null, that is when the body is absent or fails to parse, so getDetail
        // for CSP_BACKEND then returns null.
        result.addDetail(ErrorSource.CSP_BACKEND, cspErrorResponse);
        if (appId == null)
            appId = "YOUR_APP_ID";

        result.addExtra("APPID", appId);
        result.addExtra("SVC_NAME", svcName);
        // The int code is turned into text, e.g. 404 becomes "404".
        result.addExtra("HTTPSTATUSCODE", "" + response.getResponseCode());

        return result;
    }
}
