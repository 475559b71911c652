package com.zenrivio.csp.internal.base;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.analytics.upload.AnalyticsUploadTask;
import com.zenrivio.csp.internal.base.analytics.upload.AppQueue;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.event.Event;
import com.zenrivio.csp.internal.base.event.EventConfigCache;
import com.zenrivio.csp.internal.base.event.EventFilter;
import com.zenrivio.csp.internal.base.event.EventFilterType;
import com.zenrivio.csp.internal.base.event.EventFormat;
import com.zenrivio.csp.internal.base.event.EventRule;
import com.zenrivio.csp.internal.base.event.EventSink;
import com.zenrivio.csp.internal.base.event.QueueEntry;
import com.zenrivio.csp.internal.base.event.filter.ModuleFilter;
import com.zenrivio.csp.internal.base.event.filter.RawFilter;
import com.zenrivio.csp.internal.base.event.filter.RegexFilter;
import com.zenrivio.csp.internal.base.event.filter.SemanticsFilter;
import com.zenrivio.csp.internal.base.event.filter.SizeRestrictionFilter;
import com.zenrivio.csp.internal.base.event.filter.SourceIdFilter;
import com.zenrivio.csp.internal.base.events.EventStore;
import com.zenrivio.csp.internal.base.events.StagedEventStore;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;
import com.zenrivio.csp.internal.base.transform.RawTransform;
import com.zenrivio.csp.internal.base.transform.SemanticsTransform;
import com.zenrivio.csp.internal.base.transform.SizeRestrictionTransform;
import com.zenrivio.csp.internal.common.CacheMode;
import com.zenrivio.csp.internal.common.Result;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives events, runs them through the filter pipeline and hands them over
 * to the app queue for upload.
 */
class AnalyticsModel extends BaseModel implements EventSink {

	private final static String TAG = "a";
	Context context = null;

	AppQueue storeManager;

	AnalyticsUploadTask transformer;

	boolean queueEnabled;
	boolean stagingEnabled;
	EventConfigCache stagingStore;

	private ArrayList<EventFilter> pipes;
	/**
	 * Thread-safe deque: filled by submitEvent and onPolicyRefresh callers and drained on the executor
	 * thread.
	 */
	private Deque<Event> eventQueue;
	private ExecutorService executor;

	private ErrorResult lastResponse;

	/**
	 * The queue runs only when both flags are true. started is set in start, and ready is set
	 * after the pipes are built.
	 */
	private AtomicBoolean ready = new AtomicBoolean(false);
	private AtomicBoolean started = new AtomicBoolean(false);

	// constructor
	public AnalyticsModel(Context context, boolean queueEnabled, boolean stagingEnabled) {
		this.context = context;

		this.queueEnabled = queueEnabled;
		this.stagingEnabled = stagingEnabled;

		// Initialize structures
		this.eventQueue = new LinkedBlockingDeque<Event>();
		// A single worker, so queue runs never overlap one another.
		executor = Executors.newFixedThreadPool(1);

		this.stagingStore = new EventConfigCache(context);
		this.storeManager = new AppQueue(context, stagingStore);
		this.transformer = new AnalyticsUploadTask(context, stagingStore);
		this.name = "analyticsmodel";
		this.type = "core";
	}

	// Runs the event through the filter pipeline and stores it if it passes
	private boolean passesFilters(Event event) {

		if (null == event || !StringUtils.isNotEmpty(event.getApplicationId()))
			return false;

		if (!StringUtils.isNotEmpty(event.getEventType())) {
			// Event type is mandatory
			return false;
		}

		// Stays false unless the event store accepts the event.
		boolean return_val = false;

		final TelemetryLogger logger = new TelemetryLogger();
		try {
			// Collect telemetry
			final String appId = event.getApplicationId();
			final String eventType = event.getEventType();

			logger.setFields(appId, type, this.name, "AnalyticsModel.onHandleEvent");

			// Without a config, just add the event to staging and exit
			final EventRule config = stagingStore.loadConfig(appId, eventType);
			// Without a rule, the event is parked in staging and false is returned, so the runner
			// does not hand it to the app queue.
			if (null == config) {
				StagedEventStore staged = new StagedEventStore(context);
				staged.storeEvent(event);
				return return_val;
			}

			// Pass event through the pipeline
			for (EventFilter filter : pipes) {
				// Filter instances are shared across events, so each filter is reconfigured with
				// this event's rule before use.
				filter.configure(config);
				filter.initialize(context);
				// Steps already marked on the event, such as the semantics steps done in
				// submitEvent, are skipped, so each step runs once.
				if (event.isFilterEnabled(filter.getFilterType()))
					continue;
				event.enableFilter(filter.getFilterType());
				if (filter.matches(event))
					filter.apply(event);
				// The first filter that rejects the event ends the pipeline and the event is not
				// stored.
				if (filter.shouldFilter(event)) {
					// This app id and event type pair is dropped without logging the blocked
					// telemetry event.
					if (appId.equalsIgnoreCase("YOUR_INSTRUMENTATION_APP_ID")
							&& eventType.equalsIgnoreCase("instru")) {
						return false;
					} else {
						logger.logNamedEvent("Event_Blocked_by_filter");
						return false;
					}
				}
			}
			// Add the time stamp
			event.putAttribute("csp_stagingtoupload", String.valueOf(DeviceUtils2.getUnixTime()), true);

			// Reached only after every filter passed and the staging-to-upload time was stamped.
			EventStore store = new EventStore(context);

			return_val = store.storeEvent(event);
		} finally {
			// Telemetry is flushed on every exit, including the early returns above.
			logger.flush();
		} // end try/finally

		return return_val;

	}

	// Initialize the filter pipeline
	private void createPipes() {

		LogHub.info(TAG, "creating AnalyticsPipes");
		// Order matters because each step sees the output of the previous one. The semantics steps
		// come first, matching those that submitEvent already marks.
		pipes = new ArrayList<EventFilter>();
		pipes.add(new SemanticsFilter());
		pipes.add(new SemanticsTransform());
		pipes.add(new SizeRestrictionFilter());
		pipes.add(new SizeRestrictionTransform());
		pipes.add(new SourceIdFilter());
		pipes.add(new ModuleFilter());
		pipes.add(new RegexFilter());
		pipes.add(new RawFilter());
		pipes.add(new RawTransform());
	}

	/*
	 * Runs the policy refresh handler for every app that has a cached policy,
	 * which moves its staged events back onto the queue
	 */
	private void pullExistingAppsBackToQueue() {
		// Initialize temporary structures
		PolicyClient policyStore = createDataStore(this.context, false, true);
		ArrayList<String> apps = policyStore.getAppIds();

		// Inject the daemon here
		BaseModel daemon = new BaseModel();
		// setParent copies the "daemon" type onto the policy store.
		daemon.setType("daemon");
		policyStore.setParent(daemon);
		LogHub.info(TAG, "Before first SD call");
		// For each app
		for (String appId : apps) {

			// check if a cached policy is available
			String policy;
			try {
				// Any exception skips only this app; the loop continues with the rest.
				policy = policyStore.getPolicyWithStrategy(appId, CacheMode.cache).getPolicyJson();
			} catch (Exception e1) {
				LogHub.error(TAG, "CspGeneralException occurred in pullingExistingAppsBackToQueue");
				continue;
			}

			// Apps with no cached policy keep their events in staging.
			if (StringUtils.isNotEmpty(policy)) {
				LogHub.info(TAG, "Policy for appId: " + appId);
				// Invokes the handler for policy refresh for this app. This
				// causes the events to be dequeued and added to the app queue
				this.onPolicyRefresh(appId);
			}

		} // for apps
	}

	private void scheduleQueueRun() {
		// Calls made before ready is set do nothing; events already queued wait for a later call.
		if (started.get() && ready.get() && executor != null && !executor.isShutdown()) {
			executor.submit(queueRunner);
		}
	}

	public boolean start() {
		// Repeat calls return true without repeating the migration.
		if (started.get())
			return true;

		EventStore stagingStore = createStagingStore(context);

		// Move events of old CSP sdk versions from the event store back to
		// staging
		ArrayList<Event> oldModeEvents = stagingStore.getOldCspEvents();
		// Old-version events are copied to staging first and deleted from the event store only
		// after the copy.
		if (null != oldModeEvents && !oldModeEvents.isEmpty()) {
			LogHub.info(TAG, "Moving old version csp events back to Staging count:" + oldModeEvents.size());
			StagedEventStore store = createStore(context);
			store.storeEvents(oldModeEvents);
			stagingStore.deleteOldCspEvents();// clear off from eventstore.
		}

		if (this.stagingEnabled)
			this.storeManager.start();

		if (this.queueEnabled) {
			// Set before the pipes exist, so submitEvent starts queueing immediately and those
			// events wait until ready.
			this.started.set(true);
			// Create pipes in the background

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					createPipes();

					// Upon startup, leftover apps and their event need to be
					// pushed back into the queue.
					pullExistingAppsBackToQueue();

					// Set last so that no queue run reaches passesFilters while pipes is null. The
					// scheduleQueueRun calls made during the replay above found ready false, so
					// a queue run is scheduled here for the events already waiting.
					ready.set(true);
					scheduleQueueRun();
				}
			});
			thread.start();

		} // if queue enabled

		return true;
	}

	// Runs queued events through the filters and hands the passing ones to the app queue
	Runnable queueRunner = new Runnable() {
		@Override
		public void run() {
			// Passing events are collected so they are handed to the app queue in one batch.
			final ArrayList<Event> storeList = new ArrayList<Event>();
			while (eventQueue.size() > 0) {
				// We have an event
				final Event event = eventQueue.pop();
				// Null events and events of unknown format are dropped silently.
				if (null == event || event.getFormat() == EventFormat.unknown)
					continue;
				LogHub.info(TAG, "analyticsModel handling new event");
				boolean storeEvent = passesFilters(event);
				if (storeEvent)
					storeList.add(event);
			}

			// Called even when the batch is empty; the scheduler is nudged only when the enqueue
			// reports that events were added.
			boolean added = storeManager.enqueueEvents(storeList);
			if (added) {
				TaskScheduler tScheduler = TaskScheduler.getInstance(context);
				tScheduler.onNetworkChanged(context);
			}
		}
	};

	// Applies the semantics filter and transform, then queues the event or
	// stores it directly when the queue is not running
	@Override
	public boolean submitEvent(Event event) {

		// The semantics filter and transform run on the caller's thread. Marking them lets the
		// pipeline skip them later.
		if (this.createSemanticsFilter().shouldFilter(event)) {
			LogHub.error(TAG, "Event blocked in semantics filter");
			return false;
		} else {
			event.enableFilter(EventFilterType.SEMANTICS_FILTER);
		}

		SemanticsTransform semTransform = this.createSemanticsTransformer();
		if (semTransform.matches(event))
			semTransform.apply(event);

		// Marked even when the transform did not match, so the pipeline never applies it.
		event.enableFilter(EventFilterType.SEMANTICS_TRANSFORM);

		// Until start enables the queue, events skip the remaining pipeline and go straight to
		// the staged store.
		if (started.get()) {
			// push adds at the head and the runner pops from the head, so these events run before
			// events that onPolicyRefresh appends at the tail.
			this.eventQueue.push(event);
			scheduleQueueRun();
		} else {
			LogHub.info(TAG, "queue service is disabled.so move to store directly");
			return createStore(context).storeEvent(event);
		}

		return true;
	}

	@Override
	public boolean uploadEntry(QueueEntry entry) {

		Result<Boolean> result = this.transformer.uploadEvents(entry);
		// The entry is marked uploaded only when the value is true. The returned success flag is a
		// separate field and can differ.
		if (result.getValue() != null && result.getValue()) {
			this.storeManager.markUploaded(entry);
		}
		// Kept for getLastStatus to report.
		this.lastResponse = this.transformer.getStatus();
		return result.isSuccess();
	}

	@Override
	public QueueEntry nextEntry() {
		return this.storeManager.nextApp();
	}

	@Override
	public ErrorResult getLastStatus() {
		return this.lastResponse;
	}

	/*
	 * Moves the staged events of the given app onto the queue after a policy
	 * refresh. Does nothing when the queue is disabled.
	 */
	public void onPolicyRefresh(String appId) {
		if (!this.queueEnabled)
			return;

		LogHub.info(TAG, "PolicyRefresh handler for appID: " + appId);

		// Called before the events are checked; its result triggers the scheduler only when no
		// event was queued.
		final boolean added = this.storeManager.refreshFrequency(appId);

		StagedEventStore store = createStore(context);
		ArrayList<Event> events = store.getEventsForAppId(appId);

		if (null == events || events.isEmpty()) {
			LogHub.error(TAG, "No action taken as there are no events for appid: " + appId);

		} else {

			boolean storeEvents = false;
			for (Event event : events) {

				EventFilter eventFilter = this.createSemanticsFilter();
				// Events rejected here are not queued, but they are still deleted below.
				if (eventFilter.shouldFilter(event))
					continue;

				event.enableFilter(eventFilter.getFilterType());

				// Run the semantics transform if it applies
				EventFilter semTransform = this.createSemanticsTransformer();
				if (semTransform.matches(event))
					semTransform.apply(event);

				event.enableFilter(semTransform.getFilterType());

				this.eventQueue.add(event);
				storeEvents = true;
			}

			// Removes every staged event for the app, including those the semantics filter
			// rejected.
			createStore(context).deleteEventsForAppId(appId);

			// If we added an event to the queue, run the queue routine
			if (storeEvents)
				scheduleQueueRun();
			else if (added) { // Else, if the app was added, trigger the scheduler
				TaskScheduler tScheduler = TaskScheduler.getInstance(context);
				tScheduler.onNetworkChanged(context);
			}
		}

	}

	/***********************
	 * All the factory methods are defined below
	 ***********************/
	public EventStore createStagingStore(Context context) {
		// Public, non-final factories create a fresh instance on each call, so a subclass can
		// override them.
		return new EventStore(context);
	}

	public PolicyClient createDataStore(Context context, boolean refreshOnStore, boolean queryOnporcessEvent) {
		return new PolicyClient(context, refreshOnStore, queryOnporcessEvent);
	}

	public StagedEventStore createStore(Context context) {
		return new StagedEventStore(context);
	}

	public SemanticsFilter createSemanticsFilter() {
		return new SemanticsFilter();
	}

	public SemanticsTransform createSemanticsTransformer() {
		return new SemanticsTransform();
	}

}
