/*
 * Thin wrapper over the platform NsdManager that passes discovery start and stop straight through
 * and serialises service resolution. Resolve requests are queued while one is in flight. The
 * wrapped listener forwards each result to the caller's listener, then starts the next queued
 * request under the object's lock.
 */
package com.zenrivio.shp.fingerprinting;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Pair;

import java.util.ArrayDeque;

class NsdManagerWrapper {

    private final NsdManager nsdManager;
    /**
     * The platform resolves one service at a time and fails any other with FAILURE_ALREADY_ACTIVE,
     * so resolves asked for meanwhile wait here, oldest first.
     */
    private final ArrayDeque<Pair<NsdServiceInfo, NsdManager.ResolveListener>> waitingResolves = new ArrayDeque<>();
    /**
     * True from handing a resolve to the platform until its result callback runs resolveNext.
     */
    private boolean resolving;

    public NsdManagerWrapper(Context context) {
        nsdManager = (NsdManager) context.getSystemService(
                Context.NSD_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void stopDiscovery(NsdManager.DiscoveryListener discoveryListener) {
        nsdManager.stopServiceDiscovery(discoveryListener);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public synchronized void resolveService(NsdServiceInfo serviceInfo, final NsdManager.ResolveListener callback) {
        if (resolving) {
            waitingResolves.add(Pair.create(serviceInfo, callback));
            return;
        }
        resolving = true;
        nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                callback.onResolveFailed(serviceInfo, errorCode);
                // Forwarding first and then freeing the slot means the caller's callback sees its
                // result before the next resolve starts.
                resolveNext();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                callback.onServiceResolved(serviceInfo);
                resolveNext();
            }
        });
    }

    /**
     * Clears the busy flag before polling, so the resolveService call below starts the next
     * request instead of re-queueing it. With an empty queue, the wrapper simply goes idle.
     */
    private synchronized void resolveNext() {
        resolving = false;
        Pair<NsdServiceInfo, NsdManager.ResolveListener> next = waitingResolves.poll();
        if (next != null) {
            resolveService(next.first, next.second);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startDiscovery(final String type, int protocol, final NsdManager.DiscoveryListener listener) {
        nsdManager.discoverServices(type, protocol, listener);
    }
}
