/*
 * Handles two broadcast actions on a pool thread, once the SDK reports that it is initialized. A
 * device-id broadcast sends the new id to the server in an authenticated POST. A message broadcast
 * is decoded in three steps: outer JSON, then Base64, then inner JSON. This yields the command id
 * and the message id, which are acknowledged through CspClient. The message id is then turned into
 * a URL, and NotificationManager2 fetches the payload from it.
 */
package com.zenrivio.shp.csp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.router.NotificationManager2;
import com.zenrivio.shp.router.RouterManager;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;
import com.zenrivio.shp.network.AuthJsonRequest;
import com.zenrivio.shp.network.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CSPMessageReceiver extends BroadcastReceiver {

    /**
     * Builds {"cspid": clientId} and POSTs it to ShpUrls.cspIdUrl using the active router's access
     * token. The outcome is only logged. If building the body fails, nothing is sent.
     */
    private void uploadCspId(String clientId) {
        JSONObject body = new JSONObject();
        try {
            body.put("cspid", clientId);
        } catch (JSONException e) {
            Logger.logError("exception " + e.getMessage());
            return;
        }

        AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST,
                ShpUrls.cspIdUrl, body, RouterManager.getInstance().activeRouter
				.getAccessToken(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.logError("CSP ID upload onSuccess ");
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logError("CSP ID upload failed ");
            }
        });
        RequestManager.addToQueue(request);
    }

    /**
     * Turns the message id into a URL through ShpUrls and hands it to
     * NotificationManager2.fetchPayload with a null second argument.
     */
    private void processMessage(String messageId) {

        String command = ShpUrls.getMessageUrl(messageId);
        Logger.logError(command);
        NotificationManager2.getInstance().fetchPayload(command, null);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The work runs on AsyncTask.THREAD_POOL_EXECUTOR so that the polling wait below does not
        // run on the thread that delivered the broadcast.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Logger.logInfo("checking if sdk initialized : "
                        + ShpSdk.isInitialized());
                if (!ShpSdk.isInitialized()) {
                    // wait() needs the monitor of the object it is called on, here the AsyncTask.
                    // Nothing shown notifies it, so each pass wakes on the 50 ms timeout and
                    // rechecks. An interrupt is logged and the loop keeps polling.
                    synchronized (this) {
                        do {
                            try {
                                wait(50);
                            } catch (InterruptedException e) {
                                Logger.logErrorException(e);
                            }
                        } while (!ShpSdk.isInitialized());
                    }
                }
                Logger.logInfo("isSDKInitialized() " + ShpSdk.isInitialized());
                // These action names match CspClient: the deviceId action is its
                // device_id_callback and local broadcast filter, and the message action is the
                // intent_filter in its registration JSON.
                if ("com.zenrivio.shp.deviceId".equals(intent
                        .getAction())) {
                    String clientId = intent.getStringExtra("deviceid");
                    Logger.logError("Received new device id at Client: "
                            + clientId);
                    uploadCspId(clientId);

                } else if ("com.zenrivio.shp.message".equals(intent
                        .getAction())) {
                    String message = intent.getStringExtra("message");
                    Logger.logError("Received message at Client: " + message);

                    // For example, a command_string that decodes to {"id":"42"} gives messageId
                    // "42". optString yields "" for a missing field, so a missing id still reaches
                    // the acknowledgement as "".
                    try {
                        JSONObject ack = new JSONObject(message);
                        String cuid = ack.optString("command_unique_id");
                        byte[] msg = Base64.decode(new JSONObject(message).optString(
                                "command_string"), Base64.DEFAULT);
                        String decodeMessage = new String(msg);
                        String messageId = new JSONObject(decodeMessage)
                                .optString("id");
                        CspClient.getInstance()
                                .acknowledgeNotification(cuid, messageId);

                        processMessage(messageId);
                    } catch (org.json.JSONException e) {
                        Logger.logErrorException(e);
                    } catch (Exception e) {
                        Logger.logWarning("Message Parsing failed "
                                + e.getMessage());
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
