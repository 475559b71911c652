package com.zenrivio.csp.internal.base.collect.policy;

import java.util.HashMap;

/**
 * Enrollment networks container object.It stores all enrolled networks information
 */
public class EnrollmentNetworks {
    private  HashMap<String,String> networks ;
    private static final String tag = "i";

    /**
     * To return all the enrolled networks.if the networks are not available this will return an empty hash map
     */
    public HashMap<String,String> getNetworks(){
        // The empty map is new and not kept; call setNetworks to store entries.
        if(networks == null)
            return new HashMap<String,String>();
        return networks;
    }

    public void setNetworks(HashMap<String,String> networks){
        this.networks = networks;
    }
}
