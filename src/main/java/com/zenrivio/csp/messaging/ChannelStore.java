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
	 * Method which can be called by client to check whether associated channel is available in the store
	 * Channels may store their existence in different manner
	 *
	 * @param context Application context
	 * @param channel Channel id which needs to be validated for it's existence in channel store
	 * @return true if channel exists, false otherwise
	 */
	boolean isChannelStored(Context context, String channel);
}
