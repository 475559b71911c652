package com.zenrivio.shp.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenrivio.shp.error.SdkException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON request to the SHP cloud that carries the router's access token (when one is given) and
 * delivers every failure as an SdkException: 10006 when no reply came, the code of the reply body
 * when it has one, 10003 for an unauthorised reply (expired or invalid token), 10008 for a reply
 * that is not JSON, else the HTTP status.
 */
public class AuthJsonRequest extends JsonObjectRequest {
    private final String token;

    public AuthJsonRequest(int method, String url, JSONObject body, String token,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
        this.token = token;
        // Sent once: Volley's default policy resends a request that failed with 401/403, which
        // would count a wrong password twice.
        setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * A GET request.
     */
    public AuthJsonRequest(String url, JSONObject body, String token,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, body, token, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        addToken(headers, token);
        return headers;
    }

    /**
     * An empty reply (e.g. 204) reads as an empty object.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        if (response.data == null || response.data.length == 0) {
            return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
        }
        return super.parseNetworkResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(toSdkException(error));
    }

    static void addToken(Map<String, String> headers, String token) {
        if (token != null && !token.isEmpty()) {
            headers.put("Authorization", "Bearer " + token);
        }
    }

    /**
     * The reply body's error is read from its "code" and "message" keys.
     */
    static SdkException toSdkException(VolleyError error) {
        if (error instanceof SdkException) {
            return (SdkException) error;
        }
        NetworkResponse response = error.networkResponse;
        SdkException sdkException;
        if (error instanceof ParseError) {
            sdkException = new SdkException(10008, "INVALID_RESPONSE");
        } else if (response == null) {
            sdkException = new SdkException(10006, "NO_NETWORK");
        } else {
            JSONObject body = null;
            try {
                body = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
            } catch (JSONException | NullPointerException ignore) {
            }
            if (body != null && body.has("code")) {
                sdkException = new SdkException(body.optInt("code"), body.optString("message", null));
            } else if (response.statusCode == 401) {
                sdkException = new SdkException(10003, "INVALID_TOKEN");
            } else {
                sdkException = new SdkException(response.statusCode, body != null ? body.optString("message", null) : null);
            }
        }
        sdkException.networkResponse = response;
        return sdkException;
    }
}
