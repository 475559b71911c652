package com.elmetor.analytics.framework.sink;

import android.content.Context;

import com.elmetor.analytics.framework.broadcast.ISink;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.utility.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the sinks that the "telemetrySinks" entries name: each entry's "className" is created
 * with the context and the entry itself. A sink that cannot be built stops the initialization.
 */
public class TelemetrySinkManager {

    private static final String CLASS_NAME = "className";
    private final List<ISink> mSinks = new ArrayList<ISink>();

    public TelemetrySinkManager(Context context, IConfiguration commonConfiguration, List<IConfiguration> sinkConfigurations) {
        if (sinkConfigurations == null) {
            return;
        }
        for (IConfiguration sinkConfiguration : sinkConfigurations) {
            ISink sink = Utility.createObject(sinkConfiguration.getValue(CLASS_NAME), context, sinkConfiguration);
            mSinks.add(sink);
        }
    }

    public List<ISink> getSinks() {
        return mSinks;
    }
}
