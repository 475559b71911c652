package com.zenrivio.csp.messaging;

import android.content.Context;

import com.zenrivio.csp.internal.base.error.ErrorResult;

import java.util.HashMap;

/**
 * MessageChannel interface, which will be implemented by all messaging channels to allow plugging into Messaging SDK.
 *
 */
public interface MessagingChannel {
	/**
	 * Getter for name, this will return the name or identifier for messaging channel. This
	 * name or identified will be used for registering to Messaging SDK also
	 *
	 * @return name 	the name of Messaging Channel
	 */
	String getName();

	/**
	 * Getter for version, this will return the current version of messaging channel
	 *
	 * @return version 	the version of MessagingChannel
	 */
	String getVersion();

	/**
	 * Initialize method, which will be called from Messaging SDK to initialize channel and fetch basic information
	 *
	 * @param context 	context from caller
	 * @return <code>true</code> if module initialization successful
	 */
	boolean initialize(Context context);

	/**
	 * Method to start the MessagingChannel.
	 *
	 * @param context 	context from application
	 * @return <code>true</code> if start operation successful
	 */
	boolean start(Context context);

	/**<code>buildRegistrationPayload</code> Builds the JSON payload for device
	 * registration for messaging channel
	 *
	 * @param context //context to use application level context
	 * @param params registration parameters
	 *
	 * @return <code>payload</code> JSON payload string -for e.g.
	 * { "channel": "GCM",
	 *  	"deviceToken": "pushKey"
	 *  }
	 */
	String buildRegistrationPayload(Context context, HashMap<String, String> params);

	/**
	 * Is Registration Required is used to check whether the channel needs device registration.
	 *
	 * @return <code>true</code> if registration is required for channel else <code>false</code>. 
	 *
	 */
	boolean requiresRegistration();

	/**
	* Unregisters this MessagingChannel for an app.
	*
	* @param context Context used to reach the channel's registry
	* @param deviceSettingKey The app id whose registration is removed
	* @return boolean <code>true</code> if the channel was unregistered or else <code>false</code>
	*/
	boolean unregister(Context context, String deviceSettingKey);



	/**
	 * Return back the associated ChannelStore, provided by channels, which can be used for accessing
	 * messaging channel specific data from store.
	 *
	 * @return ChannelStore	instance of ChannelStore associated with Channel, can be null if channel
     * 						does not have any specific store
	 */
	ChannelStore getStore();

	/**
	 * Return back the associated ErrorResult, provided by channels, which can be used
	 * to return the latest error status for the Messaging channel to Messaging SDK
	 *
	 * Null will be returned if channel does not have anything to return through this ErrorResult
	 *
	 * @return ErrorResult	instance of ErrorResult associated with Channel, null will be returned if
	 * 						channel does not have any error result to send to SDK
	 */
	ErrorResult getErrorResult();
}
