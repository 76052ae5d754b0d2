// Stand-in for Play services' GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;
    private final String serverClientId;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        serverClientId = options.serverClientId;
    }

    public Intent getSignInIntent() {
        return new Intent().putExtra("serverClientId", serverClientId);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // Returns the saved account unchanged, with its old ID token, while the SDK may fetch a
        // fresh one.
        return account != null ? new Task<>(account, null) : new Task<>(null, new ApiException(4));
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(context).edit().remove("account").commit();
        return new Task<>(null, null);
    }
}
