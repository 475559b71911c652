/*
 * Wraps an org.json object behind the configuration interfaces. The public constructor parses the
 * text and turns missing or malformed input into InitializationException. Each nested object, or
 * each object in an array, is wrapped in a new instance that shares the already parsed object.
 */
package com.elmetor.analytics.configuration.json;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;
import com.elmetor.analytics.framework.exception.InitializationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The analytics configuration read from a JSON object. The manager is itself the root section;
 * nested objects are sections of the same kind. Values of any JSON type are read as strings.
 */
public class JsonConfigurationManager implements IConfigurationManager, IConfiguration {

    private final JSONObject mJson;

    public JsonConfigurationManager(String json) throws InitializationException {
        if (json == null) {
            throw new InitializationException("Configuration is missing.");
        }
        try {
            // Text that parses as JSON but is not an object, such as an array, also fails here.
            mJson = new JSONObject(json);
        } catch (JSONException e) {
            throw new InitializationException("Configuration is not a JSON object.", e);
        }
    }

    /**
     * Used for sections, which are already parsed, so it skips the null check and the parse.
     */
    private JsonConfigurationManager(JSONObject json) {
        mJson = json;
    }

    @Override
    public IConfiguration getConfiguration() {
        return this;
    }

    @Override
    public String getValue(String key) {
        Object value = mJson.opt(key);
        // JSONObject.NULL is a sentinel, so a key set to null in the JSON reads as null too;
        // numbers and booleans become their text, for example 30 gives "30".
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    @Override
    public List<String> getValues(String key) {
        JSONArray array = mJson.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            // Each element becomes text, so [1, true] gives "1" and "true".
            values.add(array.optString(i));
        }
        return values;
    }

    @Override
    public IConfiguration getConfiguration(String key) {
        JSONObject section = mJson.optJSONObject(key);
        // A key that holds something other than an object also gives null.
        return section == null ? null : new JsonConfigurationManager(section);
    }

    @Override
    public List<IConfiguration> getConfigurations(String key) {
        JSONArray array = mJson.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<IConfiguration> sections = new ArrayList<IConfiguration>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject section = array.optJSONObject(i);
            // Entries that are not objects are dropped, so the list can be shorter than the array;
            // for example [{}, 5] gives one section.
            if (section != null) {
                sections.add(new JsonConfigurationManager(section));
            }
        }
        return sections;
    }
}
