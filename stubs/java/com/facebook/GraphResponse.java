// Plain stand-in for the Facebook SDK's GraphResponse (not the real thing), used because the real
// Facebook SDK can't be had here.
package com.facebook;

import org.json.JSONObject;

/**
 * Either a JSON object or an error message.
 */
public final class GraphResponse {
    private final JSONObject jsonObject;
    /**
     * There is no getError here, unlike Facebook's; the error shows only in toString.
     */
    private final String error;

    public GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return error != null ? "GraphResponse error: " + error : "GraphResponse " + jsonObject;
    }
}
