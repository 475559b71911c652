/*
 * Builds a map of device and network attributes requested by a server policy. collectParams loads
 * the named policy through the PolicyClient made by createContextSession and splits its
 * comma-separated key types and FT params settings into one list. extractKeyNames maps each entry
 * to its last dot-separated segment, and getFieldValue turns each segment into a value, mostly
 * through DeviceUtils2, with ShpIdResolver and SharedCidStore supplying router, device and shared
 * ids. Results are keyed by the full policy entry, and values that are empty or "NA" are left out.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.common.CacheMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FtParamCollector {

    private static final String logTag = "m";

    /**
     * Maps each full policy entry to the text after its last dot, so "device.os.locale" becomes
     * "locale" and a dotless "locale" maps to itself. Entries that StringUtils.isNotEmpty rejects
     * are skipped, and duplicate entries collapse into one key. Because split drops trailing empty
     * pieces, "a.b." also yields "b".
     */
    private HashMap<String, String> extractKeyNames(List<String> keyList) {

        HashMap<String, String> keyMap = new HashMap<>();
        for (String keyName : keyList) {
            if (!StringUtils.isNotEmpty(keyName)) {
                continue;
            }

            String[] keyNameVals = keyName.split("\\.");
            String key = keyNameVals[keyNameVals.length - 1];

            if (StringUtils.isNotEmpty(key)) {
                keyMap.put(keyName, key);
            }
        }

        return keyMap;
    }

    /**
     * Resolves one short field name to a string value, mostly by reading one device, network,
     * storage or app property. Names with no case, and several listed names, produce "NA", which
     * collectParams treats as absent and drops. machine_status yields the constant "1", which is
     * kept. The r_id and d_id cases build a ShpIdResolver and may start its stored, rate-limited
     * remote lookup.
     */
    private String getFieldValue(Context context, String fieldName) {
        String param = null;
        switch (fieldName) {
            case "utcdiff_seconds":
                param = DeviceUtils2.getTimeZoneOffset();
                break;
            case "proc_type":
                param = DeviceUtils2.getCpuModel();
                break;
            case "proc_nums":
                param = DeviceUtils2.getCpuCount();
                break;
            case "locale":
                param = DeviceUtils2.getLocale();
                break;
            case "os_build_num":
                param = DeviceUtils2.getPatchVersion();
                break;
            case "timezone":
                param = DeviceUtils2.getTimeZoneName();
                break;
            case "package_id":
                param = DeviceUtils2.getPackageName(context);
                break;
            case "sw_id":
                param = DeviceUtils2.getInstallId(context);
                break;
            case "os_minor_ver":
                param = DeviceUtils2.getMinorVersion();
                break;
            case "os_major_ver":
                param = DeviceUtils2.getMajorVersion();
                break;
            case "hw_id":
                param = DeviceUtils2.getOrCreateDeviceId(context);
                break;
            case "mac_address_v2":
                param = DeviceUtils2.getMacAddressId(context);
                break;
            case "machine_name":
                param = DeviceUtils2.getHostName();
                break;
            case "oem_model":
                param = DeviceUtils2.getDeviceModel();
                break;
            case "location": {
                param = DeviceUtils2.getLocation(context);
                break;
            }

            case "country_code":
                param = DeviceUtils2.getCountry();
                break;
            case "fips_code":
                param = DeviceUtils2.getCountry();
                break;
            case "oem_manufacturer":
                param = DeviceUtils2.getManufacturer();
                break;
            case "shared_cid":
                param = getSharedCids(context);
                break;
            case "dev_type":
            case "pc_system_type":
                param = DeviceUtils2.getDeviceType(context);
                break;
            case "machine_status":
                //Need to be implemented
                param = "1";
                break;
            case "service_pack":
                //Need to be implemented
                param = "NA";
                break;
            case "svc_pack_ver":
                //Need to be implemented
                param = "NA";
                break;
            case "resolution":
                param = DeviceUtils2.getScreenResolution(context);
                break;
            case "screen_size":
                param = DeviceUtils2.getScreenDiagonalInches(context);
                break;
            // The connection type comes from the type that getNetworkDetails reports, converted
            // with toString.
            case "connection_type": {
                param = DeviceUtils2.getNetworkDetails(context).getType().toString();
            }
            break;
            case "mcc_mnc":
                param = DeviceUtils2.getMccMnc(context);
                break;
            case "os_telco":
                param = DeviceUtils2.getNetworkOperatorName(context);
                break;
            case "is_cdma":
                param = String.valueOf(DeviceUtils2.isCdmaPhone(context));
                break;
            case "is_tablet":
                param = DeviceUtils2.isTablet(context) ? "1" : "0";
                break;
            case "imei":
                param = DeviceUtils2.getHashedDeviceId(context);
                break;
            case "android_id":
                param = DeviceUtils2.getAndroidId(context);
                break;
            case "bios_serial_num":
                param = DeviceUtils2.getUnsupportedImei();
                break;
            // The two available-space figures are combined with + and the result is turned into a
            // string through StringBuilder. total_hd_space below does the same with the total
            // figures.
            case "free_hd_space": {
                param = new StringBuilder().append(
                        DeviceUtils2.getDataAvailableSpace() + DeviceUtils2.getExternalAvailableSpace()).append(
                        "").toString();
                break;
            }

            case "total_hd_space": {
                param = new StringBuilder().append(DeviceUtils2.getDataTotalSpace() + DeviceUtils2.getExternalStorageTotalSpace())
                        .append("").toString();
                break;
            }

            case "physical_mem":
                param = DeviceUtils2.getExternalTotalSpace();
                break;
            case "os":
                param = DeviceUtils2.getPlatform();
                break;
            case "battery_status":
                param = DeviceUtils2.getBatteryStatus(context);
                break;
            case "battery_level":
                param = String.valueOf(DeviceUtils2.getBatteryLevel(context));
                break;
            case "avl_physical_mem":
                param = DeviceUtils2.getExternalAvailableSpaceMb();
                break;
            case "activated":
                //Need to be implemented
                param = "NA";
                break;
            case "protection_status":
                //Need to be implemented
                param = "NA";
                break;
            case "browser_detail":
                param = DeviceUtils2.getInstalledBrowsers(context);
                break;
            case "anti_malware_provider":
                param = "NA";
                break;
            case "bios_ver":
                param = DeviceUtils2.getUnsupportedSerial();
                break;
            case "proc_level":
                param = DeviceUtils2.getUnsupportedMac();
                break;
            case "chassis_type":
                param = DeviceUtils2.getUnsupportedDeviceName();
                break;
            case "default_browser":
                param = DeviceUtils2.getDefaultBrowser(context);
                break;
            case "ip_address":
                param = DeviceUtils2.getLocalIpAddresses();
                break;
            case "ad_id":
                param = DeviceUtils2.getAdvertisingId(context);
                break;
            case "loc_enabled":
                param = DeviceUtils2.getGpsState(context);
                break;
            case "data_restriction":
                param = DeviceUtils2.getBackgroundDataState(context);
                break;
            case "acc_svc":
                param = DeviceUtils2.getAccessibilityServiceState(context);
                break;
            // Both r_id and d_id derive a network id from the current network details, so ids are
            // looked up per network. A result of "NA" is dropped later.
            case "r_id":
                param = new ShpIdResolver(context).getRouterId(DeviceUtils2.getNetworkDetails(context).buildNetworkId());
                break;
            case "d_id":
                param = new ShpIdResolver(context).getDeviceId(DeviceUtils2.getNetworkDetails(context).buildNetworkId());
                break;

            default:
                param = "NA";
        }
        return param;
    }

    /**
     * Returns the stored shared ids joined with commas, in the newest-first order that
     * SharedCidStore produces, for example "c2,c1". A null join result becomes an empty string,
     * which collectParams then omits.
     */
    String getSharedCids(Context context) {
        String sharedCids = StringUtils.joinList(new SharedCidStore(context).getSharedCids(), ",");
        return sharedCids == null ? "" : sharedCids;
    }

    /**
     * Returns the collected parameters, or null when the policy yields no entries or any step
     * throws, including a failure to read the policy settings. Callers must tell null apart from
     * an empty map, which results when every value is empty or "NA".
     */
    public HashMap<String, String> collectParams(Context context, String policyName) {
        HashMap<String, String> finalParams = new HashMap<>();
        List<String> finalParamsList = new ArrayList<>();
        String[] keyTypeParams = null;
        String[] ftParams = null;

        // The policy is requested in the cacheServerThenDefault mode, through a client whose
        // parent is the contextenroll model.
        PolicyClient policyClient = createContextSession(context);
        PolicyResult result = policyClient.getSerializedPolicy(policyName, CacheMode.cacheServerThenDefault);
        try {
            String keyTypes = result.getPolicy().getSettings().getKeyTypes();
            String ftParam = result.getPolicy().getSettings().getFtParams();

            // A missing setting becomes an empty array. A present but empty string still splits
            // into one empty entry, which extractKeyNames later discards.
            if (keyTypes != null) {
                keyTypeParams = keyTypes.split(",");
            } else {
                keyTypeParams = new String[0];
            }

            if (ftParam != null) {
                ftParams = ftParam.split(",");
            } else {
                ftParams = new String[0];
            }

            // Key types come first and FT params follow. The ArrayList wraps the fixed-size
            // Arrays.asList view so that addAll can grow it.
            finalParamsList = new ArrayList<>(Arrays.asList(keyTypeParams));
            finalParamsList.addAll(Arrays.asList(ftParams));


            // Reached when neither setting contributes an entry, for example when both are null. A
            // setting made only of commas also counts, since split turns it into an empty array.
            if (finalParamsList.isEmpty()) {
                LogHub.error(logTag, "FT Policy cannot be empty");
                return null;
            }

            HashMap<String, String> keyList = extractKeyNames(finalParamsList);

            String keyName;
            // Iteration follows HashMap order. The containsKey check looks up the short name among
            // the full entries already stored. It only reuses a value when a dotless entry such as
            // "locale" was stored before an entry like "x.locale". In every other case
            // getFieldValue is called for the entry.
            for (String ftp : keyList.keySet()) {
                keyName = keyList.get(ftp);
                if (finalParams.containsKey(keyName)) {
                    finalParams.put(ftp, finalParams.get(keyName));
                } else {
                    String param = getFieldValue(context, keyName);
                    // Values that are empty, or equal to "NA" in any letter case, are skipped. The
                    // entry is then absent from the result rather than present with a placeholder.
                    if (StringUtils.isNotEmpty(param) && !"NA".equalsIgnoreCase(param)) {
                        finalParams.put(ftp, getFieldValue(context, keyName));
                    }
                }
            }
        } catch (Exception e) {
            LogHub.error(logTag, "Exception while getting policy to collect ftParams :" + e.getMessage());
            return null;
        }

        return finalParams;
    }

    /**
     * Creates the PolicyClient used for the policy lookup, passing true to its constructor. A
     * BaseModel named "contextenroll" is attached as its parent before any request is made.
     */
    public PolicyClient createContextSession(Context context) {
        PolicyClient policyClient = new PolicyClient(context, true);
        BaseModel object = new BaseModel();
        object.setName("contextenroll");
        policyClient.setParent(object);
        return policyClient;
    }
}
