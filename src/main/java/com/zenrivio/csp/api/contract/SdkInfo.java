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
     * This method returns whether the module is available with the application
     * context passed as parameter
     */
    boolean isAvailable(Context context);

    /**
     * @return This method returns the version of the module
     */
    String getVersion();
}
