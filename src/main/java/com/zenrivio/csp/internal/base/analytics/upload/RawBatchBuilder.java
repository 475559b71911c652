/*
 * Turns one source's raw-format events into text upload batches, each body being the events' raw
 * data, one line per event. buildRawBatches checks its inputs and the client id, then builds a
 * header map with the event type, an optional sourceid and the policy name. While walking the
 * events it adds fieldnames, storage_code and rawversion headers taken from the first event that
 * carries each. Whenever the next event would push the running size past the policy limit, the
 * gathered lines and row ids go to addBatch, which attaches a per-batch header copy with count and
 * format.
 */
package com.zenrivio.csp.internal.base.analytics.upload;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.enroll.BasicEnrollment;
import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventFormat;
import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.HashMap;

// Each builder instancce is sourceid specific
public class RawBatchBuilder {
    Context context;
    EventRule policy;
    String sourceId;
    private final String TAG = RawBatchBuilder.class.getSimpleName();

    String appId;
    String eventType;

    public RawBatchBuilder(Context context, EventRule policy, String sourceId, String appId, String eventType) {
        super();
        this.context = context;
        this.policy = policy;
        this.sourceId = sourceId;
        this.eventType = eventType;
        this.appId = appId;

    }

    private void addBatch(HashMap<String, String> headers, ArrayList<String> eventIdList, String data,
            ArrayList<EventData> out) {
        EventData body = createRequest();
        body.setAppId(appId);
        body.setEventType(eventType);

        if (headers == null) {
            headers = new HashMap<String, String>();
        } else {
            headers = new HashMap<String, String>(headers);
        }
        // Count and format go into this batch's own copy of the headers; the id list below is
        // copied because the caller clears it after this call.
        headers.put("event-count", String.valueOf(eventIdList.size()));
        headers.put("csp-eventformat","raw");
        body.setParams(headers);

        body.setLabel(data);
        ArrayList<String> tmpIdList = new ArrayList<String>();
        if(eventIdList!=null){
            tmpIdList = new ArrayList<String>(eventIdList);
        }
        body.setFieldNames(tmpIdList);
        body.setSummary("application/text");
        out.add(body);
    }

    public EventData createRequest() {
        return new EventData();
    }

    /**
     * Build batches from this list of events
     */
    public ArrayList<EventData> buildRawBatches(ArrayList<Event> events) {
        if (events == null || events.isEmpty()) {
            return null;
        }

        else if (!StringUtils.isNotEmpty(appId)) {
            return null;
        } else if (!StringUtils.isNotEmpty(eventType)) {
            return null;
        }

        // The client id is fetched only to require that enrollment has one; a missing id stops the
        // whole build.
        BasicEnrollment bae = createDeviceIdProvider(context, "YOUR_SDK_APP_ID", true);
        String deviceId = bae.getClientId();

        if (!StringUtils.isNotEmpty(deviceId)) {
            LogHub.error(TAG, "Device id could not be fetched for setting to event upload header");
            return null;
        }

        ArrayList<EventData> batches = new ArrayList<EventData>();
        // Form the header parameters from policy
        HashMap<String, String> extraHeaders = new HashMap<String, String>();

        extraHeaders.put("CSP-EventType", eventType);

        if (policy.getIgnored() != null && !policy.getIgnored().isEmpty()) {
            for (String key : policy.getIgnored()) {
                if ("sourceid".equalsIgnoreCase(key)) {
                    extraHeaders.put("sourceid", sourceId);
                }
            }
        }
        
        // The policy name travels as a header here, while JSON batches carry it inside the body's
        // header block.
        extraHeaders.put("policy_id", policy.getName());

        String fieldNames = null;
        String storagecode = null;
        String rawversion = null;

        ArrayList<String> eventIdList = new ArrayList<String>();
        String data = "";
        int size = 0;
        for (Event event : events) {
            // Skipped events go in no batch, so the upload task never deletes their rows.
            if (event == null || event.getFormat() != EventFormat.raw || event.getRawData() == null
                    || event.getRawData().isEmpty()) {
                // Invalid/Empty event ignore
                continue;
            }

            // Each of these three headers is set from the first event with a non-empty value and
            // then left alone; because addBatch copies the map, batches closed before such an
            // event appears lack that header.
            if (fieldNames == null || fieldNames.isEmpty()) {
                fieldNames = event.getAttribute("fieldnames");
                if (fieldNames != null && !fieldNames.isEmpty()) {
                    extraHeaders.put("fieldnames", fieldNames);
                }
            }

            if (storagecode == null || storagecode.isEmpty()) {
                storagecode = event.getAttribute("storage_code");
                if (storagecode != null && !storagecode.isEmpty()) {
                    extraHeaders.put("storage_code", storagecode);
                }
            }

            if (rawversion == null || rawversion.isEmpty()) {
                rawversion = event.getAttribute("rawversion");
                if (rawversion != null && !rawversion.isEmpty()) {
                    extraHeaders.put("rawversion", rawversion);
                }
            }

            long tmpsize = event.getSize();
            // Same rule as the JSON builder: a batch closes before an event that would exceed the
            // limit, and an oversized event still forms a batch alone.
            if (size > 0 && size + tmpsize > policy.getLimit()) {
                // Form a batch out of existing events
                addBatch(extraHeaders, eventIdList, data, batches);
                // Clear the event list
                eventIdList.clear();
                data = "";
                size = 0;
            }
            eventIdList.add(event.getName());
            // Each line gets a trailing newline, so "a" and "b" give "a\nb\n". An OutOfMemoryError
            // here reaches the upload task, which logs it and keeps no raw batch for this source.
            data += event.getRawData() + "\n";
            size += tmpsize;
        }

        if (!eventIdList.isEmpty()) {
            // Form a batch with whatever exists until now
            addBatch(extraHeaders, eventIdList, data, batches);
        }
        return batches;

    }

    public BasicEnrollment createDeviceIdProvider(Context context, String appId, Boolean refresh) {
        return new BasicEnrollment(context, "YOUR_SDK_APP_ID", true);
    }

}
