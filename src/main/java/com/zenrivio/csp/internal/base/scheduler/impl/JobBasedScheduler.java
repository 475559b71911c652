package com.zenrivio.csp.internal.base.scheduler.impl;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.service2.CspClientJobService;

import java.util.HashMap;

/**
 * Runs the scheduled work through CspClientJobService. Optional constraints are read from string
 * policy parameters.
 */
final class JobBasedScheduler implements Scheduler {
	private final String tag = JobBasedScheduler.class.getSimpleName();

	private HashMap<String, String> schedulerParams = new HashMap<>();

	//fixed job id, so each new schedule replaces the previous job
	private final int jobId = 0;

	/**
	 * The caller's non-empty map is kept by reference, not copied.
	 */
	JobBasedScheduler(HashMap<String, String> schedulerParams) {
	    //initialize scheduler params, if null or empty
	    if (schedulerParams == null || schedulerParams.isEmpty())
	        this.schedulerParams = new HashMap<>();
	    else
	        this.schedulerParams = schedulerParams;
    }

	@Override
	public void schedule(Context context, long schedTime) {
		LogHub.info(tag, "Scheduling next job in time:" + schedTime);

		//convert time in seconds to milliseconds
		long schedTimeMs = schedTime * 1000;
		JobInfo.Builder jobInfoBuilder = buildJobInfo(context, schedTimeMs);

		//now schedule the job
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		jobScheduler.schedule(jobInfoBuilder.build());
	}

	private JobInfo.Builder buildJobInfo(Context context, long schedTimeMs) {
		JobInfo.Builder jobInfo = null;

		ComponentName cspClientJobService = new ComponentName(context, CspClientJobService.class);

		jobInfo = new JobInfo.Builder(jobId, cspClientJobService);

		// Each parameter is parsed in its own try block. A malformed value, such as "abc" for the
		// network type, drops only that constraint.
		try {
			if (schedulerParams.containsKey("sch_network_type") &&
				schedulerParams.get("sch_network_type") != null) {
				int networkType = Integer.parseInt(schedulerParams.get("sch_network_type"));
				// Negative values leave the builder's default network requirement in place.
				if (networkType >= 0)
					jobInfo.setRequiredNetworkType(networkType);
			}
		}catch (Exception exception){
			//safety precaution
		}

		try {
			if (schedulerParams.containsKey("sch_rqrs_charging") &&
				schedulerParams.get("sch_rqrs_charging") != null) {
				boolean requireCharging = Boolean.parseBoolean(schedulerParams.get("sch_rqrs_charging"));
				jobInfo.setRequiresCharging(requireCharging);
			}
		}catch (Exception exception){
			//safety precaution
		}

		// setRequiresBatteryNotLow exists from API 26 (O) only.
		try {
			//check for api level greater than or equal to oreo as below
			//feature is available from oreo onwards only
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
				schedulerParams.containsKey("sch_rqrs_battery_not_low") &&
				schedulerParams.get("sch_rqrs_battery_not_low") != null) {
				boolean requireBatteryNotLow = Boolean.parseBoolean(schedulerParams.get("sch_rqrs_battery_not_low"));
				jobInfo.setRequiresBatteryNotLow(requireBatteryNotLow);
			}
		}catch (Exception exception){
			//safety precaution
		}

		// Without sch_override_deadline_sec, the deadline equals the delay, so the job runs at
		// that time whatever the constraints. For example, with schedTime 600 and
		// sch_override_deadline_sec 300, latency is 600000 ms and the deadline is 900000 ms.
		long overrideDeadLineTime = schedTimeMs;
		try {
			if (schedulerParams.containsKey("sch_override_deadline_sec") &&
				schedulerParams.get("sch_override_deadline_sec") != null) {
				long overrideDeadlineTimeSec = Long.parseLong(schedulerParams.get("sch_override_deadline_sec"));
				//override deadline time is scheduled time + override deadline time
				overrideDeadLineTime = schedTimeMs + (overrideDeadlineTimeSec * 1000);
			}
		}catch (Exception exception){
			//safety precaution
		}

		jobInfo.setOverrideDeadline(overrideDeadLineTime);
		jobInfo.setMinimumLatency(schedTimeMs);

		return jobInfo;
	}
}
