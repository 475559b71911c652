package com.zenrivio.csp.internal.base.policy;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.common.CacheMode;

import java.util.concurrent.ConcurrentHashMap;

public class PolicyUtils {
    private static final String TAG = "i";

    /** Utility function to get 'expiry' duration for policy identified by appId */

    public static long getExpiry( Context context, String appId, BaseModel parent ){
        PolicyClient policyClient = new PolicyClient(context, false, true);
        policyClient.setParent( parent );
        // With cacheThenDefault, a result can still lack a manager, which is handled below.
        PolicyResult pResult = policyClient.getSerializedPolicy(appId, CacheMode.cacheThenDefault);

        PolicyManager policy = null;

        if( pResult != null ) {
            policy = pResult.getPolicy();
        }

        // The default catalog always supplies a policy here, so an expiry is returned even when
        // nothing was ever stored.
        if ( policy == null ) {
            // No cached policy, create a default one in memory
            PolicyCatalog pc = new PolicyCatalog();
            policy = pc.getDefaultPolicy(appId);
        }

        return ( policy.getSettings().getExpiryTime() );
    }

    /**
     * Never returns null: null or empty input gives an empty map. Example: "a|3,b|x,c,a|5" gives
     * {a=5, b=0}. "c" is skipped, and the later "a" overwrites the earlier one.
     */
    public static ConcurrentHashMap<String, Integer> parseCountMap(String stringToParse) {
        ConcurrentHashMap<String, Integer> processedMap = new ConcurrentHashMap<String, Integer>();
        if (stringToParse == null)
            return processedMap;

        if (stringToParse.isEmpty())
            return processedMap;
        // Entries are of the form id|count, separated by commas
        String[] appDetails = stringToParse.split(",");
        for (String appDetail : appDetails) {
            // The separator is | and it being special character for java
            // regular expression we have to escape it with \\
            String[] appInfo = appDetail.split("\\|");
            // Entries with a different number of parts are dropped, such as "a|1|2". "a|" also
            // counts, since split drops the trailing empty part and leaves one element, while "|5"
            // is kept under the empty key.
            if (appInfo.length == 2) {
                String appId = appInfo[0];
                Integer counter = 0;
                try {
                    counter = Integer.valueOf(appInfo[1]);
                } catch (NumberFormatException ex) {
                    // A count that is not a valid int, including one too large for int, is stored
                    // as 0 rather than dropping the id.
                    counter = 0;
                    LogHub.error(
                            TAG,
                            "Number format exception in parsePolicyElementForAppAndFillMap :"
                                    + ex.getMessage());
                }
                processedMap.put(appId, counter);
            }
        }
        return processedMap;
    }
}
