/*
 * Obtains the device's enrollment record (a client id and a nonce) and keeps it current with the
 * basic enrollment servers. getEnrollInfo is the entry point: it reads the stored record, looks up
 * server URLs and the policy's nonce limit, then under a process-wide lock either enrolls from
 * scratch, registers an offline-generated id, renews an expired record or keeps the current one.
 * syncBasic and registerOffline post JSON built by EnrollmentRequest through syncWithServer, which
 * tries each discovered host in turn; on success they persist the new record and clear the stored
 * nonces. The fields serverUrls, maxNonceCount and lastError carry state from one step to the
 * next.
 */
package com.zenrivio.csp.internal.base.enroll;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.enrollment.DeviceCallbackStore;
import com.zenrivio.csp.internal.base.enrollment.DeviceIdentity;
import com.zenrivio.csp.internal.base.enrollment.DeviceInfoStore;
import com.zenrivio.csp.internal.base.enrollment.DeviceNonceStore;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentInfo;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentStatus;
import com.zenrivio.csp.internal.base.clientid.ClientIdGenerator;
import com.zenrivio.csp.internal.base.error.ErrorBuilder;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.error.ErrorSource;
import com.zenrivio.csp.internal.base.logging.CloudEventLogger;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyManager;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscovery;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.common.CacheMode;
import com.zenrivio.csp.internal.common.ErrorCode;
import com.zenrivio.csp.internal.common.ServerName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

// This class is mainly used for basic enrollment
public class BasicEnrollment extends BaseModel {

	private String appId;
	private boolean allowOffline;
	/**
	 * Upper bound on the prev_nonce list; starts at 10 and is replaced by the policy's max nonces
	 * setting only when that setting is positive and getEnrollInfo runs without the cache.
	 */
	private int maxNonceCount;
	/**
	 * When true, getEnrollInfo returns whatever the device store holds, possibly null, and makes
	 * no discovery, policy or enrollment calls.
	 */
	private boolean useCache;
	/**
	 * Set by syncWithServer from a failing HTTP attempt and cleared at the start of each
	 * syncWithServer call.
	 */
	private ErrorResult lastError;
	private Context context;
    /**
     * Hosts tried by syncWithServer; empty until getEnrollInfo replaces it with the discovered
     * list, so a sync before that tries no host.
     */
    ArrayList<String> serverUrls;
	/**
	 * Static and fair, so a single lock orders all instances in the process and waiting threads
	 * acquire it in arrival order.
	 */
	private static final ReentrantLock syncLock = new ReentrantLock(true);
	private static final String TAG = "a";


	public BasicEnrollment(Context context) {
		this(context, "YOUR_ANONYMOUS_APP_ID");
	}
	public BasicEnrollment(Context context, String appId)
	{
	    this(context, appId, false, false);
	}
	public BasicEnrollment(Context context, String appId, boolean useCache)
	{
	    this(context, appId, useCache, false);
	}
	/**
	 * A null or empty appId falls back to the anonymous id; the shorter overloads pass false for
	 * any flag they omit.
	 */
	public BasicEnrollment(Context context, String appId, boolean useCache, boolean allowOffline) {
		this.context = context;
		if (appId == null || appId.isEmpty())
			this.appId = "YOUR_ANONYMOUS_APP_ID";
		else
			this.appId = appId;

		this.name = "basicenroll";
		this.maxNonceCount = 10;
		this.allowOffline = allowOffline;
		this.serverUrls = new ArrayList<String>();
        this.useCache = useCache;

	}
	
    public ArrayList<String> getServerUrls() { return serverUrls; }

    /**
     * Goes through getEnrollInfo, so this may reach the network unless useCache is set; returns
     * null when there is no record or it has no device identity, while an offline-status id is
     * still returned after an event is logged.
     */
    public String getClientId()
	{

		String  clientid = null;

		EnrollmentInfo ccEnrolDetails = getEnrollInfo();
		if (ccEnrolDetails != null && ccEnrolDetails.getDeviceIdentity() != null) {
			if (ccEnrolDetails.getEnrollStatus() != null && ccEnrolDetails.getEnrollStatus().equals(EnrollmentStatus.OFFLINE.getValue())) {
				CloudEventLogger pm =  CloudEventLogger.getInstance(context);
				pm.logExceptionWithInfo(TAG,"clientid status is still offline " + ccEnrolDetails.getDeviceIdentity().getClientId(), com.zenrivio.csp.internal.base.error.ErrorCode.OE_CLIENT_ID_OFFLINE.getCode());
			}
			clientid = ccEnrolDetails.getDeviceIdentity().getClientId();
		} else
			LogHub.error(TAG,"getCspEnrollInfo failed");

		return clientid;

	}

	/**
	 * These package-private factories build a new object on each call and can be overridden within
	 * the package; reads in getEnrollInfo go through createEnrollStore, while the writes in
	 * syncBasic, registerOffline and generateOffline construct DeviceInfoStore directly.
	 */
	ServiceDiscovery createServerListRequest()
	{
		return new ServiceDiscovery(context);
	}

	PolicyClient createCacheStore()
	{
		return new PolicyClient(context,true);
	}


	// Apps can invoke to get the enrollment data stored in the machine. This might result in service requests internally
	public EnrollmentInfo getEnrollInfo() {
	    DeviceInfoStore deviceStore = createEnrollStore();
	    EnrollmentInfo curEnrollment = deviceStore.getDeviceInfo();
	    // With the cache on nothing further runs, so an expired or offline record is handed back
	    // as it is.
	    if(useCache)
	    {
	        LogHub.info(TAG,"returning from cache");
	        return curEnrollment;
	    }
		ServiceDiscovery servDisc = createServerListRequest() ;
		servDisc.setParent(this);
		ArrayList<String> basicEnrollServers = servDisc.getServiceUrls("YOUR_ANONYMOUS_APP_ID", "get", ServerName.SERVER_BASIC_ENROLLMENT.toString());
		// Without any enrollment host, null is returned even when a stored record exists.
		if ((basicEnrollServers == null) || (basicEnrollServers.size() == 0) ) {
			LogHub.error(TAG,"Failed to get basic enrollment url");
			return null;
		}
		
		PolicyClient cp = createCacheStore();
		cp.setParent(this);
		PolicyResult cpr = cp.getSerializedPolicy("YOUR_ANONYMOUS_APP_ID", CacheMode.cacheThenDefault);
		if(cpr!=null && cpr.getPolicy()!=null) {
			PolicyManager pm = cpr.getPolicy();
			// A zero or negative setting leaves the current limit in place.
			if((pm.getSettings().getMaxNonces()>0)) {
				maxNonceCount = pm.getSettings().getMaxNonces();
			}
		}
	       //restrict this section to avoid parallel requests on sync
		syncLock.lock();
		try	{
		    // Re-read inside the lock because another thread may have enrolled or renewed since
		    // the first read, and acting on the stale copy would send a second sync.
		    curEnrollment = deviceStore.getDeviceInfo();

		    String lastSeenClientid = "";
		    String lastSeenNonce = "";
		    if(curEnrollment!=null)
		    {
		        lastSeenClientid = curEnrollment.getDeviceIdentity().getClientId();
		        lastSeenNonce = curEnrollment.getDeviceIdentity().getNonce();
		    }

            this.serverUrls = basicEnrollServers;
		    if(curEnrollment == null) // We are going to attempt to enroll
		    {
                LogHub.info(TAG,"clientid empty.so trying basicsyn");
		        // First enrollment: empty id and nonce make buildNonceBody send only a fresh
		        // random next_nonce.
		        curEnrollment = syncBasic(lastSeenClientid, lastSeenNonce,0);
		        if(curEnrollment!=null)
		            return curEnrollment;

		        // With allowOffline false, or when local generation also fails, the method ends up
		        // returning null.
		        if (allowOffline) {
                    LogHub.info(TAG,"going to generate offline.");
		            curEnrollment = generateOffline();
		            if(curEnrollment==null)
		                return curEnrollment;
		        }
		    }
		    else // got enrollment data
		    {
		        // if status==offline ; can call api/registeroffline
		        if((curEnrollment.getEnrollStatus()!=null) && (curEnrollment.getEnrollStatus().equalsIgnoreCase(EnrollmentStatus.OFFLINE.getValue())))
		        {
		            // Tries to promote the locally generated id to REGISTERED, sending the stored
		            // nonce as next_nonce.
		            EnrollmentInfo newEnrollInfo = registerOffline(lastSeenClientid, lastSeenNonce,curEnrollment.getLastEnrollmentTime());
		            if(newEnrollInfo!=null) // if null, fallback to older enrollmentinfo if available. so lets not overwrite
		                curEnrollment = newEnrollInfo;
		        }
		        else
		        {
                    LogHub.info(TAG,"enrollstatus="+curEnrollment.getEnrollStatus());
		            // An unexpired record is returned unchanged with no server call.
		            if(!curEnrollment.isExpired())
		            {
                        LogHub.info(TAG,"looks enrolldata is good.");
		                //good to go
		            }
		            else
		            {
                        LogHub.info(TAG,"already expired.so going for enrollment");

		                // Renewal sends the old id and nonce; if it fails, the expired record is
		                // still returned.
		                EnrollmentInfo newEnrollInfo = syncBasic(lastSeenClientid, lastSeenNonce, curEnrollment.getLastEnrollmentTime());
                        if(newEnrollInfo!=null) // if null, fallback to older enrollmentinfo if available. so lets not overwrite
                        	curEnrollment = newEnrollInfo;
		            }
		        }
		    }


		} finally {
		    syncLock.unlock();
		}

		return curEnrollment;
	}
	//should not synchronize here. caller should do it.
	private EnrollmentInfo syncBasic(String lastSeenClientid,String lastSeenNonce,long prevTime)
	{

	    String reqJson = buildNonceBody(lastSeenClientid, lastSeenNonce);
		DeviceIdentity newDeviceIdentity = syncWithServer("/SyncClientId", reqJson);
		if(newDeviceIdentity == null)
		{
		    LogHub.error(TAG,"HandleBasicSync failed");
			lastError = getLastError();
			// lastError stays null when every host answered with a body DeviceIdentity could not
			// load, so nothing is logged in that case.
			if(lastError != null)
			{
				if(lastError.getDetail(ErrorSource.CSP_BACKEND) != null && lastError.getDetail(ErrorSource.CSP_BACKEND).getErrorCode() != null)
				{
					if(lastError.getDetail(ErrorSource.CSP_BACKEND).getErrorCode().equalsIgnoreCase(ErrorCode.EnrollmentMismatchError.toString()))
					{
                        LogHub.error(TAG,"This clientid is offline generated and has not been registered. So try offline sync "+lastSeenClientid);
					    return registerOffline(lastSeenClientid, lastSeenNonce,prevTime);
					}
					else
					{
						// A missing HTTP status or error code is logged as an empty string or
						// UNKNOWN so the format call still has values.
						String statuscode = lastError.getExtra("HTTPSTATUSCODE");
						if(statuscode == null) {
							statuscode = "";
						}
						com.zenrivio.csp.api.types.ErrorCode status = lastError.getErrorCode();
						if(status == null) {
							status = com.zenrivio.csp.api.types.ErrorCode.UNKNOWN;
						}
						CloudEventLogger pm =  CloudEventLogger.getInstance(context);
						pm.logException(TAG,String.format("Enrollment Failed.Appid=%s ErrorType=%d Error=%s httpstatus=%s",appId, status.getCode(), status.getMessage(), statuscode));
					}
				}
			}
			return null;
		}
		EnrollmentInfo ei = new EnrollmentInfo();
		ei.setDeviceIdentity(newDeviceIdentity);
		ei.setEnrollStatus(EnrollmentStatus.ENROLLED.getValue());
		ei.setLastEnrollmentTime(DeviceUtils2.getUnixTime());
		new DeviceInfoStore(context).storeDeviceInfo(ei);
		new DeviceNonceStore(context).clearNonces();

		// A changed client id, compared ignoring case, is logged and sent to every stored callback
		// path; a first enrollment with no previous id notifies nobody.
		if(lastSeenClientid != null && (!lastSeenClientid.isEmpty()))
		{
			if(!lastSeenClientid.equalsIgnoreCase(newDeviceIdentity.getClientId()))
			{
				CloudEventLogger inst = CloudEventLogger.getInstance(context);
				inst.logException(TAG, String.format("device id flipped old:%s new:%s",lastSeenClientid, newDeviceIdentity.getClientId()));
				DeviceCallbackStore dcs = new DeviceCallbackStore(context);
				ArrayList<String> callBackUrls = dcs.getCallbackPaths();
				if(callBackUrls!=null)
				{
					for (String key : callBackUrls)
					{
						CspCore.sendNewDeviceId(key, newDeviceIdentity.getClientId());
					}
				}
			}

		}

		return ei;

	}

	// iterates through every enrollment end point  to get the basic enrollment data
	private DeviceIdentity syncWithServer(String targetPath, String reqJsonData) {
		lastError = null;
		ArrayList<String> hostNames = getServerUrls();
		for (String hostName : hostNames) {
			if ((hostName == null) || (hostName.isEmpty()) || (hostName.compareToIgnoreCase("null") == 0))
				continue;
			CspHttpClient httpClient = createServerRequest();
			httpClient.setParent(this);
			
			try {
				String csIdJsonData = httpClient.post(hostName+targetPath, reqJsonData, "application/json", "YOUR_ANONYMOUS_APP_ID").getBody();
                DeviceIdentity dev = new DeviceIdentity();
                if(!dev.load(csIdJsonData))
                    continue;

				LogHub.error(TAG,"SyncWithServer passed for "+targetPath);
				return dev;
			} catch (Exception ex) {
				LogHub.error(TAG,"Exception in getFromServer :" + ex.getMessage());
				lastError = ErrorBuilder.buildErrorResult(httpClient.getResponse(), appId, ServerName.SERVER_BASIC_ENROLLMENT.toString());
			}
		}
		LogHub.error(TAG,"SyncWithServer failed for "+targetPath);
		return null;
	}

	/**
	 * Needs both a non-empty client id and nonce, otherwise returns null without contacting any
	 * host. On success it stores a REGISTERED record, clears the nonces and logs timetaken as the
	 * new enrollment time minus prevTime.
	 */
	private EnrollmentInfo registerOffline(String lastSeenClientid,String lastSeenNonce,long prevTime)
	{
	    EnrollmentInfo ei = null;
	    if(lastSeenClientid!=null && (!lastSeenClientid.isEmpty()) && lastSeenNonce!=null && (!lastSeenNonce.isEmpty()))
	    {
            EnrollmentRequest rr = new EnrollmentRequest();
            rr.setClientId(lastSeenClientid);
            rr.setNextNonce(lastSeenNonce);
            DeviceIdentity newDeviceIdentity =  syncWithServer("/RegisterOffline",rr.toJson());
            if(newDeviceIdentity != null)
            {
                ei = new EnrollmentInfo();
                ei.setDeviceIdentity(newDeviceIdentity);
                ei.setEnrollStatus(EnrollmentStatus.REGISTERED.getValue());
                ei.setLastEnrollmentTime(DeviceUtils2.getUnixTime());
                new DeviceInfoStore(context).storeDeviceInfo(ei);
                new DeviceNonceStore(context).clearNonces();
				CloudEventLogger pm = CloudEventLogger.getInstance(context);
				pm.logExceptionWithInfo(TAG, String.format("clientid status is synced.clientid=%s timetaken=%s", newDeviceIdentity.getClientId(), String.valueOf(ei.getLastEnrollmentTime() - prevTime)),com.zenrivio.csp.internal.base.error.ErrorCode.OE_CLIENT_ID_SYNCED.getCode());
            }
            else
                LogHub.error(TAG,"HandleOfflineSync failed");
	    }
	    else
            LogHub.error(TAG,"clientid is empty.So we cant do offline sync.");
	    return ei;
	}

    /**
     * With no last nonce the body carries only a new random next_nonce; otherwise prev_nonce lists
     * the last nonce followed by the nonces the store returns for it.
     */
    private String buildNonceBody(String lastSeenClientid, String lastSeenNonce)
    {
        EnrollmentRequest rr = new EnrollmentRequest();
        if(lastSeenClientid!=null)
            rr.setClientId(lastSeenClientid);

        if(lastSeenNonce==null)
            lastSeenNonce = "";
        if(lastSeenNonce.isEmpty())
        {
            LogHub.info(TAG,"lastSeenNonce empty, probably first time enrollment");
            rr.setNextNonce(UUID.randomUUID().toString());
        }
        else
        {
            DeviceNonceStore deviceStore = new DeviceNonceStore(context);
            ArrayList<String> prevNonces = deviceStore.getNonces(lastSeenNonce);
            if(prevNonces == null)
            {
                prevNonces = new ArrayList<String>();
            }
            prevNonces.add(0, lastSeenNonce);
            // The list already includes the last nonce, so trimming starts once it holds
            // maxNonceCount entries.
            if(!(prevNonces.size()< maxNonceCount)) // adding last seen nonce
            {
                LogHub.info(TAG, String.format("reached maxnonce count %d . so trimming",maxNonceCount));
                // When trimming, the last list entry is reused as next_nonce rather than
                // generating a new one.
                rr.setNextNonce(prevNonces.get(prevNonces.size() - 1));
                // Keeps the first maxNonceCount/2 entries and the last maxNonceCount minus that
                // many, exactly maxNonceCount with no overlap since the list holds at least that
                // many; e.g. limit 5 with 7 entries keeps 0-1 and 4-6, limit 10 with 12 entries
                // keeps 0-4 and 7-11.
                int allowedOld = maxNonceCount / 2; //integer division. so odd handled below

                List<String> newList = new ArrayList<String>(prevNonces.subList(0, allowedOld));
                int remaining = maxNonceCount % 2; // odd number check
                if (remaining != 0) //odd
                    allowedOld += 1;
                int nonceSize = prevNonces.size();
                List<String> leftList = prevNonces.subList(nonceSize - allowedOld, nonceSize);
                newList.addAll(leftList);
                rr.setPrevNonce(StringUtils.joinStrings(newList, ","));
            }
            else
            {
                // dont trim. maxnonces not reached
                rr.setPrevNonce(StringUtils.joinStrings(prevNonces, ","));
                String newNonce = UUID.randomUUID().toString();
                rr.setNextNonce(newNonce);
                // Only this branch stores a nonce; the trimming and first-enrollment branches
                // leave the nonce store unchanged.
                deviceStore.storeNonce(lastSeenNonce, newNonce);
            }

        }
        return rr.toJson();
    }
	
	CspHttpClient createServerRequest()
	{
		return new CspHttpClient(context, appId, ServerName.SERVER_BASIC_ENROLLMENT.toString());
	}
	
	DeviceInfoStore createEnrollStore()
	{
		return new DeviceInfoStore(context);
	}
	
	ClientIdGenerator createOfflineGenerator()
	{
		return new ClientIdGenerator(context);
	}
	
	// generates a client id locally and stores it with offline status
	private EnrollmentInfo generateOffline() {
	    ClientIdGenerator offGen = createOfflineGenerator();
		DeviceIdentity dev = null;

		try {
			dev = offGen.generateClientId();	
		}
		catch (Exception ex) {
			LogHub.error(TAG,"Exception in generateOffline() :"+ex.getMessage());
		}

		if(dev == null)
		{
		    LogHub.error(TAG,"GenerateOffline failed");
			return null;
		}

		EnrollmentInfo ei = new EnrollmentInfo();
		ei.setDeviceIdentity(dev);
		ei.setLastEnrollmentTime(DeviceUtils2.getUnixTime());
		ei.setEnrollStatus(EnrollmentStatus.OFFLINE.getValue());
		new DeviceInfoStore(context).storeDeviceInfo(ei);
		new DeviceNonceStore(context).clearNonces();
		return ei;
	}
	
	/**
	 * Reflects only the latest syncWithServer call and is null when none of its hosts threw.
	 */
	public ErrorResult getLastError() {
		return this.lastError;
	}
}
