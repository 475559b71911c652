/*
 * Sends the device's channel information to the messaging server. updateChannelInfo merges the
 * caller's channel map into an UpdateChannelSerializer and has prepareUpdate fill the request that
 * serializer holds. It then serializes that request and passes the body to sendRequest for each
 * URL from getServerUrls, stopping at the first that succeeds. Between calls the class keeps only
 * the context, the fixed endpoint path and the cachedAppIds fallback.
 */
package com.zenrivio.csp.messaging.channel;

import android.content.Context;

import com.zenrivio.csp.internal.base.BaseModel;
import com.zenrivio.csp.internal.base.device.DeviceUtils2;
import com.zenrivio.csp.internal.base.discovery.ServiceDiscovery;
import com.zenrivio.csp.internal.base.discovery.ServiceEndpoint;
import com.zenrivio.csp.internal.base.http.CspHttpClient;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentInfo;
import com.zenrivio.csp.internal.base.enroll.BasicEnrollment;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.common.ServerName;
import com.zenrivio.csp.messaging.channel.cache.ChannelSerializer;
import com.zenrivio.csp.messaging.channel.cache.UpdateChannelSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ChannelUpdater {
    private Context context;
    
    /**
     * Appended to each discovered server root, so a root R is posted to as R/updatechannelinfo.
     */
    private String endpointPath = "/updatechannelinfo";
    
    /**
     * Fallback app ids for prepareUpdate when the registration store has none or cannot be read;
     * only its first element is ever sent.
     */
    ArrayList<String> cachedAppIds;

    /**
     * Initializes ChannelUpdater object with given Context. 
     *
     * @param context 
     * 	Context object.
     */
    public ChannelUpdater(Context context) {
        this.context = context;
    }

    /**
     * Retrieves the server URLs used to send channel update request.
     * 
     * @return List of server URLs used to send channel update request.
     */
    private ArrayList<String> getServerUrls() {
        String serviceId = "e4924ad0-c513-11e3-be43-ef8523d0c858";
        String operationId = "get";
        ArrayList<String> endpoints = new ArrayList<String>();
        
        ServiceDiscovery csd = new ServiceDiscovery(context);
        ServiceEndpoint msgEndpoint =
                csd.getServiceEndpoint(serviceId, operationId, ServerName.SERVER_MSG.toString());
        
        // Without an endpoint there is nothing to try, so null is returned instead of an empty
        // list.
        if(msgEndpoint == null) {
            LogHub.error("CspUpdateChannelInfo", 
                    "CspServiceDiscovery: could not retrieve server info");
            return null;
        }

        // Primary is added first, so updateChannelInfo tries it before the secondary. Empty URLs
        // are left out, so the list may hold zero, one or two entries.
        if(!msgEndpoint.getPrimaryUrl().isEmpty())
            endpoints.add(msgEndpoint.getPrimaryUrl());
        if(!msgEndpoint.getSecondaryUrl().isEmpty())
            endpoints.add(msgEndpoint.getSecondaryUrl());
        
        return endpoints;
    }

    /**
     * Prepares the update query using the given serializer to fill in the channel request information.
     * 
     * @param channelSerializer
     *     UpdateChannelSerializer object holding the ChannelUpdateRequest.
     * @return true if channel update query is prepared successfully, false otherwise.
     */
    private boolean prepareUpdate(UpdateChannelSerializer channelSerializer) {
        ChannelUpdateRequest channelReq;
        try {
            RegistrationStore regStore = new RegistrationStore(context);
            ArrayList<String> appIds = regStore.getAppIds();
            // getAppIds returns null when the database cannot be opened or the query throws, and
            // an empty list when nothing is registered; both fall back to cachedAppIds.
            if(appIds == null || appIds.isEmpty())
            {
                if(cachedAppIds == null || cachedAppIds.isEmpty())
                {
                    LogHub.error("CspUpdateChannelInfo", "prepareUpdateQuery(): " +
                        "0 apps found in registration store.");
                    return false;
                }
                else
                {
                    appIds = cachedAppIds;
                }
            }
            
            // The request belongs to the serializer, so filling it here is what makes these values
            // appear when updateChannelInfo later calls serialize.
            channelReq = channelSerializer.getChannelRequest();
            // Only the first id is sent: with ids [A, B] the request carries A, and
            // updateChannelInfo also uses A to build the HTTP client.
            channelReq.setApplicationId(appIds.get(0));
            channelReq.setOs(DeviceUtils2.getPlatform());
            channelReq.setCountryCode(DeviceUtils2.getLocale());
            channelReq.setDevType(DeviceUtils2.getDeviceType(context));

            // Enrollment under the same service id used for discovery and posting supplies the
            // client id and nonce; a null result stops the update with false.
            BasicEnrollment enrollment =
                    new BasicEnrollment(context, "e4924ad0-c513-11e3-be43-ef8523d0c858", true, false);
            EnrollmentInfo deviceInfo = enrollment.getEnrollInfo();
            if(deviceInfo == null) {
                LogHub.error("CspUpdateChannelInfo", 
                        "Failed in device id/nonce lookup for messaging");
                return false;
            }
            channelReq.setClientId(deviceInfo.getDeviceIdentity().getClientId());
            channelReq.setNonce(deviceInfo.getDeviceIdentity().getNonce());
        }
        catch (Exception e) {
            // Any failure in the store, device lookups or enrollment is logged and reported as
            // false, which can leave the request partly filled.
            LogHub.error("CspUpdateChannelInfo", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Sends REST request to server.
     * 
     * @param primaryUrl
     *     Server URL.
     * @param appId
     *     Application ID to be sent along with REST request.
     * @param channelReq
     *     Update channel query data as JSON string.
     * @return true if post is successful, false otherwise.
     */
    public boolean sendRequest(String primaryUrl, String appId, String channelReq) {
        // An empty root is refused before any client is built.
        if(primaryUrl.isEmpty())
            return false;
        try
        {
        	String url = primaryUrl + endpointPath;
            // A new client is built on each call, using the app id chosen in prepareUpdate and the
            // messaging server name.
            CspHttpClient http =
                    new CspHttpClient(context, appId, ServerName.SERVER_MSG.toString());

            BaseModel model = new BaseModel();
            model.setType("messaging");
            model.setName("updatechannel");

            http.setParent(model);
            http.post(url, channelReq, "application/json", "e4924ad0-c513-11e3-be43-ef8523d0c858");
        } 
        catch (Exception e) {
            LogHub.error("CspUpdateChannelInfo", "REST call failed: " + e.getMessage());
            return false;
        }

        // True means only that post returned without throwing; the response is not inspected here.
        return true;
    }

    /**
     * Updates channel information using the given channels to construct ChannelSerializer.
     * 
     * @param channels
     *     HashMap containing all the channels for which the information needs to be updated.
     * @return true if channel information is updated with server successfully, false otherwise.
     */
    public boolean updateChannelInfo(HashMap<String, String> channels) {
        UpdateChannelSerializer updateChannelSerializer = new UpdateChannelSerializer();
        try {
        	// Channels are copied into a fresh ChannelSerializer's map and then added to the
        	// update serializer's channel map, so caller entries replace any existing ones with
        	// the same key.
        	ChannelSerializer channelSerializer = new ChannelSerializer();
        	HashMap<String,String> hMap= channelSerializer.getValues();
        	Set<Map.Entry<String,String>> entrySet=channels.entrySet();
        	
        	for (Map.Entry<String,String> entry : entrySet)
			{
				hMap.put(entry.getKey(), entry.getValue());
			}
        	
            updateChannelSerializer.getChannels().getValues().putAll(channelSerializer.getValues());
    
            if(prepareUpdate(updateChannelSerializer) == true) {
                String updateRequest = updateChannelSerializer.serialize();
                String appId = updateChannelSerializer.getChannelRequest().getApplicationId();
    
                ArrayList<String> endpoints = getServerUrls();
    
                // Tries URLs in order, returning true at the first post that succeeds and logging
                // each failure before moving on.
                for(String url : endpoints) {
                    if(sendRequest(url, appId, updateRequest)) {
                        LogHub.debug("CspUpdateChannelInfo", "UpdateChannelInfo: successful.");
                        return true;
                    }
                    else {
                        LogHub.debug("CspUpdateChannelInfo", "UpdateChannelInfo: " + url + "failed.");
                    }
                }
            }
            else
            {
                LogHub.error("CspUpdateChannelInfo", 
                        "prepareUpdateQuery failed. doingUpdateChannelINfo removing all registered channels");
                return false;
            }
    
            // Reached when every URL failed or the list was empty.
            LogHub.error("CspUpdateChannelInfo", "UpdateChannelInfo: all servers failed.");
        }
		catch (Exception e) {
			
			// Any exception, including one caused by a null channel map or a null URL list from
			// discovery, ends the update with false and is not logged.
			return false;
		}

        return false;
    }
}
