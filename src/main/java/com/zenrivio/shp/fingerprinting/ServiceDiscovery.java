/*
 * Collects DNS-SD devices by IP address in two stages started from the constructor. A browse of
 * the service-type enumeration has a listener that starts one browse per type found, and the
 * per-type listeners resolve each service into the devices map. Every listener is kept in
 * discoveryListeners so stopDiscovery can stop them all; a failure to stop one is logged and the
 * rest are still stopped. NetworkScanner reads the map after its scan window.
 */
package com.zenrivio.shp.fingerprinting;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.zenrivio.shp.internal.Logger;

import java.util.ArrayList;
import java.util.HashMap;

class ServiceDiscovery {
    final NsdManagerWrapper helper;

    private final ArrayList<NsdManager.DiscoveryListener> discoveryListeners = new ArrayList<NsdManager.DiscoveryListener>();
    /**
     * Per-host record holding the last resolved service name and each service type resolved for
     * that host, in arrival order.
     */
    public static class ServiceDevice {

        public String deviceName;
        public final ArrayList<String> services = new ArrayList<String>();
        @Override
        public String toString() {
            return "Device Name: " + this.deviceName + ", Services: " + this.services.toString();
        }
        
    }
    final HashMap<String, ServiceDevice> devices = new HashMap<String, ServiceDevice>();


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class EmptyDiscoveryListener implements NsdManager.DiscoveryListener {
        @Override
        public void onDiscoveryStarted(String serviceType) {

        }

        @Override
        public void onDiscoveryStopped(String serviceType) {

        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {

        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {

        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {

        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {

        }

    }

    public ServiceDiscovery(final NsdManagerWrapper wrapper) {
        this.helper = wrapper;
        discoveryListeners.clear();
        startDnsServiceDiscovery();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final void discoverServices(final String type) {
        final ResolvingDiscoveryListener listener = new ResolvingDiscoveryListener(this);
        discoveryListeners.add(listener);
        this.helper.startDiscovery(type, NsdManager.PROTOCOL_DNS_SD, listener);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startDnsServiceDiscovery() {
        final NameDiscoveryListener nameListener = new NameDiscoveryListener(this);
        discoveryListeners.add(nameListener);
        this.helper.startDiscovery("_services._dns-sd._udp", NsdManager.PROTOCOL_DNS_SD, nameListener);
    }

    public HashMap<String, ServiceDevice> getDevices() {
        return devices;
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopDiscovery() {
        for (NsdManager.DiscoveryListener listener : discoveryListeners) {
            try {
                this.helper.stopDiscovery(listener);
            } catch (Exception ex) {
                Logger.logErrorException(ex);
            }
        }
    }
}
