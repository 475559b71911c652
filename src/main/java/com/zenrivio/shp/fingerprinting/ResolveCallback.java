/*
 * Records each resolved DNS-SD service in the owning ServiceDiscovery's device map, keyed by host
 * address, and creates the entry on first sight. The service name becomes the device name, with a
 * later resolve for the same host replacing it. Each service type is appended, so repeats can
 * appear, and failures are only logged.
 */
package com.zenrivio.shp.fingerprinting;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.zenrivio.shp.internal.Logger;

class ResolveCallback implements NsdManager.ResolveListener {
    final ResolvingDiscoveryListener owner;

    ResolveCallback(ResolvingDiscoveryListener resolvingDiscoveryListener) {
        owner = resolvingDiscoveryListener;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Logger.logError("Resolution failed : " + errorCode + " for service: " + serviceInfo);
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        Logger.logInfo("Resolution Success: " + serviceInfo.toString());
        String host =  serviceInfo.getHost().getHostAddress();
        ServiceDiscovery.ServiceDevice device = owner.outer.devices.get(host);
        if (device == null) {
            device = new ServiceDiscovery.ServiceDevice();
            owner.outer.devices.put(host, device);
        }
        device.deviceName = serviceInfo.getServiceName();
        device.services.add(serviceInfo.getServiceType());
    }
}
