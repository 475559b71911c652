package com.zenrivio.shp.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * A plain-text request (the router's ids.js and cmd.js) whose failures arrive as SdkException, as
 * with AuthJsonRequest.
 */
public class StringResponseRequest extends StringRequest {

    public StringResponseRequest(int method, String url, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    /**
     * A GET request.
     */
    public StringResponseRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(AuthJsonRequest.toSdkException(error));
    }
}
