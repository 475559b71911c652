/*
 * On a GCM instance-id token refresh, runs the base handler and then calls
 * MsgUtils.updateChannelTask, without the waiting-thread check used on the FCM path.
 */
package com.zenrivio.csp.service2;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.zenrivio.csp.messaging.channel.MsgUtils;

/**
 * Instance id listener service
 *
 * @ignore
 */

public class InstanceIDListenerServiceEx extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        MsgUtils.updateChannelTask(this.getApplicationContext());
    }
}
