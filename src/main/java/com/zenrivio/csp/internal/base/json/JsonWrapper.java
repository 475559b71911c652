/*
 * Wraps a single org.json JSONObject, kept in the field json, and reads typed values from it by
 * key. loadJson, loadJsonArray or setJson must fill json before any extract method runs; otherwise
 * the key lookups, or the json.toString call in the error path, fail on null. extractString is the
 * base reader. The int, long and double extractors parse its text, and the map extractors parse a
 * nested value's text as an object. When mandatory is true, a missing or empty result becomes an
 * ApiException whose detail holds the key and the whole JSON text. Several methods can match keys
 * ignoring case: they scan the keys and adopt the first one that matches.
 */
package com.zenrivio.csp.internal.base.json;

import com.zenrivio.csp.api.error.ApiException;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
    Utility class for parsing JSON data in string to JSON object and extracting name value
    pairs out.
    This is a wrapper class pertaining to JSONObject / JSONArray classes from org.json
*/
public class JsonWrapper {
	/**
	 * Log tag passed to LogHub by every error path in this class.
	 */
	private final static String TAG = "a";
	/**
	 * The object every extract method reads; it stays null until loadJson, loadJsonArray or
	 * setJson assigns it.
	 */
	JSONObject json = null;

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    
    /**
     * Static; it does not touch json. The list is created before the loop, so a failure partway
     * through returns the elements read so far. A parse failure returns null, and "[]" returns an
     * empty list.
     */
    public static ArrayList<String> parseStringArray(String strJson) {
        ArrayList<String> strArrayList = null;        
        try {
            JSONArray lsJsonArray = new JSONArray(strJson);
            if (lsJsonArray != null) {
                strArrayList = new ArrayList<String>();
                for (int i=0; i<lsJsonArray.length(); i++) {
                    strArrayList.add(lsJsonArray.getString(i));
                }                
            }            
        } catch (Exception e) {
        	LogHub.error(TAG,"Exception in deserializeToArrayList"+e.getMessage());
        }
        return strArrayList;
    }    
    
    /**
     * With isJsonArray set, only the first element is kept; an empty array, or a first element
     * that is not an object, throws. Each failure is rethrown as an ApiException with the original
     * message as both arguments.
     */
    public void loadJson(String jsonStr, boolean isJsonArray) throws ApiException{
        try {
            if(isJsonArray){
                JSONArray arr = new JSONArray(jsonStr);
                json = arr.getJSONObject(0);
            }else{
                json = new JSONObject(jsonStr);
            }
        } catch (Exception e) {
        	throw new ApiException(e.getMessage(), e.getMessage());
        }
    }
    
    /**
     * Returns the text of every element, or null for an empty array. json is set to the first
     * element only when that element is an object. If it is not, the list is still returned, json
     * keeps its old value, and the error is logged.
     */
    public ArrayList<String> loadJsonArray(String jsonStr) {
        ArrayList<String> retVal = null;
        try {
            JSONArray arr = new JSONArray(jsonStr);
            int cnt = arr.length();
            if(cnt>0){
                retVal = new ArrayList<String>();
                for(int i = 0 ; i < cnt ; i++){
                    retVal.add(arr.get(i).toString());
                }
            }
            json = arr.getJSONObject(0);
        } catch (Exception e) {
        	LogHub.error(TAG, "Exception in loadJSONArray"+e.getMessage());
        }
        return retVal;
    }
    
    /**
     * The key is replaced by the first stored key that matches it ignoring case. opt returns null
     * for a missing key, which leaves "". Any other value is turned into text, so numbers and
     * nested objects come back as their JSON text, and an explicit JSON null comes back as "null".
     */
    public String extractString(String key, boolean mandatory, boolean isStrictType, boolean isCaseInsensitive) throws ApiException{
        String retVal = "";
        try {
            if(isCaseInsensitive){
                Iterator<String> x = json.keys();
                String jsonKey;
                while (x.hasNext()){
                    jsonKey = x.next();
                    if (jsonKey.compareToIgnoreCase(key) == 0){
                        key = jsonKey;
                        break;
                    }
                }
            }
            Object tmpObjValue = json.opt(key);
            if(tmpObjValue != null){
                retVal = tmpObjValue.toString();
            }
        } catch (Exception e){
        	LogHub.info(TAG,"Exception in extractStringFromJSON "+e.getMessage());
        }
        
        // An empty string counts as missing here too, so a key present with value "" still fails
        // when it is mandatory.
        if(mandatory && (retVal == null ||retVal.isEmpty())){
            throw new ApiException("Mandatory value extraction failed", String.format("Value extraction for key %s in %s JSON failed", key, json.toString()));
        }
        
        return retVal;
    }
    
    /**
        Returns the value for the key as a string, or null when the key is missing.
    */
    public String extractStringOrNull(String key){
        // No case folding is done: the key must match exactly.
        try {
            Object tmpObjValue = json.opt(key);
            if(tmpObjValue != null){
                return tmpObjValue.toString();
            }
        } catch (Exception e){
        	LogHub.info(TAG,"Exception in extractStringFromJSON "+e.getMessage());
        }
        return null;
    }
    
    /**
     * isStrictType is passed as extractString's case-insensitive flag. A missing optional key
     * gives "", which throws NumberFormatException and returns 0. "3.5" also fails
     * Integer.valueOf, so it returns 0, or throws when the key is mandatory. An ApiException from
     * extractString is caught by the generic catch and wrapped in a new ApiException.
     */
    public int extractInt(String key, boolean mandatory, boolean isStrictType) throws ApiException{
        int retVal = 0;
        try{
            String tempInt = extractString(key, mandatory, false, isStrictType);
            retVal = Integer.valueOf(tempInt);
        }catch(NumberFormatException e){
            if(mandatory){
                throw new ApiException(e.getMessage(), e.getMessage());
            }else{
                retVal = 0;
            }
        }catch (Exception e) {
        	throw new ApiException(e.getMessage(), e.getMessage());
        }
        return retVal;
    }
    
    /**
     * Follows the same path as extractInt. A value outside the long range throws
     * NumberFormatException, which returns 0 or throws depending on mandatory.
     */
    public long extractLong(String key, boolean mandatory, boolean isStrictType) throws ApiException{
    	long retVal = 0;
        try{
            String tempLong = extractString(key, mandatory, false, isStrictType);
            retVal = Long.valueOf(tempLong);
        }catch(NumberFormatException e){
            if(mandatory){
                throw new ApiException(e.getMessage(), e.getMessage());
            }else{
                retVal = 0;
            }
        }catch (Exception e) {
        	throw new ApiException(e.getMessage(), e.getMessage());
        }
        return retVal;
    }
    
    /**
     * Follows the same path as extractInt; Double.valueOf also accepts forms such as "1e3" and
     * "NaN".
     */
    public double extractDouble(String key, boolean mandatory, boolean isStrictType) throws ApiException{
        double retVal = 0.0;
        try{
            String tempDouble = extractString(key, mandatory, false, isStrictType);
            retVal = Double.valueOf(tempDouble);
        }catch(NumberFormatException e){
            if(mandatory){
                throw new ApiException(e.getMessage(), e.getMessage());
            }else{
                retVal = 0.0;
            }
        }catch (Exception e) {
        	throw new ApiException(e.getMessage(), e.getMessage());
        }
        return retVal;
    }
    
    /**
     * extractString runs outside the try, so its mandatory ApiException reaches the caller
     * unchanged. Numeric text is true only when greater than 0: "2" is true, while "0" and "-1"
     * are false. Other text goes to Boolean.parseBoolean, where only "true" in any case gives
     * true; "" gives false.
     */
    public boolean extractBoolean(String key, boolean mandatory, boolean isStrictType) throws ApiException{
        boolean retVal = false;
        
        String boolStr = extractString(key, mandatory, false, isStrictType);
        try{
            //convert bool to int and check the positive value
            int chkForBool = Integer.parseInt(boolStr);
            retVal = (chkForBool > 0);            
        }catch(NumberFormatException e){
            //not a number, parse the text as a boolean value
            retVal = Boolean.parseBoolean(boolStr);
        }catch (Exception e) {
        	throw new ApiException(e.getMessage(), e.getMessage());
        }
        return retVal;
    }
    
    /**
     * Here isStrictType turns on matching the key ignoring case. optJSONArray returns null both
     * when the key is missing and when its value is not an array.
     */
    public JSONArray extractJsonArray(String key, boolean mandatory, boolean isStrictType) throws ApiException{
        JSONArray retVal = null;
        try {
            if(isStrictType){
                Iterator<String> x = json.keys();
                String jsonKey;
                while (x.hasNext()){
                    jsonKey = x.next();
                    if (jsonKey.compareToIgnoreCase(key) == 0){
                        key = jsonKey;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        	LogHub.info(TAG,"Exception in extractJsonObject "+e.getMessage());
        }
        retVal=json.optJSONArray(key);
        
        //test for mandatory check...
        if(retVal == null && mandatory){
            throw new ApiException("Mandatory value extraction failed", String.format("Value extraction for key %s in %s JSON failed", key, json.toString()));
        }
        return retVal;
    }
    
    /**
     * Here isStrictType turns on matching the key ignoring case. optJSONObject returns null both
     * when the key is missing and when its value is not an object.
     */
    public JSONObject extractJsonObject(String key, boolean mandatory, boolean isStrictType) throws ApiException{
        JSONObject retVal = null;
        try {
            if(isStrictType){
                Iterator<String> x = json.keys();
                String jsonKey;
                while (x.hasNext()){
                    jsonKey = x.next();
                    if (jsonKey.compareToIgnoreCase(key) == 0){
                        key = jsonKey;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        	LogHub.info(TAG,"Exception in extractJsonObject "+e.getMessage());
        }
        retVal=json.optJSONObject(key);
        
        //test for mandatory check...
        if(retVal == null && mandatory){
            throw new ApiException("Mandatory value extraction failed", String.format("Value extraction for key %s in %s JSON failed", key, json.toString()));
        }
        return retVal;
    }    
    
    public HashMap<String, String> extractStringMap(String key, boolean mandatory) throws ApiException{
        return extractStringMapFiltered(key, mandatory, false);
    }
    
    /**
     * The nested value is read as text and parsed again as an object, and each value is trimmed. A
     * missing key gives "", which fails to parse, so the failure is logged and the map stays
     * empty. With lowerCaseKey, keys that are equal after lowering and trimming collide, and the
     * last one in iteration order wins.
     */
    public HashMap<String, String> extractStringMapFiltered(String key, boolean mandatory, boolean lowerCaseKey) throws ApiException{
        HashMap<String, String> retVal = new HashMap<String, String>();
        try {
            String jsonStr = extractString(key, false, false, false);
            JSONObject jsonObj = new JSONObject(jsonStr);
            if(jsonObj != null){
                Iterator<String> x = jsonObj.keys();
                String jsonKey;
                String jsonValue;
                while (x.hasNext()){
                    jsonKey = x.next();
                    jsonValue = String.valueOf(jsonObj.get(jsonKey)).trim();
                    if(lowerCaseKey && (jsonKey != null)){
                        jsonKey = jsonKey.toLowerCase().trim();
                    }
                    retVal.put(jsonKey, jsonValue);
                }
            }
        } catch (Exception e) {
        	LogHub.info(TAG,"Exception in extractHashmapFromJSON "+e.getMessage());
        }        
        if(mandatory && (retVal == null || retVal.size()==0)){
            throw new ApiException("Mandatory value extraction failed", String.format("Value extraction for key %s in %s JSON failed", key, json.toString()));
        }
        return retVal;
    }
    
    /**
     * Each value is parsed with Long.valueOf, so a non-integer value such as "1.5" stops the loop.
     * Entries added before it are kept, and an empty map counts as missing when mandatory is true.
     */
    public HashMap<String, Long> extractLongMap(String key, boolean mandatory) throws ApiException{
        HashMap<String, Long> retVal = new HashMap<String, Long>();
        try {
            String jsonStr = extractString(key, false, false, false);
            JSONObject jsonObj = new JSONObject(jsonStr);
            if(jsonObj != null){
                Iterator<String> x = jsonObj.keys();
                String jsonKey;
                long jsonValue;
                while (x.hasNext()){
                    jsonKey = x.next();
                    jsonValue = Long.valueOf(String.valueOf(jsonObj.get(jsonKey)).trim());
                    retVal.put(jsonKey, jsonValue);
                }
            }
        } catch (Exception e) {
        	LogHub.info(TAG,"Exception in extractHashmapFromJSON "+e.getMessage());
        }        
        if(mandatory && (retVal == null || retVal.size()==0)){
            throw new ApiException("Mandatory value extraction failed", String.format("Value extraction for key %s in %s JSON failed", key, json.toString()));
        }
        return retVal;
    }

    /**
     * Keys are kept as stored; an entry whose getString throws is logged and left out of the map.
     */
    public HashMap<String, String> extractAllKeyValues(){
        HashMap<String, String> allKvp = new HashMap<String, String>();
        Iterator<String> jsonKeys = json.keys();
        while(jsonKeys.hasNext()){
            String jsonKey = jsonKeys.next();
            String jsonValue;
            try {
                jsonValue = json.getString(jsonKey);
                allKvp.put(jsonKey, jsonValue);
            } catch (JSONException e) {
            	LogHub.error(TAG,"Exception in extractAllKeyValuesFromJson "+e.getMessage());
            }
        }
        return allKvp;
    }
    
    /**
     * Entries whose getString throws are left out without logging. When forceAllToLower is set,
     * keys that differ only in case collide, and the last one in iteration order wins.
     */
    public HashMap<String, String> extractAllKeyValuesLower(boolean forceAllToLower){
        HashMap<String, String> allKvp = new HashMap<String, String>();
        Iterator<String> jsonKeys = json.keys();
        while(jsonKeys.hasNext()){
            String jsonKey = jsonKeys.next();
            String jsonValue = null;
            try {
                jsonValue = json.getString(jsonKey);
            } catch (Exception e) {
            }
            if(jsonValue != null){
                if(forceAllToLower && (jsonKey != null)){
                    jsonKey = jsonKey.toLowerCase();
                }                
                allKvp.put(jsonKey, jsonValue);
            }                
        }
        return allKvp;
    }
    
    /**
     * Keeps the keys in their original case.
     */
    public HashMap<String, String> extractAllStrings(){        
        return extractAllKeyValuesLower(false);
    }
    
    /**
     * Always lowers the key used in the map, while still reading the value with the stored key.
     * Keys that differ only in case collide, and the last one in iteration order wins.
     */
    public HashMap<String, String> extractAllKeyValuesLowerCase(){
        HashMap<String, String> allKvp = new HashMap<String, String>();
        Iterator<String> jsonKeys = getJson().keys();
        while(jsonKeys.hasNext()){
            String originalKey = jsonKeys.next();
            String jsonKey = originalKey.toLowerCase();
            String jsonValue = null;
            try {
                // look up with the key as stored, the map gets the lower case key
                jsonValue = getJson().getString(originalKey);
            } catch (Exception e) {
            }
            if(jsonValue != null){                
                allKvp.put(jsonKey, jsonValue);
            }                
        }
        return allKvp;
    }
    
}
