/*
 * Collects user attributes into one map through chained add calls, and finish hands the whole map
 * to the broadcaster held by the shared AnalyticsContext. When hashing is on, the map goes through
 * the hashing manager first. The map is not cleared after finish, so later adds build on what was
 * already broadcast.
 */
package com.elmetor.analytics.framework.userattribute;

import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.IUserAttribute;
import com.elmetor.analytics.framework.broadcast.IUserAttributeBroadcaster;
import com.elmetor.analytics.framework.hashing.HashingManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserAttributes implements IUserAttribute
{
    private static final String TAG = UserAttributes.class.getSimpleName();

    private Map<String, String> userAttributes = new HashMap<String, String>();

    /**
     * Logs a string if debug mode is enable
     *
     * @param message
     */
    private void logForBlackboxTest(String message)
    {
        if (AnalyticsContext.getContext().isDebug())
        {
            Log.d(TAG, message);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IUserAttribute add(String key, String value)
    {
        // Pairs with a null or empty key or value are dropped; a repeated key replaces the earlier
        // value.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
        {
            userAttributes.put(key, value);
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IUserAttribute add(Map<String, String> keyValueMap)
    {
        if (keyValueMap != null)
        {
            // Unlike the single-pair add, entries are copied without the empty checks.
            userAttributes.putAll(keyValueMap);
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean finish()
    {
        IUserAttributeBroadcaster userAttributeBroadcasterPlugins = AnalyticsContext.getContext().getUserAttributeBroadcaster();
        // Returns false when there is no broadcaster or nothing has been added, for example when
        // finish is called right after construction.
        if (userAttributeBroadcasterPlugins != null && userAttributes.size() > 0)
        {
            logForBlackboxTest("before::" + new JSONObject(userAttributes).toString());
            if (AnalyticsContext.getContext().isHashed())
            {
                // Use hashing manager through context object
                HashingManager hashingManager = AnalyticsContext.getContext().getHashingManager();
                if (hashingManager != null)
                {
                    // The return value is ignored, so only changes applyHash makes to this same
                    // map reach the broadcast.
                    hashingManager.applyHash(userAttributes, true);
                }
            }
            userAttributeBroadcasterPlugins.broadcast(userAttributes);
        }
        else
        {
            return false;
        }
        return true;
    }
}
