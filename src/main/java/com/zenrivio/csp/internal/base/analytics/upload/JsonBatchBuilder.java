/*
 * Turns one source's JSON-format events into upload batches whose summed event sizes stay within
 * the policy limit where possible. buildJsonBatches checks its inputs, fetches a client id, and
 * builds a shared header map and a single UploadPayload. It then walks the events and serialises
 * the payload into a batch each time the next event would push the running size past the limit.
 * addBatch wraps each body in an EventData with its own copies of the headers and row ids, and the
 * payload's event list is then swapped for an empty one.
 */
package com.zenrivio.csp.internal.base.analytics.upload;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.enroll.BasicEnrollment;
import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFormat;
import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.HashMap;

// Each builder instancce is sourceid specific
public class JsonBatchBuilder {
    Context context;
    EventRule policy;
    String sourceId;
    private final String TAG = RawBatchBuilder.class.getSimpleName();
    String appId;
    String eventType;

    /**
     * Only stores the arguments; appId and eventType are checked later, in buildJsonBatches, which
     * returns null when either is empty.
     */
    public JsonBatchBuilder(Context context, EventRule policy, String sourceId, String appId, String eventType) {
        super();
        this.context = context;
        this.policy = policy;
        this.sourceId = sourceId;
        this.appId = appId;
        this.eventType = eventType;
    }

    /**
     * Adds one batch with data as its body. A copy of the headers map gets this batch's event count
     * and format before it is attached.
     */
    private void addBatch(HashMap<String, String> headers, ArrayList<String> eventIdList, String data,
            ArrayList<EventData> batches) {
        EventData body = createRequest();

        body.setAppId(appId);
        body.setEventType(eventType);

        // The map is copied so the per-batch event-count and format entries stay in this batch and
        // never reach the shared map the caller reuses for later batches.
        if (headers == null) {
            headers = new HashMap<String, String>();
        } else {
            headers = new HashMap<String, String>(headers);
        }
        headers.put("event-count", String.valueOf(eventIdList.size()));
        headers.put("csp-eventformat", "json");
        body.setParams(headers);
        body.setLabel(data);

        // The ids are copied because the caller clears eventIdList right after this call; sharing
        // that list would leave the batch with no row ids for the upload task to delete.
        ArrayList<String> tmpIdList = new ArrayList<String>();
        if (eventIdList != null) {
            tmpIdList = new ArrayList<String>(eventIdList);
        }
        body.setFieldNames(tmpIdList);
        body.setSummary("application/json");
        batches.add(body);
    }

    public EventData createRequest() {
        return new EventData();
    }

    /**
     * Build batches from this list of events
     */
    public ArrayList<EventData> buildJsonBatches(ArrayList<Event> events) {
        // Null rather than an empty list means nothing to send; the upload task treats both the
        // same.
        if (events == null || events.isEmpty()) {
            return null;
        } else if (!StringUtils.isNotEmpty(appId)) {
            return null;
        } else if (!StringUtils.isNotEmpty(eventType)) {
            return null;
        }

        // The client id comes from enrollment under the SDK's own app id, not this batch's appId;
        // without one no batch is built.
        BasicEnrollment bae = createDeviceIdProvider(context, "YOUR_SDK_APP_ID", true);
        String deviceId = bae.getClientId();

        if (!StringUtils.isNotEmpty(deviceId)) {
            LogHub.error(TAG, "Device id could not be fetched for setting to event upload header");
            return null;
        }

        ArrayList<EventData> batches = new ArrayList<EventData>();

        // Form the header parameters from policy
        HashMap<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("CSP-EventType", eventType);
        // A sourceid header is sent only when the policy's ignored list contains "sourceid" in any
        // letter case.
        if (policy.getIgnored() != null && !policy.getIgnored().isEmpty()) {
            for (String key : policy.getIgnored()) {
                if ("sourceid".equalsIgnoreCase(key)) {
                    extraHeaders.put("sourceid", sourceId);
                }
            }
        }

        // One payload serves every batch of this call, so its header fields, including timestamp
        // and upload time, are read once and shared.
        UploadPayload body = createPayload();
        body.setAffiliateId("0");        
        body.setAppId(appId);
        body.setClientId(deviceId);
        body.setCollectionLogSize("0");
        body.setCulture(DeviceUtils2.getLocale());
        body.setDeviceOs(DeviceUtils2.getPlatform());
        body.setDeviceType(DeviceUtils2.getDeviceType(context));
        body.setEventLogSize("0");
        body.setSwId(DeviceUtils2.getInstallId(context));
        body.setHwId(DeviceUtils2.getOrCreateDeviceId(context));
        body.setTimestamp(DeviceUtils2.getUnixTimeString());
        body.setUploadTime(String.valueOf(DeviceUtils2.getTimeAndOffsetSum()));
        body.setInitiator("CSP_SDK");
        body.setPolicyId(policy.getName());

        ArrayList<String> eventIdList = new ArrayList<String>();
        int size = 0;
        for (Event event : events) {
            if (event == null || event.getFormat() != EventFormat.json) {
                // Invalid/Empty event ignore
                continue;
            }
            long tmpsize = event.getSize();
            // The size > 0 check lets an event larger than the limit still form a batch alone.
            // With limit 100 and sizes 60, 50, 120: 60+50=110 closes a batch of the first event,
            // 50+120=170 closes a batch of the second, and the last batch holds only the 120
            // event.
            if (size > 0 && size + tmpsize > policy.getLimit()) {
                // Form a batch out of existing events
                try {
                    addBatch(extraHeaders, eventIdList, body.toJson().toString(), batches);
                    // Clear the event list and reset size
                    eventIdList.clear();
                    // Only the events are reset; the header fields set above carry over to the
                    // next batch.
                    body.setEvents(new ArrayList<Event>());
                    size = 0;
                } catch (final OutOfMemoryError e) {
                    LogHub.error(TAG, e.getMessage());
                    return batches;
                }
            }
            eventIdList.add(event.getName());
            body.addEvent(event);
            size += tmpsize;
        }

        if (!eventIdList.isEmpty()) {
            // Form a batch with whatever exists until now
            try {
                addBatch(extraHeaders, eventIdList, body.toJson().toString(), batches);
            } catch (final OutOfMemoryError e) {
                LogHub.error(TAG, e.getMessage());
            }
        }
        return batches;
    }

    public BasicEnrollment createDeviceIdProvider(Context context, String appId, Boolean refresh) {
        return new BasicEnrollment(context, "YOUR_SDK_APP_ID", true);
    }

    public UploadPayload createPayload() {
        return new UploadPayload();
    }

}
