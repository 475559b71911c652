/*
 * Handles an FCM token refresh in one of two ways. If a thread in FcmChannel is waiting on the
 * token, it wakes that thread. Otherwise it starts a channel update through MsgUtils.
 */
package com.zenrivio.csp.service2;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.messaging.fcm.internal.channel.FcmChannel;
import com.zenrivio.csp.messaging.channel.MsgUtils;

/**
 * Csp FCMInstanceIdListenerService
 *
 * @ignore
 */

public class FCMInstanceIDListenerService extends FirebaseInstanceIdService {
    private static final String logTag = FCMInstanceIDListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // tokenRefreshPending is both the flag and the monitor, so the check, the reset and
        // notifyAll happen under the lock that a thread waiting on it must hold. When a waiter was
        // pending, the method returns without queuing a channel update.
        synchronized (FcmChannel.tokenRefreshPending) {
            if (FcmChannel.tokenRefreshPending.get()) {
                LogHub.debug(logTag, "Inside on token refresh returning as isRegistrationWaiting is in wait state ");
                FcmChannel.tokenRefreshPending.set(false);
                FcmChannel.tokenRefreshPending.notifyAll();
                return;
            }
        }
        MsgUtils.updateChannelTask(this.getApplicationContext());
    }
}
