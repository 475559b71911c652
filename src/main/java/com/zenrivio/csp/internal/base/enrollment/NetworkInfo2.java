/*
 * Describes one network by gateway MAC, router MAC, SSID and type. The getters turn null into ""
 * or UNKNOWN, so an id built from them never contains "null". NetworkInfoStore uses buildNetworkId
 * as the row key and parseType to turn a stored code back into a type.
 */
package com.zenrivio.csp.internal.base.enrollment;

import com.zenrivio.csp.internal.common.NetworkType;

/** @exclude */
public class NetworkInfo2 {

	/**
	 * Matches the code exactly and case-sensitively against each type's code string; any other
	 * code gives UNKNOWN. A null code throws NullPointerException from compareTo.
	 */
	public static NetworkType parseType(String code) {
		if (code.compareTo(NetworkType.WIFI.getCodeString()) == 0)
			return NetworkType.WIFI;
		else if (code.compareTo(NetworkType.LAN.getCodeString()) == 0)
			return NetworkType.LAN;
		else if (code.compareTo(NetworkType.BLUETOOTH.getCodeString()) == 0)
			return NetworkType.BLUETOOTH;
		else if (code.compareTo(NetworkType.DIRECT.getCodeString()) == 0)
			return NetworkType.DIRECT;
		return NetworkType.UNKNOWN;
	}

	/**
	 *  Builds the network id from the gateway MAC (the type code for direct connections), router MAC and SSID.
	 * @return Network ID
	 */
	public String buildNetworkId() {
	    // For example, gateway "aa", router "bb" and SSID "home" on a non-direct type give
	    // "aa,bb,home". For DIRECT, the type's code string takes the gateway MAC's place. The raw
	    // field is tested here, so a null type counts as not DIRECT.
	    return (type == NetworkType.DIRECT ? type.getCodeString() : getGatewayMac()) + "," + getRouterMac() + "," + getSsid();
	}

	/** @exclude */
	public void setType(NetworkType type) {
		this.type = type;
	}
	
	/** @exclude */
	public String getGatewayMac() {
		if (gatewayMac == null)
			return "";
		return gatewayMac;
	}

	/** @exclude
	 * 
	 * @param networkId
	 */
	public void setNetworkId(String networkId) {
	    this.networkId = networkId;
	}
	
	/** @exclude */
	public String getSsid() {
		if (ssid == null)
			return "";
		return ssid;
	}
	/** @exclude */
	public void setGatewayMac(String gatewayMac) {
		this.gatewayMac = gatewayMac;
	}

	/** @exclude */
	public void setGatewayIp(String gatewayIp) {
		this.gatewayIp = gatewayIp;
	}
	
	/** @exclude */
	public String getRouterMac() {
		if (routerMac == null)
			return "";
		return routerMac;
	}
	
	/** @exclude */
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	
	/** @exclude */
	public NetworkType getType() {
		// Because of this, callers such as storeNetwork can call getCodeString() without a null
		// check.
		if (type == null)
			return NetworkType.UNKNOWN;
		return type;
	}
	
	/** @exclude */
	public void setRouterMac(String routerMac) {
		this.routerMac = routerMac;
	}

	/** @exclude */
	String networkId;
	/** @exclude */
    String gatewayMac;
    /** @exclude */
    String gatewayIp;
    /** @exclude */
    String ssid;
    /** @exclude */
    String routerMac;
    /** @exclude */
    NetworkType type;
    
    /**
     * Neither this nor label is part of buildNetworkId or the stored columns.
     */
    private String note;
    private String label;
    
    /** @exclude */
	public String getLabel() {
		return label;
	}

	/** @exclude */
	public void setLabel(String label) {
		this.label = label;
	}
	
	/** @exclude */
	public String getNote() {
		return note;
	}

	/** @exclude */
	public void setNote(String note) {
		this.note = note;
	}
}
