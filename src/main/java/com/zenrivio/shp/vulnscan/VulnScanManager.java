package com.zenrivio.shp.vulnscan;

import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.ShpUrls;
import com.zenrivio.shp.router.ApiRequest;
import com.zenrivio.shp.router.Device;
import com.zenrivio.shp.router.RouterConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of a router's last vulnerability scan, as the cloud reports it.
 */
public class VulnScanManager extends ApiRequest {
    private final RouterConfig router;
    /** The names of the weaknesses the last scan found, by device id. */
    private final Map<String, List<String>> vulnerabilities = new HashMap<>();

    public VulnScanManager(RouterConfig router) {
        this.router = router;
        profileId = router.getRouterId();
    }

    /**
     * Reads the last scan's result into the router's listed devices (vulnerable or not), then
     * reloads the router's security score, which the scan changes. Needs the vulnerability-scan
     * subscription (10004).
     */
    public void refreshResults(final ResultListener listener) {
        if (!ensureInitialized(listener)) return;
        if (!router.getSubscription().isVulScan()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
            return;
        }
        fetch(new ResultListener() {
            @Override
            public void onSuccess() {
                router.getSecurityScore().load(listener);
            }

            @Override
            public void onFailure(SdkException e) {
                notifyFailure(listener, e);
            }
        });
    }

    /** What the last scan read by refreshResults found on the device (empty if nothing). */
    public List<String> getVulnerabilities(String deviceId) {
        List<String> found = vulnerabilities.get(deviceId);
        return found != null ? found : new ArrayList<String>();
    }

    /**
     * "devices": [{"id", "is_vulnerable", "vulnerabilities": [name]}]; devices not listed by the
     * router are skipped.
     */
    @Override
    protected void parseResponse(JSONObject response) {
        JSONArray devices = response.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject item = devices.optJSONObject(i);
            Device device = item == null ? null : router.getDeviceList().findById(item.optString("id"));
            if (device != null) {
                device.setVulnerable(item.optBoolean("is_vulnerable"));
                List<String> names = new ArrayList<>();
                JSONArray found = item.optJSONArray("vulnerabilities");
                for (int j = 0; found != null && j < found.length(); j++) {
                    names.add(found.optString(j));
                }
                vulnerabilities.put(device.getId(), names);
            }
        }
    }

    @Override
    protected JSONObject buildBody() {
        return null;
    }

    @Override
    protected String getUrl() {
        return ShpUrls.VULN_SCAN_RESULT_URL;
    }
}
