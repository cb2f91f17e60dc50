/*
 * Holds command-type key constants and builds a starter JSON command object.
 */
package com.eltefen.h5.app.models;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseJsonTool {

    final static public String type_CMD = "__command_type";
    final static public String typeW = "WRITE";
    final static public String typeR = "READ";

    public BaseJsonTool() {

    }

    static public JSONObject buildCommandObj() {

        JSONObject jsonCommand = new JSONObject();
        try {
            // put with an int value does not fail in practice, so the catch only satisfies the
            // checked exception.
            jsonCommand.put("room_temperature", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonCommand;
    }
}
