/*
 * Holds the aggregate for one origin, event name and day: named long counters, running averages
 * kept as numerator and denominator pairs, the last event's details and identifying fields.
 * TelemetryAggregator changes records through addCounter and addAverageSample. toJSON and load
 * convert a record to JSON for the store and back, with each AverageCounter nested as its own
 * object. toBucketId derives the day key from a seconds timestamp.
 */
package com.zenrivio.csp.internal.base.telemetry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * represents Counter Data/Aggregated Data
 */
class TelemetryRecord {
    private static final String TAG = "a";
    private String name;
    private String type;
    private String lastActiveEvent;
    private com.zenrivio.csp.internal.base.telemetry.Origin origin;
    private String creationTimeStamp;
    private String bucketId;
    /**
     * Both maps stay null until the first counter or sample is added.
     */
    private HashMap<String,Long> numericCounters;
    private HashMap<String,AverageCounter> averageCounters;

    /**
     * converts the timestamp to bucket id format
     * @param timestamp unix time in seconds
     * @return the day as yyyyMMdd, or an empty string if the timestamp cannot be parsed
     */
    public static String toBucketId(String timestamp) {
        try {
            // Whole seconds are multiplied by 1000 for Date. A null or non-numeric value throws
            // NumberFormatException and yields an empty string, which callers treat as unusable.
            long epochSeconds = Long.parseLong(timestamp);
            Date d = new Date(epochSeconds*1000L);
            // SimpleDateFormat uses the default time zone, so the day boundary follows the
            // device's zone.
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
            return f.format(d);
        } catch (NumberFormatException e) {
            LogHub.error(TAG, "NumberFormatException in getBucketId :" + e.getMessage());
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in getBucketId :" + e.getMessage());
        }
        return "";
    }

    /**
     * adds the new value to the numerator and 1 to the denominator of the average counter
     * @param key counter name
     * @param value sample to add
     * @return the updated average
     */
    public double addAverageSample(String key, double value)
    {
        if(averageCounters == null) averageCounters = new HashMap<>();
        AverageCounter c = null;
        if(averageCounters != null && averageCounters.containsKey(key)){
            c = averageCounters.get(key);
        }
        if(c == null) {
            c = new AverageCounter();
        }
        // The sample adds to the numerator and 1 to the denominator, so samples 10 and 20 give 30
        // over 2, an average of 15.
        c.setNumerator(c.getNumerator() + value);
        c.setDenominator(c.getDenominator()+ 1);
        averageCounters.put(key, c);
        return c.getAverage();
    }

    /**Adds to the original avg numerator & denominator counters*/
    public class AverageCounter{
        /**
         * The class is inner, not static, so load and toJSON can use the enclosing record's
         * createParser and createJsonObject factories.
         */
        double numerator;
        double denominator;

        public AverageCounter() {
            this.numerator = 0.0f;
            this.denominator = 0.0f;
        }

        public double getNumerator() {
            return numerator;
        }

        public void setNumerator(double numerator) {
            this.numerator = numerator;
        }

        public boolean load(String content) {
            boolean loaded = false;
            JsonWrapper wrapper = createParser();
            try {
                wrapper.loadJson(content, false);
                this.numerator = wrapper.extractDouble("numerator", false,false);
                this.denominator = wrapper.extractDouble("denominator",false ,false);
                loaded = true;
            } catch (Exception e) {
                LogHub.error(TAG, "Exception in load :" +e.getMessage());
            }
            return loaded;
        }

        public double getDenominator() {
            return denominator;
        }

        public void setDenominator(double denominator) {
            this.denominator = denominator;
        }

        public double getAverage() {
            // A fresh counter has denominator 0 and returns 0.0 instead of dividing by zero.
            if(this.denominator <= 0.0) {
                return 0.0;
            }
            else
            {
                return this.numerator/this.denominator;
            }
        }

        public JSONObject toJSON() {
            JSONObject obj = createJsonObject();
            try {
                obj.put("numerator",numerator);
                obj.put("denominator",denominator);
            } catch (JSONException e) {
                LogHub.error(TAG, "Exception in toJSON " +e.getMessage());
            }
            return obj;
        }
    }

    /**adds the value to the named counter, creating the counter if it does not exist;
     * returns the new total
     * */
    public long addCounter(String key, long value)
    {
        // A missing counter starts at 0, so adding 0 creates it at 0, and adding 1 to a total of 4
        // stores and returns 5.
        if(numericCounters == null) numericCounters = new HashMap<>();
        long current = 0;
        if(numericCounters.containsKey(key)) {
            current = numericCounters.get(key);
        }
        current = current + value;
        numericCounters.put(key, current);
        return current;
    }

    /**looks for regular counter value, returns null if key does not exists*/
    public Long getCounter(String key)
    {
        // Returns null for a name never added, which mergeRecords uses to skip counters a record
        // lacks.
        if(numericCounters != null && numericCounters.containsKey(key)) {
            return numericCounters.get(key);
        }
        return null;
    }

    /**returns the AverageCounter object */
    public AverageCounter getAverageCounter(String key)
    {
        if(averageCounters != null && averageCounters.containsKey(key)) {
            return averageCounters.get(key);
        }
        return null;
    }

    /**Name*/
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**get type*/
    public String getType() {
        return type;
    }

    /**sets the type of current aggregation*/
    public void setType(String type) {
        this.type = type;
    }

    /**get info about the origin*/
    public Origin getOrigin() {
        return origin;
    }

    /**set the origin info of current aggregation*/
    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    /**Returns the bucket Id to which current aggregation falls*/
    public String getBucketId() {
        return bucketId;
    }

    /**Sets the bucket id*/
    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    /**returns the creation timestamp*/
    public String getCreationTimeStamp() {
        return creationTimeStamp;
    }

    /**Sets the creation timestamp*/
    public void setCreationTimeStamp(String creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    /**returns the last active event details in serialized string format*/
    public String getLastActiveEvent() {
        return lastActiveEvent;
    }

    /**Sets the reported event details as string */
    public void setLastActiveEvent(String lastActiveEvent) {
        this.lastActiveEvent = lastActiveEvent;
    }

    /**Converts Record to json object*/
    public JSONObject toJSON() {

        // Android's org.json removes a key when put is given null, so a record without an origin,
        // bucket id or other field simply omits those keys.
        JSONObject obj = createJsonObject();
        try {
            obj.put("type", type);
            obj.put("name", name);
            obj.put("origin_component", origin == null ? null : origin.getComponent());
            // The origin's version is written under origin_location, the same key load reads it
            // from.
            obj.put("origin_location", origin == null ? null : origin.getVersion());
            obj.put("origin_appid", origin == null ? null : origin.getAppId());
            obj.put("origin_module", origin == null ? null : origin.getModule());
            obj.put("bucketId",bucketId);
            obj.put("creationTimeStamp",creationTimeStamp);
            obj.put("lastActiveEvent",lastActiveEvent);
            // Counter groups are written only when non-empty, so load must cope with their
            // absence.
            if (numericCounters != null && numericCounters.size() > 0) {
                JSONObject counterObject = new JSONObject();
                for (String key : numericCounters.keySet()) {
                    counterObject.put(key, numericCounters.get(key));
                }
                obj.put("numericCounters", counterObject);
            }
            if (averageCounters != null && averageCounters.size() > 0) {
                JSONObject avgCounterObject = new JSONObject();
                for (String key : averageCounters.keySet()) {
                    AverageCounter value = averageCounters.get(key);
                    // Each average is nested as its numerator and denominator, which keeps its
                    // weight for restoring later.
                    avgCounterObject.put(key, value.toJSON());
                }
                obj.put("avgcounters", avgCounterObject);
            }
        } catch (JSONException e) {
            LogHub.error(TAG, "Exception in toJSON " +e.getMessage());
        }
        return obj;
    }

    /**
     * The parser and JSON objects come from these factories, so a subclass can replace them.
     */
    public JsonWrapper createParser() {
        return new JsonWrapper();
    }

    public JSONObject createJsonObject() {
        return new JSONObject();
    }

    /**Converts Json object to Record, allows deserialization of averagecounter object and regular counter*/
    public boolean load(String content) {
        boolean loaded = false;
        JsonWrapper wrapper = createParser();
        try {
            wrapper.loadJson(content, false);
            this.type = wrapper.extractStringOrNull("type");
            this.name = wrapper.extractStringOrNull("name");
            // A new Origin is built even when every origin field is absent, so a record that loads
            // has a non-null origin.
            this.origin = new Origin();
            this.origin.setModule(wrapper.extractStringOrNull("origin_module"));
            this.origin.setComponent(wrapper.extractStringOrNull("origin_component"));
            this.origin.setVersion(wrapper.extractStringOrNull("origin_location"));
            this.origin.setAppId(wrapper.extractStringOrNull("origin_appid"));
            this.bucketId = wrapper.extractStringOrNull("bucketId");
            this.creationTimeStamp = wrapper.extractStringOrNull("creationTimeStamp");
            this.lastActiveEvent = wrapper.extractStringOrNull("lastActiveEvent");

            this.numericCounters = wrapper.extractLongMap("numericCounters",false);
            // Averages arrive as a map of JSON strings, each parsed by its own AverageCounter;
            // entries that fail to parse are left out while the rest load.
            HashMap<String, String> avgMap = wrapper.extractStringMap("avgcounters",false);
            if(avgMap != null && avgMap.size() > 0) {
                this.averageCounters = new HashMap<>();
                for(String key: avgMap.keySet()) {
                    String avgcontent = avgMap.get(key);
                    AverageCounter c = createAverageCounter();
                    if(c.load(avgcontent)) {
                        averageCounters.put(key,c);
                    }
                }
            }
            // Any exception above leaves loaded false, and fields already assigned keep their new
            // values.
            loaded = true;
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in load :" +e.getMessage());
        }
        return loaded;
    }

    public AverageCounter createAverageCounter() {
        return new AverageCounter();
    }
}
