// Stand-in for Facebook SDK's GraphResponse: the JSON a Graph request got back, or its error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;
    private final FacebookRequestError error;

    // body null: no answer came (offline); {"error":{"code":..,"message":..}}: the service refused.
    GraphResponse(JSONObject body) {
        JSONObject refusal = body != null ? body.optJSONObject("error") : null;
        error = body == null ? new FacebookRequestError(-1, "offline")
                : refusal != null ? new FacebookRequestError(refusal.optInt("code"), refusal.optString("message")) : null;
        json = error == null ? body : null;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public String getRawResponse() {
        return json == null ? null : json.toString();
    }
}
