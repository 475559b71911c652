/*
 * Owns a single process-wide Volley queue: init must run first, then addToQueue sends requests
 * through it. uploadFile builds a hand-made multipart POST that also goes through addToQueue.
 * Bearer token handling is shared with AuthJsonRequest.addToken.
 */
package com.zenrivio.shp.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.Logger;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the one Volley request queue that every SDK request goes through.
 */
public final class RequestManager {
    private static RequestQueue requestQueue;

    private RequestManager() {
    }

    /**
     * Creates the queue on the first call; later calls keep it.
     */
    public static synchronized void init(Context context) {
        if (requestQueue == null) {
            // The application context keeps the queue from holding on to the Activity that called
            // init.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    /**
     * Queues the request. Before init there is no queue, so the request fails with 10001.
     */
    public static void addToQueue(Request<?> request) {
        RequestQueue queue;
        // The field is read under the class lock, the same lock init takes, and the request is
        // added outside it.
        synchronized (RequestManager.class) {
            queue = requestQueue;
        }
        if (queue == null) {
            // The request's own error listener gets the failure at once, on the calling thread,
            // instead of a network result.
            request.deliverError(new SdkException(10001));
            return;
        }
        queue.add(request);
    }

    /**
     * Uploads the content as one file of a multipart/form-data POST, with the router's access
     * token. The result is only logged.
     */
    public static void uploadFile(String url, final String token, final String filename, final String content) {
        // A random UUID without hyphens, so "----shp" plus 32 hex digits, which is unlikely to
        // occur inside the uploaded content.
        final String boundary = "----shp" + UUID.randomUUID().toString().replace("-", "");
        addToQueue(new Request<String>(Request.Method.POST, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logWarning("upload of " + filename + " failed: " + error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                // The bearer header is added only for a non-empty token.
                AuthJsonRequest.addToken(headers, token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "multipart/form-data; boundary=" + boundary;
            }

            @Override
            public byte[] getBody() {
                // One part named "file": the boundary line, its headers, a blank line, the content
                // (empty when null), then the closing boundary ending in "--".
                String body = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n"
                        + (content == null ? "" : content) + "\r\n--" + boundary + "--\r\n";
                return body.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The reply body is decoded as UTF-8 text but only reaches deliverResponse, which
                // ignores it.
                return Response.success(new String(response.data, StandardCharsets.UTF_8),
                        HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(String response) {
                Logger.logInfo("upload of " + filename + " done");
            }
        });
    }
}
