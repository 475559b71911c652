/*
 * Holds the fields of a channel update request and turns them into a flat JSONObject with
 * snake_case keys; ChannelUpdater fills it through the setters on the instance its serializer
 * owns, before the serializer produces the posted body.
 */
package com.zenrivio.csp.messaging.channel;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelUpdateRequest
{
    private final String requestName="CspUpdateChannelRequest";
    private String applicationId;
    private String clientId;
    private String countryCode;
    private String os;
    private String devType;
    private String nonce;
    /**
     * product_key has no setter, so toJson always writes this initial value.
     */
    private String productKey = "";

    /**
     * gets the application id
     * @return returns the application id
     */
    public String getApplicationId()
    {
        return applicationId;
    }

    /**
     * sets the application id
     * @param applicationId application id
     */
    public void setApplicationId(String applicationId)
    {
        this.applicationId = applicationId;
    }

    /**
     * converts the current object to json object
     * @return json object
     */
    public JSONObject toJson()
    {
        try
        {
            // Built through newJsonObject so a subclass can supply the object. org.json's put
            // drops a key whose value is null, so any field left unset is absent from the output.
            JSONObject updateChannelJson = newJsonObject();
            updateChannelJson.put("application_id", applicationId);
            updateChannelJson.put("client_id", clientId);
            updateChannelJson.put("country_code", countryCode);
            updateChannelJson.put("os", os);
            updateChannelJson.put("dev_type", devType);
            updateChannelJson.put("nonce", nonce);
            updateChannelJson.put("product_key", productKey);
            return updateChannelJson;

        }
        catch (JSONException e)
        {
        }
        // Reached only after a JSONException; callers get null rather than a partly built object.
        return null;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public JSONObject newJsonObject()
    {
        return new JSONObject();
    }

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}
}
