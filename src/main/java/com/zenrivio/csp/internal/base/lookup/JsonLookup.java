package com.zenrivio.csp.internal.base.lookup;

import com.zenrivio.csp.api.error.ConfigException;
import com.zenrivio.csp.api.error.InitException;
import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic utility to parse json
 */

public class JsonLookup {

    /**
     * Every lookup parses the raw json text again, so later changes to the parser do not affect
     * lookups.
     */
    JsonWrapper parser;
    String json;
    String source;

    /**
     * A load failure is swallowed here. Malformed text only shows up when a lookup parses it and
     * throws ConfigException.
     */
    public JsonLookup(String json, String source) {
        this.json = json;
        this.source = source;
        parser = new JsonWrapper();
        try{
            parser.loadJson(json,false);
        } catch(Exception e) {

        }
    }

    /**
     * Returns the string value associated with this key. eg key="log.level" if json is "log:{level:'debug'}"
     * @param key dot separated path of the value
     * @return string value associated with this key
     */
    public String lookupValue(String key) throws InitException, ConfigException {
        if (key == null ||key.isEmpty()) {
            throw new InitException("Enter valid key", "key should not be empty/null, enter valid key");
        }

        // Splits on a literal dot, so "log.level" gives ["log","level"]. A key with no dot gives
        // one element and reads the top level only.
        String[] query=key.split("\\.");
        int noOfLevels=query.length;
        String value = null;

        if(noOfLevels<=1){
            try {
                JSONObject jsonObject=new JSONObject(json);
                // Removing the key only changes this freshly parsed object. The stored json text
                // stays the same.
                if(jsonObject.has(key))
                    value=jsonObject.remove(key).toString();
                else{
                    throw new ConfigException("Key not present in Json","Key not present in Json");
                }
            } catch (JSONException e) {
                throw new ConfigException("JSONException in getStringValue","JSONException in getStringValue");
            }
            return value;
        }

        try {
            JSONObject jsonObject=new JSONObject(json);
            // For "a.b.c" this descends into a, then b, then reads c. A missing or non-object step
            // throws JSONException, which becomes ConfigException. A missing child key throws
            // InitException instead.
            for(int i=0;i<noOfLevels - 1;i++){
                jsonObject=jsonObject.getJSONObject(query[i]);
                if(jsonObject.has(query[i + 1])){
                    value=jsonObject.get(query[i + 1]).toString();
                }else{
                    throw new InitException("Key not present in Json","Key not present in Json");
                }
            }
        } catch (JSONException e) {
            LogHub.error("CspJsonLookup", "JSONException in getStringValue");
            throw new ConfigException("JSONException in getStringValue","JSONException in getStringValue");
        }


        return value;
    }

    /**
     * Returns the string value associated with this key, provided it is not itself json.
     * eg key="log.level" if json is "log:{level:'debug'}"
     * @param key dot separated path of the value
     * @return string value associated with this key
     */
    public String getString(String key) throws InitException, ConfigException {

        if (key == null ||key.isEmpty()) {
            throw new InitException("Enter valid key", "key should not be empty/null, enter valid key");
        }
        String value = lookupValue(key);
        // Refuses values whose text parses as a JSON object or array. Numbers and booleans pass
        // and come back as text.
        if (value != null && !isValidJson(value))
            return value;
        throw new InitException("Not a String","Value is not a String");
    }

    /**
     * Checks whether the string is parsable as JSON
     * @param inputJson text to check
     * @return true if input can be parsed as JSON
     */
    public boolean isValidJson(String inputJson){
        // Tries an object first, then an array. Any other text gives false.
        try {
            JSONObject dataObj=new JSONObject(inputJson);
        } catch (JSONException e) {
            try {
                JSONArray  dataArray=new JSONArray(inputJson);
            } catch (JSONException e1) {
                return false;
            }
        }
        return true;

    }
}
