// Stand-in for Facebook SDK's LoginManager: starts the login screen and signs in with what it hands back.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LoginManager {
    private static final int LOGIN_REQUEST = 0xface;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

    // The callback hears the logins whose results reach this CallbackManager.
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent().setClassName(activity, "com.facebook.FacebookActivity")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), LOGIN_REQUEST);
    }

    // What the login screen hands back when the user finishes it: a test plays the user with it.
    public static Intent loginScreenResult(String token, String userId, String applicationId) {
        return new Intent().putExtra("token", token).putExtra("userId", userId).putExtra("applicationId", applicationId);
    }

    // Reached through CallbackManager.onActivityResult; a token lasts 60 days. A screen left
    // without a result is a cancelled login.
    public void onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST) {
            return;
        }
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (resultCode == Activity.RESULT_OK) {
            // The token is built straight from the result data with no check and no permissions,
            // so an OK result without extras signs in with null fields; the SDK takes the token
            // from its login reply.
            AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra("token"), data.getStringExtra("applicationId"),
                    data.getStringExtra("userId"), new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000)));
            if (callback != null) {
                callback.onSuccess(new LoginResult());
            }
        } else if (callback != null) {
            // Every result other than OK is reported as a cancel, so onError is never called here,
            // while the SDK reports failed logins through onError.
            callback.onCancel();
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
