/*
 * Gives one client id per installation. The first getInstance reads the stored GUID from shared
 * preferences, or generates a random UUID and saves it when none is stored. Later calls reuse that
 * instance and its id.
 */
package com.elmetor.analytics.clientid;

import android.content.Context;

import com.elmetor.analytics.framework.utility.Utility;
import com.elmetor.analytics.plugin.csp.constants.CSPKeys;

import java.util.UUID;

/**
 * A GUID made on first use and kept in shared preferences, so it stays the same across runs.
 */
public class ClientIDManager implements IClientIDManager {

    private static ClientIDManager mClientIDManager;
    private final String mClientId;

    private ClientIDManager(Context context) {
        String db = CSPKeys.SharedPreferenceKeys.SHARED_PREFERENCE_DB.value;
        String key = CSPKeys.SharedPreferenceKeys.GUID_CLIENT_ID.value;
        String clientId = Utility.getStringDataFromSharedPref(context, db, key);
        // Null means no id was saved yet, so a fresh id is made and written back, and later runs
        // read that same value.
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            Utility.saveStringDataFromSharedPref(context, db, key, clientId);
        }
        mClientId = clientId;
    }

    /**
     * Synchronized so two first calls cannot build two instances; the context is used only on the
     * first call and ignored afterwards.
     */
    public static synchronized IClientIDManager getInstance(Context context) {
        if (mClientIDManager == null) {
            mClientIDManager = new ClientIDManager(context);
        }
        return mClientIDManager;
    }

    @Override
    public String getClientId() {
        return mClientId;
    }
}
