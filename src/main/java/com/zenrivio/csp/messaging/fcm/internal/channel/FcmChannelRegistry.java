/*
 * Gives the one FCM channel store for the process, built lazily from the application context so no
 * Activity is kept alive. The method is synchronized, and the contexts passed after the first call
 * are ignored.
 */
package com.zenrivio.csp.messaging.fcm.internal.channel;

import android.content.Context;

import com.zenrivio.csp.messaging.channel.ChannelStoreBase;

/**
 * The FCM channel's store of channel keys and registrations (see ChannelStoreBase).
 */
public class FcmChannelRegistry extends ChannelStoreBase {

    private static FcmChannelRegistry instance;

    private FcmChannelRegistry(Context ctx) {
        super(ctx);
    }

    public static synchronized FcmChannelRegistry getInstance(Context ctx) {
        if (instance == null) {
            instance = new FcmChannelRegistry(ctx.getApplicationContext());
        }
        return instance;
    }
}
