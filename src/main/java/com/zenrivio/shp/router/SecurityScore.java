/*
 * Fetches the security score of one router through ApiRequest. load resets the values and starts
 * the fetch, and parseResponse stores the current score, the maximum and the low and medium
 * counts.
 */
package com.zenrivio.shp.router;

import com.zenrivio.shp.internal.ShpUrls;

import org.json.JSONObject;

public class SecurityScore extends ApiRequest {

	/**
	 * -2 marks that no score has been retrieved; the counts start at 0.
	 */
	private int score = -2, lowCount, mediumCount, maxScore;

    @Deprecated
    public SecurityScore() {
        profileId = RouterManager.getInstance().activeRouter.routerId;

    }
    SecurityScore(RouterConfig context) {

        profileId = context.routerId;
    }

    @Override
    protected void parseResponse(JSONObject response) {
    	// optInt gives 0 for a missing key, so a response without "current_score" reports 0 rather
    	// than -2.
    	score = response.optInt("current_score");
    	
    	mediumCount = response.optInt("medium");
    	
    	maxScore = response.optInt("max_score");
    	
    	lowCount = response.optInt("low");        
    }

    @Override
    protected JSONObject buildBody() {
        JSONObject request = new JSONObject();

        return request;
    }

    @Override
    protected String getUrl() {
        return ShpUrls.SECURITY_SCORE;
    }

    /**
     * @return current score, -2 if no score was retrieved
     */
    public int getScore() {
        return score;
    }

    /**
     * 
     * @return medium tier issues count
     */
    public int getMediumCount() {
        return mediumCount;
    }

    public int getMaxScore() {
	    return maxScore;
    }

    public int getLowCount() {
        return lowCount;
    }

    public void load(final ResultListener listener) {

        if (!ensureInitialized(listener))
            return;
        // Resetting before the fetch means a failed load leaves -2 and zeros instead of the
        // earlier values.
        score = -2;
        lowCount = mediumCount = maxScore = 0;
    	    super.fetch(listener);
    }
}
