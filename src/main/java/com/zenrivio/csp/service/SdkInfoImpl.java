/*
 * Supplies the module name and version, and exposes shared singletons: one CspService and one
 * SdkInfo, both created by the static initializer when the class loads.
 */
package com.zenrivio.csp.service;

import android.content.Context;

import com.zenrivio.csp.api.contract.SdkInfo;
import com.zenrivio.csp.version.VersionInfo;

/**
 * Implementation of SdkInfo interface
 */
public class SdkInfoImpl implements SdkInfo {
    public static CspService service;
    public static SdkInfo instance;

    static {
        service = new CspServiceImpl();
        instance = new SdkInfoImpl();
    }

    /**
     * The private constructor keeps instance as the only SdkInfoImpl.
     */
    private SdkInfoImpl() {
        // no-op
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenrivio.csp.api.contract.SdkInfo#getName()
     */
    @Override
    public String getName() {
        return VersionInfo.moduleName;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.csp.api.contract.SdkInfo#onConnected(android.content.Context)
     */
    @Override
    public boolean onConnected(Context context) {
        // Reports success in every case, without using the context.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zenrivio.csp.api.contract.SdkInfo#getVersion()
     */
    @Override
    public String getVersion() {
        // If the version still holds the unfilled template pattern, it is replaced by a fixed
        // value stored back into VersionInfo, so later calls return that value directly.
        if(VersionInfo.version.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0") == 0){
            VersionInfo.version = "2.7.0.0";

        }
        return VersionInfo.version;
    }
}
