package com.elmetor.analytics.framework.hashing;

import android.content.Context;

import com.elmetor.analytics.framework.utility.Utility;

import java.util.HashMap;
import java.util.Map;

/*
* Helper class that provides retrieving and storing values from the shared preferences.
* */
public class SharedPrefDbHelper {

    Context mContext;
    private static final String ANALYTICS_SHARED_PREF_DB = "ANALYTICS_SHARED_PREF_DB";//Name of the shared preference file where attributes are store in key value format to retrieve

    //A local cache that stores the data of shared pref
    private Map<String, String> localCache;

    public SharedPrefDbHelper(Context context) {
        mContext = context;
        initailizeCache(mContext);
    }

    /**
     * Populate the local cache object with the data from shared pref
     */
    private void initailizeCache(Context context) {
        // The cache is loaded once here. Later changes made to the preference file outside this
        // helper are not seen.
        localCache = Utility.getAllDataFromSharedPref(context, ANALYTICS_SHARED_PREF_DB);
    }


    /**
     * Maps a hash to its original value. With a loaded cache, a missing key returns the string
     * "null" because of String.valueOf. A null cache returns null.
     */
    public String getAttribute(String key) {
        if (localCache != null) {
            return String.valueOf(localCache.get(key));
        }
        return null;

    }


    public boolean isExist(String key) {
        if (localCache == null) {
            return false;
        }

        return localCache.containsKey(key);
    }


    /**
     * Writes through to the cache and then to the shared preference file.
     */
    public void setAttribute(String key, String value) {

        if (localCache == null) {
            localCache = new HashMap<String, String>();
        }
        localCache.put(key, value);

        //Save in shared preference
        Utility.saveStringDataFromSharedPref(mContext, ANALYTICS_SHARED_PREF_DB, key,
                value);

    }
}
