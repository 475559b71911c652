/*
 * Accepts JSON of string pairs only when it loads and extracts and every key and value is non-null
 * and at most 256 characters; any exception gives false, and an empty map gives true.
 */
package com.zenrivio.csp.internal.base.ppinfo;

import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;
import java.util.Map;

public class PpInfoValidator {
    private HashMap<String , String> map;

    public boolean validate(String jsonPpInfo){
        JsonWrapper json = new JsonWrapper();
        try {
            json.loadJson(jsonPpInfo , false);
            map = json.extractAllStrings();

            for (Map.Entry<String, String> entrySet : map.entrySet()) {
                String key = entrySet.getKey();
                String value = entrySet.getValue();
                // E.g. a 256-character value passes, a 257-character one fails.
                if (key == null || (value == null || key.length() > 256 || value.length() > 256) ) {
                    return false;
                }
            }
        } catch (Exception e) {
            LogHub.error("CspPPInfoSerializer", "Exception in load :" +e.getMessage());
            return false;
        }
        return true;
    }
}
