package com.zenrivio.csp.internal.base.scheduler;

/**
 * List of all the Task types supported by Task Schedular
 */
public enum TaskType
{
    /*
     * DA upload Task for data analytics
     */
    DA_UPLOAD_TASK("DAUploadTask"),
    /*
     * Instrumentation Task
     */
    INSTRUMENTATION_TASK("InstrumentationTask"),
    /*
     * Instrumentation Sync Task
     */
    INSTRUMENTATION_SYNC_TASK("InstrumentationSyncTask"),

    /*
     * Enrollment Task
     */
    ENROLLMENT_TASK("EnrollmentTask"),
    /*
     *  Enrollment Data Upload Task
     */

    ENROLLMENT_DATA_UPLOAD_TASK("EnrollmentDataUploadTask"),
    /*
     *  Context Data collection Task
     */
    CONTEXT_ENROLLMENT_DATA_COLLECTION_TASK("ContextDataCollectionTask"),
    /*
     *  Policy Schedular
     */
    POLICY_REFERSH_TASK("PolicyRefreshTask"),

    /*
     *  CUSTOM Policy Task
     */
    CUSTOM_POLICY_REFERSH_TASK("CustomPolicyRefreshTask"),

    /*
     *  Channel Task
     */
    CHANNEL_TASK("ChannelTask"),

    /*
     * Message Flush Task
     */
    MESSAGE_FLUSH_TASK("MessageFlushTask"),

    /*
     * Message Ack Task
     */
    MESSAGE_ACK_TASK("MessageAckTask"),

    /*
    * Pending Commands Task
    */
    PENDING_COMMANDS_TASK("PendingCommandsTask"),

    /*
     * Generic Cache Callback Task
     */
    GENERIC_CACHE_CALLBACK_TASK("GenericCacheCallBack");

    /**
     * Matching and toString use this string, for example POLICY_REFERSH_TASK matches
     * "PolicyRefreshTask".
     */
    String name;

    private TaskType(String name) {
        this.name = name;
    }

    public boolean matchesName(String otherName)
    {
        if(otherName == null) return false;
        // Exact, case-sensitive comparison. Null never matches.
        return(name.equals(otherName));
    }

    @Override
    public String toString()
    {
        return name;
    }
}
