package com.zenrivio.shp.router;

import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code Schedule} class is used to hold time rules for a profile
 */
@SuppressWarnings("ConstantConditions")
class Schedule extends ApiRequest {
    private List<TimeRule> rules = new ArrayList<>();
    private String encodedKey;

    /**
     * Creates an instance of {@code Schedule} class
     */
    public Schedule() {
        // With no profile given, the current router's id becomes profileId.
        RouterManager manager = RouterManager.getInstance();
        RouterConfig router = manager.activeRouter;
        profileId = router.routerId;
    }

    /**
     * Creates an instance of {@code Schedule} class
     * @param profileId The id of the profile that this schedule belongs to
     */
    public Schedule(final String profileId) {
        this.profileId = profileId;
    }

    /**
     * Returns the list of {@link TimeRule}s in this schedule
     * @return The list of time rules in this schedule
     */
    List<TimeRule> getRules() {
        // The live list is returned, so changes by the caller alter what buildBody sends.
        return rules;
    }


    /**
     * Adds the given {@code timeRule} to the rule list
     * @param timeRule the rule to add to this {@code Schedule}
     */
    void addRule(TimeRule timeRule) {
        rules.add(timeRule);
    }

    /**
     * Retrieves a schedule with the given {@code decodeKey}
     * The schedule is initialized as {@code super.fetch(listener)} is run
     * @param decodeKey The key to associate with this schedule
     * @param listener The listener/callback to notify about the result of the operation
     */
    void fetchWithEncodedKey(String decodeKey, final ResultListener listener) {
        // The encoded key becomes the whole request URL, which getUrl returns.
        encodedKey = ShpUrls.encodeKey(decodeKey);

        super.fetch(listener);
    }

    /**
     * Overridden parseResponse
     * {@inheritDoc}
     * @param response The JSON data to parse
     * @throws JSONException if the JSON data cannot be parsed
     */
    @Override
    protected void parseResponse(JSONObject response) throws JSONException {
        // Rules are replaced only when the response has "rules"; otherwise the existing list is
        // kept. Each parsed rule gets this schedule's profileId.
        if (response.has("rules")) {
            rules.clear();
            JSONArray timeRules = response.optJSONArray("rules");
            int count = timeRules.length();
            for (int i = 0; i < count; i++) {
                JSONObject ruleBlock = timeRules.optJSONObject(i);
                TimeRule newRule = new TimeRule(ruleBlock, profileId);
                rules.add(newRule);
            }
        }
    }

    /**
     * See {@link ApiRequest#buildBody()}
     * @return See {@link ApiRequest#buildBody()}
     */
    @Override
    protected JSONObject buildBody() {
        JSONObject body = new JSONObject();
        JSONArray rules = new JSONArray();
        for (TimeRule rule : this.rules) {
            // TimeRule.buildBody already wraps its rule in {"rules":[...]}, so each entry here is
            // such a wrapper: {"rules":[{"rules":[{...}]}, ...]}.
            rules.put(rule.buildBody());
        }
        try {
            body.put("rules", rules);
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }

        return body;
    }

    /**
     * See {@link ApiRequest#getUrl()}
     * @return The URL to access this parental control's schedule rules
     */
    @Override
    protected String getUrl() {
        return encodedKey;
    }

}
