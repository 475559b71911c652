package com.zenrivio.csp.messaging;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Channel store interface which can be implemented by Messaging channels to pass channel related settings
 *
 */
public interface ChannelStore {

	/**
	 * Method which can be called by client to get all channel related configuration settings in form of map
	 * 
	 * 
	 * @param context current context can be used for channels, if it requires context
	 * @return returns HashMap - actual data in hashmap will be set by channels
	 */
	HashMap<String, HashMap<String, String>> getChannelSettings(Context context);

	/**
	 * Method which can be called by client to get all the channel id or names from the channel store
	 *
	 * @return returns ArrayList - extracted based on the channel specific id's
	 */
	ArrayList<String> getChannelIds();

	/**
	 * Unregisters the channel for an app: its stored keys rebuild the channel's app, whose
	 * instance id is then deleted.
	 *
	 * @param context Application context
	 * @param channel The app id whose channel is unregistered
	 * @return true if the channel was unregistered, false otherwise
	 */
	boolean unregister(Context context, String channel);
}
