package com.zenrivio.shp.router;

import com.zenrivio.shp.internal.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code AppPermission} class holds the id, name, notifications and status of an app.
 */
@SuppressWarnings("unused")
public class AppPermission implements Cloneable {
    private String appId;
    private String name;
    private String notifications;
    private Status status;

    AppPermission(JSONObject app) {
        // optString yields "" for missing keys, so these fields are never null.
        appId = app.optString("id");
        name = app.optString("name");
        notifications = app.optString("notifications");
        // A missing status counts as allowed. Any value other than "allowed", in any case, becomes
        // DENIED.
        status = Status.ALLOWED.label.equalsIgnoreCase(app.optString("status", Status.ALLOWED.label)) ? Status.ALLOWED : Status.DENIED;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", appId);
            json.put("name", name);
            json.put("notifications", notifications);
            // The enum itself is stored, so the JSON text shows its constant name, for example
            // "ALLOWED", not the lowercase label.
            json.put("status", status);
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }

        return json;
    }

    /**
     * Sets the status of this application
     * @param status The update status
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Gets the app id
     * @return The id of this app
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Gets the app name
     * @return The name of this app
     */
    public String getName() {
        return name;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The clone is field-by-field. All fields are strings or an enum, so the copy needs no
        // deeper cloning.
        return super.clone();
    }

    /**
     * Gets the app status
     * @return The status of this app
     */
    public Status getStatus() {
        return status;
    }

    /**
     * The enumeration that indicates two possible statuses
     */
    public enum Status {
        ALLOWED("allowed"),
        DENIED("denied");

        private String label;

        Status(String label) {
            this.label = label;
        }
    }
}
