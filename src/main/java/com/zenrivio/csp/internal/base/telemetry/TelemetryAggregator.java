/*
 * Aggregates telemetry events in memory by origin, event name and day bucket, and later ships the
 * totals. recordEvent and recordCountEvent fold each event into a TelemetryRecord held in an
 * LruCache. flushToStore writes the cached records into a TelemetryStore and empties the cache
 * once the store accepts them. upload flushes, reads every stored record back, merges records that
 * share a key, clears the store and sends one aggregate per key. One fair ReentrantLock guards the
 * cache and the store through all of these steps.
 */
package com.zenrivio.csp.internal.base.telemetry;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.util.LruCache;

import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.common.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages the aggregation model
 */
public class TelemetryAggregator {
    private static final String TAG = "c";
    /**
     * No sizeOf override is given, so the cache limit counts records, not bytes.
     */
    private LruCache<TelemetryKey, TelemetryRecord> cache;
    /**
     * Must be reentrant because upload holds it while calling flushToStore and mergeRecords, which
     * lock it again on the same thread; fairness makes waiting threads acquire it in arrival
     * order.
     */
    private ReentrantLock lock = new ReentrantLock(true);
    private Context context;

    public TelemetryAggregator(Context ctx)
    {
        this.context = ctx;
        int memClass = ((ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The memory class is divided by 32 with integer division, then scaled and used as an
        // entry count: a class of 128 gives 4 * 1048576 = 4194304 records, while a class below 32
        // gives 0, which the LruCache constructor does not accept.
        int cacheSize = 1024 * 1024 * (memClass / 32);
        cache = new LruCache<>(cacheSize);
    }

    /**read the events and merge into objects which can be sent*/
    private HashMap<TelemetryKey, TelemetryRecord> mergeRecords(ArrayList<String> events)
    {
        HashMap<TelemetryKey, TelemetryRecord> objs = null;
        lock.lock();
        try
        {
            objs = new HashMap<>();
            if (events != null) {
                for (String s : events) {
                    TelemetryRecord r = new TelemetryRecord();
                    // Lines that load cannot parse are skipped, and each key is rebuilt from the
                    // stored origin, bucket id and name, so grouping follows TelemetryKey.equals.
                    if (r.load(s)) {
                        TelemetryKey k = new TelemetryKey();
                        k.setOrigin(r.getOrigin());
                        k.setBucketId(r.getBucketId());
                        k.setName(r.getName());
                        // A repeated key folds into the first record seen for it. Counters add up,
                        // and each of the later record's averages is added to the earlier one as a
                        // single sample: if the first holds 30 over 3 and the next averages 20,
                        // the result is 50 over 4, which is 12.5.
                        if (objs.containsKey(k)) {
                            TelemetryRecord rr = objs.get(k);
                            Long count = r.getCounter("total");
                            if (count != null) {
                                rr.addCounter("total", count);
                            }
                            count = r.getCounter("success");
                            if (count != null) {
                                rr.addCounter("success", count);
                            }
                            TelemetryRecord.AverageCounter ac = r.getAverageCounter("timetakenms");
                            if (ac != null) {
                                rr.addAverageSample("timetakenms", ac.getAverage());
                            }
                            ac = r.getAverageCounter("sizeinBytes");
                            if (ac != null) {
                                rr.addAverageSample("sizeinBytes", ac.getAverage());
                            }

                            // Only a non-empty last event replaces the one already kept, so a
                            // later record's event wins.
                            String event = r.getLastActiveEvent();
                            if (event != null && !event.isEmpty()) {
                                rr.setLastActiveEvent(event);
                            }

                            objs.put(k, rr);
                        } else {
                            objs.put(k, r);
                        }
                    }
                }
            }
        }finally {
            lock.unlock();
        }
        return objs;
    }

    /**
     * Adds the event to the aggregation model
     * @param produced origin of the event
     * @param e event to record
     * @return the updated total count on success
     */
    public Result<Long> recordEvent(Origin produced, TelemetryEvent e)
    {
        Result<Long> eventCount= new Result<>();
        Long countUpdated = 0L;
        // Early returns never call setSuccess(true), so callers get a result with no count.
        if(produced == null || e == null || e.getName() == null) return eventCount;
        if(e.getName().isEmpty()) return eventCount;
        try {
            lock.lock();
            TelemetryKey k = new TelemetryKey();
            k.setOrigin(produced);
            k.setName(e.getName());
            // The key's day comes from the event timestamp. An unparsable timestamp gives an empty
            // bucket id and the event is dropped; the finally block still releases the lock.
            k.setBucketId(TelemetryRecord.toBucketId(e.getTimestamp()));
            if(k.getBucketId() == null || k.getBucketId().isEmpty()) return eventCount;
            TelemetryRecord r = cache.get(k);
            // A new record stamps the current time as its creation time and derives its own bucket
            // id from that, while the key keeps the event's bucket.
            if(r == null) {
                r = new TelemetryRecord();
                r.setCreationTimeStamp(DeviceUtils2.getUnixTimeString());
                r.setBucketId(TelemetryRecord.toBucketId(r.getCreationTimeStamp()));
                r.setOrigin(k.getOrigin());
                r.setName(k.getName());
                r.setType(e.getType());
            }
            countUpdated = r.addCounter("total", 1);
            // Only successful events feed the averages. TelemetryEvent defaults both values to 0,
            // so a success that never set them adds 0 samples.
            if(e.isSuccess()) {
                r.addCounter("success", 1);
                r.addAverageSample("timetakenms", e.getTimeTakenMs());
                r.addAverageSample("sizeinBytes", e.getSizeInBytes());
            }
            else
            {
                // Adding 0 still creates the success counter, so a bucket holding only failures
                // reports success 0.
                r.addCounter("success", 0);
            }
            // Each event overwrites the previous extras, so the record keeps only the latest.
            r.setLastActiveEvent(StringUtils.mapToJsonString(e.getExtras()));
            cache.put(k, r);

        } finally {
            lock.unlock();
        }
        eventCount.setSuccess(true);
        eventCount.setValue(countUpdated);
        return eventCount;
    }

    /**
     * Records a count event
     * @param produced origin of the event
     * @param e event to record
     * @return the updated total count on success
     */
    public Result<Long> recordCountEvent(Origin produced, RawEvent e) {
        Result<Long> eventCount = new Result<>();
        Long countUpdated = 0L;
        if(produced == null || e == null || e.getName() == null) return eventCount;
        if(e.getName().isEmpty()) return eventCount;
        try {
            lock.lock();
            TelemetryKey k = new TelemetryKey();
            k.setOrigin(produced);
            k.setName(e.getName());
            k.setBucketId(TelemetryRecord.toBucketId(e.getTimestamp()));
            if(k.getBucketId() == null || k.getBucketId().isEmpty()) return eventCount;
            TelemetryRecord r = cache.get(k);
            if(r == null) {
                r = new TelemetryRecord();
                r.setCreationTimeStamp(DeviceUtils2.getUnixTimeString());
                r.setBucketId(TelemetryRecord.toBucketId(r.getCreationTimeStamp()));
                r.setOrigin(k.getOrigin());
                r.setName(k.getName());
                r.setType(e.getType());
            }
            // This total, after the increment, is what TelemetryManager.reportCountEvent compares
            // with the event threshold; the third event for one key returns 3.
            countUpdated = r.addCounter("total", 1);
            // Type matching ignores case. A binary event adds 1 to success only when is_success is
            // exactly "1", and adds 0 for any other value, including "true".
            if(e.getType() != null && e.getType().equalsIgnoreCase("binary")) {
                String success = StringUtils.mapGet(e.getAttributes(),"is_success");
                long successCount = ("1".equals(success) ? 1L : 0L);
                r.addCounter("success",successCount);
            }
            // A timed event adds time_taken as a millisecond sample; a missing or empty value adds
            // none.
            if(e.getType() != null && e.getType().equalsIgnoreCase("timed")) {
                String timetakenstr = StringUtils.mapGet(e.getAttributes(),"time_taken");
                if(timetakenstr != null && !timetakenstr.isEmpty()) {
                    // A non-numeric time_taken adds no sample; the event still counts in the
                    // total.
                    try {
                        long timeTaken = Long.parseLong(timetakenstr);
                        r.addAverageSample("timetakenms", timeTaken);
                    } catch (NumberFormatException nfe) {
                        LogHub.info(TAG, "Ignoring non-numeric time_taken");
                    }
                }
            }
            r.setLastActiveEvent(StringUtils.mapToJsonString(e.getAttributes()));
            cache.put(k, r);

        } finally {
            lock.unlock();
        }
        eventCount.setSuccess(true);
        eventCount.setValue(countUpdated);
        return eventCount;
    }

    /**
     * Initializes the aggregation model
     * @return always true
     */
    public boolean init()
    {
        LogHub.info(TAG, "Init aggregation model");
        return true;
    }

    /**
     * reads the aggregated events (from memory/store) and sends the events out.
     */
    public boolean upload()
    {
        LogHub.info(TAG, "upload telemetry store to instru event");
        try {
            lock.lock();
            // Flushing first puts the cached records into the store, so the read below sees them
            // too.
            this.flushToStore();
            TelemetryStore store = createStore();
            ArrayList<String> strings = store.readEvents();
            HashMap<TelemetryKey, TelemetryRecord> aggregates = this.mergeRecords(strings);
            LogHub.info(TAG,"clearing telemetry store as they r copied to memory events map");
            // The store is cleared before sending, so while the sends run the aggregates exist
            // only in this map.
            store.clearEvents();
            if (aggregates != null && !aggregates.isEmpty()) {
                for (TelemetryRecord r : aggregates.values()) {
                    TelemetryEventSender sender = new TelemetryEventSender(context);
                    sender.sendAggregate(r);
                }
                // Returns true once at least one aggregate has been handed to a sender, whatever
                // the sender then does with it.
                return true;
            }
            else
            {
                LogHub.info(TAG, "No telemetry events to upload");
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**Writes the cached records to the persistent store*/
    public boolean flushToStore()
    {
        try {
            lock.lock();
            // An empty cache writes nothing and still reports success.
            if(cache.size() == 0) return true;
            Map<TelemetryKey, TelemetryRecord> map = cache.snapshot();
            ArrayList<String> list = new ArrayList<>();

            for(TelemetryRecord r: map.values()) {
                list.add(r.toJSON().toString());
            }
            TelemetryStore store = new TelemetryStore(context);
            // The cache is emptied only when the store accepts the whole list; otherwise the
            // records stay cached for the next flush. The method returns true either way.
            if(store.storeEvents(list)) {
                cache.evictAll();
            }

        } finally {
            lock.unlock();
        }
        return true;
    }

    /**Creates the store that upload reads from*/
    protected TelemetryStore createStore() {
        // upload reads through this factory, so a subclass can supply a different store.
        return new TelemetryStore(context);
    }
}
