/*
 * Holds one telemetry batch: the Origin that produced it, a single TelemetryEvent and a list of
 * RawEvent items that is created lazily as addEvent is called.
 */
package com.zenrivio.csp.internal.base.telemetry;

import java.util.ArrayList;

public class EventBatch {

    private Origin origin;
    private TelemetryEvent event;
    private ArrayList<RawEvent> events;

    public Origin getOrigin() {
        return origin;
    }

    public void setEvent(TelemetryEvent telemetryEvent) {
        this.event = telemetryEvent;
    }


    public void setOrigin(Origin origin) {
        this.origin = origin;
    }


    /**
     * Creates the list on the first call, so getEvents returns null until a RawEvent has been
     * added. Null and duplicate items are appended as given.
     */
    public void addEvent(RawEvent rawEvent) {
        if (this.events == null) {
            this.events = new ArrayList<>();
        }
        this.events.add(rawEvent);
    }

    public TelemetryEvent getEvent() {
        return this.event;
    }


    public ArrayList<RawEvent> getEvents() {
        return this.events;
    }
}
