package com.elmetor.analytics.plugin.csp;

import java.util.UUID;

/**
 * A session named by a GUID. It ends when no id was asked for during the given duration; the next
 * request then starts a new one.
 */
public class GUIDSession implements ISession {

    private final long mDuration;
    private String mSessionId;
    private long mLastUse;

    public GUIDSession(long duration) {
        mDuration = duration;
    }

    @Override
    public synchronized String getSessionId() {
        long now = System.currentTimeMillis();
        if (mSessionId == null || now - mLastUse > mDuration) {
            mSessionId = UUID.randomUUID().toString();
        }
        mLastUse = now;
        return mSessionId;
    }
}
