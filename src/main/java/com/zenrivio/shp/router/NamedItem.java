/*
 * Holds an id and title read from a JSON object and writes them back into a fresh JSON object
 * under the same two keys.
 */
package com.zenrivio.shp.router;

import com.zenrivio.shp.internal.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class NamedItem {
    private String id;
    private String title;

    /**
     * optString turns a missing key into an empty string, so both fields are non-null after
     * construction.
     */
    NamedItem(JSONObject jsonObject) {
        this.id = jsonObject.optString("id");
        this.title = jsonObject.optString("title");
    }

    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", id);

            jsonObject.put("title", title);
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }

        return jsonObject;
    }


    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
