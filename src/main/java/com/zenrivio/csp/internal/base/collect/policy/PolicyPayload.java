/*
 * Combines a ParamPolicy under "PP" and a StatusInfo under "sdk" into one JSON payload.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import org.json.JSONObject;

class PolicyPayload {

    private ParamPolicy privacyPolicy;
    private StatusInfo sdkStatus;

    /**
     * An unset part is replaced by a fresh empty object, so toJson emits both keys even when
     * nothing was set.
     */
    public ParamPolicy getPrivacyPolicy() {
        return (privacyPolicy == null) ? new ParamPolicy() : privacyPolicy;
    }

    public void setPrivacyPolicy(ParamPolicy privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    public void setSdkStatus(StatusInfo sdkStatus) {
        this.sdkStatus = sdkStatus;
    }

    public StatusInfo getSdkStatus() {
        return (sdkStatus == null) ? new StatusInfo() : sdkStatus;
    }

    public JSONObject toJson() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("PP", getPrivacyPolicy().toJson());
            payload.put("sdk", getSdkStatus().toJson());
        } catch (Exception ignore) {
        }
        return payload;
    }
}
