/*
 * Hands each received GCM message's sender and data bundle to MsgUtils.handleMessage, tagged
 * "GCM". The deleted, sent and send-error callbacks do nothing beyond the base class.
 */
package com.zenrivio.csp.service2;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.zenrivio.csp.messaging.channel.MsgUtils;

/**
 * Gcm Listener service
 *
 * @ignore
 */

public class GCMListenerServiceEx extends GcmListenerService {

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        // Unlike the FCM path, which passes a map, this passes the raw Bundle along with the
        // sender id.
        MsgUtils.handleMessage(getApplicationContext(), from, data, "GCM");
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, String error) {
        super.onSendError(msgId, error);
    }
}
