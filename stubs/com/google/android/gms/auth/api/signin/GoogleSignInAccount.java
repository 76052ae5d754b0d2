// Stand-in for Play services' GoogleSignInAccount: the user picked on the sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import org.json.JSONObject;

public class GoogleSignInAccount {
    private final JSONObject fields;

    GoogleSignInAccount(JSONObject fields) {
        this.fields = fields;
    }

    public String getId() {
        return fields.optString("id", null);
    }

    public String getEmail() {
        // Filled even without requestEmail in the options, where the SDK would return null.
        return fields.optString("email", null);
    }

    public String getDisplayName() {
        return fields.optString("name", null);
    }

    public Uri getPhotoUrl() {
        return fields.has("photo") ? Uri.parse(fields.optString("photo")) : null;
    }

    public String getIdToken() {
        return fields.optString("idToken", null);
    }
}
