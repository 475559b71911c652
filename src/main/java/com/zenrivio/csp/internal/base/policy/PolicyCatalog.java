package com.zenrivio.csp.internal.base.policy;

import com.zenrivio.csp.internal.common.EnrollmentMode;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in policy knowledge: the default policy used until a policy has been fetched (and
 * as the base that fetched policies are merged onto), and which app ids belong to the CSP core
 * itself rather than to a point product.
 */
public class PolicyCatalog {

	private static final String DEFAULT_POLICY_ID = "default";

	private static final String DEFAULT_POLICY = "{\"policy_id\":\"" + DEFAULT_POLICY_ID + "\",\"policy_version\":\"0\","
			+ "\"policy_general_settings\":{\"policy_expiry\":\"86400\",\"event_upload_interval\":\"86400\",\"max_nonces\":\"10\"}}";

	private static final List<String> CORE_APPS = Arrays.asList("YOUR_CORE_APP_ID", "YOUR_ANONYMOUS_APP_ID",
			"YOUR_POLICY_APP_ID", "YOUR_ORCHESTRATION_APP_ID", "YOUR_INSTRUMENTATION_APP_ID",
			"e4924ad0-c513-11e3-be43-ef8523d0c858", "00000000-0000-0000-0000-000000000000");

	/**
	 * A new PolicyManager holding the default policy; the same defaults serve every app.
	 */
	public PolicyManager getDefaultPolicy(String appId) {
		PolicyManager manager = new PolicyManager();
		manager.loadFromString(DEFAULT_POLICY);
		return manager;
	}

	public boolean isDefaultPolicy(PolicyManager manager) {
		return manager != null && DEFAULT_POLICY_ID.equals(manager.getPolicyId());
	}

	public boolean isCoreApp(String appId) {
		return CORE_APPS.contains(appId);
	}

	/**
	 * Point products may take the shared "MDC" policy when the server has none of their own.
	 */
	public boolean canFallBackToMdc(String appId) {
		return !isCoreApp(appId);
	}

	/**
	 * Offline enrollment (a locally generated client id, registered later) is open to point
	 * products, which need an id to work at all; the core apps enroll online only.
	 */
	public boolean isEnabled(String appId, EnrollmentMode mode) {
		return mode == EnrollmentMode.OFFLINE_ENROLLMENT && !isCoreApp(appId);
	}
}
