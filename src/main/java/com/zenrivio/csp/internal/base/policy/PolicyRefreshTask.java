/*
 * Scheduled task that refreshes the stored policy of every app id a PolicyClient lists, fetching
 * each one with cacheThenServer. It also reports its own run interval from a stored policy's
 * refresh interval, with a fixed fallback. Failures for single apps are only logged, and execute
 * returns TaskSucceeded on every path.
 */
package com.zenrivio.csp.internal.base.policy;

import android.content.Context;

import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.base.scheduler.TaskStatus;
import com.zenrivio.csp.internal.base.scheduler.TaskType;
import com.zenrivio.csp.internal.common.CacheMode;

import java.util.ArrayList;

public class PolicyRefreshTask extends ScheduledTask {
	private static final String TAG = "e";
	private Context context;

	public PolicyRefreshTask(Context context) {
		this.context = context;
	}

	@Override
	public TaskStatus execute() {
		LogHub.info(TAG, "Executing policy refresh task");
		setDelay(-1L);
		TaskStatus status = TaskStatus.TaskSucceeded;
		PolicyClient client = new PolicyClient(context, true, false);
		client.setParent(this);
		ArrayList<String> aps = client.getAppIds();
		if (aps == null || aps.size() == 0) {
			LogHub.info(TAG, "No apps found in stored policy table");
			return status;
		}
		// A failed fetch for one app neither stops the loop nor changes the returned status.
		for (String ap : aps) {
			LogHub.info(TAG, "refresh policy for " + ap);
			PolicyResult result = client.getPolicyWithStrategy(ap, CacheMode.cacheThenServer);

			if ((result == null) || (result.getPolicy() == null)) {
				LogHub.info(TAG, "failed to get policy for appid" + ap);
			} else {
				LogHub.info(TAG, "Successfully refreshed policy from backend for appid:" + ap);
			}
		}

		return status;
	}

	@Override
	public long getInterval() {
		LogHub.info(TAG, "CspPolicyRefreshTask::GetFrequency()");
		PolicyClient client = new PolicyClient(context, true);
		// The interval comes from the serialized policy fetched with cacheThenDefault; if there is
		// no policy, the fallback below applies.
		PolicyResult presult = client.getSerializedPolicy("00000000-0000-0000-0000-000000000000", CacheMode.cacheThenDefault);
		PolicyManager mgr = (presult != null) ? presult.getPolicy() : null;
		// Only a positive refresh interval is used; zero or negative falls through to 30 * 60 =
		// 1800.
		if ((mgr != null) && (mgr.getSettings().getRefreshInterval() > 0))
			return mgr.getSettings().getRefreshInterval();

		return 30 * 60;
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.POLICY_REFERSH_TASK;
	}

	@Override
	public String getName() {
		return "PolicyRefreshTask";
	}
}
