package com.zenrivio.csp.internal.base.scheduler.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;

//Chooses between the AlarmManager based and the JobScheduler based scheduler.
//This class uses the singleton pattern to initialize the scheduler only once
public class SchedulerManager {
	private final static String TAG = "c";

	private Scheduler scheduler = null;
	private static volatile SchedulerManager instance = null;

	@SuppressLint("NewApi")
	private SchedulerManager(HashMap<String, String> schedulerParams) {
		//read API level
		if ((schedulerParams != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            if (schedulerParams.isEmpty() || !schedulerParams.containsKey("sch_job_min_os")) {
            	//for android api level 21 or above, add default 21 as minimum api level support
				//(after which JobScheduler api was introduced)
				LogHub.info(TAG, "SchedulerParams Empty - initializing JobScheduler for Android sdk version "
					+ Build.VERSION.SDK_INT);
            	// Writes the default into the caller's map, which is then handed to
            	// JobBasedScheduler.
            	schedulerParams.put("sch_job_min_os", String.valueOf(Build.VERSION_CODES.LOLLIPOP));
			}

			//get the min api level supported and verify
			int minJobSchedulerLevel = Build.VERSION_CODES.LOLLIPOP;
			try {
				// An unparsable value keeps 21, and values below 21 are raised to 21.
				minJobSchedulerLevel = Integer.parseInt(schedulerParams.get("sch_job_min_os"));
				if (minJobSchedulerLevel < Build.VERSION_CODES.LOLLIPOP)
					minJobSchedulerLevel = Build.VERSION_CODES.LOLLIPOP;
			}catch (Exception exception) {
				LogHub.error(TAG, "Exception occurred while reading scheduler_job_Min_os from policy." +
					" Using default.");
			}

			// Alarms are chosen only when the device is below both the policy minimum and O. For
			// example, sch_job_min_os=24 uses alarms on API 23 but jobs on API 26. O and above
			// always use jobs.
			if ((minJobSchedulerLevel > Build.VERSION.SDK_INT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
				//initialize alarm scheduler for os api below the input scheduler params
				// and below oreo
				LogHub.info(TAG, "Initializing AlarmScheduler for android sdk version " + Build.VERSION.SDK_INT);
				scheduler = new AlarmScheduler();
			} else {
				//initialize job scheduler for os api above or equal input scheduler params
				LogHub.info(TAG, "Initializing JobScheduler for android sdk version " + Build.VERSION.SDK_INT);
				scheduler = new JobBasedScheduler(schedulerParams);
			}
        } else {

			HashMap<String, String> map = new HashMap<>();

			// Here params are null, or the API is below 21. Below O this uses alarms; O and above
			// use jobs with no constraints.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				LogHub.info(TAG, "Initializing AlarmScheduler for android sdk version " + Build.VERSION.SDK_INT);
				scheduler = new AlarmScheduler();

			} else {
				LogHub.info(TAG, "Null Scheduler params passed on Oreo or above OS. Cancelling" +
					" AlarmManager(if any) and Initializing JobScheduler ");

				scheduler = new JobBasedScheduler(map);

			}
        }
	}

	public static SchedulerManager getInstance(HashMap<String, String> schedulerParams) {
	    // The params are read only on the first call. Later calls return the existing instance and
	    // ignore them.
	    if (instance == null) {
	    	//use double null check for concurrent access
	        synchronized (SchedulerManager.class) {
				if (instance == null) {
					LogHub.info(TAG, "Scheduler not initialized... Initializing scheduler");
					instance = new SchedulerManager(schedulerParams);
				}
			}

        } else {
	        LogHub.info(TAG, "Scheduler already initialized. Skipping scheduler initialization.");
        }

        return instance;
    }

	/**
	 * Cancels any previous alarm set through the AlarmScheduler
	 * */
	public static void cancelScheduledTasks(Context context) {
		// A new instance works because the Intent is cached statically, so the PendingIntent
		// matches the scheduled one.
		AlarmScheduler scheduler = new AlarmScheduler();
		scheduler.cancel(context);
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	/**
	 * Changes the static Intent used by every AlarmScheduler, including later cancel() calls.
	 */
	public void setIntent(Intent intent) {
		AlarmScheduler.setIntent(intent);
	}
}
