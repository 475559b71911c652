package com.zenrivio.csp.internal.base.enrollment;

import com.zenrivio.csp.internal.base.device.DeviceUtils2;

/** @exclude */
public class EnrollmentInfo {

	private long lastEnrollmentTime;  /* Timestamp of the last enrollment */
	private String enrollStatus;      /* Enrollment status of device*/

	private final static String TAG = "e";
	
	private DeviceIdentity deviceIdentity;

	public DeviceIdentity getDeviceIdentity() {
		return deviceIdentity;
	}

	public void setLastEnrollmentTime(long lastEnrollmentTime) {
		this.lastEnrollmentTime = lastEnrollmentTime;
	}

	public void setDeviceIdentity(DeviceIdentity deviceIdentity) {
		this.deviceIdentity = deviceIdentity;
	}

	/** @exclude */
	public void setEnrollStatus(String enrollStatus) {
	    this.enrollStatus = enrollStatus;
	}

	/** @exclude */
	public long getLastEnrollmentTime() {
        return lastEnrollmentTime;
    }

	/** @exclude */
    public String getEnrollStatus() {
        return enrollStatus;
    }

	/**
	 * Determines whether this instance is expired
	 * 
	 * @return True/False if the device id is expired or not
	 */
	public boolean isExpired() {
		// Expired when there is no identity, or when ttl is earlier than the current Unix time.
		// ttl is an absolute time, not a duration. For example, ttl 1000 is expired at time 1001
		// but not at time 1000.
		return deviceIdentity == null || (deviceIdentity.getTtl() < DeviceUtils2.getUnixTime());
	}

}
