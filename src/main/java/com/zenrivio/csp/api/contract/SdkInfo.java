package com.zenrivio.csp.api.contract;

import android.content.Context;

/**
 * This is interface/contract to provide information about the interfaces
 *
 */
public interface SdkInfo {
    /**
     * @return This method returns the name of the module
     */
    String getName();

    /**
     * Called once the client has connected, with the application context.
     */
    boolean onConnected(Context context);

    /**
     * @return This method returns the version of the module
     */
    String getVersion();
}
