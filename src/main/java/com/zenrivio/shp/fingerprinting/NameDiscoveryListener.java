/*
 * Listens to the DNS-SD service-type enumeration and, for each type found, starts a resolving
 * discovery for it. The type string joins the reported name and type and removes ".local.".
 */
package com.zenrivio.shp.fingerprinting;

import android.net.nsd.NsdServiceInfo;

import com.zenrivio.shp.internal.Logger;

class NameDiscoveryListener extends ServiceDiscovery.EmptyDiscoveryListener {
    final ServiceDiscovery outer;

    NameDiscoveryListener(ServiceDiscovery outer2) {
        outer2.super();
        outer = outer2;
    }

    @Override
    public void onServiceFound(NsdServiceInfo service_info) {
        Logger.logError("Service discovery success: " + service_info);
        String type = service_info.getServiceName() + "." + service_info.getServiceType();
        outer.discoverServices(type.replace(".local.", ""));
    }
}
