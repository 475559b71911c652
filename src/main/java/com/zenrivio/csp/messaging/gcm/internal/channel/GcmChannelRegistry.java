/*
 * Gives the one GCM channel store for the process, built lazily from the application context so no
 * Activity is kept alive. The method is synchronized, and the contexts passed after the first call
 * are ignored.
 */
package com.zenrivio.csp.messaging.gcm.internal.channel;

import android.content.Context;

import com.zenrivio.csp.messaging.channel.ChannelStoreBase;

/**
 * The GCM channel's store of channel keys and registrations (see ChannelStoreBase).
 */
public class GcmChannelRegistry extends ChannelStoreBase {

    private static GcmChannelRegistry instance;

    private GcmChannelRegistry(Context ctx) {
        super(ctx);
    }

    public static synchronized GcmChannelRegistry getInstance(Context ctx) {
        if (instance == null) {
            instance = new GcmChannelRegistry(ctx.getApplicationContext());
        }
        return instance;
    }
}
