/*
 * Discovery listener for one service type that hands each found service to the owner's
 * NsdManagerWrapper for resolution. A ResolveCallback writes the result into the owner's device
 * map.
 */
package com.zenrivio.shp.fingerprinting;

import android.net.nsd.NsdServiceInfo;

import com.zenrivio.shp.internal.Logger;

class ResolvingDiscoveryListener extends ServiceDiscovery.EmptyDiscoveryListener {
    final ServiceDiscovery outer;

    ResolvingDiscoveryListener(ServiceDiscovery discovery) {
        discovery.super();
        outer = discovery;
    }

    @Override
    public void onServiceFound(NsdServiceInfo service_info) {
        Logger.logError("Service discovery success: " + service_info);
        outer.helper.resolveService(service_info, new ResolveCallback(this));
    }
}
