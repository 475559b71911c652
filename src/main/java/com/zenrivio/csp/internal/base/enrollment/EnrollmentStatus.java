/*
 * Enrollment states with their lowercase stored strings; EnrollmentTask compares enrollstatus
 * against getValue() ignoring case.
 */
package com.zenrivio.csp.internal.base.enrollment;

/** @exclude */
public enum EnrollmentStatus {

    OFFLINE("offline"), REGISTERED("registered"), ENROLLED("enrolled");

    private final String value;

    EnrollmentStatus(String value) {
        this.value = value;
    }

    /** @exclude */
    public String getValue() {
        return value;
    }

}
