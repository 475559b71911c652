/*
 * Holds an event's identity header, its context data and an EventFilter callback as three
 * independent mutable fields, with plain getters and setters and no validation.
 */
package com.zenrivio.csp.internal.base.event2;

public class EventBundle {
    private EventHeader identity;
    private ContextData data;
    private EventFilter callback;

    public EventHeader getIdentity() {
        return identity;
    }

    public void setData(ContextData data) {
        this.data = data;
    }

    public void setIdentity(EventHeader identity) {
        this.identity = identity;
    }

    public void setCallback(EventFilter callback) {
        this.callback = callback;
    }

    public ContextData getData() {
        return data;
    }

    public EventFilter getCallback() {
        return callback;
    }
}
