/*
 * Holds the app id and category that identify one stored custom policy. It is filled only by
 * parsing a JSON string in loadFromJson, so an instance is meaningful only after that call returns
 * true.
 */
package com.zenrivio.csp.internal.base.custompolicy;

import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

/**
 * This is the class for key for policy in database
 *
 */

public class CustomPolicyKey{

    private String appId;
    private String category;
    private static final String  TAG = "c";

    public String getAppId(){
        return appId;
    }

    public boolean loadFromJson(String xml) {
        boolean success = false;
        // The parser comes from newJsonReader, which a subclass can override to supply its own
        // JsonWrapper.
        JsonWrapper jsonWrapper = newJsonReader();
        try {
            jsonWrapper.loadJson(xml, false);
            appId = jsonWrapper.extractString("appid", true, false,false);
            // appId is assigned before this check, so a rejected value stays readable through
            // getAppId even though the method returns false.
            if (!CspSetup.isValidName(appId)) {
                LogHub.error(TAG, "App Id length greater than 64 in load()");
                return false;
            }

            category = jsonWrapper.extractString("category", true, false,false);

            success = true;
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in loadFromJson :" + e.getMessage());
        }

        return success;
    }

    public String getCategory() {
        return category;
    }

    public JsonWrapper newJsonReader() {
        return new JsonWrapper();
    }
}
