package com.zenrivio.csp.messaging;

import android.content.Context;

import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.api.contract.SdkInfo;
import com.zenrivio.csp.internal.base.device.PreferenceStore;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;
import com.zenrivio.csp.internal.base.scheduler.PropertyStore;
import com.zenrivio.csp.internal.base.scheduler.TaskType;
import com.zenrivio.csp.internal.common.ServerName;
import com.zenrivio.csp.messaging.channel.ChannelTask;
import com.zenrivio.csp.messaging.channel.MessageAckTask;
import com.zenrivio.csp.messaging.channel.MessageFlushTask;
import com.zenrivio.csp.messaging.channel.PendingCommandsTask;
import com.zenrivio.csp.messaging.core.config.MessagingConfig;

import java.util.HashMap;

/**
 * Class to implement the Sdk info interface.This class allows intializing of module by registering channels.
 * <p>
 *	 <code>onConnected</code> method of this class registers the messaging tasks with the task scheduler
 *	and initializes the added messaging channels.
 */
public class MessagingModule implements SdkInfo {

	/**
	 * coreModule defines the instance of Sdk Info class
	 */
	public static SdkInfo coreModule = null;

	/**
	 *  Builder static class to set the context and channel for multiple push
	 * <p>
	 * code for registering multiple channel parameters is :
	 * <p>
	 * <code>new MessagingModule.Builder(context)
	 * <p>
	 * .addChannel(channel).build()
	 * <p>
	 * </code>
	 */
	public static class Builder {

		private final Context context;

		/**
		 * <code>channels</code> holds the channels added through <code>addChannel()</code>, keyed by channel name.
		 */

		private static HashMap<String, MessagingChannel> channels = new HashMap<>();

		public Builder(Context context){
			this.context=context;
		}

		/**
		 * addChannel to add multiple channels dynamically
		 */
		public Builder addChannel(MessagingChannel channel){
			// A null channel throws here. A channel whose getName() is null is stored under a null
			// key, and build() then rejects it.
			channels.put(channel.getName(), channel);
			return this;
		}

		/**
		 *<code>build()</code> method of this class creates the module using the Builder context.
		 *<p>
		 * <code>build()</code> method throws <code>API Exception</code> if the context is null or there is a version mismatch
		 *
		 * @throws ApiException
		 */
		public MessagingModule build() throws ApiException{
			if (context == null) {
				throw new ApiException("Context object is null", "Context object is null");
			}

			 // Validates every accumulated channel, not just those added to this Builder.
			 for (String channel : channels.keySet()) {

                if(channel == null ||channels.get(channel) == null ){
                	LogHub.error("MessagingAPI", "Added Channel was null");
                    throw new NullPointerException("Added Channel is null");
                }

                if (channels.get(channel).getVersion().compareTo(getModuleVersion()) != 0) {
                	LogHub.error("MessagingAPI", "Version mismatch");
                    throw new ApiException("Version mismatch for module",channels.get(channel).getClass().getSimpleName());
                }
            }

			return new MessagingModule(this);
		}
	}

	/**
	 * <code>messagingApi</code> to reference the api used by the other external modules to perform Messaging API operations
	 */
	public static MessagingApi messagingApi = null;

	/**
	 * <code>channels</code> Holds the channels used in module, keyed by channel name.
	 */
	private static HashMap<String, MessagingChannel> channels;

	/**
	 * <code>context</code> holds the application context of the module.
	 */
	private final Context context;
	
	/**Constructor for this class should be private
	 * Here contstructor will call by builder class {@link MessagingModule.Builder#build()}
	 */
	private MessagingModule(Builder builder) {
		// Safe to dereference because build() rejects a null context.
		this.context = builder.context.getApplicationContext();
		// Shares the Builder's static map rather than copying it, so channels added later are
		// visible here too.
		channels = Builder.channels;
		// Publishes static state. The most recently built module becomes coreModule, which the
		// receiver and the API validation read.
		coreModule = this;
		messagingApi = new MessagingApiImpl();
	}

	/**
	 *<code>onConnected(Context)</code> registers the messaging tasks with the task scheduler, registers the
	 * module receiver on first run and initializes every added messaging channel.
	 */
	@Override
	public boolean onConnected(Context ctx) {

		// Adds the four tasks on every call, including each MessagingModuleReceiver broadcast.
		TaskScheduler taskScheduler = TaskScheduler.getInstance(ctx);

		//add messaging tasks
		taskScheduler.addTask(new PendingCommandsTask(ctx));
		taskScheduler.addTask(new MessageAckTask(ctx));
		taskScheduler.addTask(new MessageFlushTask(ctx));
		taskScheduler.addTask(new ChannelTask(ctx));
		
		//register the pending commands task for the server command tracker
		taskScheduler.registerService(ServerName.SERVER_COMMAND_TRACKER.toString(), TaskType.PENDING_COMMANDS_TASK);

		// On first run, stores the receiver class name under the module name. The boolean
		// preference keeps this from repeating.
		if(!PreferenceStore.getBooleanPref(ctx, MessagingConfig.moduleName)) {
			
			new PropertyStore(ctx).setValue(MessagingConfig.moduleName, MessagingModuleReceiver.class.getCanonicalName());
			PreferenceStore.setBooleanPref(ctx, MessagingConfig.moduleName, true);
		}

		// Requires a built module, since channels is assigned only in the constructor.
		for (String channel : channels.keySet()) {
			channels.get(channel).initialize(ctx);
		}

		return true;
	}

	/**
	 * <code>getName()</code> returns the module name from the messaging config.
	 */
	@Override
	public String getName() {
			return MessagingConfig.moduleName;
	}

	/**
	 * <p><code>getVersion()</code> will return the string which is the version of the Messaging SDK.
	 */
	@Override
	public String getVersion(){
		if( MessagingConfig.version.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0") == 0)				//replace the unfilled version placeholder
			MessagingConfig.version="2.7.0.0";
		return MessagingConfig.version;	//get the version from message config for messaging module
	}

	/**
	 * This module will be called by messaging module to reference the GCM registered channels.
	 *
	 * @return channel
	 */
	public static MessagingChannel getGcmChannel() {

		// Returns null if no module was built, no channels exist, or none was added under exactly
		// "GCM".
		MessagingChannel channel = null;

		if(channels != null && (!channels.isEmpty())) {
			channel = channels.get("GCM");
		}
		return channel;
	}

	/**
	 * This module will be called by messaging module to reference the FCM registered channels.
	 *
	 * @return channel
	 */
	public static MessagingChannel getFcmChannel() {

		// Returns null unless a channel was added under exactly "FCM".
		MessagingChannel channel = null;

		if(channels != null && (!channels.isEmpty())) {
			channel = channels.get("FCM");
		}
		return channel;
	}

	/**
	 * This module will be called by messaging module to reference the Baidu registered channels.
	 *
	 * @return channel
	 */
	public static MessagingChannel getBaiduChannel() {

		// Returns null unless a channel was added under exactly "BAIDU".
		MessagingChannel channel = null;

		if(channels != null && (!channels.isEmpty())) {
			channel = channels.get("BAIDU");
		}
		return channel;
	}

	/**
	 * This module will be used by messaging module to reference the LiveStream registered channel.
	 *
	 * @return channel
	 */
	public static MessagingChannel getLsChannel() {

		// Returns null unless a channel was added under exactly "LS".
		MessagingChannel channel = null;

		if(channels != null && (!channels.isEmpty())) {
			channel = channels.get("LS");
		}
		return channel;
	}

	/**
	 * This static method <code>getModuleVersion()</code> will return the string which is the version of the Messaging SDK.
	 */
	public static String getModuleVersion(){
		// Same placeholder replacement as getVersion(). Builder.build() compares channel versions
		// against this value.
		if( MessagingConfig.version.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0") == 0)				//replace the unfilled version placeholder
			MessagingConfig.version="2.7.0.0";
		return MessagingConfig.version;	//get the version from message config for messaging module
	}
}
