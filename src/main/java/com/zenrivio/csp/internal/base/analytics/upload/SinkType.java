/*
 * Sink kinds, each carrying a fixed integer code that getValue returns.
 */
package com.zenrivio.csp.internal.base.analytics.upload;

public enum SinkType {
    None(0), MSMQ(1), Flume(2);

    int value;

    SinkType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
