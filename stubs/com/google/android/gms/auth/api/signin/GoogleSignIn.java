// Stand-in for Play services' GoogleSignIn: keeps the signed-in account in app preferences.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account(store(context).getString("account", null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = account(data == null ? null : data.getStringExtra("account"));
        // A missing or unreadable account always fails with 12501, whatever the cause.
        return account != null ? new Task<>(account, null) : new Task<>(null, new ApiException(12501));
    }

    // Tests play the user picking an account on the sign-in screen; returns its result data.
    public static Intent pickAccount(Context context, Intent signInIntent, String id, String email, String name, String photo)
            throws JSONException {
        String clientId = signInIntent.getStringExtra("serverClientId");
        // The ID token is a readable string built from the client and user ids, not a signed token
        // as the SDK issues.
        JSONObject account = new JSONObject().put("id", id).put("email", email).put("name", name).put("photo", photo)
                .put("idToken", clientId == null ? null : "id-token:" + clientId + ":" + id);
        store(context).edit().putString("account", account.toString()).commit();
        return new Intent().putExtra("account", account.toString());
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    private static GoogleSignInAccount account(String json) {
        try {
            return json == null ? null : new GoogleSignInAccount(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }
}
