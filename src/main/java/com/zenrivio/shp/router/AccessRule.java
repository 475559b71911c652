/*
 * Wraps a named JSON item with an allowed or denied flag. The package-private constructor reads
 * the "allowed" key from the item's JSON, callers change it through setState, and toJson writes
 * the flag back on top of what NamedItem serializes.
 */
package com.zenrivio.shp.router;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.shp.internal.Logger;

/**
 * Allows to read and edit the access state of a named item.
 */
public class AccessRule extends NamedItem implements Cloneable {
    /**
     * Represents the two available access states.
     */
    public enum AccessState {
        ALLOWED(true),
        DENIED(false);

        /**
         * The JSON boolean each state maps to; both the constructor and toJson convert through it.
         */
        private boolean value;

        AccessState(boolean value) {
            this.value = value;
        }

        public boolean getValue() {
            return value;
        }
    }

    private AccessState state;

    AccessRule(JSONObject parent) {
        super(parent);
        // A missing "allowed" key counts as allowed, so an item without the flag starts as
        // ALLOWED.
        boolean allowed = parent.optBoolean("allowed", AccessState.ALLOWED.value);
        state = allowed == AccessState.ALLOWED.value ? AccessState.ALLOWED : AccessState.DENIED;
    }

    @Override
    JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            json.put("allowed", state.getValue());
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }

        return json;
    }

    /**
     * Change the access state.
     */
    public void setState(AccessState state) {
        this.state = state;
    }

    /**
     * Obtain the access state.
     */
    public AccessState getState() {
        return state;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
