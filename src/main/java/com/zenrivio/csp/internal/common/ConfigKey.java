/*
 * Keys for stored configuration entries. toString returns the mapped string rather than the
 * constant name, so KEY_DEVICE_ID prints "deviceid".
 */
package com.zenrivio.csp.internal.common;

public enum ConfigKey {

	KEY_SDK_VERSION("SDKVersion"),
	KEY_FIRST_DATA_COLLECTION_TRIGGER_CALL(
			"firstdatacollectiontriggercall"), KEY_DEVICE_ID("deviceid"), KEY_COOKIE_STORE(
			"csp.cookies.storage"), KEY_BAIDU_ID("baidu.id"), KEY_HARDWARE_GUID(
			"hardware.guid"), KEY_SOFTWARE_GUID("software.guid")
			;

	String value;

	ConfigKey(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return this.value;
	}
}
