// Plain stand-in for the Facebook SDK's GraphResponse (not the real thing), used because the real
// Facebook SDK can't be had here.
package com.facebook;

import org.json.JSONObject;

/**
 * Either a JSON object or an error.
 */
public final class GraphResponse {
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    public GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
