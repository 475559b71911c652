package com.zenrivio.shp.router;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.shp.internal.Logger;

/**
 * This class represents the content filter url inside a content rule filter.
 * Each url has state, signifying url status:"allowed" or "blocked"
 */

public class UrlRule {

    private String url;
    private String label;
    private UrlStatus status;

    UrlRule() {
    }

    /**
     * Missing "url" and "label" become empty strings. A missing status counts as allowed. Any
     * status other than "allowed", ignoring case, becomes BLOCKED.
     */
    UrlRule(JSONObject jsonObject) {
        url = jsonObject.optString("url");
        label = jsonObject.optString("label");
        status = "allowed".equalsIgnoreCase(jsonObject.optString("status", UrlStatus.ALLOWED.value))
                ? UrlStatus.ALLOWED : UrlStatus.BLOCKED;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("label", label);
            // The enum is stored as an object. org.json writes it through toString, giving
            // "ALLOWED" or "BLOCKED", not the lower-case value.
            json.put("status", status);
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }
        return json;
    }

    public void setStatus(UrlStatus status) {
        this.status = status;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAllowed(boolean allowed) {
        this.status = allowed ? UrlStatus.ALLOWED : UrlStatus.BLOCKED;
    }

    /**
     * Returns the url of this filter entry.
     *
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    /**
     * Retrieves (custom) label of the URL in this content filter.
     *
     * @return label of this url
     */
    public String getLabel() {
        return label;
    }


    /**
     * Retrieves the state of the url in a filter. It is either
     * allowed or blocked.
     *
     * @return the status of url.
     */
    public UrlStatus getStatus() {
        return status;
    }

    /**
     * Status enumerator. Base values are {@link #ALLOWED} and
     * {@link #BLOCKED}.
     */
    public enum UrlStatus {
        /**
         * Url is allowed in this filter.
         */
        ALLOWED("allowed"),
        /**
         * Url is blocked in this filter.
         */
        BLOCKED("blocked");

        /**
         * Lower-case wire form, used only as the default when parsing a status.
         */
        private String value;

        private UrlStatus(String value) {
            this.value = value;
        }
    }
}
