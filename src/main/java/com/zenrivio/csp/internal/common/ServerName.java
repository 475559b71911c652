/*
 * Names that identify backend services. toString returns the mapped string rather than the
 * constant name, so SERVER_POLICY prints "CSP_Policy" and SERVER_DISCOVERY prints "Discovery".
 * Some names carry a CSP_ prefix and some do not, so callers need the mapped value and not the
 * constant name.
 */
package com.zenrivio.csp.internal.common;

/**
 * 
 * enum List all Services names
 */
public enum ServerName {
	SERVER_COMMAND_TRACKER("CSP_CommandTracker"), SERVER_DISCOVERY(
			"Discovery"), SERVER_ENROLLMENT(
			"CSP_Enrollment"), SERVER_GLOBAL_SERVICE(
			"CSP_GNS"), SERVER_LIGHT_STREAMER(
			"LightStreamer"), SERVER_LIGHT_STREAMER_LOCATOR(
			"CSP_LNS"), SERVER_LOCAL_SERVICE(
			"LocalService"), SERVER_POLICY(
			"CSP_Policy"), SERVER_CUSTOM_POLICY(
							"CSP_Custom_Policy"), SERVER_POLICY_ORCHESTRATION(
									"CSP_Policy_Orch"), SERVER_DATA_ANALYTICS(
			"CSP_DataAnalytics"), SERVER_DATA_ANALYTICS_FLUME(
			"CSP_GenAnalytics"), SERVER_BASIC_ENROLLMENT(
			"CSP_Basic_Enroll"), SERVER_CONTEXT_ENROLLMENT(
			"CSP_Context_Enroll"), SERVER_MSG(
			"CSP_MSG"), SERVER_SHP_ROUTER("CSP_SHP_RouterApi");

	/**
	 * Holds the mapped string that toString returns; its access is package-level.
	 */
	String name;

	ServerName(String value) {
		this.name = value;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
