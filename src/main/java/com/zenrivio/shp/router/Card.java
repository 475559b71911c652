/*
 * Holds one card parsed from a card JSON object. parse fills the type, message, score, description
 * and up to two actions, and each action is built with the router id given to the constructor.
 * CardList creates one Card per array entry and reads its type to decide whether to keep it.
 */
package com.zenrivio.shp.router;

import org.json.JSONObject;

public class Card {
    
	public enum CardType {
		PARENTAL_CONTROL,
		WEBTIME,
		ASSIGNMENTS,
		WALKTHROUGH,
		IDENTIFY_DEVICES,
        NONE;

        /**
         * Maps the numeric type code to a card type. Codes 1 to 5 have a type and anything else
         * gives NONE, so a JSON without "type" (optInt gives 0) yields NONE.
         */
        public static CardType fromCode(int code) {
            switch (code) {
                case 1:
                    return PARENTAL_CONTROL;
                    
                case 2:
                    return WEBTIME;
                    
                case 3:
                    return ASSIGNMENTS;

                case 4:
                    return WALKTHROUGH;

                case 5:
                    return IDENTIFY_DEVICES;
            }
            
            return NONE;
        
		}
	}

    // The type field from a card json.
    private CardType type = CardType.NONE;
    private int score = 0;
    private String description;
    private String message;
    private NotificationAction primaryAction, secondaryAction;
    private String routerId ;

    @Deprecated
    public Card() {
    	
    }

    /**
     * The router id is handed on to every NotificationAction created in parse.
     */
    Card(String id)
    {
        routerId = id;
    }
    public CardType getType() {
        return type;
    }

    public void setType(CardType type) {
        this.type = type;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Missing number fields become 0 and missing strings become empty strings, because those are
     * the defaults of optInt and optString.
     */
    protected void parse(JSONObject json) {

            setType(CardType.fromCode(json.optInt("type")));
            setMessage(json.optString("message"));

            setScore(json.optInt("score"));

            String description = json.optString("description");
            if (description != null) {
                setDescription(description);
            }

            // Each action is built only when its sub-object is present, so a card without
            // "actions" or without "secondary" keeps null for that action.
            JSONObject actions = json.optJSONObject("actions");
            if (actions != null) {
                JSONObject primaryAction = actions.optJSONObject("primary");
                if (primaryAction != null) {
                    this.primaryAction = new NotificationAction(routerId);
                    this.primaryAction.parseResponse(primaryAction);
                }
                JSONObject secondaryAction = actions.optJSONObject("secondary");
                if (secondaryAction != null) {
                    this.secondaryAction = new NotificationAction(routerId);
                    this.secondaryAction.parseResponse(secondaryAction);
                }
            }
    }

    public int getScore() {
        return score;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }
    
    public NotificationAction getPrimaryAction() {
    	return primaryAction;
    }
    
    public NotificationAction getSecondaryAction() {
    	return secondaryAction;
    }
}
