/*
 * Holds one telemetry event as plain strings: a timestamp, a type, a name and an optional
 * attribute map that is created on the first putAttribute call.
 */
package com.zenrivio.csp.internal.base.telemetry;

import java.util.HashMap;

public class RawEvent {

    private String timestamp;
    private String type;
    private String name;
    private HashMap<String, String> attributes;

    public RawEvent() {
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A later put with the same key replaces the earlier value.
     */
    public void putAttribute(String str, String str2) {
        if (this.attributes == null) {
            this.attributes = new HashMap<>();
        }
        this.attributes.put(str, str2);
    }

    public String getType() {
        return this.type;
    }

    public void setType(String str) {
        this.type = str;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String str) {
        this.name = str;
    }

    /**
     * Returns null both when no attribute was ever set and when the key is absent, so callers
     * cannot tell these cases apart.
     */
    public String getAttribute(String str) {
        HashMap<String, String> hashMap = this.attributes;
        if (hashMap != null) {
            return hashMap.get(str);
        }
        return null;
    }

    /**
     * Null until putAttribute is first called, so callers must check for null as well as for
     * emptiness.
     */
    public HashMap<String,String> getAttributes()
    {
        return this.attributes;
    }

}
