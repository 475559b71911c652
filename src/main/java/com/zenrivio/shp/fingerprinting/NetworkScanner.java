/*
 * Runs DNS-SD discovery (Lollipop and later) and SSDP discovery together for a bounded time, all
 * from the constructor, so construction blocks for up to timeoutSeconds. A single-thread task
 * starts both discoverers and then spins on the volatile running flag. The caller waits on that
 * task with the timeout, then stops both discoverers, waits for the SSDP thread, clears the flag
 * and cancels the task. Results are read afterwards through getDevices and getScanResults, which
 * return empty maps when a discoverer was never created.
 */
package com.zenrivio.shp.fingerprinting;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.zenrivio.shp.internal.Logger;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class NetworkScanner {

    private final Context context;
    private final WifiManager wifiManager;
    private final int timeoutSeconds;
    private volatile boolean running;
    private volatile ServiceDiscovery discovery;
    private volatile SsdpDiscoverer scanner;

    public NetworkScanner(Context context, WifiManager wifiManager, int timeoutSeconds) throws InterruptedException {
        this.context = context;
        this.wifiManager = wifiManager;
        discovery = null;
        scanner = null;
        this.timeoutSeconds = timeoutSeconds;
        running = true;
        scanWithTimeout();
    }

    private void scanWithTimeout() throws InterruptedException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Void> future = executor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                if  (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    startDiscovery();
                }
                startScanner();
                return null;
            }
        });
        executor.shutdown();
        try {
            // The task ends only when running is cleared, which happens in the finally block. This
            // wait therefore normally ends by timeout, and the TimeoutException is logged.
            future.get(TimeUnit.SECONDS.toMillis(timeoutSeconds), TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            Logger.logErrorException(ex);
        } finally {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && discovery != null) {
                discovery.stopDiscovery();
            }
            if (scanner != null) {
                scanner.stopDiscovery();
                scanner.join();
            }
            // Clearing the flag lets the spinning task return; cancel(true) also interrupts it.
            running = false;
            future.cancel(true);
        }

    }

    private void startDiscovery() {
        NsdManagerWrapper wrapper = new NsdManagerWrapper(context);
        discovery = new ServiceDiscovery(wrapper);
    }

    private void startScanner() {
        scanner = new SsdpDiscoverer(wifiManager, timeoutSeconds);
        scanner.start();
        // keeps the task busy until scanWithTimeout() clears the flag
        while (running) {
        }
    }

    public HashMap<String, ServiceDiscovery.ServiceDevice> getDevices() {
        return discovery != null ? discovery.getDevices() : new HashMap<String, ServiceDiscovery.ServiceDevice>();
    }

    public HashMap<String, SsdpDiscoverer.DeviceInfo> getScanResults() {
        return scanner != null ? scanner.getDevices() : new HashMap<String, SsdpDiscoverer.DeviceInfo>();
    }
}
