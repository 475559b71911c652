/*
 * Holds the result of one HTTP call as filled in by CspHttpClient.doHttpCall. Fields are
 * package-visible, so isSuccessResponse reads responseCode directly; a code never set stays 0.
 */
package com.zenrivio.csp.internal.base.http;

import java.util.List;
import java.util.Map;

public class HttpResponse {
    String body;
    int responseCode;
    Map<String, List<String>> headers;

    public String getBody() {
        return body;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }


    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
