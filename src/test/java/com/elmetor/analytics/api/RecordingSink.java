/*
 * A test sink that the analytics framework builds from a configuration's className entry. Every
 * map given to post or userAttribute is appended to one static list, so tests read what reached
 * any sink.
 */
package com.elmetor.analytics.api;

import android.content.Context;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.sink.TelemetrySink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A sink for tests: keeps what the framework posts to it. */
public class RecordingSink extends TelemetrySink {
    /**
     * This list is static and shared by every instance and test, and nothing in this class clears
     * it, so callers must clear it.
     */
    static final List<Map<String, String>> posted = new ArrayList<>();

    public RecordingSink(Context context, IConfiguration configuration) {
        super(context, configuration);
    }

    @Override protected Map<String, String> defaultKeyMap() { return new HashMap<>(); }
    @Override protected void initializeOptions(IConfiguration options) { }
    /**
     * This returns ArrayList.add's result, which is always true, so each post reports success.
     */
    @Override protected boolean post(Map<String, String> data) { return posted.add(data); }
    @Override protected boolean userAttribute(Map<String, String> attributes) { return posted.add(attributes); }
}
