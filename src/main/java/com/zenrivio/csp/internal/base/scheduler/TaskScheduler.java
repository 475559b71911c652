/*
 * Keeps one process-wide queue of scheduled tasks and decides which one runs next and when. A pass
 * on the single worker thread loads policy and service-discovery settings, computes the delay of
 * every queued task from its interval and its last execution time, optionally pushes overdue tasks
 * to a random later time, runs each task that is due now, records the outcome, and hands the next
 * positive delay to the platform Scheduler. All queue state is static and is created in
 * getInstance, so that method must run before the other methods. The queue and the shared
 * next-task field are guarded by one reentrant lock.
 */
package com.zenrivio.csp.internal.base.scheduler;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.util.NetworkUtils;
import com.zenrivio.csp.internal.base.device.RandomUtils;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscovery;
import com.zenrivio.csp.internal.base.discovery.ServiceEndpoint;
import com.zenrivio.csp.internal.base.error.ErrorCode;
import com.zenrivio.csp.internal.base.logging.CloudEventLogger;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.policy.PolicySettings;
import com.zenrivio.csp.internal.base.policy.PolicyUtils;
import com.zenrivio.csp.internal.base.scheduler.impl.Scheduler;
import com.zenrivio.csp.internal.base.scheduler.impl.SchedulerManager;
import com.zenrivio.csp.internal.common.CacheMode;
import com.zenrivio.csp.internal.common.ServerName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class TaskScheduler extends BaseModel {
    private static final String TAG = "c";
    /**
     * Volatile, so the double-checked locking in getInstance never publishes a half-built
     * instance.
     */
    private static volatile TaskScheduler instance;
    /**
     * Holds at most one entry per task type; addTask and removeTask count repeats on that entry
     * instead.
     */
    private static ArrayList<ScheduledTask> taskQueue;
    /**
     * The task chosen by the latest computeNextExecutionDelay call, read straight afterwards by
     * executeNextTask.
     */
    private static ScheduledTask currentTask;

    /**
     * Task name mapped to unix seconds of its last recorded run, mirrored to the tb_tasks table
     * through TaskStore.
     */
    private static HashMap<String, Long> lastExecutionTimes;
    /**
     * Cleared whenever a network check fails; executeNextTask reads it after each launch to stop
     * running further tasks.
     */
    private static boolean networkAvailable = true;

    private Context context;

    /**
     * A pool of one thread, so asynchronous passes run one at a time in submission order.
     */
    private static ExecutorService 	executor;

    private static ExponentialRetryTask retryQueue;

    /**
     * Service name from discovery mapped to the task type whose randomization that service's
     * settings control.
     */
    private static HashMap<String, TaskType> serviceMappings;

    private static HashMap<TaskType, Boolean> randomizationEnabled;

    /**
     * Unix time in seconds at which a randomized task becomes due; the entry is dropped once that
     * task is picked to run now.
     */
    private static HashMap<TaskType, Long> randomizedTimes; //contains next due time

    /**
     * Must be reentrant: executeNextTask holds it while launchTask may call removeTask, which
     * locks it again on the same thread.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);

    /**
     * Randomization window in seconds, taken from the policy's hour value.
     */
    private int randomizationSeconds;
    private String randomizationRange;
    /**
     * Default randomization range in hours, used whenever the policy's range is missing, badly
     * formed or reversed.
     */
    private String rangeMinHours = "0";
    private String rangeMaxHours = "4";
    private boolean notificationEnabled = false;

    /**
     * additional properties
     */
    private HashMap<String, String> policyProperties = null;


    private TaskScheduler(Context context) {
        this.context = context;
        this.name = "scheduleapi" + " = ";
        type = "scheduler";
    }

    /**
     * Creates every static collection and the executor together with the instance, so they exist
     * only after the first call; the context passed on later calls is ignored.
     */
    public static TaskScheduler getInstance(Context context) {
        if (null == instance) {
            synchronized (TaskScheduler.class) {
                if (null == instance) {
                    taskQueue = new ArrayList<>();
                    lastExecutionTimes = new HashMap<String, Long>();
                    executor = Executors.newFixedThreadPool(1);
                    retryQueue = new ExponentialRetryTask(context);
                    serviceMappings = new HashMap<String, TaskType>();
                    randomizationEnabled = new HashMap<TaskType, Boolean>();
                    randomizedTimes = new HashMap<TaskType, Long>();
                    instance = new TaskScheduler(context);
                }
            }
        }
        return instance;
    }

    /**
     * This method discovers the given serviceId and reads the randomization properties
     * if any.
     *
     * @return true if randomization is enabled for any discovered service else false
     */
    private boolean discoverServices(final String appid) {
        LogHub.info(TAG, "Attempting service discovery for CSP appId");
        ServiceDiscovery client;
        ArrayList<ServiceEndpoint> endpoints;
        client = newDiscoveryClient();
        endpoints = client.getServiceEndpoints(appid, "get");

        boolean result = false;

        for (ServiceEndpoint endpoint : endpoints) {
            if (null == endpoint) {
                LogHub.info(TAG, "Service Discovery Failed, possibly empty response");
            } else {
                if (serviceMappings.containsKey(endpoint.getServiceName())) {
                    TaskType type = serviceMappings.get(endpoint.getServiceName());
                    if (endpoint.getAdditionalParams().getRandomize() != null) {
                        if (endpoint.getAdditionalParams().getRandomize().equalsIgnoreCase("true") ||
                                endpoint.getAdditionalParams().getRandomize().equalsIgnoreCase("1")) {
                            randomizationEnabled.put(type, true);
                            result = true;
                        } else {
                            boolean setValue = false;
                            if (randomizationEnabled.containsKey(type)) {
                                setValue = randomizationEnabled.get(type).booleanValue();
                            }
                            if (!setValue) {
                                randomizationEnabled.put(type, false);
                            }
                        }
                    } else {
                        randomizationEnabled.put(type, false);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds a fresh two-element list from the default hours, so callers can parse it as they
     * would a policy range.
     */
    private ArrayList<String> getDefaultRandomRange() {
        ArrayList<String> tempRange = new ArrayList<String>();
        tempRange.add(rangeMinHours);
        tempRange.add(rangeMaxHours);
        LogHub.info(TAG, "Randomization range obtained in policy is invalid, using default value " + tempRange);
        return tempRange;
    }


    /**
     * All schedule related information are read from policy and (optionally)
     * from service discovery.
     *
     */
    private boolean loadRandomizationPolicy() {
        // randomization data from policy
        PolicyClient reader = newPolicyReader(getContext());
        reader.setParent(this);

        PolicyResult policy = reader.getSerializedPolicy("YOUR_CSP_APP_ID",
                CacheMode.cacheThenDefault);

        policyProperties = new HashMap<>();
        // Default minimum OS level, replaced only when the policy gives a non-empty value.
        policyProperties.put("sch_job_min_os", String.valueOf(21));

        if (null != policy) {
            // additional properties
            PolicySettings policySettings = policy.getPolicy().getSettings();
            if (StringUtils.isNotEmpty(policySettings.getJobMinOs()))
                policyProperties.put("sch_job_min_os", policySettings.getJobMinOs());
            policyProperties.put("sch_override_deadline_sec",
                    policySettings.getOverrideDeadlineSec());
            policyProperties.put("sch_network_type",
                    policySettings.getNetworkType());
            policyProperties.put(
                    "sch_rqrs_charging",
                    policySettings
                            .getRequiresCharging());
            policyProperties.put(
                    "sch_rqrs_battery_not_low",
                    policySettings
                            .getRequiresBatteryNotLow());

            if (!policy.getPolicy().getSettings().isRandomizationEnabled()) {
                LogHub.info(
                        TAG,
                        "readRandomizationDataFromPolicyAndSD : Randomization is disabled");
                return false;

            }
            // Hours to seconds, so 2 hours becomes 7200; compared with unix-second times in
            // computeNextExecutionDelay.
            randomizationSeconds = policy.getPolicy().getSettings().getRandomizationHours() * 3600; // Converted to second

            randomizationRange = policy.getPolicy().getSettings().getRandomizationRange();

            notificationEnabled = policy.getPolicy().getSettings().isRandomizationReportEnabled();

            return this.discoverServices("YOUR_CSP_APP_ID");

        } else {
            LogHub.warn(
                    TAG,
                    "Randomization will be disabled as we could not fetch policy for CSP appid");
        }
        return false;
    }

    public int getRandomizationSeconds() {
        return randomizationSeconds;
    }

    /**
     * Launch the task according. After task is executed update the task queue
     * based on the task status.
     *
     * @param context
     *            Context
     * @param task
     *            Task object
     */
    public void launchTask(Context context, ScheduledTask task) {
        if (null == task)
            return;
        LogHub.info(TAG, "Launching task " + task.getName());
        TaskStatus status = task.execute();

        int attempt = task.getAttempt();

        task.setAttempt(++attempt);

        if (status == TaskStatus.TaskRemove) {
            removeTask(task.getTaskType());
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            networkAvailable = false;
            LogHub.error(TAG,
                    "network not available, will not execute task"
                            +  task.getName());
            return;
        }

        // Update the last execution time
        if (status == TaskStatus.TaskSucceeded
                || status == TaskStatus.TaskFailed || status == TaskStatus.TaskDBError
                || status == TaskStatus.NetworkError) {
            long unixTime = DeviceUtils2.getUnixTime();
            String taskName = task.getName();
            TaskStore store = new TaskStore(context);
            store.storeLastExecution(taskName, unixTime);
            lastExecutionTimes.put(taskName, unixTime);
        }
        if (status == TaskStatus.TaskSucceeded) {
            retryQueue.resetRetry(task);
            LogHub.info(TAG, "executed task " + task.getName()
                    + " successfully");
        }

        if (status == TaskStatus.TaskFailed || status == TaskStatus.NetworkError || status == TaskStatus.TaskDBError) {
            LogHub.info(TAG, "execution of task " + task.getName()
                    + " failed");
            // When the retry helper declines an exponential retry, the task is delayed by the
            // policy expiry in seconds instead.
            if (!retryQueue.goForExponentialRetry(task.getErrorInfo(), task)) {
                long expiry = PolicyUtils.getExpiry(context, "YOUR_CSP_APP_ID", this);
                LogHub.info(TAG, String.format("Delaying the execution of the task by %d seconds", expiry));
                task.setDelay(expiry);
            }
        }
    }

    /////////////////// Add the task to the queue, or bump the count of an already queued one
    public void addTask(ScheduledTask task) {
        if (task == null)
        { return; }

        lock.lock();
        boolean	isFound	=	false;

        try{
            if (taskQueue != null) {
                for (int i = 0; i < taskQueue.size(); i++) {

                    if (task.getTaskType().matchesName(taskQueue.get(i).getTaskType().toString())) {
                        taskQueue.get(i).incrementRetryCount();
                        isFound	=	true;
                        break;
                    }
                }
            }

            if (!isFound){
                taskQueue.add(task);
                LogHub.info(TAG, task + " added.");
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Decrements the first entry of this type and removes it only when its count reaches zero; the
     * return inside try still releases the lock through finally.
     */
    public void removeTask(TaskType taskType) {

        lock.lock();

        try{
            for (int i = 0; i < taskQueue.size(); i++) {
                if (taskType.matchesName(taskQueue.get(i).getTaskType().toString())) {
                    if (taskQueue.get(i).decrementRetryCount() == 0)
                        taskQueue.remove(i);
                    return;
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Does nothing before getInstance has created the map; the first type registered for a name
     * wins.
     */
    public void registerService(String serviceName, TaskType type) {
        if (serviceMappings == null)
            return;
        if (!serviceMappings.containsKey(serviceName))
            serviceMappings.put(serviceName, type);
    }

    /**
     * Returns the first queued task of this type, or null; the lock is released before the caller
     * uses the result.
     */
    public ScheduledTask findTask(TaskType taskType)
    {
        lock.lock();

        try{
            for (int i = 0; i < taskQueue.size(); i++) {
                if (taskType.matchesName(taskQueue.get(i).getTaskType().toString())) {
                    return  taskQueue.get(i);
                }
            }
        }

        finally {
            lock.unlock();
        }

        return  null;
    }

    public String getRandomizationRange() {
        return randomizationRange;
    }

    /**
     * Entry point for Scheduler which has to be called to initialize Schedule API.
     * @param context
     */
    public void initialize(Context context) {
        this.loadLastExecutionTimes(context);
        executeNextTaskAsync(context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Passes are only started once CspSetup.dbReady reports the database ready.
     */
    public void onNetworkChanged(Context context) {
        if (CspSetup.dbReady) {
            executeNextTaskAsync(context);
        }
    }

    /**
     * Compute the minimum frequency among all present in the task list. Also
     * identify the task for that frequency. The frequencies are static map as
     * long as the device does not reboot. Hence the minimum frequency is
     * obtained first time later on computed by subtracting the last execution
     * time from current time.
     *
     * @return minimum frequency
     */
    public long computeNextExecutionDelay() {
        if (taskQueue == null)
        { return 0; }

        long earliestTime = 0; long currentTime;
        long	freq;
        boolean	isRandomized = false;

        // Re-reads policy and service discovery on every pass, so policy changes apply to the next
        // computation.
        if(loadRandomizationPolicy())
        {
            /* Randomization is enabled */
            isRandomized = true;
        }

        ScheduledTask	nextTask = null;

        for (ScheduledTask task : taskQueue) {
            String taskName = task.getName();
            // A task with no recorded run is treated as last run at time zero.
            long lastExecution = 0;
            if(lastExecutionTimes.get(taskName) != null) {
                lastExecution = lastExecutionTimes.get(taskName);
            }

            // set the last execution timestamp
            task.setTimestamp(lastExecution);

            // Get the value of the frequency
            freq = task.getInterval();

            // A negative interval keeps the task in the queue but never selects it.
            if(freq < 0) {
                LogHub.info(TAG, "Ignoring task=" + task.getName()
                        + ", freq=" + freq);
                continue;
            }

            // task is due now
            if (freq == 0) {
                nextTask = task;
                earliestTime = 0;
                break;
            }

            currentTime = DeviceUtils2.getUnixTime();
            boolean needsRandomization = false;

            // if randomization is enabled, handle it
            if (isRandomized && randomizedTimes.containsKey(task.getTaskType())) {
                // dt1: previously calculated randomized time
                long dt1 = randomizedTimes.get(task.getTaskType());

                if (dt1 > currentTime)
                    freq = dt1 - currentTime;
                else
                    freq = 0;

                LogHub.info(TAG, "Randomized next execution time of "
                        + task.getName() + "is" + freq);

            }

            // repeating task that has been executed before
            else if (task.isRepeating() && lastExecution != 0)
            {
                // if the task is overdue by more than the randomization
                // window, its next run gets randomized
                if (isRandomized &&
                        lastExecution + freq <= currentTime - getRandomizationSeconds() ) {
                    needsRandomization = true;
                }
                else {
                    // Normal case: compute the time elapsed from the
                    // last execution time of the task(freq)
                    long timeElapsed = currentTime - lastExecution;
                    if (timeElapsed > freq) {
                        // timeElapsed > freq, then set freq =0, to schedule
                        // the task right away
                        freq = 0;
                    } else {
                        // Calculate the difference between frequency and
                        // elapsed time.
                        freq = freq - timeElapsed;
                    }

                    LogHub.info(TAG, "For Task " + task.getName()
                            + " the last execution time is "
                            + lastExecution
                            + "elapsed time is " + timeElapsed
                            + " and the next execution time is "
                            + freq);
                }

            }

            // Tasks that are not repeating, or have never run, skip this block and keep their full
            // interval as the delay.
            if (isRandomized && needsRandomization) {
                // randomize only if it is enabled for this task type
                boolean startRandomization = false;
                if (randomizationEnabled.containsKey(task.getTaskType())) {
                    startRandomization = randomizationEnabled.get(task.getTaskType()).booleanValue();
                }
                // start the randomization process
                if (startRandomization) {

                    // The range is expected as "min,max" hours; a count other than two, a
                    // non-number or min above max all switch to the default.
                    ArrayList<String> newRange = StringUtils.stringToList(getRandomizationRange(), ",");
                    if (newRange == null || (newRange.size() != 2)) {
                        newRange = getDefaultRandomRange();
                    }

                    try {
                        int firstValue = Integer.parseInt(newRange.get(0));
                        int secondValue = Integer.parseInt(newRange.get(1));

                        if (firstValue > secondValue) {
                            LogHub.info(TAG, "FirstRandomizationValue greater than Second. Using default");
                            newRange = getDefaultRandomRange();
                        }

                    } catch (Exception e) {
                        LogHub.info(TAG, "Exception parsing randomizationRange. Using default");
                        newRange = getDefaultRandomRange();
                    }

                    if (null!= newRange && (newRange.size() == 2)) {
                        //pick a random time in the range.
                        long dt1 = RandomUtils.randomInRange(Integer.parseInt(newRange.get(0)) * 3600,
                                Integer.parseInt(newRange.get(1)) * 3600);
                        long unixTime = DeviceUtils2.getUnixTime();
                        long randomizedTime = unixTime + dt1;
                        // Map this task in task-randomization list
                        randomizedTimes.put(task.getTaskType(), randomizedTime);

                        String logMessage = String.format("task name: %s, expected executon time was: %d," +
                                        " execution time post randomization is: %d, local system time: %s", task.getName(),
                                        lastExecution + freq, randomizedTime, DeviceUtils2.getTimeAndOffsetSum());

                        if (notificationEnabled)
                        {
                            CloudEventLogger.getInstance(context).logExceptionWithInfo(TAG, logMessage, ErrorCode.RN_FLAG.getCode());
                        }
                        else
                        {
                            LogHub.error(TAG, logMessage);
                        }
                        // the task now waits for its randomized time
                        continue;
                    }
                } else {
                    // When randomization is off for this task's type, the overdue task simply runs
                    // now.
                    freq = 0;
                }
            }

            if (0 == earliestTime || (freq < earliestTime)) {
                LogHub.info(TAG, "For task " + task.getName()
                        + " the earliest time is " + freq);
                earliestTime = freq;
                nextTask = task;
            }

            if (earliestTime == 0) {
                break;
            }
        }

        // The randomized entry is dropped only when the selected task is due now.
        currentTask = nextTask;

        // Dropping the randomized time of a task about to run means its next delay is computed
        // from its interval again.
        if (currentTask != null && earliestTime == 0) {
            //Remove task from task randomization list since it is scheduled to run now.
            randomizedTimes.remove(currentTask.getTaskType());
        }

        return earliestTime;
    }

    /**
     * Load the last execution times from the database handle. The last
     * execution time is a unix time. During each invocation of load all
     * necessary tasks are stored to the in-memory persistence. Subsequent
     * invocations of the same can be updated. The last execution time is
     * updated via storeLastExecution() method.
     *
     * @param context
     *            Context
     */
    public void loadLastExecutionTimes(Context context) {
        if (taskQueue == null) {
            return;
        }
        TaskStore store = new TaskStore(context);
        lastExecutionTimes = store.loadLastExecutions();
        long unixTime = DeviceUtils2.getUnixTime();

        for (ScheduledTask task : taskQueue) {
            String taskName = task.getName();
            // Set values if there no previous values for any executed tasks.
            if (lastExecutionTimes.isEmpty()
                    || !lastExecutionTimes.containsKey(taskName)
                    || lastExecutionTimes.get(taskName) == 0) {
                lastExecutionTimes.put(taskName, unixTime);
                store.storeLastExecution(taskName, unixTime);
            }
        }
    }

    /**
     * Two service names map to each of the policy and analytics types, so either service's
     * discovery settings can switch randomization for that type; put overwrites any earlier
     * mapping, unlike registerService.
     */
    public void registerDefaultServices() {
        //enrollment flow
        serviceMappings.put(ServerName.SERVER_BASIC_ENROLLMENT.toString(), TaskType.ENROLLMENT_TASK);
        serviceMappings.put(ServerName.SERVER_CONTEXT_ENROLLMENT.toString(), TaskType.ENROLLMENT_DATA_UPLOAD_TASK);

        //policy flow
        serviceMappings.put(ServerName.SERVER_POLICY.toString(), TaskType.POLICY_REFERSH_TASK);
        serviceMappings.put(ServerName.SERVER_POLICY_ORCHESTRATION.toString(), TaskType.POLICY_REFERSH_TASK);

        //DA flow
        serviceMappings.put(ServerName.SERVER_DATA_ANALYTICS.toString(), TaskType.DA_UPLOAD_TASK);
        serviceMappings.put(ServerName.SERVER_DATA_ANALYTICS_FLUME.toString(), TaskType.DA_UPLOAD_TASK);
    }

    /**
     * Wrapper method execute in a separate thread
     *
     * @param context
     *            Context
     */
    public void executeNextTaskAsync(final Context context) {
        if (!NetworkUtils.isNetworkAvailable(context))
        {
            LogHub.error(TAG, "ExecuteNextTaskAsync() fails, network not available");
            networkAvailable = false;
            return;
        }

        networkAvailable = true;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Cloud event logging is disabled for the worker thread only while the pass runs,
                // then reset with -1.
                CloudEventLogger.getInstance(context).setDisabledThreadId(Thread.currentThread().getId());
                executeNextTask(context);
                CloudEventLogger.getInstance(context).setDisabledThreadId(-1);
            }
        };

        if (executor != null && !executor.isShutdown()) {
            if (task != null)
            { executor.execute(task); }
        }
    }

    /**
     * Creates the service discovery client.
     */
    public ServiceDiscovery newDiscoveryClient() {
        return new ServiceDiscovery(context);
    }

    /**
     * Creates the policy reader.
     *
     * @param context
     *            Context
     * @return instance of PolicyClient
     */
    public PolicyClient newPolicyReader(Context context) {
        return new PolicyClient(context, true);
    }

    /**
     * Execute the next possible task in the queue
     *
     * @param context
     */
    public void executeNextTask(Context context) {
        long delay;
        long nextDueTime = 0;

        lock.lock();
        try {
            if (!NetworkUtils.isNetworkAvailable(context))
            {
                LogHub.error(TAG, "ExecuteNextTask() fails, network not available");
                networkAvailable = false;
                return;
            }

            networkAvailable = true;

            delay = computeNextExecutionDelay();

            LogHub.info(TAG, "Next task to run after " + delay + " seconds.");

            while (currentTask != null && delay == 0)
            { //task is ready at current time
                launchTask(context, currentTask);

                if (!networkAvailable)
                { return; }

                currentTask = null;

                /**
                 * Invoke computeNextExecutionDelay() method to override any
                 * frequency update changes done by tasks during execution.
                 */
                nextDueTime = computeNextExecutionDelay();

                // Will recheck if next task can be run now, if a task has
                // been launched.
                delay = nextDueTime;
            }

            // Only a task with a positive remaining delay is handed to the platform scheduler,
            // which is expected to start the next pass after that many seconds.
            if (currentTask != null && delay > 0) {
                getTaskWorker().schedule(context, delay);
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Uses the job constraints built by the most recent policy load.
     */
    public Scheduler getTaskWorker() {
        return SchedulerManager.getInstance(policyProperties).getScheduler();
    }
}
