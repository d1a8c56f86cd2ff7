// Plain stand-in for the Facebook SDK's GraphRequest (not the real thing), used because the real
// Facebook SDK and Graph API can't be had here.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.GraphUserRegistry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the "me" request: answers on the main looper with the {id, name} of the token's user, as
 * recorded by the login results. Unknown tokens get a null object and an error.
 */
public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public void executeAsync() {
        // The answer is computed at once on the calling thread and only the callback is posted,
        // whereas Facebook runs the request in the background.
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    private GraphResponse answer() {
        String[] user = accessToken == null ? null : GraphUserRegistry.getUser(accessToken.getToken());
        if (user == null) {
            return new GraphResponse(null, "Invalid OAuth access token.");
        }
        // Without a "fields" parameter the id and name are returned.
        String fields = parameters.getString("fields");
        if (fields == null || fields.trim().length() == 0) {
            fields = "id,name";
        }
        JSONObject me = new JSONObject();
        try {
            // Fields other than id and name are dropped silently, where the Graph API returns
            // other requested fields too.
            for (String field : fields.split(",")) {
                field = field.trim();
                if ("id".equals(field)) {
                    me.put("id", user[0]);
                } else if ("name".equals(field)) {
                    me.put("name", user[1]);
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(me, null);
    }
}
