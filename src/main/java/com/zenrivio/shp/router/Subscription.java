/*
 * Holds the feature flags of one router's subscription and the time they expire. parseResponse
 * reads the "featureSets" object and "ttl_secs". refreshIfExpired loads the cached copy, fetches a
 * new one through ApiRequest only when it has expired, and caches the result. RouterManager sets
 * expiresAt to 0 in clearSubscriptionCache, and CardList reads isParentalControlSubscribed to
 * filter cards.
 */
package com.zenrivio.shp.router;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.ShpUrls;

public final class Subscription extends ApiRequest {
    private boolean parentalControl;
    private boolean internetBooster;
    private boolean coppa;
    private boolean avFingerprinting;
    private boolean softReset;
    private boolean inboundSecurity;
    private boolean vulScan;
    private boolean voiceCommand;
    private boolean voiceGoogle;
    private boolean homeAway;
    private boolean mobileFp;
    private boolean deviceBlock;
    private boolean deviceExclusion;
    /**
     * Absolute expiry in milliseconds; it is package-private so that RouterManager can set it to
     * 0.
     */
    long expiresAt;
    static Subscription instance ;
    Subscription(String profileID)
    {
        profileId = profileID;
    }

    @Override
    protected void parseResponse(JSONObject response) throws JSONException {
    	// A missing "featureSets" object makes getJSONObject throw JSONException, and each flag
    	// missing from it is false.
    	if (response != null) {
            JSONObject featureSets = response.getJSONObject("featureSets");
            internetBooster = featureSets.optBoolean("internetBooster", false);
            coppa = featureSets.optBoolean("coppa", false);
            parentalControl = featureSets.optBoolean("parentalControl", false);
            avFingerprinting = featureSets.optBoolean("avFingerprinting", false);
            softReset = featureSets.optBoolean("softReset", false);
            inboundSecurity = featureSets.optBoolean("inboundSecurity", false);
            vulScan = featureSets.optBoolean("vulScan", false);
            voiceCommand = featureSets.optBoolean("voiceCommand", false);
            voiceGoogle = featureSets.optBoolean("voiceGoogle", false);
            homeAway = featureSets.optBoolean("homeAway", false);
            mobileFp = featureSets.optBoolean("mobileFp", false);
            deviceBlock = featureSets.optBoolean("deviceBlock", false);
            deviceExclusion = featureSets.optBoolean("deviceExclusion", false);
            // "ttl_secs" is read as a string and parsed as seconds; for example, "3600" gives now
            // + 3,600,000 ms. A missing key yields "", and parseInt then throws
            // NumberFormatException after the flags above have already been set.
            String ttl = response.optString("ttl_secs");
            expiresAt = System.currentTimeMillis() + (Integer.parseInt(ttl) * 1000);
        }        
    }

    public boolean isParentalControlSubscribed() {

        return parentalControl;
    }

    @Override
    protected JSONObject buildBody() {
        return null;
    }

    @Override
    protected String getUrl() {
        return ShpUrls.SUBSCRIPTION;
    }

    void refreshIfExpired(final ResultListener listener) {
        // The cached response is loaded first so that expiresAt reflects it. A negative remaining
        // time triggers a fetch, whose response is cached before success is reported; otherwise
        // success is reported at once without a request.
        loadFromCache("cached_subscription");
        long now = System.currentTimeMillis();
        long ttl = expiresAt - now;

        if (ttl < 0) {
            super.fetch(new ResultListener() {
                @Override
                public void onSuccess() {
                    cacheResponse("cached_subscription");
                    notifySuccess(listener);
                }

                @Override
                public void onFailure(SdkException exception) {
                    notifyFailure(listener, exception);
                }
            });
        } else {
            notifySuccess(listener);
        }
    }

    public boolean isInboundSecurity() {
        return inboundSecurity;
    }

    public boolean isAvFingerprinting() {
        return avFingerprinting;
    }

    public boolean isSoftReset() {
        return softReset;
    }

    public boolean isVulScan() {
        return vulScan;
    }

    public boolean isVoiceCommand() {
        return voiceCommand;
    }

    public boolean isVoiceGoogle() {
        return voiceGoogle;
    }

    public boolean isHomeAway() {
        return homeAway;
    }

    public boolean isMobileFp() {
        return mobileFp;
    }

    public boolean isDeviceBlock() {
        return deviceBlock;
    }

    public boolean isDeviceExclusion() {
        return deviceExclusion;
    }
}
