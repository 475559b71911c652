/*
 * Passes each incoming FCM data message, as its key-value map, to MsgUtils.handleMessageData
 * tagged with provider "FCM". The other callbacks only call the base class.
 */
package com.zenrivio.csp.service2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrivio.csp.messaging.channel.MsgUtils;

/**
 * Fcm listener service
 *
 * @ignore
 */

public class FCMListenerServiceEx extends FirebaseMessagingService {
    private static final String logTag = "FCMListenerServiceEx";

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The provider tag is upper-case here, while MessagingConfig.supportedProviders holds
        // lower-case names.
        MsgUtils.handleMessageData(getApplicationContext(),remoteMessage.getData(),"FCM");
    }

    @Override
    public void onNewToken(String s) {
        // The new token is not forwarded anywhere, and only the superclass sees it.
        super.onNewToken(s);
    }
}
