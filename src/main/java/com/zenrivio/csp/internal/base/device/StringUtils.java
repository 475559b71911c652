/*
 * Static, stateless helpers for null-tolerant map lookup, joining and splitting strings,
 * converting string maps to and from JSON text, merging maps while recording changed keys, and
 * comparing or measuring maps. Several of them catch failures, log them through LogHub under TAG,
 * and return null, an empty result or -1 instead of throwing.
 */
package com.zenrivio.csp.internal.base.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

public class StringUtils {
    private static final String TAG = "j";

    /**
     * Null comes back alike for a null map, a missing key or a key mapped to null. A lookup that
     * throws, such as a null key in a map that rejects null keys, is logged and also gives null.
     */
    public static <K, V> V mapGet(Map<K, V> map, K key) {
        if (map == null)
            return null;

        try {
            if (map.containsKey(key))
                return map.get(key);
            else
                return null;
        } catch (NullPointerException ne) {
            LogHub.error(TAG, "NullPointerException at mapContains " + ne.getMessage());
        } catch (Exception e) {
            LogHub.error(TAG, "Exception at mapContains " + e.getMessage());
        }

        return null;
    }

    public static String joinList(ArrayList<String> list, String delimter) {
        return joinStrings(list, delimter);
    }

    /**
     * A null map gives "{}". After a JSONException, the keys already put stay in the output.
     */
    public static String mapToJsonString(HashMap<String, String> map) {
        JSONObject jo = new JSONObject();

        try {
            if (map != null) {
                for (String key : map.keySet()) {
                    jo.put(key, map.get(key));
                }
            }
        } catch (JSONException jse) {
            LogHub.error(TAG, "Exception in mapsToJsonString " + jse.getMessage());
        }

        return jo.toString();
    }

    /**
     * Each element is appended with the delimiter after it, and then the last character is cut, so
     * ["a","b"] with "," gives "a,b". A null list throws.
     */
    public static String joinStrings(List<String> strings, String delimter) {
        Iterator<String> iterator = strings.iterator();
        StringBuffer stringBuffer = new StringBuffer();
        while (iterator.hasNext()) {
            stringBuffer.append(iterator.next() + delimter);
        }
        // drop the trailing delimiter character
        if (stringBuffer.length() > 0)
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        return stringBuffer.toString();
    }

    /**
     * No separator is used, so {"a","b"} gives "ab".
     */
    public static String joinArray(String[] strArray) {
        StringBuilder sb = new StringBuilder();
        for (String strVal : strArray) {
            sb.append(strVal);
        }
        return sb.toString();
    }

    /**
     * Null or blank input gives an empty list. String.split reads the delimiter as a regular
     * expression and drops trailing empty pieces, so "a,b,," gives [a, b]. An exception such as a
     * bad pattern is logged and gives an empty list.
     */
    public static ArrayList<String> stringToList(String str, String delimeter) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            if (str != null && !str.trim().isEmpty()) {
                String[] split = str.split(delimeter);
                list = new ArrayList<String>(Arrays.asList(split));
            }

            return list;
        } catch (Exception e) {
            LogHub.error(TAG, String.format("Exception in stringToList(%s,%s) : %s", str, delimeter, e.getMessage()));
            return new ArrayList<String>();
        }
    }

    /**
     * Any failure while JsonWrapper parses or extracts is logged and returns null, not an empty
     * map.
     */
    public static HashMap<String, String> jsonStringToMap(String jsonString) {
        try {
            JsonWrapper jsonWrapper = new JsonWrapper();
            jsonWrapper.loadJson(jsonString, false);
            return jsonWrapper.extractAllStrings();
        } catch (Exception e) {
            LogHub.error(TAG, "Exception in jsonStringToMap() : " + e.getMessage());
            return null;
        }
    }

    public static HashMap<String, String> mergeMaps(HashMap<String, String> map1, HashMap<String, String> map2) {
        return mergeMapsTrackingChanges(map1, map2, false, null);
    }

    /**
     * Copies map1 and then map2 into a new map, so map2 wins on shared keys; both maps must be
     * non-null, and neither is changed. With writeTrackedChanges set, trackedKeys must be non-null
     * and receives each map2 key whose map1 value is missing, null or different ignoring case. For
     * example, map1 {a:"X"} and map2 {a:"x", b:"1"} give {a:"x", b:"1"} and track only b.
     */
    public static HashMap<String, String> mergeMapsTrackingChanges(HashMap<String, String> map1, HashMap<String, String> map2, boolean writeTrackedChanges, ArrayList<String> trackedKeys) {
        HashMap<String, String> retMap = new HashMap<String, String>();
        Set<Map.Entry<String, String>> s1 = map1.entrySet();
        Set<Map.Entry<String, String>> s2 = map2.entrySet();
        Iterator<Map.Entry<String, String>> i1 = s1.iterator();
        Iterator<Map.Entry<String, String>> i2 = s2.iterator();
        while (i1.hasNext()) {
            Map.Entry<String, String> element = i1.next();
            retMap.put(element.getKey(), element.getValue());
        }

        while (i2.hasNext()) {
            Map.Entry<String, String> element = i2.next();
            if (writeTrackedChanges) {
                String ov = map1.get(element.getKey());
                if (ov == null || !ov.equalsIgnoreCase(map2.get(element.getKey()))) {
                    trackedKeys.add(element.getKey());
                }
            }

            retMap.put(element.getKey(), element.getValue());
        }
        return retMap;
    }

    /**
     * A null map counts as blank, but an empty map does not. Values count as blank when null or
     * only whitespace, but keys only when null or empty, so a key of " " passes.
     */
    public static boolean hasBlankEntry(Map<String, String> map) {
        if (map == null)
            return true;

        Set<String> keys = map.keySet();

        for (String key : keys) {
            if (key == null || key.isEmpty()) {
                return true;
            } else {
                String val = map.get(key);
                if (val == null || val.trim().isEmpty())
                    return true;
            }
        }

        return false;
    }

    /**
     * Every token maps to true and duplicate tokens merge into one key. Null or empty input gives
     * null rather than an empty map.
     */
    @SuppressWarnings("unused")
    public static HashMap<String, Boolean> stringToBooleanMap(String in, String separator) {
        if (in == null || in.isEmpty())
            return null;

        HashMap<String, Boolean> out = new HashMap<>();
        String[] strArr = in.split(separator);
        for (int i = 0; i < strArr.length; i++)
            out.put(strArr[i], true);

        return out;
    }

    /**
     * Null or empty input is returned as the same object. Keys that differ only in case collapse
     * to one entry, and which value survives follows HashMap iteration order.
     */
    public static HashMap toLowerKeys(HashMap<String, String> inputMap) {
        if (inputMap == null || inputMap.size() == 0)
            return inputMap;

        HashMap<String, String> outputMap = new HashMap<>();
        Iterator<Map.Entry<String, String>> i1 = inputMap.entrySet().iterator();
        while (i1.hasNext()) {
            Map.Entry<String, String> element = i1.next();
            outputMap.put(element.getKey() == null ? element.getKey() : element.getKey().toLowerCase(), element.getValue());
        }

        return outputMap;
    }

    public static boolean isNotEmpty(String key) {
        return key != null && !key.isEmpty();
    }

    /**
     * Keys compare ignoring case, values compare exactly. A null map and an empty map count as
     * equal in either order. Otherwise the sizes must match, and each lowered map1 key must be in
     * the lowered map2 with an equal value, where null matches only null.
     */
    public static boolean areMapsEqualIgnoreCase(HashMap<String, String> map1, HashMap<String, String> map2) {
        if ((map1 == null || map1.size() == 0)) {
            if (map2 == null)
                return true;
            else if (map2.size() == 0)
                return true;
        }

        if (map1 == null || map2 == null || map1.size() != map2.size())
            return false;

        HashMap<String, String> map1LowerKey = toLowerKeys(map1);
        HashMap<String, String> map2LowerKey = toLowerKeys(map2);
        for (Map.Entry<String, String> element : map1LowerKey.entrySet()) {
            if (!map2LowerKey.containsKey(element.getKey()))
                return false;

            String map1Val = element.getValue();
            String map2Val = map2LowerKey.get(element.getKey());

            if (map1Val == null) {
                if (map2Val != null)
                    return false;
            } else if (!(map1Val.equals(map2Val)))
                return false;
        }

        return true;
    }

    /**
     * Null, empty, padded (such as " 5"), non-numeric or out-of-range text gives -1, which a
     * parsed "-1" also gives.
     */
    public static int parseIntOrMinusOne(String val) {
        if (val == null || val.isEmpty())
            return -1;

        try {
            return Integer.valueOf(val);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * Adds key and value lengths and skips nulls, so {"ab":"cde"} gives 5.
     */
    @SuppressWarnings("unused")
    public static long totalStringLength(HashMap<String, String> map1) {
        if (map1 == null || map1.size() == 0)
            return 0;

        long totalLen = 0;
        for(String key : map1.keySet()) {
            String value =  map1.get(key);

            if (key != null)
                totalLen = totalLen + key.length();

            if (value != null)
                totalLen = totalLen + value.length();
        }

        return totalLen;
    }

    /**
     * Two nulls are equal, but a single null is not.
     */
    public static boolean equalsIgnoreCaseNullSafe(String s1, String s2)
    {
        if (s1 == null && s2 == null)
            return true;
        else if (s1 == null || s2 == null)
            return false;

        return s1.equalsIgnoreCase(s2);
    }
}
