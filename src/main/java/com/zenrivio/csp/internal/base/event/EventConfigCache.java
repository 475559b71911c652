/*
 * Resolves an EventRule for an application and rule name. It loads that application's policy once
 * through PolicyClient, caches the resulting PolicyManager per application id and asks it for the
 * named analytics config. getConfig tries the requested application first and then the all-zero
 * id, so a miss for either reason (no policy or no matching rule) leads to a second lookup.
 */
package com.zenrivio.csp.internal.base.event;

import android.content.Context;

import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyManager;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.common.CacheMode;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class EventConfigCache {

	private static final String TAG = "c";

	/**
	 * Static and fair, so lookups from every instance run one at a time in arrival order, even
	 * though each instance has its own map.
	 */
	private static ReentrantLock lock = new ReentrantLock(true);
	
	private Context context;	
	
	/**
	 * Keyed by the application id exactly as passed. Only non-null policies are stored, so a
	 * failed load is tried again on the next call.
	 */
	private HashMap<String, PolicyManager> configs = new HashMap<String, PolicyManager>();
	
	/**
	 * Constructor that assumes a given context
	 * @param context the context used to load policies
	 */
	public EventConfigCache(Context context) {
		this.context = context;
	}
	
	public EventRule getConfig(String appId, String configName) {
		EventRule analyticsConfig = null;
		analyticsConfig = loadConfig(appId, configName);
		if (analyticsConfig != null)
			return analyticsConfig;
		// fall back to the default application's configuration
		return loadConfig("00000000-0000-0000-0000-000000000000", configName);
	}
	
	public EventRule loadConfig(String appId, String configName) {
		PolicyManager config = null;
		PolicyResult policyResult = null;

		// An invalid id or an empty name returns null before the lock is taken.
		if(!CspSetup.isValidName(appId)) return null;
		
		if(!StringUtils.isNotEmpty(configName)) return null;
		
		EventRule analyticsConfig = null;
		
		lock.lock();
		try {
			config = configs.get(appId);
			if (config == null) {
				PolicyClient policyClient= new PolicyClient(context, false, true);
				CacheMode mode = CacheMode.cache;
				
				// Only the all-zero id uses cacheThenDefault; every other id uses the cache-only
				// mode.
				if ("00000000-0000-0000-0000-000000000000".equalsIgnoreCase(appId)) {
					mode = CacheMode.cacheThenDefault;
				}
				policyResult=policyClient.getPolicyWithStrategy(appId,mode);
				
				
				if(policyResult==null) {
					// The finally block still releases the lock on this early return.
					return null;
				}
				if(policyResult.getPolicy()!=null) {
					config = policyResult.getPolicy();
					configs.put(appId, config);
				}
			}
			
			if (config != null)
				analyticsConfig = config.getAnalyticsConfig(configName);
		}
		finally {
			lock.unlock();
		}

		return analyticsConfig;
	}
}
