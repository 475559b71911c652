/*
 * Builds a best guess of a device's hostname, OS and type from several network probes. The
 * singleton's constructor runs one NetworkScanner pass, which blocks for up to timeoutSeconds. It
 * keeps the resulting DNS-SD service map (Lollipop and later) and SSDP map, both keyed by IP
 * address. fingerprint then layers evidence for one device in a fixed order: an OS guess from
 * OsFingerprinter, DNS-SD name and service hints, a NetBIOS name query, SSDP description data, and
 * finally hostname or manufacturer rules, with later steps overwriting fields set by earlier ones.
 * reset drops the instance so the next getInstance scans again.
 */
package com.zenrivio.shp.fingerprinting;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.router.Device;

import java.util.ArrayList;
import java.util.HashMap;

class Fingerprinter {
    private static Fingerprinter instance = null;

    private Context context = null;
    private WifiManager wifiManager = null;
    /**
     * Read only when a scan starts, through createScanner in the constructor, so a change affects
     * only instances created after reset.
     */
    public static int timeoutSeconds = 60;
    private HashMap<String, ServiceDiscovery.ServiceDevice> devices = null;
    private HashMap<String, SsdpDiscoverer.DeviceInfo> upnpResults = null;

    /**
     * Plain result holder; any field left null means no step produced a value for it.
     */
    public static class FingerprintResult {
        String hostname;
        String os;
        String type;

        @Override
        public String toString() {
            return "HOSTNAME: " + this.hostname + ", OS: " + this.os + ", TYPE: " + this.type;
        }
    }

    /**
     * Does the whole network scan synchronously. A null context skips it and leaves both maps
     * null, which fingerprint tolerates. An InterruptedException is logged, and the maps keep
     * whatever was assigned before it.
     */
    private Fingerprinter(Context context) {
        this.context = context;
        try {
            if (context != null) {
                this.wifiManager = (WifiManager) context.getSystemService("wifi");
            }
            NetworkScanner scanner = createScanner();
            if (scanner != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.devices = scanner.getDevices();
                    Logger.logInfo(this.devices.toString());
                }
                this.upnpResults = scanner.getScanResults();
                Logger.logInfo(this.upnpResults.toString());
            }
        } catch (InterruptedException e) {
            Logger.logInfoException(e);
        }
    }

    /**
     * Lazily creates the instance, so the first caller pays for the blocking scan; the context is
     * used only on that first call and ignored afterwards.
     */
    public static synchronized Fingerprinter getInstance(Context context) {
        Fingerprinter fingerprinter;
        synchronized (Fingerprinter.class) {
            if (instance == null) {
                instance = new Fingerprinter(context);
            }
            fingerprinter = instance;
        }
        return fingerprinter;
    }

    private Enum guessOs(String address) {
        return OsFingerprinter.detectOs(address);
    }

    public static synchronized void reset() {
        synchronized (Fingerprinter.class) {
            instance = null;
        }
    }

    private NetworkScanner createScanner() throws InterruptedException {
        if (context == null) {
            return null;
        }
        return new NetworkScanner(context, wifiManager, timeoutSeconds);
    }

    private String resolveNetbios(String hostaddr) {
        return NetbiosResolver.getInstance().queryNetbios(hostaddr);
    }

    /**
     * Treats a device as already identified when it has a non-blank nickname or a device type
     * other than "generic" (case-insensitive). Identified devices skip the ping, NetBIOS and
     * hostname/manufacturer steps.
     */
    private boolean isDeviceIdentified(Device device) {
        if (device.getNickname() != null && device.getNickname().trim().length() > 0) {
            return true;
        }
        if (!"generic".equalsIgnoreCase(device.getDeviceType().getValue())) {
            return true;
        }
        return false;
    }

    /**
     * Returns null only when the device has no IP address; otherwise it returns a result whose
     * fields may all be null.
     */
    public FingerprintResult fingerprint(Device device) {
        if (TextUtils.isEmpty(device.getIpAddress())) {
            return null;
        }
        Logger.logInfo(" ==== Fingerprinting started ==== ");
        Logger.logInfo(device.toString());
        Enum os;
        String hostname;
        FingerprintResult results = new FingerprintResult();
        boolean deviceIdentified = isDeviceIdentified(device);
        Logger.logInfo("Fingerprinting: isDeviceIdentified=" + deviceIdentified + " device ip" + device.getIpAddress());
        if (!isDeviceIdentified(device)) {
            Logger.logInfo("Fingerprinting: performPing " + device.getIpAddress());
            os = guessOs(device.getIpAddress());
            // Only WINDOWS and LINUX set the OS. Any other value, including ERROR, leaves os unset
            // but still decides the NetBIOS step below.
            if (os != null && os.compareTo(OsFingerprinter.OsType.WINDOWS) == 0) {
                results.os = "windows";
                Logger.logInfo("Looks like it is a window device");
            } else if (os != null && os.compareTo(OsFingerprinter.OsType.LINUX) == 0) {
                results.os = "linux";
                Logger.logInfo("Looks like it is a linux device");
            }
        } else {
            os = null;
        }
        // The service map exists only on Lollipop and later. A match sets the hostname from the
        // advertised service name before the service hints are applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.devices != null) {
            ServiceDiscovery.ServiceDevice dev = (ServiceDiscovery.ServiceDevice) this.devices.get(device.getIpAddress());
            if (dev != null) {
                results.hostname = dev.deviceName;
                results = applyServiceHints(dev.services, results);
            }
        }
        // NetBIOS is tried only for unidentified devices whose OS probe returned a value other
        // than ERROR. A null os, which identified devices always get, skips it.
        if (!(deviceIdentified || os == null || os.compareTo(OsFingerprinter.OsType.ERROR) == 0)) {
            Logger.logInfo("Fingerprinting: performNetbios " + device.getIpAddress());
            hostname = resolveNetbios(device.getIpAddress());
            if (!TextUtils.isEmpty(hostname)) {
                results.hostname = hostname;
                Logger.logInfo("Netbios is running, must be a LAPTOP");
            }
        }
        Logger.logInfo("Fingerprinting isUPNPUploaded " + device.isUpnpUploaded());

        SsdpDiscoverer.DeviceInfo info;
        if (upnpResults != null) {
            info = upnpResults.get(device.getIpAddress());
            if (info != null) {
                // SSDP data overwrites hostname and os only while the device reports it has not
                // been uploaded, and saveXml is handed the description text.
                if (!device.isUpnpUploaded()) {
                    Logger.logInfo("Fingerprinting uploading uPNP for " + device.getIpAddress());
                    results.hostname = info.getDisplayName();
                    results.os = info.getOs();
                    device.saveXml(info.getDescription());
                }
            }
        }

        if (!deviceIdentified) {
            Logger.logInfo("Fingerprinting: hostname and manufacturer check " + device.getIpAddress());
            if (!TextUtils.isEmpty(device.getHostName()) && device.getHostName().startsWith("android-")) {
                Logger.logInfo("Hostname starts with 'android-' must be an Android device");
                results.os = "android";
                results.type = "mobile";
            } else if (!TextUtils.isEmpty(device.getManufacturer()) && device.getManufacturer().toLowerCase().contains("apple")) {
                Logger.logInfo("Looks like it is a Apple device");
                results.type = "mobile";
                results.os = "iOS";
                // Any hostname found by an earlier step (DNS-SD, NetBIOS or SSDP) switches the
                // Apple guess from an iOS mobile to a Mac desktop.
                if (!TextUtils.isEmpty(results.hostname)
                        || !TextUtils.isEmpty(results.type) && results.type.equalsIgnoreCase("desktop")) {
                    Logger.logInfo("Since this device reponded to netbios, it has to be mac desktop");
                    results.os = "Mac OSX";
                    results.type = "desktop";
                }
            }
        }
        Logger.logInfo(" ==== Fingerprinting finished ==== ");
        return results;
    }

    /**
     * Maps DNS-SD service types onto the result in place and returns the same object. The Apple
     * mobile-device service sets iOS mobile and wins over workstation or SSH, which only set the
     * type to desktop. Entries must match exactly, including the leading dot.
     */
    FingerprintResult applyServiceHints(ArrayList<String> services, FingerprintResult device) {
        if (services.contains("._apple-mobdev2._tcp")) {
            device.type = "mobile";
            device.os = "iOS";
        } else if (services.contains("._workstation._tcp") || services.contains("._ssh._tcp")) {
            device.type = "desktop";
        }
        return device;
    }
}
