package com.zenrivio.csp.internal.base.analytics.upload;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscovery;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.error.ErrorBuilder;
import com.zenrivio.csp.internal.base.error.ErrorDetail;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventConfigCache;
import com.zenrivio.csp.internal.base.event.EventFormat;
import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.event.QueueEntry;
import com.zenrivio.csp.internal.base.event.filter.SemanticsFilter;
import com.zenrivio.csp.internal.base.events.EventStore;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.common.Operation;
import com.zenrivio.csp.internal.common.Result;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Task to upload events for a given eventtype for an application. Steps: 1. Get the policy for the
 * appid and eventtype 2. Get sourceid<->url mapping 3. Fetch events, group them by sourceid and
 * split them into batches, closing a batch when the policy limit is exceeded 4. Upload each batch
 * iteratively; events of uploaded batches are deleted, on a failure the remaining batches are kept
 */
public class AnalyticsUploadTask extends BaseModel {
    private static final String TAG = "c";

    private EventConfigCache policyProvider;
    /**
     * Last error seen by the task. Lookup and post failures store one here; a resolved source or a
     * posted batch replaces it with an empty ErrorResult.
     */
    private ErrorResult status;

    private Context context;

    public AnalyticsUploadTask(Context context, EventConfigCache eventCache) {
        this.context = context;
        policyProvider = eventCache;
        name = "analyticsuploadtask";
        type = "scheduler";
        status = new ErrorResult();
    }

    /**
     * Chunks a set of events into batches based on the rules.
     * 
     * @param entry entry containing appid and eventtype for which this task belongs to
     * @param policy Policy instance
     * @param sourceIdToEventsMap events grouped by sourceid
     * 
     * @return batches built from the json and raw events of all sources
     */
    private ArrayList<EventData> buildUploadBatches(QueueEntry entry, EventRule policy,
            HashMap<String, ArrayList<Event>> sourceIdToEventsMap) {

        // An empty grouping yields null, which uploadEvents treats like an empty batch list.
        if (sourceIdToEventsMap == null || sourceIdToEventsMap.isEmpty()) {
            return null;
        }
        ArrayList<EventData> retval = new ArrayList<EventData>();
        for (String sourceId : sourceIdToEventsMap.keySet()) {
            ArrayList<Event> jsonEventsForSourceId = new ArrayList<Event>();
            ArrayList<Event> rawEventsForSourceId = new ArrayList<Event>();
            ArrayList<Event> eventsForSourceId = sourceIdToEventsMap.get(sourceId);
            // Only raw and json events are batched; any other format is dropped for this run.
            for (Event event : eventsForSourceId) {
                if (event.getFormat() == EventFormat.raw) {
                    rawEventsForSourceId.add(event);
                } else if (event.getFormat() == EventFormat.json) {
                    jsonEventsForSourceId.add(event);
                }
            }

            // for json event format
            JsonBatchBuilder jsonBatchBuilder = createJsonBuilder(context, policy, sourceId, entry.getName(), entry.getValue());
            // Null comes back when there are no json events or when appid, eventtype or the device
            // id is empty.
            ArrayList<EventData> jsonbatchesForSourceId = jsonBatchBuilder.buildJsonBatches(jsonEventsForSourceId);
            if (jsonbatchesForSourceId != null && !jsonbatchesForSourceId.isEmpty()) {
                retval.addAll(jsonbatchesForSourceId);
            }

            // for raw event format
            RawBatchBuilder rawBatchBuilder = createRawBuilder(context, policy, sourceId, entry.getName(), entry.getValue());
            ArrayList<EventData> rawbatchesForSourceId = null;
            // On OutOfMemoryError this source gets no raw batch at all. Its raw events stay
            // stored, since their ids never reach the success list.
            try {
                rawbatchesForSourceId = rawBatchBuilder.buildRawBatches(rawEventsForSourceId);
            } catch (OutOfMemoryError e) {
                LogHub.error(TAG, e.getMessage());
            }

            if (rawbatchesForSourceId != null && !rawbatchesForSourceId.isEmpty()) {
                retval.addAll(rawbatchesForSourceId);
            }
        }
        return retval;
    }

    // Stores the urls against source using the list of sources fed
    private HashMap<String, ArrayList<String>> resolveSdUrls(QueueEntry entry, ArrayList<String> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        HashMap<String, ArrayList<String>> retval = new HashMap<String, ArrayList<String>>();
        // A source with no url for the client app is looked up again under the SDK app id.
        for (String sourceId : list) {
            ServiceDiscovery callback = createUrlResolver(context);
            ArrayList<String> sdUrls = callback.getServiceUrls(entry.getName(), Operation.GET.getValue(), sourceId);
            if (sdUrls == null || sdUrls.isEmpty()) {
                status = callback.getResult();
                // No url for the client app, fall back to the urls of the SDK app
                sdUrls = callback.getServiceUrls("YOUR_SDK_APP_ID", Operation.GET.getValue(),
                        sourceId);
            }

            // Sources with no url in either lookup are left out of the map.
            if (sdUrls != null && !sdUrls.isEmpty()) {
                retval.put(sourceId, sdUrls);
            } else {
                status = callback.getResult();
            }
        }

        // One resolved source is enough to clear the errors recorded for the others.
        if (!retval.isEmpty()) {
            status = new ErrorResult();
        }
        return retval;
    }

    /**
     * Delete the events for which upload has been successful
     * 
     * @param list row ids of the events to remove.
     */
    private void deleteEventRows(ArrayList<String> list) {
        EventStore eventStore = new EventStore(context);
        eventStore.deleteEventsByRowIds(list);
    }

    /**
     * Post the batch to the urls in turn until one succeeds. Label contains the data to be set as
     * body of request
     * 
     * @return true if the batch was posted
     */
    private boolean postBatch(String sourceId, ArrayList<String> urls, EventData batch) {
        // Tries the urls in order and stops at the first post that does not throw. Returns false
        // if every url is skipped or fails.
        boolean isSuccess = false;
        for (String url : urls) {
            // Empty entries and the literal text "null" are skipped without a request.
            if (url != null && !url.isEmpty() && !url.equalsIgnoreCase("null")) {
                // A fresh client per url, so headers from a failed attempt are not carried into
                // the next one.
                CspHttpClient client = createRestClient(context, batch.getAppId(), sourceId);
                client.setParent(this);
                try {
                    HashMap<String, String> params = batch.getParams();
                    if (params != null) {
                        for (String key : params.keySet()) {
                            client.addHeader(key, params.get(key));
                        }
                    }
                    // For the SDK app's own instru events the client is cancelled before posting
                    if (batch.getEventType().equalsIgnoreCase("instru")
                            && batch.getAppId().equalsIgnoreCase("YOUR_SDK_APP_ID")) {
                        client.cancel();
                    }
                    // The endpoint name is appended with no separator, so each url must already
                    // end with one.
                    client.post(url + "PostAnalyticsData", batch.getLabel(), batch.getSummary(),
                            "YOUR_SDK_APP_ID");
                    LogHub.info(TAG, "Successfully uploaded telemetry record to server");
                    isSuccess = true;
                    break;
                } catch (ErrorDetail e) {
                    // When the client holds no response, status keeps its earlier value.
                    if (client.getResponse() != null) {
                        status = ErrorBuilder.buildErrorResult(client.getResponse(), batch.getAppId(), sourceId);
                    }
                    LogHub.error(TAG, String.format("REST call failed, %s", e.getMessage()));
                }
            }
        }
        return isSuccess;
    }

    /**
     * Group the events by the sourceid attribute. Invalid events are deleted.
     */
    private HashMap<String, ArrayList<Event>> groupEventsBySource(ArrayList<Event> events) {
        // Returns null for no events. Events with an unknown format or rejected by the filter are
        // deleted from the store, so they are never retried.
        if (events == null || events.isEmpty()) {
            return null;
        }

        ArrayList<String> invalidEventIdList = new ArrayList<String>();
        SemanticsFilter filter = createEventValidator();
        HashMap<String, ArrayList<Event>> retval = new HashMap<String, ArrayList<Event>>();
        for (Event event : events) {
            if (event.getFormat() == EventFormat.unknown || filter.shouldFilter(event)) {
                // getName holds the row id used for deletion.
                invalidEventIdList.add(event.getName());
                LogHub.error(TAG,
                        String.format("INvalid event with rowid:%s detected.smarking it for deletion",
                                String.valueOf(event.getName())));
                continue;
            }
            // A null sourceid is a valid key; such events form their own group.
            String id = event.getSourceId();
            if (retval.containsKey(id)) {
                retval.get(id).add(event);
            } else {
                ArrayList<Event> sourceIdEvents = new ArrayList<Event>();
                sourceIdEvents.add(event);
                retval.put(id, sourceIdEvents);
            }
        }

        // Delete invalid records
        if (invalidEventIdList.size() > 0) {
            EventStore eventStore = createRowDeleter(context);
            eventStore.deleteEventsByRowIds(invalidEventIdList);
        }
        return retval;
    }

    /**
     * Upload events of a given eventtype for an appid by fetching subscriber urls
     */
    public Result<Boolean> uploadEvents(QueueEntry entry) {
        // initialize initial state
        status = getStatus();
        // Every early return hands back this Result as constructed.
        Result<Boolean> retval = new Result<Boolean>();
        // Both the appid (name) and the eventtype (value) must be non-empty.
        if (!(StringUtils.isNotEmpty(entry.getName()) && StringUtils.isNotEmpty(entry.getValue()))) {
            return retval;
        }
        LogHub.info(TAG, String.format("starting upload for appid:%s eventtype:%s", entry.getName(), entry.getValue()));
        EventRule policy = policyProvider.getConfig(entry.getName(), entry.getValue());
        if (policy == null) {
            LogHub.error(TAG,
                    String.format("Failed to get policy for appid:%s" + " eventtype:%s", entry.getName(), entry.getValue()));
            return retval;
        }

        // get sd urls
        HashMap<String, ArrayList<String>> sourceIdToSdUrlMap = resolveSdUrls(entry, policy.getTypes());
        if (sourceIdToSdUrlMap == null || sourceIdToSdUrlMap.isEmpty()) {
            LogHub.error(TAG,
                    String.format("Failed to get sd urls for appid:%s" + " eventtype:%s", entry.getName(), entry.getValue()));
            return retval;
        }

        // fetch events and group by sourceids
        EventStore eventStore = createRowDeleter(context);
        ArrayList<Event> eventList = eventStore.getEventsForAppIdAndEventType(entry.getName(), entry.getValue());
        if (eventList == null || eventList.isEmpty()) {
            LogHub.error(TAG,
                    String.format("Failed to get events from db for appid:%s" + " eventtype:%s", entry.getName(),
                            entry.getValue()));
            return retval;
        }

        HashMap<String, ArrayList<Event>> sourceIdToEvents = groupEventsBySource(eventList);
        if (sourceIdToEvents == null || sourceIdToEvents.isEmpty()) {
            LogHub.error(TAG,
                    String.format(
                            "Failed to convert events to sourceidtoevents for appid:%s"
                                    + " eventtype:%s",
                            entry.getName(), entry.getValue()));
            return retval;
        }

        // create upload batches
        ArrayList<EventData> request = buildUploadBatches(entry, policy, sourceIdToEvents);
        if (request == null || request.isEmpty()) {
            LogHub.error(TAG,
                    String.format("Failed to create batch for appid:%s" + " eventtype:%s", entry.getName(), entry.getValue()));
            return retval;
        }

        ArrayList<String> successList = new ArrayList<String>();
        int successCnt = 0;
        // Batches go out in order. The first batch that no source accepts stops the loop; it and
        // all later batches stay stored for a later run.
        for (EventData batch : request) {
            boolean isSuccess = false;

            // Each batch is offered to the url list of every resolved source, not only the one it
            // was built for. It counts as posted if any source accepts it.
            for (String sourceId : sourceIdToSdUrlMap.keySet()) {
                if (postBatch(sourceId, sourceIdToSdUrlMap.get(sourceId), batch)) {
                    isSuccess = true;
                    status = new ErrorResult();
                }
            }

            if (!isSuccess) {
                LogHub.error(TAG, String.format("Failed to post events for appid:%s" + " eventtype:%s", entry.getName(),
                        entry.getValue()));
                break;
            }

            status = new ErrorResult();
            // no failure on this batch
            successList.addAll(batch.getFieldNames());// rowids
            successCnt++;
        }
        // Example: with three batches where the second fails, value is true, success is false and
        // only the first batch's rows are deleted.
        retval.setValue(successList.size() > 0);// atleast one batch

        retval.setSuccess(successCnt == request.size());// All batches

        // Delete events
        deleteEventRows(successList);
        return retval;
    }

    /**
     * These factories are public and overridable so a subclass can replace each collaborator.
     */
    public JsonBatchBuilder createJsonBuilder(Context context, EventRule policy, String sourceId, String appId, String eventType) {
        return new JsonBatchBuilder(context, policy, sourceId, appId, eventType);
    }

    public ErrorResult getStatus() {
        return status;
    }

    public CspHttpClient createRestClient(Context context, String appId, String sourceId) {
        return new CspHttpClient(context, appId, sourceId);
    }

    public ServiceDiscovery createUrlResolver(Context context) {
        return new ServiceDiscovery(context);
    }

    public EventStore createRowDeleter(Context context) {
        return new EventStore(context);
    }

    public SemanticsFilter createEventValidator() {
        return new SemanticsFilter();
    }

    public RawBatchBuilder createRawBuilder(Context context, EventRule policy, String sourceId, String appId, String eventType) {
        return new RawBatchBuilder(context, policy, sourceId, appId, eventType);
    }

}
