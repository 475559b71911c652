/*
 * Shared base for channel stores that tears down one app's registration on a channel.
 * unregisterChannel first asks the given ChannelStore to unregister. It then deletes the app's
 * stored channel keys and its registration entry, logging the outcome of each deletion. Both
 * stores come from overridable factory methods bound to the context given at construction.
 */
package com.zenrivio.csp.messaging.channel;

import android.content.Context;

import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.messaging.ChannelStore;

public abstract class ChannelStoreBase
{
    private static final String LOG_TAG = ChannelStoreBase.class.getSimpleName();

    protected Context context;

    public ChannelStoreBase(Context ctx)
    {
        this.context = ctx;
    }

	protected  ChannelKeyStore createChannelKeyStore()
	{
        return new ChannelKeyStore(context);
    }

    /**
     * Returns false for an appId that is null, empty or longer than 64 characters, or when
     * store.unregister fails. Otherwise it returns true, even if either deletion fails.
     */
    public boolean unregisterChannel(String appId, String channelName, ChannelStore store)
    {
        if(null == appId || appId.isEmpty() || appId.length() > 64 )
        {
            LogHub.debug(LOG_TAG, "unregisterFCMMessaging app id is invalid");
            return false;
        }

        if(!store.unregister(context, appId))
        {
            return false;
        }

        ChannelKeyStore cks = createChannelKeyStore();

        // delete channel keys
        if(cks.deleteChannelKeys(appId,channelName)){
            LogHub.debug(LOG_TAG, "CspChannelKeyStore::delete() succeeded, appid= "+ appId);
        }
        else{
            LogHub.error(LOG_TAG, "CMspChannelKeyStore::delete() failed, appid= " + appId);
        } 

        RegistrationStore rs = createRegistrationStore();

        // delete registration key
        if(rs.deleteRegistration(appId,channelName.toUpperCase())){
            LogHub.debug(LOG_TAG, "CspRegistrationStore::delete() succeeded, appid= "+ appId);
        }
        else{
            LogHub.error(LOG_TAG, "CspRegistrationStore::delete() failed, appid= " + appId);
        }
        return true;
    }
    
    protected  RegistrationStore createRegistrationStore(){
    	return  new RegistrationStore(context);
    }
}
