/*
 * Request parameters for one custom policy: the device and app data sent as the fetch request
 * body, plus the category read from that data's additional info.
 */
package com.zenrivio.csp.internal.base.custompolicy;

import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyData;

public class CustomPolicyRequest {
	
	private String category;
	private PolicyData policy;
	private static final String TAG="e";

	public String getCategory() {
		return category;
	}

	public void setPolicy(PolicyData policy) {
		this.policy = policy;
	}

	/**
	 * Compares only the policy data, not the category, and returns false when this object has no
	 * policy or params is null.
	 */
	public boolean isSameAs(CustomPolicyRequest params) {
		boolean success = false;
		if ((policy != null) && (params != null)) {
			success = policy.isSameAs(params.policy);
		}
		return success;
	}

	/**
	 * Succeeds only if the parsed data has a category entry, which the fetcher adds when it builds
	 * the additional info itself; a parse error also clears policy.
	 */
	public boolean loadFromJson(String xml) {
		boolean success = false;
		try {

			policy = new PolicyData();
			policy.load(xml);
			if ((policy.getAdditionalInfo() != null) && (policy.getAdditionalInfo().containsKey("category"))) {
				category=policy.getAdditionalInfo().get("category");
				success = true;
	            } else {
	            	LogHub.error(TAG, "Category is not present");
	            }
		} catch (Exception e) {
			LogHub.error(TAG, "Exception in load :" + e.getMessage());
			policy = null;
		}

		return success;
	}
	public PolicyData getPolicy() {
		return policy;
	}

    /**
     * Returns null when there is no policy or serialization throws.
     */
    public String toJson() {

    	String policyXML = null;
        try {
            if (policy != null) {
            	policyXML = policy.toJson();
            }
        } catch (Exception ex) {
        	LogHub.error(TAG, "Exception in toJSON" + ex.getMessage());
        }

        return policyXML;
    }
}
