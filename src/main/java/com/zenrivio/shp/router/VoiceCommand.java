/*
 * A named item read from JSON that also keeps its "command" string, which is "" when absent.
 */
package com.zenrivio.shp.router;

import org.json.JSONObject;

public class VoiceCommand extends NamedItem {

    private String command;

    VoiceCommand(JSONObject json) {
        super(json);

        command = json.optString("command");
    }
    
    public String getCommand() {
        return command;
    }

}
