/*
 * Coordinates context enrollment uploads. It builds extra parameters from stored timestamps, runs
 * a ContextEnrollment under a process-wide lock and records the upload time on success. It reacts
 * to new networks by uploading at once. It reacts to app status changes by setting a trigger flag
 * and a short delay on the scheduled upload task. The upload time written by forceSync is read
 * back by buildSyncParams on the next call to report whether the device is enrolled.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import android.content.Context;

import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.enrollment.NetworkInfo2;
import com.zenrivio.csp.internal.base.enrollment.NetworkInfoStore;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.discovery.AppStateStore;
import com.zenrivio.csp.internal.base.policy.PolicyCatalog;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyManager;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;
import com.zenrivio.csp.internal.base.scheduler.TaskType;
import com.zenrivio.csp.internal.common.CacheMode;
import com.zenrivio.csp.internal.common.NetworkType;
import com.zenrivio.csp.internal.common.ServerCallType;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Context enroll common class to send data to server
 *
 */
public class EnrollmentManager {
	private final static String tag = "f";
	/**
	 * Fallback values of 300, 86400 and 900: the first two feed rescheduleUpload, and the last
	 * limits how often a known network's last-seen time is rewritten.
	 */
	private final int shortInterval = (60*5);
	private final long dayInterval = (60*60*24);
	private final long quarterHourInterval = (60*15);

	/**
	 * Set by forceSync when an enrollment fails and not reset on success; the upload task copies
	 * it into its error info.
	 */
	private ErrorResult lastError;


	private Context context;
	public EnrollmentManager(Context context){
		this.context =context;

	}

	/**
	 * Sets the upload task's next delay from the core policy: the short interval when
	 * isShortInterval is true, otherwise the day interval. Each falls back to 300 or 86400 when
	 * the policy value is not positive. Returns false when there is no scheduler or no registered
	 * upload task.
	 */
	private boolean rescheduleUpload(boolean isShortInterval){
		long delay;
		TaskScheduler scheduler = TaskScheduler.getInstance(context);
		if (scheduler != null){
			BaseModel scope = new BaseModel();
			scope.setName("policy");
			scope.setType("core");
            PolicyClient fetcher = newPolicyFetcher(true);
			fetcher.setParent(scope);

			PolicyResult policyResult = fetcher.getSerializedPolicy("YOUR_CORE_APP_ID",CacheMode.cacheThenServer);
			// With no policy available the delay is left unchanged, but the scheduler is still
			// notified and the method still returns true.
			if(policyResult != null && policyResult.getPolicy() !=null)
			{
				PolicyManager policy = policyResult.getPolicy();
				if(isShortInterval){
					delay = ( (policy.getSettings().getContextShortInterval() > 0) ? policy.getSettings().getContextShortInterval() :shortInterval);
					EnrollmentDataUploadTask task = (EnrollmentDataUploadTask)scheduler.findTask(TaskType.ENROLLMENT_DATA_UPLOAD_TASK);
					if (task == null){
						return false;
					}
					task.setDelay(delay);
				}else
				{
					delay = ( (policy.getSettings().getContextDayInterval() > 0) ? policy.getSettings().getContextDayInterval() :dayInterval);
					EnrollmentDataUploadTask task = (EnrollmentDataUploadTask)scheduler.findTask(TaskType.ENROLLMENT_DATA_UPLOAD_TASK);
					if (task == null){
						return false;
					}
					task.setDelay(delay);
				}
			}
			TaskScheduler.getInstance(context).onNetworkChanged(context);
            return true;
		}
		LogHub.info(tag, "Scheduler is not available for this.");
		return false;
	}

	/**
	 * Builds the extras sent with every enrollment: the setup and upgrade times when stored, plus
	 * is_enrolled and userinfo_modified.
	 */
	private HashMap<String,String> buildSyncParams() {
		HashMap<String, String> extras = new HashMap<String, String>();
		String[] props = { "dbsetup_time", "dbupgrade_time" };
		CdcPropertyStore store = new CdcPropertyStore(context);
		for(int i=0; i<props.length; i++) {
			String value = store.getProperty(props[i]);
			if(value != null && !value.isEmpty()) {
				extras.put(props[i], value);
			}
		}
		long lastuploadedTime = 0;
		long userInfoModifiedTime = 0;
		boolean isUserInfoChange = false;
		String temp = store.getProperty("g_contextEnrollUploadedTime");
		try {
			// Long.parseLong also throws NumberFormatException for null, so a property that was
			// never set lands in the catch and counts as not enrolled.
			lastuploadedTime = Long.parseLong(temp);
		} catch (NumberFormatException ne) {
			temp = "0";
			lastuploadedTime = 0;
			LogHub.info(tag, "NumberFormatException while parsing uploadedTime in forceSync. Setting to 0");
		}
		extras.put("is_enrolled", (lastuploadedTime > 0) ? "true" : "false");
		String userInfoTemp = store.getProperty("g_userinfochangedTime");
		try {
			userInfoModifiedTime = Long.parseLong(userInfoTemp);
		} catch (NumberFormatException ne) {
			userInfoTemp = "0";
			userInfoModifiedTime = 0;
			LogHub.info(tag, "NumberFormatException while parsing userInfoModifiedTime in forceSync. Setting to 0");
		}
		// For example, an upload at 1000 and a user info change at 1500 give userinfo_modified
		// true; a change at 800, or none recorded, gives false.
		if ( userInfoModifiedTime > 0 && userInfoModifiedTime > lastuploadedTime ) {
			isUserInfoChange = true;
		}
		extras.put("userinfo_modified", isUserInfoChange ? "true" : "false");

		LogHub.info(tag, "lastuploadedTime : " + temp + ", isFirstContext: " + ((lastuploadedTime > 0) ? true : false) +
				", lastUserInfoMod : " + userInfoTemp + " isUserInfoChange : " + isUserInfoChange);
		return extras;
	}

	/**
	 * Returns the instance of the last enrollment error
	 */
	public ErrorResult getLastError()
	{
		return this.lastError;
	}


	/**
	 * Create the policy client instance
	 */
    PolicyClient newPolicyFetcher(boolean useCache){
        return new PolicyClient(context,useCache);
    }

	/**
	 * Enrolls the device by uploading the context data
	 */
	public void forceSync(final String triggerFlag) throws ApiException {
		// The lock is static and fair, so enrollments from all instances run one at a time in the
		// order they arrive.
		lock.lock();
		try {
			final HashMap<String, String> extras = buildSyncParams();
			extras.put("trigger_Flag", triggerFlag);

			CdcPropertyStore store = new CdcPropertyStore(context);
			ContextEnrollment contextEnrollment = createEnroller();
			// A network trigger is sent as type daemon; every other trigger, including heartbeat
			// and app status, is sent as scheduler.
			contextEnrollment.setType("network".equals(triggerFlag) ? "daemon" : "scheduler");
			contextEnrollment.setExtras(extras);
			if (!contextEnrollment.doEnroll()) {
				lastError = contextEnrollment.getFailure();
				// The exact message Network Error is what EnrollmentDataUploadTask matches to
				// report TaskStatus.NetworkError.
				if (lastError != null && lastError.getErrorCode() == ErrorCode.NETWORK) {
					LogHub.error(tag, "context enrollment failed due to Network Error");
					throw new ApiException("Network Error", "Network Error");
				} else {
					LogHub.error(tag, "context enrollment failed");
					throw new ApiException("context enrollment failed", "context enrollment failed");
				}
			}else {
				//store upload time
				String nowTime = String.valueOf(DeviceUtils2.getUnixTime());
				// Recording the time here makes the next buildSyncParams report is_enrolled true,
				// and it becomes the baseline for userinfo_modified.
				store.setProperty("g_contextEnrollUploadedTime", nowTime);
			}

		}finally
		{
			lock.unlock();
		}
	}


	/**
	 * Enroll the device for the first time when networkstore has new entry
	 * @param newNetwork - New network enrolled
	 * @return - Return true if already enrolled or the enroll is successfull
	 */
	public boolean enrollNetwork(NetworkInfo2 newNetwork)
	{

		if (newNetwork.getType().getCode() == NetworkType.UNKNOWN.getCode()){
			LogHub.info(tag, "Invalid network type passed ");
			return false;
		}

		NetworkInfoStore nwStore = createNetworkStore();

		// Networks are looked up by buildNetworkId. A known network keeps its stored label and
		// note, and the note holds the last-seen Unix time as text.
		NetworkInfo2 networkInfo = nwStore.getAllNetworks().get(newNetwork.buildNetworkId());
		if (networkInfo != null){
			LogHub.info(tag, String.format("Already enrolled for this network %s",newNetwork.buildNetworkId()));
			newNetwork.setLabel(networkInfo.getLabel());
			newNetwork.setNote(networkInfo.getNote());
			boolean needstore = true;
			if(newNetwork.getNote() != null && !newNetwork.getNote().isEmpty())
			{
				long lastseen = Long.parseLong(newNetwork.getNote());
				// For example, a note of 1000 checked at 1500 is 500 old, under 900, so nothing is
				// written; checked at 2000 it is rewritten.
				if ((DeviceUtils2.getUnixTime() - lastseen) < quarterHourInterval)
				{
					//Skip storing last seen if it was updated within the last 15 minutes
					LogHub.info(tag, "No need to update last seen time because last updated within 15 minutes");
					needstore = false;
				}
			}
			if (needstore == true){
				newNetwork.setNote(String.valueOf(DeviceUtils2.getUnixTime()));
				nwStore.storeNetwork(newNetwork);
			}
			return true;
		}

		CdcPropertyStore store = new CdcPropertyStore(context);
		String now = String.valueOf(DeviceUtils2.getUnixTime());
		// The modified time is recorded before the upload, so it is set even when the sync below
		// fails.
		store.setProperty("g_contextEnrollModifiedTime", now);
		try{
			// The network is stored only after a successful upload. If forceSync throws, the
			// network stays unknown, and the next call for it tries to enroll again.
			forceSync(ServerCallType.NETWORK.getValue());

			LogHub.info(tag, "context enroll is successfull.Updating network store");
			return nwStore.storeNetwork(newNetwork);
		}
		catch(Exception e)
		{
			LogHub.error(tag, "failed enrolling device : " + e.getMessage());
			LogHub.error(tag, "checkAndSync() passed but failed during storing network info ");
			return false;
		}
	}


	/**
	 * Update app status
	 * @param appId - Application id for which state has to be updated
	 * @param status - App status
	 */
	public boolean updateAppStatus(String appId, String status)
	{
		if(appId == null || appId.isEmpty()) {
			LogHub.error(tag, "appid empty");
			return false;
		}

		// Core apps are never tracked, so the call returns false without touching the state store.
		if (new PolicyCatalog().isCoreApp(appId)){
			LogHub.info(tag, "appid is core appid- No update app status required: "+appId);
			return false;
		}
		AppStateStore store = new AppStateStore(context);
		String lastState = store.getState(appId);
		// An unchanged state returns true without marking the data modified or rescheduling the
		// upload.
		if (lastState != null && !lastState.isEmpty() && lastState.compareTo(status) == 0){
			LogHub.info(tag,String.format("Last seen state same as current state appid:%s state:%s",appId,status));
			return true;
		}

		if (store.setState(appId, status) == false) {
			LogHub.error(tag, "Store failed during Uninstallation of " + appId);
			return false;
		}

		CdcPropertyStore cdcStore = new CdcPropertyStore(context);
		String now = String.valueOf(DeviceUtils2.getUnixTime());
		cdcStore.setProperty("g_contextEnrollModifiedTime", now);

		EnrollmentDataUploadTask scheduler = (EnrollmentDataUploadTask) TaskScheduler
				.getInstance(context).findTask(TaskType.ENROLLMENT_DATA_UPLOAD_TASK);
		if (scheduler == null) {
			LogHub.info(tag, "Scheduler is not available for this.");
			return false;
		}
		// The flag tells the next upload that an app status change caused it; rescheduleUpload
		// then moves that upload to the short interval.
		scheduler.setTriggerFlag(ServerCallType.APPSTATUS.getValue());
		LogHub.info(tag, "Notifying scheduler as app status has changed");
		boolean status_ = rescheduleUpload(true);
		if (status_){
			return true;
		}
		else
		{
			LogHub.info(tag, "Scheduler is not available . So hit server directly");
			return false;
		}
	}

	NetworkInfoStore createNetworkStore()
	{
		return new NetworkInfoStore(context);
	}

	ContextEnrollment createEnroller()
	{
        return new ContextEnrollment(context);
	}

	/**
	 * Fair lock shared by every EnrollmentManager in the process, which serializes forceSync
	 * across instances.
	 */
	private static final ReentrantLock lock = new ReentrantLock(true);


}
