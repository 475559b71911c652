/*
 * Buffers telemetry batches in memory and hands them, on a single background thread, to a
 * TelemetryManager backed by a TelemetryAggregator database store. The constructor builds the
 * deque and the executor and then runs initialize, which creates and initializes the store,
 * creates the sender and registers it with the given EventListener. send queues a batch and
 * schedules a drain, while upload and flushToStore pass straight through to the store.
 */
package com.zenrivio.csp.internal.base;

import android.content.Context;

import com.zenrivio.csp.internal.base.event2.EventListener;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.telemetry.EventBatch;
import com.zenrivio.csp.internal.base.telemetry.RawEvent;
import com.zenrivio.csp.internal.base.telemetry.TelemetryAggregator;
import com.zenrivio.csp.internal.base.telemetry.TelemetryManager;
import com.zenrivio.csp.internal.base.telemetry.TelemetrySink2;

import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The class implements TelemetrySink2 for CSP  - Stores the instrumentation data
 * and uploads the data asynchronously.
 */
class TelemetryQueue implements TelemetrySink2 {

    private static final String logTag = "f";

    private TelemetryManager uploader;
    private TelemetryAggregator dbStore;
    private AtomicBoolean ready = new AtomicBoolean(false);
    private Context context;
    private EventListener settings;
    private Deque<EventBatch> pending;
    private ExecutorService executor;

    /**
     * Each run drains the whole deque, so runs scheduled by later sends may find it empty; pop
     * takes from the same head that push adds to, so the newest batch is reported first.
     */
    Runnable flushTask = new Runnable() {

        @Override
        public void run() {

            // drain the queued batches
            while (pending.size() > 0) {
                // Only the pool's one thread pops, so the size check above still holds when this
                // pop runs.
                EventBatch batch = pending.pop();

                if (batch != null) {
                    uploader.reportEvent(batch.getOrigin(), batch.getEvent());
                    for (RawEvent rawEvent : batch.getEvents()) {
                        uploader.reportCountEvent(batch.getOrigin(), rawEvent);
                    }

                }
            }
        }
    };



    public TelemetryQueue(Context appContext, EventListener listener) {
        context = appContext;
        settings = listener;
        pending = new LinkedBlockingDeque<EventBatch>();
        // One thread, so batches are reported one drain at a time.
        executor = Executors.newFixedThreadPool(1);
        // initialize returns true whenever it completes.
        ready.set(initialize());
    }


    public TelemetryManager createSender(Context appContext, TelemetryAggregator store) {
        return new TelemetryManager(appContext, store);
    }

    public boolean initialize() {

        // Initialize the datastore
        dbStore = createStore();
        dbStore.init();

        uploader = createSender(context, dbStore);
        uploader.register(settings);

        return true;
    }

    @Override
    public boolean send(EventBatch batch) {
        boolean status = false;

        if (ready.get()) {
            pending.push(batch);

            // When the executor is shut down, the batch stays queued until a later drain runs, and
            // send still returns true.
            if (executor != null && !executor.isShutdown()) {
                executor.submit(flushTask);
            }

            status = true;
        }

        return status;
    }

    @Override
    public boolean upload() {
        LogHub.info(logTag, "uploadinng telemtry store events");
        // The store performs the upload and the memory-to-database sync below; this queue only
        // logs and delegates.
        return dbStore.upload();
    }

    @Override
    public boolean flushToStore() {
        LogHub.info(logTag, "Syncing memory items to DB");
        return dbStore.flushToStore();
    }

    public TelemetryAggregator createStore() {
        return new TelemetryAggregator(context);
    }

}
