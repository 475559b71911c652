package com.elmetor.analytics.framework.hashing;

import java.util.HashSet;

/**
 * One configured hashed column: attribute name, type id, parent/child type and the events it
 * applies to (null for all).
 */
public class HashVO {

    private String columnName;
    private String columnID;
    private String attributeType;
    private HashSet<String> hashedEvents;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnID() {
        return columnID;
    }

    public void setColumnID(String columnID) {
        this.columnID = columnID;
    }

    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    }

    public HashSet<String> getHashedEvents() {
        return hashedEvents;
    }

    public void setHashedEvents(HashSet<String> hashedEvents) {
        this.hashedEvents = hashedEvents;
    }
}
