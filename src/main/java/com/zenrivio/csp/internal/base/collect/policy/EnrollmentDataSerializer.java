/*
 * Parses an enrollment JSON string in two passes. The top level becomes a flat string map, and the
 * nested user_info value, itself JSON text, is parsed again into an EnrollmentNetworks object.
 * Callers run load first and then read getData and getUserInfo, which fall back to empty objects
 * when nothing was loaded.
 */
package com.zenrivio.csp.internal.base.collect.policy;

import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;

/**
 *  Serializer for enrollment data that converts a json string to the respective object.
 *
 */


public class EnrollmentDataSerializer {

    private HashMap<String,String> data = new HashMap<String,String>();
    private EnrollmentNetworks userInfo;

    public HashMap<String,String> getData(){
        if (data == null)
            return new HashMap<>();
        return data;
    }
    public boolean load(String str)
    {

        JsonWrapper wrapper =new JsonWrapper();

        try{
            //Parse first level
            wrapper.loadJson(str,false);
            //Get all elements and store to String,String map object
            data = wrapper.extractAllKeyValuesLowerCase();

            // Reset before reading user_info, so networks from an earlier load do not survive when
            // the new input lacks that key.
            userInfo = new EnrollmentNetworks();

            String nwInfo = data.get("user_info");
            if (nwInfo !=null && !nwInfo.isEmpty())
            {
                // Removed so that data holds only first-level values and not the raw nested JSON.
                data.remove("user_info");
                JsonWrapper wrapper2 = new JsonWrapper();
                wrapper2.loadJson(nwInfo,false);
                userInfo.setNetworks(wrapper2.extractAllKeyValuesLowerCase());
            }

            return true;
        }catch (Exception e){
            LogHub.error("CspEnrollmentDataSerializer", "Exception in load :" + e.getMessage());
        }
        return false;
    }
        public EnrollmentNetworks getUserInfo()
        {
            if(userInfo ==  null)
            {
                return new EnrollmentNetworks();
            }
            else{
                return userInfo;
            }
        }
    }
