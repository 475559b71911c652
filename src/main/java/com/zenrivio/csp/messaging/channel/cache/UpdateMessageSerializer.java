/*
 * Converts between a command-status JSON message and one MessageRequest held for the life of the
 * object. load reads three fields into the request and reports whether the status still needs
 * handling. serialize sets three request fields itself, then writes eight fields out. JSON names
 * and MessageRequest setters do not match by name, so a change on either side must follow the
 * mapping in these two methods.
 */
package com.zenrivio.csp.messaging.channel.cache;

import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.messaging.channel.ChannelStatus;
import com.zenrivio.csp.messaging.channel.MessageRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ignore
 */

public class UpdateMessageSerializer {
    private final String logTag = "CspUpdateMessageSerializer";
    private MessageRequest command;

    public UpdateMessageSerializer() {
        command = new MessageRequest();
    }

    public MessageRequest getCommand() {
        return command;
    }

    /**
     * Returns false for the statuses Created and NotApplicable, and for Acknowledged unless
     * dontTestForAcknowledged is true. Any other status returns true. For example, "Acknowledged"
     * with the flag false gives false and with the flag true gives true. The status is kept
     * through setClientId and compared against each enum's toString. Exceptions are logged and
     * return false.
     */
    public boolean load(String input, boolean dontTestForAcknowledged) {
        JsonWrapper parser = new JsonWrapper();
        try {
            parser.loadJson(input, false);
            command.setApplicationId(parser.extractString("command_unique_id", true, false, false));
            command.setClientId(parser.extractString("command_status", true, false, false));
            String deviceId = parser.extractString("application_id", false, false, false);
            // A missing or empty "application_id" is replaced by a fixed identifier, so the device
            // id is never null or empty after a successful read.
            if (deviceId == null|| deviceId.isEmpty())
                deviceId = "e4924ad0-c513-11e3-be43-ef8523d0c858";
            command.setDeviceId(deviceId);

            if ((ChannelStatus.Acknowledged.toString().equals(command.getClientId()) && !dontTestForAcknowledged)
                || ChannelStatus.Created.toString().equals(command.getClientId())
                || ChannelStatus.NotApplicable.toString().equals(command.getClientId())) {
                return false;
            }

            return true;
        } catch (Exception e) {
            LogHub.error(logTag, "Exception in load :" + e.getMessage());
            return false;
        }
    }

    public String serialize() {
        try {
            JSONObject mserializer = new JSONObject();

            // These setters run on every call and overwrite the held request. After serialize, the
            // country code is the literal "ClientId", os equals devType and nonce is empty, so
            // "key_value" repeats "client_id" and "group_id" is always empty.
            command.setCountryCode("ClientId");
            command.setOs(command.getDevType());
            command.setNonce("");
            mserializer.put("command_unique_id", command.getApplicationId());
            mserializer.put("command_status", command.getClientId());
            mserializer.put("command_status_blob", command.getProductKey());
            mserializer.put("key_value", command.getOs());
            mserializer.put("key_type", command.getCountryCode());
            mserializer.put("client_id", command.getDevType());
            mserializer.put("application_id", command.getDeviceId());
            mserializer.put("group_id", command.getNonce());

            return mserializer.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
