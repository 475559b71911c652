/*
 * Sends one router command to the command endpoint as a JSON body with opcode, data and command
 * fields, using the router id from the given config as its profile id. Callers set the three
 * public fields before calling save, and parseResponse ignores whatever comes back.
 */
package com.zenrivio.shp.router;

import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.ShpUrls;

import org.json.JSONException;
import org.json.JSONObject;

// Direct command request; no response data is expected.
class CommandRequest extends ApiRequest {
    CommandRequest(RouterConfig config) {
        profileId = config.routerId;
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        // No response data is expected
    }

    @Override
    protected JSONObject buildBody() {
        JSONObject req = new JSONObject();

        try {
            req.put("opcode", opcode);
            req.put("data", data);
            req.put("command", command);
        } catch (JSONException e) {
            Logger.logErrorException(e);
        }

        return req;
    }

    @Override
    protected String getUrl() {
        return ShpUrls.COMMAND;
    }
    public int opcode;
    /**
     * The empty-string defaults keep the data and command keys in the body when a caller sets only
     * the opcode, since org.json drops a key whose value is null.
     */
    public String data = "";
    public String command = "";

    @Override
    public void save(ResultListener listener) {
        super.save(listener);
    }
}
