/*
 * Looks up a router id and a device id for the current network from a remote ids file and keeps
 * them in a CdcPropertyStore. getRouterId and getDeviceId return a stored value when one exists.
 * Otherwise they call fetchShpIds, which limits how often each network id is tried, fetches the
 * file through fetchRouterIds and parses it with parseIdsFile. The router id is stored per network
 * id, while the device id is stored under one fixed key. Both getters return "NA" when no id is
 * available.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscovery;
import com.zenrivio.csp.internal.base.error.ErrorDetail;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.http.HttpResponse;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.common.ServerName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShpIdResolver {

    private Context context;
    private static final String logTag = "r";

    public ShpIdResolver(Context context) {
        this.context = context;
    }

    /**
     * Plain pair of the ids from one fetch. Either may be null when the file lacked it or it
     * failed validation.
     */
    class RouterDeviceIds {
        private String routerId;
        private String deviceId;

        public RouterDeviceIds(String routerId, String deviceId) {
            this.routerId = routerId;
            this.deviceId = deviceId;
        }

        public String getRouterId() {
            return routerId;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }

    /**
     * Returns null for a null network id, or when the last attempt for this network is under
     * 259200 seconds (three days) old. It also returns null when the fetch or parse yields
     * nothing. The attempt time is saved right after the fetch and before parsing, so a failed or
     * empty response also blocks further attempts for three days. An unparseable saved time is
     * logged and ignored.
     */
    private RouterDeviceIds fetchShpIds(String networkId, CdcPropertyStore cdcPropertyStore) {

        if (networkId == null) {
            return null;
        }

        //Check if SHP's IDs can be fetched again
        String lastSHPDataCollectionTime = cdcPropertyStore.getProperty(networkId +
                "shp_data_collection_time");

        if (StringUtils.isNotEmpty(lastSHPDataCollectionTime)) {
            try {
                //Allow collection every 3 days
                long applicableSHPDataCollectionTime = Long.parseLong(lastSHPDataCollectionTime) + 3 * 24 * 60 * 60;

                if (applicableSHPDataCollectionTime > DeviceUtils2.getUnixTime()) {
                    return null;
                }
            } catch (NumberFormatException e) {
                LogHub.error(logTag, "Exception in canFetchSHPContextData" + e.getMessage());
            }
        }

        //SHP Ids cannot be fetched from cdc hence trying to fetch again
        String routerIdsFileContents = fetchRouterIds();

        // Updating that it has been attempted to fetch the router and device id
        cdcPropertyStore.setProperty(
                networkId + "shp_data_collection_time",
                String.valueOf(DeviceUtils2.getUnixTime())
        );

        // Verifying whether we could fetch the router id and device ids
        if (StringUtils.isNotEmpty(routerIdsFileContents)) {
            HashMap<String, String> routerDevicesMap = parseIdsFile(routerIdsFileContents);

            if (routerDevicesMap != null) {
                String routerId = null;
                String deviceId = null;

                //Check if router id is received
                String routerIdFromFile = routerDevicesMap.get("router_id");
                if (StringUtils.isNotEmpty(routerIdFromFile)) {
                    routerId = routerIdFromFile;

                    //Storing the shp's router id in cdcstore
                    cdcPropertyStore.setProperty(
                            networkId + "shp_router_id",
                            routerId
                    );
                }

                //Check if device id is received
                String deviceIdFromFile = routerDevicesMap.get("device_id");
                // A device id is accepted and stored only when it is longer than the nine
                // characters of "11-22-bb-".
                if (StringUtils.isNotEmpty(deviceIdFromFile)
                        && deviceIdFromFile.length() > "11-22-bb-".length()) {
                    deviceId = deviceIdFromFile;

                    //Storing the shp's device id in cdcstore
                    cdcPropertyStore.setProperty(
                            "shp_device_id",
                            deviceId
                    );
                }

                // Both found ids are stored before returning. A following call for the other id
                // therefore reads it from the store instead of hitting the three-day limit.
                return new RouterDeviceIds(routerId, deviceId);
            }
        }
        return null;
    }

    /**
     * Tries the URLs from service discovery in order, skipping null, empty or "null" entries, and
     * returns the body of the first response received. Later URLs are not tried once a response
     * arrives. An ErrorDetail from any request ends the loop and yields null, as does an empty URL
     * list.
     */
    private String fetchRouterIds() {
        //Call SD service to get the URL for shp webserver
        ServiceDiscovery serviceDiscovery = new ServiceDiscovery(context);
        ArrayList<String> urlString =
                serviceDiscovery.getServiceUrls(
                        "YOUR_APP_ID",
                        "get", ServerName.SERVER_SHP_ROUTER.toString()
                );

        if (urlString == null || urlString.isEmpty()) {
            return null;
        }

        CspHttpClient cspHttpClient = new CspHttpClient(
                context,
                "YOUR_APP_ID",
                ServerName.SERVER_SHP_ROUTER.toString());

        try {
            for (String urlIterator : urlString) {
                //Calling SHP's end point to fetch ids
                if (urlIterator != null &&
                        !urlIterator.isEmpty() &&
                        !urlIterator.equalsIgnoreCase("null")) {
                    HttpResponse response = cspHttpClient.get(
                            urlIterator + "/ids.js",
                            "YOUR_APP_ID");
                    if (response != null) {
                        return response.getBody();
                    }
                }
            }
        } catch (ErrorDetail errorDetail) {
            LogHub.error(logTag, errorDetail.getMessage());
        }
        return null;
    }

    /**
     * Always returns a map with both keys. Each is set to the text between the quotes after key =
     * " (matched case-insensitively, with exactly one space on each side), or left null when
     * absent. For router_id = "r1" the value is "r1". Only values are replaced during iteration,
     * which the entry set permits.
     */
    private HashMap<String, String> parseIdsFile(String idsFileContents) {
        HashMap<String, String> routerDevicesMap = new HashMap<>();
        routerDevicesMap.put("router_id", null);
        routerDevicesMap.put("device_id", null);

        for (Map.Entry<String, String> items : routerDevicesMap.entrySet()) {
            Matcher m = Pattern.compile("(?<=" + items.getKey() + " = \").*?(?=\")", Pattern.CASE_INSENSITIVE).matcher(idsFileContents);
            if (m.find()) {
                items.setValue(m.group(0));
            }
        }
        return routerDevicesMap;
    }

    /**
     * With a null networkId the store key becomes "nullshp_router_id" and fetchShpIds returns
     * null. The result is then "NA" unless that key already holds a value.
     */
    public String getRouterId(String networkId) {

        CdcPropertyStore cdcPropertyStore = new CdcPropertyStore(this.context);
        String routerId = cdcPropertyStore.getProperty(networkId + "shp_router_id");

        //SHP's Router Id exists in the cdc storage
        if (StringUtils.isNotEmpty(routerId)) {
            return routerId;
        }

        // SHP's Router Id need to be fetched again
        RouterDeviceIds shpIds =
                fetchShpIds(networkId, cdcPropertyStore);

        if (shpIds != null && StringUtils.isNotEmpty(shpIds.getRouterId())) {
            return shpIds.getRouterId();
        }

        return "NA";
    }

    /**
     * The device id is read from the single shp_device_id key, so a value stored under one network
     * is returned on any network. networkId only matters when a fetch is needed.
     */
    public String getDeviceId(String networkId) {

        CdcPropertyStore cdcPropertyStore = new CdcPropertyStore(this.context);
        String deviceId = cdcPropertyStore.getProperty("shp_device_id");

        //SHP's Device Id exists in the cdc storage
        if (StringUtils.isNotEmpty(deviceId)) {
            return deviceId;
        }

        //SHP's Device Id need to be fetched again
        RouterDeviceIds shpIds =
                fetchShpIds(networkId, cdcPropertyStore);

        if (shpIds != null && StringUtils.isNotEmpty(shpIds.getDeviceId())) {
            return shpIds.getDeviceId();
        }

        return "NA";
    }
}
