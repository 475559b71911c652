/*
 * Runs a background fingerprinting pass over the devices of the current home router when started
 * with the start action. onHandleIntent sets a shared running flag, checks Wi-Fi, fetches the
 * current router and refreshes its device list. On success, it fingerprints each online device on
 * an AsyncTask thread before clearing the flag, and each failure path clears the flag too. The
 * stop action clears the flag, which the per-device loop checks, so a pass ends at the next device
 * and drops the Fingerprinter singleton. The phone's own entry is labelled from Build data instead
 * of being probed.
 */
package com.zenrivio.shp.fingerprinting;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.NetworkUtils;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.Device;
import com.zenrivio.shp.router.DeviceList;
import com.zenrivio.shp.router.RouterConfig;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FingerprintingService extends IntentService {


    /**
     * Shared by all service instances and callback threads. It is true from an accepted start
     * until the pass finishes, fails or is stopped, and a start received while it is true is
     * ignored.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);


    public FingerprintingService() {
        super("FingerprintingService");
    }

    /**
     * The device argument is not put in the intent, so a start always rescans the whole router
     * device list.
     */
    public static void start(Context context, Device device) {

        Intent intent = new Intent(context, FingerprintingService.class);
        intent.setAction("com.intel.shg.fingerprinting.action.START_SERVICE");
        context.startService(intent);

    }

    /**
     * Skips devices without an address, whose address is the text "null", or that are not online.
     * A non-null result is written back through updateDeviceInfo.
     */
    private void fingerprintDevice(Device device) {
        if (!running.get()) {
            Fingerprinter.reset();
            return;
        }
        if (device == null) {
            return;
        }
        if (!TextUtils.isEmpty(device.getIpAddress()) && !"null".equalsIgnoreCase(device.getIpAddress())
                && device.getStatus() == Device.OnlineStatus.ONLINE) {
            Fingerprinter.FingerprintResult x = Fingerprinter.getInstance(ShpSdk.getContext()).fingerprint(device);
            if (x == null) {
                Logger.logInfo("No fingerprint result");
                return;
            }
            Logger.logInfo("Result: " + x.toString());
            device.updateDeviceInfo(x.hostname, x.type, x.os);
        }
    }

    /**
     * Returns as soon as the refresh is queued; the flag stays true until the listener runs.
     * Device work moves to a thread-pool task because fingerprinting blocks on the network scan.
     */
    private void fingerprintFromHome(final RouterConfig homeRouter) {
        Logger.logInfo("Fingerprinting doJobIfConnectedToHome()");
        final DeviceList deviceList = homeRouter.getDeviceList();
        deviceList.refresh(new ApiRequest.ResultListener() {
            @Override
            public void onSuccess() {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        onDevicesFound(deviceList);
                        running.set(false);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }


            @Override
            public void onFailure(SdkException error) {
                running.set(false);
            }
        });

    }

    /**
     * Iterates a copy of the given list. Only online devices whose address occurs once among the
     * online entries are processed.
     */
    private void fingerprintDevices(List<Device> devices) {
        Logger.logInfo("Fingerprinting doJobOnList()" + devices);
        ArrayList<Device> list = new ArrayList<Device>(devices);
        // an address seen more than once maps to true and is skipped below
        Map<String, Boolean> ignoreDevices = new HashMap<String, Boolean>();
        for (Device dev : list) {
            if (dev.getStatus() == Device.OnlineStatus.ONLINE) {
                ignoreDevices.put(dev.getIpAddress(), ignoreDevices.containsKey(dev.getIpAddress()));
            }
        }
        String localIp = getLocalIp();
        for (final Device dev : list) {
            if (!running.get()) {
                Fingerprinter.reset();
                return;
            }
            // Example: online entries at .5, .5 and .7 give {.5: true, .7: false}, so only the .7
            // device is handled; offline devices never pass.
            if (ignoreDevices.containsKey(dev.getIpAddress())
                    && !ignoreDevices.get(dev.getIpAddress())
                    && dev.getStatus() == Device.OnlineStatus.ONLINE) {
                // The entry matching this phone's Wi-Fi address is labelled locally rather than
                // probed.
                if (dev.getIpAddress() != null && dev.getIpAddress().equals(localIp)) {
                    fillManufacturerInfo(dev);
                } else {
                    fingerprintDevice(dev);
                }
            }
        }
    }

    private void scanLocalNetwork() {
        Logger.logInfo("Fingerprinting doJobIfConnectedToHome()");

        // A null router ends the pass by clearing the flag; otherwise the flag is cleared later by
        // the refresh listener.
        NetworkUtils.fetchCurrentRouter(new NetworkUtils.ResultCallback() {
            @Override
            public void onResult(final RouterConfig homeRouter) {
                if (homeRouter != null) {
                    fingerprintFromHome(homeRouter);
                } else {
                    running.set(false);
                }
            }
        });
    }


    /**
     * Labels this phone from Build data, using the model alone when it already begins with the
     * manufacturer. For example, manufacturer "acme" with model "Acme X1" gives "ACME X1", and
     * with model "X1" also gives "ACME X1". No update is sent when the hostname already equals the
     * label.
     */
    private void fillManufacturerInfo(final Device dev) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String result;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            result = model.toUpperCase();
        } else {
            result = manufacturer.toUpperCase() + " " + model.toUpperCase();
        }
        if (dev.getHostName().equals(result)) {
            return;
        }
        Logger.logInfo("Result: " + result + " android smartphone");
        dev.updateDeviceInfo(result, "smartphone", "android");
    }

    private void performScan() {
        Logger.logInfo("Fingerprinting performScan()" + running.get());
        if (!running.get()) {
            return;
        }
        // Without Wi-Fi the pass ends here and clears the flag so a later start is accepted.
        if (!NetworkUtils.isOnWifi(this)) {
            running.set(false);
            return;
        }

        scanLocalNetwork();
    }

    /**
     * Returns this phone's Wi-Fi address in dotted form, or null if the conversion throws
     * UnknownHostException.
     */
    private String getLocalIp() {
        String ipAddress = null;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        try {
            // WifiInfo reports the address with its bytes in reverse order
            byte[] ipAddressBytes = BigInteger.valueOf(wm.getConnectionInfo().getIpAddress()).toByteArray();
            byte[] properOrderIpBytes = new byte[ipAddressBytes.length];
            for (int i = 0; i < ipAddressBytes.length; i++) {
                properOrderIpBytes[ipAddressBytes.length - 1 - i] = ipAddressBytes[i];
            }
            ipAddress = InetAddress.getByAddress(properOrderIpBytes).getHostAddress();
        } catch (UnknownHostException ex) {
            // the address stays null
        }
        return ipAddress;
    }

    /**
     * Entry point for the AsyncTask; resets the Fingerprinter afterwards so the next pass scans
     * afresh.
     */
    public void onDevicesFound(final DeviceList deviceList) {
        fingerprintDevices(deviceList.getDevices());
        Fingerprinter.reset();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.logInfo("Fingerprinting onHandleIntent()" + intent + " isRunning()" + running.get());
        if (intent != null) {
            final String action = intent.getAction();
            // Only a start received while idle runs a pass. performScan returns quickly because
            // the work continues in callbacks, and an exception thrown here is logged.
            if ("com.intel.shg.fingerprinting.action.START_SERVICE".equals(action)) {
                if (!running.get()) {
                    running.set(true);
                    try {
                        performScan();
                    } catch (Exception e) {
                        Logger.logWarning("Exception in Fingerprinting : " + e.getMessage());
                    }
                }
            } else if ("com.intel.shg.fingerprinting.action.STOP_SERVICE".equals(action)) {
                running.set(false);
            }
        }
    }
}
