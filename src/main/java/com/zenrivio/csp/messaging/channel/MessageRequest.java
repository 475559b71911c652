/*
 * Plain holder for the fields of a messaging request, with no validation or serialization of its
 * own; UpdateMessageSender takes one from its serializer, sets two fields and reads deviceId to
 * build its HTTP client.
 */
package com.zenrivio.csp.messaging.channel;

public class MessageRequest {

	private String applicationId;
	private String clientId;
	private String countryCode;
	private String os;
	private String devType;
	private String nonce;
	private String productKey;
	private String deviceId;

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	/**
	 * No setter exists for productKey, so in this class it stays null.
	 */
	public String getProductKey() {
		return productKey;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Read by UpdateMessageSender as the id passed to its HTTP client.
	 */
	public String getDeviceId() {
		return deviceId;
	}
}
