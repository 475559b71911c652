/*
 * Base for sinks that run tracking data through an optional include or exclude regex filter,
 * rename its keys through a key map, and pass the result to a subclass's post or userAttribute.
 * The constructor calls initialize and then initializeFilter. Because initialize calls the
 * abstract defaultKeyMap and initializeOptions, subclass overrides run during this constructor,
 * before the subclass's own field initializers have run.
 */
package com.elmetor.analytics.framework.sink;

import android.content.Context;

import com.elmetor.analytics.framework.broadcast.ISink;
import com.elmetor.analytics.framework.broadcast.ITrackingItem;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.filter.IConditionCollection;
import com.elmetor.analytics.framework.filter.RegexConditionCollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TelemetrySink implements ISink {

    private static final String TAG = "TelemetrySink";
    private static final String CONDITIONS = "conditions";
    private static final String FILTER = "filter";
    private static final String TYPE = "type";
    private static final String INCLUDE = "include";
    private static final String EXCLUDE = "exclude";
    protected final Context mContext;
    protected Map<String, String> mKeyMap = new HashMap<String, String>();
    protected boolean isIncludeFilter = false;
    protected IConditionCollection conditions;
    protected IConfiguration mConfiguration;
    private String name;

    /**
     * Initializes the instance of TelemetrySink with the provided context and configuration object.
     */
    protected TelemetrySink(Context context, IConfiguration configuration) {
        mContext = context;
        initialize(configuration);
        // This is read only after initialize, which throws on a null configuration before this
        // dereference is reached.
        initializeFilter(configuration.getConfiguration(FILTER));

    }

    private void initialize(IConfiguration configuration) {
        if (configuration == null) {
            throw new NullPointerException("Cannot initialize Telemetry Sink with null configuration.");
        }

        this.mConfiguration = configuration;

        // initializeKeyMap later adds configured entries into this returned map through getKeyMap,
        // so defaultKeyMap must return a mutable map.
        mKeyMap = defaultKeyMap();


        name = mConfiguration.getValue("name");
        // A missing or empty name skips keyMap and options, leaving only the default key map; the
        // filter is still set up by the constructor.
        if (name == null || "".equals(name)) {
            return;
        }

        List<IConfiguration> attributeKeyMap = mConfiguration.getConfigurations("keyMap");

        if (attributeKeyMap != null) {
            initializeKeyMap(attributeKeyMap);
        }

        IConfiguration options = mConfiguration.getConfiguration("options");

        if (options != null) {
            initializeOptions(options);
        }


    }

    private void initializeFilter(IConfiguration filterConfig) {
        // The filter is active only with at least one condition and a type of include or exclude,
        // in any case; otherwise conditions stays null and allowData accepts everything.
        if (filterConfig != null && filterConfig.getConfigurations(CONDITIONS) != null
                && filterConfig.getConfigurations(CONDITIONS).size() > 0 && filterConfig.getValue(TYPE) != null
                && !"".equalsIgnoreCase(filterConfig.getValue(TYPE)) && (INCLUDE.equalsIgnoreCase(filterConfig.getValue(TYPE)) || EXCLUDE.equalsIgnoreCase(filterConfig.getValue(TYPE)))) {

            if (INCLUDE.equalsIgnoreCase(filterConfig.getValue(TYPE))) {
                isIncludeFilter = true;
            }
            conditions = new RegexConditionCollection(filterConfig.getConfigurations(CONDITIONS));
        }
    }


    /**
     * Include filter: matching data passes and non-matching data returns false. Exclude filter:
     * matching data returns false and anything else passes.
     */
    public boolean allowData(Map<String, String> data) {

        if (conditions != null) {
            if (conditions.evaluate(data)) {
                //Matched by an exclude filter
                if (!isIncludeFilter) {
                    return false;
                }
            } else {
                //Not matched by an include filter
                if (isIncludeFilter) {
                    return false;
                }
            }
        }
        return true;
    }


    protected abstract Map<String, String> defaultKeyMap();

    protected Map<String, String> getKeyMap() {
        return mKeyMap;
    }

    @Override
    public String getName() {
        return name;
    }

    protected void initializeKeyMap(List<IConfiguration> attributes) {
        if (attributes == null)
            return;

        for (IConfiguration attribute : attributes) {
            // If the same attributeKey appears twice, the later sinkKey overwrites the earlier
            // one.
            getKeyMap().put(attribute.getValue("attributeKey"), attribute.getValue("sinkKey"));
        }
    }

    protected abstract void initializeOptions(IConfiguration options);

    protected abstract boolean post(Map<String, String> data);

    @Override
    public boolean send(ITrackingItem trackingItem) {

        // Filtering uses the raw data before transform, so conditions must name the original
        // attribute keys, not the sink keys.
        if (!allowData(trackingItem.getData())) {
            return false;
        }

        return post(transform(trackingItem.getData()));
    }


    @Override
    public boolean sendUserAttribute(Map<String, String> data) {

        if (!allowData(data)) {
            return false;
        }

        // User attributes are filtered but not passed through transform.
        return userAttribute(data);
    }


    /**
     * The keys for the data Map are transformed to match the key values required by the target endpoint.
     */
    protected Map<String, String> transform(Map<String, String> data) {
        Map<String, String> output = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // With a key map of {"Event.UniqueId" -> "eid"}, the key becomes "eid"; an unmapped
            // key, or one mapped to "", is kept as it is. If two input keys map to the same output
            // key, the output keeps only one of the values.
            String key = getKeyMap().get(entry.getKey()) != null && !"".equalsIgnoreCase(getKeyMap().get(entry.getKey())) ? getKeyMap().get(entry.getKey()) : entry.getKey();
            output.put(key, entry.getValue());
        }
        return output;
    }

    protected abstract boolean userAttribute(Map<String, String> attributes);
}
