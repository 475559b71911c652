/*
 * Parses a JSON registration request into an app id, event id, channels, intent filter, and
 * optional timeout, method name and callback receiver name. parseRequest fills fields in order and
 * stops at the first failed check, so after a false result the earlier fields may already be set.
 * The getters read those fields.
 */
package com.zenrivio.csp.messaging.channel;

import com.zenrivio.csp.internal.base.device.CspSetup;
import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

public class RegistrationRequest {

	private final String logTag = "CspRegisterationRequest";

	private String appId;
	private String eventId;
	private String intentFilter;
	private String channels;
	private String timeout;
	private String methodName;
	private String callbackReceiverName;

	public RegistrationRequest() {

	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getEventId() {
		return eventId;
	}

	/**
	 * Trims and upper-cases the value; parseRequest upper-cases but does not trim. A null argument
	 * throws NullPointerException.
	 */
	public void setChannels(String channels) {
	    this.channels = channels.trim().toUpperCase();
	    }

	public String getIntentFilter() {
		return intentFilter;
	}

	/**
	 * Returns true only when every check passes. If eventid or channels comes back null, the
	 * dereference throws, is caught, and yields false.
	 */
	public boolean parseRequest(String strRequest) {
		final JsonWrapper jsonWrapper = createParser();

		try {
			jsonWrapper.loadJson(strRequest, false);

			appId = jsonWrapper.extractString("appid", true, false, false);
			if(!CspSetup.isValidName(appId)){
				LogHub.error(logTag,"Invalid AppId passed");
				return false;
			}
			
			eventId = jsonWrapper.extractString("eventid", true, false, false);
			// Ids longer than 50 characters are rejected; exactly 50 is accepted.
			if(eventId.length() > 50){
				LogHub.error(logTag,"Invalid EventId passed");
				return false;
			}
			
			// Upper-cased before the check, so the check and the stored value both see the
			// upper-case form.
			channels = jsonWrapper.extractString("channels", true, false, false).toUpperCase();
			
			if(!MsgUtils.isSupportedCommand(channels)){
				LogHub.error(logTag,"Invalid channel passed");
				return false;
			}
			
			intentFilter = jsonWrapper.extractString("intent_filter", true, false, false);
			timeout = jsonWrapper.extractString("timeout", false, false, false);
			methodName = jsonWrapper.extractString("methodname", false, false, false);
			callbackReceiverName = jsonWrapper.extractString("callback_receiver_name", false, false, false);
			// Defaults to empty so getMethodName is non-null after a successful parse; timeout and
			// callbackReceiverName may stay null.
			if(methodName == null){
				methodName = "";
			}
			return true;
		} catch (Exception e) {
			LogHub.error(logTag, "Exception in load: " + e.getMessage());
		}
		return false;
	}

	public String getCallbackReceiverName() {
		return callbackReceiverName;
	}

	public String getChannels() {
		return channels;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getTimeout() {
		return timeout;
	}

	public JsonWrapper createParser() {
		return new JsonWrapper();
	}

}
