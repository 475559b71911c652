/*
 * Reports a device as an emulator only when DeviceUtils2.getModel() returns sdk or google_sdk,
 * ignoring case; a null context or null model gives false.
 */
package com.zenrivio.csp.internal.base.device;

import android.content.Context;

public class EmulatorDetector {
    public static boolean isEmulator(Context context) {
        
        if (null == context) {
            return false;
        }
        
        String model = DeviceUtils2.getModel();
        if (model != null && (model.equalsIgnoreCase("sdk") || model.equalsIgnoreCase("google_sdk"))) {
            return true;
        }
         
        return false;
    }
}
