package com.zenrivio.shp.router;

import android.util.Patterns;

import com.android.volley.Request;
import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.error.SdkException;
import com.zenrivio.shp.internal.AnalyticsReporter;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Main Parental Control Class
// ParentalControl model handles saving, loading and adding/removing
// data models for Parental Controls

public class ParentalControl extends ApiRequest {
    /**
     * Rejects a rule the loaded schedule does not contain, then looks for the saved rule whose id
     * matches case-insensitively and deletes it through that saved instance. The rule leaves the
     * local list only after the server confirms, so a failed delete leaves getWebTimes unchanged.
     */
    public void removeWebTime(final TimeRule rule, final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else if(!webTimes.getRules().contains(rule)) {
            notifyFailure(listener, new SdkException(10002, "INVALID_PARAM"));
        } else {
            for(TimeRule savedRule : webTimes.getRules()) {
                if(rule.getId().equalsIgnoreCase(savedRule.getId())) {
                    savedRule.deleteWithEncodedKey(rule.getId(), memberId, new ParentalControl.ResultListener() {
                        @Override
                        public void onSuccess() {
                            // Removes the matched saved instance, which may be a different object
                            // from the rule passed in that only shares its id.
                            webTimes.getRules().remove(savedRule);
                            notifySuccess(listener);
                            // sending analytics message for parental control  app remove schedule window
                            HashMap<String, String> additionalParameters = new HashMap<>();
                            // getId returns memberId, so this parameter carries the server
                            // profile id, while the event's profile argument is profileId.
                            additionalParameters.put("profileId", ParentalControl.this.getId());
                            AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_remove_web_time",
                                    "SDK", "Parental Control",
                                    "Parental control - Remove web time", null, null,
                                    null, ParentalControl.this.profileId, additionalParameters);
                        }

                        @Override
                        public void onFailure(SdkException e) {
                            notifyFailure(listener, e);
                        }
                    });
                    // Stops at the first match, so only one delete request is sent even if several
                    // saved rules share the id.
                    return;
                }
            }
        }
    }

    /**
     * Sets the new status on the rule object in place before the request and gives DomainList the
     * rule together with its previous status.
     */
    public void editDomainAccess(final UrlRule rule, final UrlRule.UrlStatus newStatus, final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else if (!getDomains().contains(rule)) {
            notifyFailure(listener, new SdkException(10002, "INVALID_PARAM"));
        } else {
            // Captured before the in-place change, because afterwards the rule only reports the
            // new status.
            UrlRule.UrlStatus oldStatus = rule.getStatus();
            rule.setStatus(newStatus);
            if(domains == null) {
                domains = new DomainList(profileId);
            }

            final HashMap<String, String> additionalParameters = new HashMap<>();
            additionalParameters.put("profileId", getId());
            domains.setDomainStatus(memberId, rule, oldStatus, new ResultListener() {
                @Override
                public void onSuccess() {
                    listener.onSuccess();
                    // sending analytics message for parental control  edit domain access for profile event
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_edit_domain_access_for_profile",
                            "SDK", "Parental Control",
                            "Parental Control - Edit domain access for profile",
                            new String[]{"success", rule.getLabel(), rule.getUrl(), rule.getStatus() == UrlRule.UrlStatus.ALLOWED ? "Allowed" : "Blocked"}, null,
                            null, ParentalControl.this.profileId, additionalParameters);
                }

                @Override
                public void onFailure(SdkException e) {
                    listener.onFailure(e);
                    // sending analytics message for parental control  edit domain access for profile event
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_edit_domain_access_for_profile",
                            "SDK", "Parental Control",
                            "Parental Control - Edit domain access for profile",
                            new String[]{"failure", rule.getLabel(), rule.getUrl(), rule.getStatus() == UrlRule.UrlStatus.ALLOWED ? "Allowed" : "Blocked"}, null,
                            null, ParentalControl.this.profileId, additionalParameters);
                }
            });
        }
    }

    /**
     * PUTs name and age to getUrl, which is the member URL once memberId is known and the profiles
     * collection before that. This method does not itself change the stored name or age fields.
     */
    void editProfile(final String name, final int age, final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else {
            JSONObject body = new JSONObject();

            try {
                body.put("name", name);
                body.put("age", age);
            } catch (JSONException e) {
                Logger.logErrorException(e);
            }

            sendRequest(Request.Method.PUT, getUrl(), body, listener);
        }
    }

    public void refreshWebTimes(final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else {
            // Refetches into the existing Schedule instance for memberId rather than creating a
            // new one.
            webTimes.fetchWithEncodedKey(memberId, listener);
        }
    }

    /**
     * Needs initCategories to have run first. Otherwise it fails with 10009.
     */
    public void setCategories(List<AppPermission> categories, final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else  if (categorySettings == null) {
            notifyFailure(listener, new SdkException(10009));
        } else {
            categorySettings.saveCategories(categories, listener);
        }
    }

    /**
     * Before initCategories this returns a new empty list.
     */
    public List getCategories() {
        if(categorySettings == null) {
            return new ArrayList();
        } else {
            return categorySettings.getCategories();
        }
    }

    boolean isParent() {
        return parent;
    }

    /**
     * Translates the status into the lowercase type name that the shared helper sends, e.g.
     * BLOCKED becomes "blocked"; deleteAllDomains uses the same helper with "all".
     */
    public void deleteDomainsByStatus(final UrlRule.UrlStatus status, final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else {
            String statusString = null;

            if(status.equals(UrlRule.UrlStatus.ALLOWED)) {
                statusString = "allowed";
            } else if(status.equals(UrlRule.UrlStatus.BLOCKED)) {
                statusString = "blocked";
            }

            deleteDomainsByType(statusString, listener);
        }
    }

    /**
     * Changes only the local flag; no request is sent.
     */
    void setNetworkPaused(boolean networkPaused) {
        this.networkPaused = networkPaused;
    }

    public boolean isNetworkPaused() {
        return networkPaused;
    }

    void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    /**
     * Requires startTime strictly below endTime, so a start of 10 with an end of 10, or a start of
     * 20 with an end of 5, fails with 40031 before any request. The new rule is saved first and
     * appended to webTimes only after the save succeeds.
     */
    public void addWebTime(final int startTime, final int endTime,
                           final ArrayList<TimeRule.Weekday> daysOfWeek,  final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else if (startTime >= endTime) {
            notifyFailure(listener, new SdkException(40031, "INVALID_TIME"));
        } else {
            final TimeRule rule = new TimeRule(startTime, endTime, daysOfWeek, profileId);
            rule.saveWithEncodedKey(memberId, new ResultListener() {
                @Override
                public void onSuccess() {
                    webTimes.addRule(rule);
                    notifySuccess(listener);
                    // sending analytics message for parental control  app add schedule window
                    HashMap<String, String> additionalParameters = new HashMap<>();
                    // Uses memberId directly, the same value that getId supplies in the other
                    // events.
                    additionalParameters.put("profileId", memberId);
                    // Builds the weekday ordinals each followed by a bar, e.g. the first and third
                    // weekdays give "0|2|"; an empty list gives "".
                    String days = "";
                    for (TimeRule.Weekday weekday : daysOfWeek) {
                        days += String.valueOf(weekday.ordinal()) + "|";
                    }
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_add_web_time",
                            "SDK", "Parental Control",
                            "Parental control - Add web time", new String[]{null, String.valueOf(startTime), String.valueOf(endTime), days},
                            null, null, ParentalControl.this.profileId, additionalParameters);
                }

                @Override
                public void onFailure(SdkException e) {
                    notifyFailure(listener, e);
                }
            });
        }
    }

    /**
     * Replaces any existing DomainList object with a new one before fetching, so the previous list
     * object is dropped even if the fetch then fails.
     */
    public void initDomains(final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else {
            domains = new DomainList(profileId);
            domains.fetch(memberId, new ResultListener() {
                @Override
                public void onSuccess() {
                    listener.onSuccess();
                }

                @Override
                public void onFailure(SdkException e) {
                    listener.onFailure(e);
                }
            });
        }
    }
    public String getProfileName() {
        return profileName;
    }

    /**
     * Lowercases the input and requires the whole string to match Android's WEB_URL pattern; a
     * null url throws a NullPointerException at toLowerCase.
     */
    private boolean isValidUrl(String urlToCheck) {
        return Patterns.WEB_URL.matcher(urlToCheck.toLowerCase()).matches();
    }

    /**
     * categorySettings is replaced before loading, so from here setCategories no longer fails with
     * 10009, even if the load fails.
     */
    public void initCategories(final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else {
            categorySettings = new ParentalControlSettings(profileId);

            categorySettings.loadCategories(memberId, new ResultListener(){
                @Override
                public void onSuccess(){
                    listener.onSuccess();
                }
                @Override
                public void onFailure(SdkException e) {
                    listener.onFailure(e);
                }
            });
        }
    }

    public void deleteAllDomains(final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else {
            // "all" is the type name the helper passes to removeByCategory to clear every domain
            // regardless of status.
            deleteDomainsByType("all", listener);
        }
    }

    /**
     * Sends the requested flag but does not set networkPaused itself; the caller does on success.
     */
    void toggleNetworkPause(final boolean paused, final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else {
            JSONObject body = new JSONObject();
            // The body holds only the requested is_network_paused flag.
            boolean isNetworkPaused = paused;

            try {
                body.put("is_network_paused", isNetworkPaused);
            } catch (JSONException e) {
                Logger.logErrorException(e);
            }

            // Targets the network pause URL built from memberId, not getUrl.
            sendRequest(Request.Method.PUT, ShpUrls.getNetworkPauseUrl(memberId), body, listener);
        }
    }

    /**
     * The contains check compares against the currently loaded domains; the request itself removes
     * by the rule's URL, not by the rule object. Analytics reports the label and URL on both
     * outcomes.
     */
    public void deleteDomain(final UrlRule rule, final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else  if (!getDomains().contains(rule)) {
            notifyFailure(listener, new SdkException(10002, "INVALID_PARAM"));
        } else {
            if(domains == null) {
                domains = new DomainList(profileId);
            }

            final HashMap<String, String> additionalParameters = new HashMap<>();
            additionalParameters.put("profileId", getId());
            domains.removeDomain(memberId, rule.getUrl(), new ResultListener() {
                @Override
                public void onSuccess() {
                    listener.onSuccess();
                    // sending analytics message for parental control  delete domain event
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_delete_domain",
                            "SDK", "Parental Control",
                            "Parental control - Delete domain",
                            new String[]{"success", rule.getLabel(), rule.getUrl()}, null,
                            null, ParentalControl.this.profileId, additionalParameters);

                }

                @Override
                public void onFailure(SdkException e) {
                    listener.onFailure(e);
                    // sending analytics message for parental control  delete domain event
                    AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_delete_domain",
                            "SDK", "Parental Control",
                            "Parental control - Delete domain",
                            new String[]{"failure", rule.getLabel(), rule.getUrl()}, null, null,
                            ParentalControl.this.profileId, additionalParameters);
                }
            });
        }
    }

    /**
     * webTimes is never null here, because both the field initializer and the constructor assign a
     * Schedule and nothing else reassigns it.
     */
    public List<TimeRule> getWebTimes() {
        return webTimes.getRules();
    }

    /**
     * Before any DomainList exists, this returns a new empty list, so adding to it changes no
     * stored domains.
     */
    public List<UrlRule> getDomains() {
        if(domains == null) {
            return new ArrayList<>();
        } else {
            return domains.getDomains();
        }
    }

    // Returns the stored age of the profile
    public int getAge() {
        return age;
    }

    void setAge(int age) {
        this.age = age;
    }

    /**
     * Accepts either a single member object or a wrapper whose "members" array supplies its first
     * entry. In both shapes a missing key keeps the current value, except role, which defaults to
     * "child", so a missing role clears parent. E.g. {"members":[{"id":"m1","role":"parent"}]}
     * sets memberId to m1 and parent to true while name, data, age and the pause flag stay as they
     * were. An empty members array changes nothing.
     */
    @Override
    protected void parseResponse(JSONObject response) {
        JSONArray profiles = response.optJSONArray("members");

        if(profiles == null) {
            memberId = response.optString("id", memberId);
            profileName = response.optString("name", profileName);
            profileData = response.optString("data", profileData);
            age = response.optInt("age", age);
            parent = "parent".equals(response.optString("role", "child"));
            networkPaused = response.optBoolean("is_network_paused", networkPaused);
        } else {
            if(profiles != null && profiles.length() >= 1) {

                JSONObject rawProfile = profiles.optJSONObject(0);
                memberId = rawProfile.optString("id", memberId);
                profileName = rawProfile.optString("name", profileName);
                profileData = rawProfile.optString("data", profileData);
                age = rawProfile.optInt("age", age);
                parent = "parent".equals(rawProfile.optString("role", "child"));
                networkPaused = rawProfile.optBoolean("is_network_paused", networkPaused);
            }
        }
    }

    /**
     * Returns no shared body, because every request method here builds its own body and passes it
     * to sendRequest.
     */
    @Override
    protected JSONObject buildBody() {
        return null;
    }

    /**
     * POSTs a members array holding one {name, age} entry, the same members-array shape
     * parseResponse accepts. While memberId is still null, getUrl sends this to the profiles
     * collection.
     */
    void createProfile(final String name, final int age, ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else {
            JSONObject body = new JSONObject();
            JSONObject firstProfile = new JSONObject();
            JSONArray profiles = new JSONArray();

            try {
                firstProfile.put("name", name);
                firstProfile.put("age", age);

                profiles.put(firstProfile);
                body.put("members", profiles);
            } catch (JSONException e) {
                Logger.logErrorException(e);
            }

            sendRequest(Request.Method.POST, getUrl(), body, listener);
        }
    }

    @Override
    public String getId() {
        return memberId;
    }

    @Override
    protected String getUrl() {
        // Uses the collection URL until a member id is known and the member-specific URL after
        // that.
        return (memberId == null) ? ShpUrls.PROFILES : ShpUrls.getProfileUrl(memberId);
    }

    /**
     * Checks the URL locally and fails with 10010 before any request if it does not match, then
     * builds the rule and passes it to DomainList.addDomain, creating the list object if needed.
     * Analytics reports the label, the URL and Allowed or Blocked for either outcome.
     */
    public void addDomain(final String label, final String url, final boolean allowed, final ResultListener listener) {
        if (!ensureInitialized(listener)) return;

        if(!subscription.isParentalControlSubscribed()) {
            notifyFailure(listener, new SdkException(10004, "NOT_SUBSCRIBED"));
        } else {
            if(!isValidUrl(url)) {
                notifyFailure(listener, new SdkException(10010));
            } else {
                UrlRule rule = new UrlRule();
                rule.setUrl(url);
                rule.setLabel(label);
                rule.setAllowed(allowed);

                if(domains == null) {
                    domains = new DomainList(profileId);
                }

                final HashMap<String, String> additionalParameters = new HashMap<>();
                additionalParameters.put("profileId", getId());
                domains.addDomain(memberId, rule, new ResultListener() {
                    @Override
                    public void onSuccess() {
                        listener.onSuccess();
                        // sending analytics message for parental control  add domain event
                        AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_add_domain"
                                , "SDK", "Parental Control",
                                "Parental control - Add domain",
                                new String[]{"success", label, url, allowed ? "Allowed" : "Blocked"} , null,
                                null, ParentalControl.this.profileId, additionalParameters);

                    }

                    @Override
                    public void onFailure(SdkException e) {
                        listener.onFailure(e);
                        // sending analytics message for parental control  add domain event
                        AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_add_domain"
                                , "SDK", "Parental Control",
                                "Parental control - Add domain",
                                new String[]{"failure", label, url, allowed ? "Allowed" : "Blocked"} , null,
                                null, ParentalControl.this.profileId, additionalParameters);
                    }
                });
            }
        }
    }

    /**
     * Shared by deleteDomainsByStatus and deleteAllDomains, which perform the initialization and
     * subscription checks before calling it.
     */
    private void deleteDomainsByType(final String domainType, final ResultListener listener) {

        if (domains == null) {
            domains = new DomainList(profileId);
        }

        final HashMap<String, String> additionalParameters = new HashMap<>();
        additionalParameters.put("profileId", getId());
        String domainsString = "";

        // Lists every currently loaded domain URL, not only the ones of the requested type, e.g.
        // a.com and b.com give "a.com|b.com|"; no loaded domains give "".
        for(UrlRule rule : getDomains()) {
            domainsString += rule.getUrl() + "|";
        }

        // Copied into a final local because domainsString is reassigned in the loop and so cannot
        // be captured by the anonymous listener.
        final String domainNames = domainsString;

        domains.removeByCategory(memberId, domainType, new ResultListener() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
                // sending analytics message for parental control  delete all domains event
                AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_delete_all_domains"
                        , "SDK", "Parental Control",
                        "Parental control - Delete all domains",
                        new String[]{"success", domainNames} , null,
                        null, ParentalControl.this.profileId, additionalParameters);
            }

            @Override
            public void onFailure(SdkException e) {
                listener.onFailure(e);
                // sending analytics message for parental control  delete all domains event
                AnalyticsReporter.sendRouterEvent(ShpSdk.getContext(), "parental_control_delete_all_domains"
                        , "SDK", "Parental Control",
                        "Parental control - Delete all domains",
                        new String[]{"failure", domainNames} , null,
                        null, ParentalControl.this.profileId, additionalParameters);
            }
        });
    }

    // Constructor, loads the web times and subscription for the given router id
    ParentalControl(String userId) {
        // profileId is the router id given here. memberId stays null until parseResponse reads
        // an "id".
        profileId = userId;
        // Overrides the field initializer's Schedule with one tied to this router id.
        webTimes = new Schedule(userId);
        // The subscription is read once here, so every later subscription check uses the
        // Subscription object the router had at construction.
        subscription = RouterManager.getInstance().getRouterById(userId).getSubscription();
    }

    // Private helper vars
    private String memberId;
    /**
     * This field and the four below are set only by parseResponse or by the package setters;
     * requests that send a name or age do not update them directly.
     */
    private String profileName;
    private String profileData;
    private int age;
    /**
     * True only when the parsed role is exactly "parent".
     */
    private boolean parent;
    private boolean networkPaused;

    /**
     * Null until initCategories runs.
     */
    private ParentalControlSettings categorySettings;
    /**
     * Null until initDomains, addDomain, editDomainAccess, deleteDomain or a bulk delete creates
     * it; getDomains treats null as an empty list.
     */
    private DomainList domains;

    /**
     * Field initializers run before the constructor body, so this instance is always replaced by
     * the constructor's Schedule(userId).
     */
    private Schedule webTimes = new Schedule();

    // Subscription of the router
    private Subscription subscription;
}
