/*
 * Scheduled task that re-requests every custom policy whose app id and category pair is recorded
 * in the local store, and reads from the shared client policy how often it runs. execute walks the
 * stored pairs through one CustomPolicyFetcher. That fetcher goes to the network only for records
 * that are missing or expired, and posts a refresh event for each new body. getInterval returns
 * the period in seconds.
 */
package com.zenrivio.csp.internal.base.custompolicy;

import android.content.Context;
import android.support.v4.util.Pair;

import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyManager;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.scheduler.ScheduledTask;
import com.zenrivio.csp.internal.base.scheduler.TaskStatus;
import com.zenrivio.csp.internal.base.scheduler.TaskType;
import com.zenrivio.csp.internal.common.CacheMode;

import java.util.ArrayList;

public class CustomPolicyRefreshTask extends ScheduledTask {

	private static final String TAG = "d";
	private Context context;

	public CustomPolicyRefreshTask(Context context) {
		this.context = context;
	}

	/**
	 * Refreshes all the registered custom policies in database
	 *
	 */
	@Override
	public com.zenrivio.csp.internal.base.scheduler.TaskStatus execute() {
		LogHub.info(TAG, "Executing custom policy refresh task");
		setDelay(-1);
		TaskStatus status = TaskStatus.TaskSucceeded;
		int clientCount = 0;
		// notifyOnStore true makes each stored result that is not a 304 post a custompolicyrefresh
		// event. returnCachedOnFail false turns any failed fetch into an ApiException instead of
		// returning the stale record.
		CustomPolicyFetcher oCspPolicyFetcher = new CustomPolicyFetcher(context, true, false);
		oCspPolicyFetcher.setParent(this);
		CustomPolicyStore oCspPolicyStore = new CustomPolicyStore(context);
		ArrayList<Pair<String, String>> appIdCategoryList = oCspPolicyStore
				.getAppIdCategoryPairs();
		if (null != appIdCategoryList) {
			clientCount = appIdCategoryList.size();
		}
		if (clientCount == 0) {
			LogHub.info(TAG,
					"No apps found in stored custom policy table");
		} else {
			for (Pair<String, String> appIdCategory : appIdCategoryList) {
				LogHub.info(
						TAG,
						"refresh custom policy for "
								+ appIdCategory.first);
				PolicyRecord oCspPolicyRecord = null;
				// Each pair has its own try, so a failure for one app id is logged and the loop
				// moves on to the remaining pairs.
				try {
					oCspPolicyRecord = oCspPolicyFetcher.getPolicy(
							appIdCategory.first, appIdCategory.second);
					LogHub.info(
							TAG,
							"Successfully refreshed policy from backend for appid:"
									+ appIdCategory.first);
				} catch (ApiException ex) {
					LogHub.error(TAG,
							"Exception in execute" + ex.getMessage());
				}

				if (oCspPolicyRecord == null) {

					LogHub.info(TAG, "failed to get policy for appid"
							+ appIdCategory.first);
				}

			}

		}
		// Always TaskSucceeded, because failures for individual pairs are only logged.
		return status;
	}

	@Override
	public long getInterval() {

		LogHub.info(TAG, "CspCustomPolicyRefreshTask::GetFrequency()");

		// Get the client policy settings
		{
			// One hour is kept when no policy is available or its refresh frequency is zero or
			// negative; for example, a frequency of 0 yields 3600.
			long lFrequencyInSec = 3600;
			PolicyClient oPolicyClient = new PolicyClient(context, true);
			PolicyResult oPolicyResult = oPolicyClient.getSerializedPolicy(
					"YOUR_POLICY_APP_ID", CacheMode.cacheThenDefault);
			PolicyManager oPolicyManager = null;
			if (null != oPolicyResult) {
				oPolicyManager = oPolicyResult.getPolicy();
			}

			if ((null != oPolicyManager)
					&& (oPolicyManager.getSettings().getRefreshFrequency() > 0)) {
				lFrequencyInSec = oPolicyManager.getSettings().getRefreshFrequency();
			}
			return lFrequencyInSec;
		}

	}

	@Override
	public TaskType getTaskType() {

		return TaskType.CUSTOM_POLICY_REFERSH_TASK;
	}

	@Override
	public String getName() {
		return "CustomPolicyRefreshTask";
	}

}
