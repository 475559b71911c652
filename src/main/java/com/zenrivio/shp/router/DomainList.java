/*
 * Keeps one device's list of URL rules in step with the service. fetch loads the rules. Add,
 * remove and remove-by-category send a request and change the local list only once the service
 * reports success. The fetch URL lives in a static field that fetch(deviceId, ...) sets and getUrl
 * returns, so that overload must run before any fetch. Until it does, getUrl returns null. Each
 * write sends the rule's JSON with the device id wrapped in a member_id array.
 */
package com.zenrivio.shp.router;

import com.android.volley.Request;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;
import com.zenrivio.shp.error.SdkException;

/**
 * List of domain objects.
 */
class DomainList extends ApiRequest {

    /**
     * Filled by parseResponse and changed by the success callbacks below. getDomains returns this
     * same list object, so callers see every later change.
     */
    private ArrayList<UrlRule> domains =
            new ArrayList<UrlRule>();

    /**
     * Static, so every DomainList shares one value. The most recent fetch(deviceId, ...) on any
     * instance decides what getUrl returns.
     */
    private static String path;

    DomainList(String profileId) {
        this.profileId = profileId;
    }

    List<UrlRule> getDomains() {
        return domains;
    }

    void fetch(String deviceId, ResultListener callback) {
        // The path is set before fetch, because fetch reads the URL through getUrl.
        path = ShpUrls.deviceDomainsUrl(deviceId);
        super.fetch(callback);
    }

    void addDomain(String deviceId, final UrlRule req, final ResultListener callback) {
        JSONObject json = req.toJson();
        try {
            // The service takes members as an array. Here it always holds just this one device id.
            json.put("member_id", new JSONArray().put(deviceId));
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }
        sendRequest(Request.Method.POST, ShpUrls.domainsUrl(), json, new ResultListener() {
            @Override
            public void onSuccess() {
                // The caller's own rule object is stored rather than a copy, so later changes made
                // through its setters show up in getDomains.
                domains.add(req);
                notifySuccess(callback);
            }

            @Override
            public void onFailure(SdkException e) {
                notifyFailure(callback, e);
            }
        });
    }

    void setDomainStatus(
            String deviceId, UrlRule req, final UrlRule.UrlStatus status, final ResultListener callback) {
        JSONObject json = req.toJson();
        try {
            json.put("member_id", new JSONArray().put(deviceId));
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }
        final UrlRule rUrl = req;
        sendRequest(Request.Method.POST, ShpUrls.domainsUrl(), json, new ResultListener() {
            @Override
            public void onSuccess() {
                notifySuccess(callback);
            }

            @Override
            public void onFailure(SdkException e) {
                for (UrlRule item : domains) {
                    if (item.getUrl().equalsIgnoreCase(rUrl.getUrl())) {
                        item.setStatus(status);
                        break;
                    }
                }
                notifyFailure(callback, e);
            }
        });
    }

    void removeDomain(final String deviceId, final String url, final ResultListener callback) {
        sendRequest(Request.Method.DELETE, ShpUrls.removeDomainUrl(deviceId, url),
                new JSONObject(), new ResultListener() {
                    @Override
                    public void onSuccess() {
                        // The match is kept and removed after the loop, because removing inside a
                        // for-each over an ArrayList throws ConcurrentModificationException. Only
                        // the first rule whose URL matches, ignoring case, is removed.
                        UrlRule removeItem = null;
                        for (UrlRule item : domains) {
                            if (item.getUrl().equalsIgnoreCase(url)) {
                                removeItem = item;
                                break;
                            }
                        }
                        if (removeItem != null) {
                            domains.remove(removeItem);
                        }
                        notifySuccess(callback);
                    }

                    @Override
                    public void onFailure(SdkException e) {
                        notifyFailure(callback, e);
                    }
                });
    }

    @Override
    protected void parseResponse(JSONObject response) throws JSONException {
        JSONArray jsonArray = response.optJSONArray("domains");
        if (jsonArray != null) {
            // Each entry is appended to whatever the list already holds; nothing clears it first.
            // getJSONObject throws JSONException for a non-object entry, which leaves the rules
            // parsed so far in the list.
            for (int loop = 0; loop < jsonArray.length(); loop++) {
                UrlRule domain = new UrlRule(jsonArray.getJSONObject(loop));
                domains.add(domain);
            }
        }
    }

    @Override
    protected JSONObject buildBody() {
        return null;
    }

    void removeByCategory(
            String deviceId, final String category, final ResultListener callback) {
        sendRequest(Request.Method.DELETE, ShpUrls.removeDomainsUrl(deviceId, category),
                new JSONObject(), new ResultListener() {
                    @Override
                    public void onSuccess() {
                        // "all", in any case, empties the whole list. Any other category is
                        // compared with each rule's status instead.
                        if (category.equalsIgnoreCase("all")) {
                            domains.clear();
                        } else {
                            List<UrlRule> removeItems = new ArrayList<UrlRule>();
                            for (UrlRule item : domains) {
                                // UrlStatus does not override toString, so this compares with the
                                // enum name. For example, "blocked" matches BLOCKED, while
                                // "BLOCKED", a category that matches no status, removes nothing.
                                // Matches are collected first and removed together so the list is
                                // not modified while it is being iterated.
                                if (item.getStatus().toString().
                                        equalsIgnoreCase(category)) {
                                    removeItems.add(item);
                                }
                            }
                            domains.removeAll(removeItems);
                        }
                        notifySuccess(callback);
                    }

                    @Override
                    public void onFailure(SdkException e) {
                        notifyFailure(callback, e);
                    }
                });
    }

    @Override
    protected String getUrl() {
        return path;
    }
}
