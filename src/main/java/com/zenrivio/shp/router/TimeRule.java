package com.zenrivio.shp.router;

import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code TimeRule} class holds a rule's start time, end time and the days it applies to
 */
public class TimeRule extends ApiRequest {
    public static final ArrayList<Weekday> WEEKEND_DAYS = new ArrayList<>(Arrays.asList(Weekday.SATURDAY, Weekday.SUNDAY));
    public static final ArrayList<Weekday> ALL_DAYS = new ArrayList<>(Arrays.asList(Weekday.SUNDAY, Weekday.MONDAY,
            Weekday.TUESDAY, Weekday.WEDNESDAY, Weekday.THURSDAY, Weekday.FRIDAY, Weekday.SATURDAY));
    public static final ArrayList<Weekday> WEEKDAYS = new ArrayList<>(Arrays.asList(Weekday.MONDAY, Weekday.TUESDAY,
            Weekday.WEDNESDAY, Weekday.THURSDAY, Weekday.FRIDAY));

    private ArrayList<Weekday> days = new ArrayList<>();
    private String ruleId;
    private String encodedKey;
    private int startTime;
    private int endTime;

    /**
     * Creates a {@code TimeRule} with the given arguments
     * @param startTime The start time for this {@code TimeRule}
     * @param endTime The end time for this {@code TimeRule}
     * @param days The days for which this rule applies
     * @param profileId The profile id for which this rule is created
     */
    TimeRule(int startTime, int endTime, ArrayList<Weekday> days, String profileId) {
        this.startTime = startTime;
        this.endTime = endTime;
        // The list is kept by reference, so later changes by the caller show up in the request
        // body.
        this.days = days;

        this.profileId = profileId;
    }

    /**
     * Creates a {@code TimeRule} from the given JSON data and the profileId
     * @param dayBlock The JSON data to parse to create this rule
     * @param profileId The id of the profile for which this rule is created
     * @throws JSONException if the JSON data cannot be parsed
     */
    TimeRule(JSONObject dayBlock, String profileId) throws JSONException {
        // profileId is assigned after parsing, so parseResponse cannot rely on it here.
        parseResponse(dayBlock);

        this.profileId = profileId;
    }

    /**
     * Returns the list of {@code Weekday}s associated with this rule
     * @return The days affected by this rule
     */
    public ArrayList<Weekday> getDays() {
        return this.days;
    }

    /**
     * Creates this rule with the given encryption key
     * @param secureKey The key to encrypt/encode this rule with
     * @param listener The {@link ResultListener} to notify about the result of the operation
     */
    void saveWithEncodedKey(final String secureKey, final ResultListener listener) {
        // The encoded key becomes the whole request URL; see getUrl.
        encodedKey = ShpUrls.encodeKey(secureKey);

        super.save(listener);
    }

    /**
     * Deletes this rule from the profile schedule given the encryption key
     * This means a delete is sent to the router, rather than a save/create
     * @param secureKey The key to decode this rule with
     * @param listener The {@link ResultListener} to notify about the result of the operation
     */
    void deleteWithEncodedKey(final String secureKey, final String routerId, final ResultListener listener) {
        // Delete builds its key with the router id through encodeRuleKey, unlike save.
        encodedKey = ShpUrls.encodeRuleKey(routerId, secureKey);

        super.delete(listener);
    }

    /**
     * Parses response JSON data and initializes an instance of {@code TimeRule}
     * @param source the JSON object
     * @throws JSONException if the JSON data cannot be parsed
     */
    @Override
    protected void parseResponse(final JSONObject source) throws JSONException {
        // Two shapes are accepted: a full rule with "days", or a reply that only carries "ids".
        if (source.has("days")) {
            // optInt yields 0 for missing times.
            startTime = source.optInt("start_time");
            endTime = source.optInt("end_time");

            ruleId = source.optString("id");
            JSONArray dayNumbers = source.optJSONArray("days");
            // If "days" is not an array, the times and id are set but days stays at its current
            // value.
            if (dayNumbers == null) {
                return;
            }

            ArrayList<Weekday> weekdays = new ArrayList<>();
            for (int i = 0; i < dayNumbers.length(); i++) {
                // Day numbers outside 0 to 6 become SUNDAY.
                weekdays.add(Weekday.fromDayNumber(dayNumbers.getInt(i)));
            }

            days = weekdays;
        } else if (source.has("ids")) {
            JSONArray ruleIdsArray = source.optJSONArray("ids");
            // optString yields "" when the array is empty.
            ruleId = ruleIdsArray.optString(0); // Only the first id is used.
        }
    }

    /**
     * See {@link ApiRequest#buildBody()}
     * @return See {@link ApiRequest#buildBody()}
     */
    @Override
    protected JSONObject buildBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("start_time", startTime);
            body.put("end_time", endTime);
            JSONArray daysData = new JSONArray();
            for (Weekday day : days) {
                // Days are sent by ordinal, which equals dayNumber only while the constants stay
                // declared in order 0 to 6. Reordering them would break the round trip through
                // fromDayNumber.
                daysData.put(day.ordinal());
            }
            body.put("days", daysData);
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }

        JSONObject data = new JSONObject();
        JSONArray rules = new JSONArray();
        // The single rule is wrapped as {"rules":[{"start_time":..,"end_time":..,"days":[..]}]}.
        rules.put(body);
        try {
            data.put("rules", rules);
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }
        return data;
    }

    /**
     * See {@link ApiRequest#getUrl()}
     * @return See {@link ApiRequest#getUrl()}
     */
    @Override
    protected String getUrl() {
        return encodedKey;  // We want the url to be the encoded key only
    }

    /**
     * See {@link ApiRequest#getId()}
     * @return The unique identifier for this rule
     */
    @Override
    protected String getId() {
        return ruleId;
    }

    /**
     * Gets the endhour for this rule
     * @return The rule end time
     */
    public int getEndTime() {
        return endTime;
    }

    /**
     * Gets the start time for this rule
     * @return The rule start time
     */
    public int getStartTime() {
        return startTime;
    }

    /**
     * Enumeration that describes the days of a week
     */
    public enum Weekday {
        SUNDAY(0),
        MONDAY(1),
        TUESDAY(2),
        WEDNESDAY(3),
        THURSDAY(4),
        FRIDAY(5),
        SATURDAY(6);

        private int dayNumber;

        Weekday(int dayNumber) {
            this.dayNumber = dayNumber;
        }

        public static Weekday fromDayNumber(int dayNumber) {
            // SUNDAY is returned for any number not listed.
            Weekday day = SUNDAY;
            switch (dayNumber) {
                case 0:
                    day = SUNDAY;
                    break;
                case 1:
                    day = MONDAY;
                    break;
                case 2:
                    day = TUESDAY;
                    break;
                case 3:
                    day = WEDNESDAY;
                    break;
                case 4:
                    day = THURSDAY;
                    break;
                case 5:
                    day = FRIDAY;
                    break;
                case 6:
                    day = SATURDAY;
                    break;
            }

            return day;
        }
    }
}
