/*
 * Wraps Google Sign-In for page script. The constructor builds the client and asks for an ID token
 * only when the auth_web_client_id string resource is non-empty. login starts the sign-in
 * activity, and the result returns through the activity's onActivityResult to handleSignInResult,
 * which fills userID and accessToken and answers the callback that login saved. refresh tries a
 * silent sign-in and answers its callback on every outcome with the current pair, while aboutMe
 * reports profile fields of the last signed-in account. The userID/accessToken pair is the shared
 * state that isLoggedIn reads.
 */
package com.telsaro.android.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.telsaro.android.AndroidAppActivity;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSocialPlugin extends AndroidWebViewPlugin {
    private static final String TAG = AndroidSocialPlugin.class.getSimpleName();

    /**
     * Tags the sign-in request so onActivityResult can pick out its result; results with any other
     * code are ignored.
     */
    private static final int RC_SIGN_IN = 1001;

    private GoogleSignInOptions gso;
    private GoogleSignInClient client;
    /**
     * Both start empty rather than null; handleGoogleSignInAccount may set them to null when the
     * account returns no id or token, and isLoggedIn treats null the same as empty.
     */
    private String userID = "";
    private String accessToken = "";
    /**
     * Holds the callback name from the most recent login; a second login before the first result
     * arrives overwrites it, so only the latest name is answered.
     */
    private String signInCallback = null;

    public AndroidSocialPlugin(WebView webView, AndroidAppActivity context) {
        super(webView, context);

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        String webClientId = context.getStringResourceByName("auth_web_client_id");

        // Without a web client id no ID token is requested, so getIdToken yields no token and
        // isLoggedIn stays false even after a sign-in.
        gso = (!TextUtils.isEmpty(webClientId)
                ? builder.requestIdToken(webClientId)
                : builder
        ).build();

        client = GoogleSignIn.getClient(context, gso);
    }

    @Keep
    public void refresh(final String callbackName) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        // With no cached account, refresh answers at once with whatever the pair already holds and
        // does not contact the sign-in service.
        if (account == null) {
            refreshFinished(callbackName);
            return;
        }

        OnSuccessListener<GoogleSignInAccount> onSuccessListener = new OnSuccessListener<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                Log.d(TAG, "refresh.onSuccess");
                handleGoogleSignInAccount(googleSignInAccount);
                refreshFinished(callbackName);
            }
        };

        OnCanceledListener onCanceledListener = new OnCanceledListener() {
            @Override
            public void onCanceled() {
                Log.d(TAG, "refresh.onCanceled");
                refreshFinished(callbackName);
            }
        };

        OnFailureListener onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "refresh.onFailure", e);
                if (e instanceof ApiException) {
                    int statusCode = ((ApiException) e).getStatusCode();
                    // 4: sign-in required, 5: invalid account
                    if (statusCode == 4 || statusCode == 5)
                    {
                        signOut();
                    }
                }
                // The pair is cleared on every failure, not only for the two codes above, so
                // isLoggedIn reports false afterwards.
                userID = "";
                accessToken = "";

                refreshFinished(callbackName);
            }
        };

        // A silent sign-in task may already be complete; if it succeeded, the success path runs
        // synchronously, otherwise listeners are attached. The success listener is scoped to the
        // activity, so it is removed if the activity stops, while the cancel and failure listeners
        // are not.
        Task<GoogleSignInAccount> task = client.silentSignIn();
        if (task.isSuccessful()) {
            onSuccessListener.onSuccess(task.getResult());
        } else {
            task.addOnSuccessListener(activity, onSuccessListener)
                    .addOnCanceledListener(onCanceledListener)
                    .addOnFailureListener(onFailureListener);
        }
    }

    private void refreshFinished(String callbackName) {
        // Always reports CODE_SUCCEED; a logged-out state shows up only as empty values. For
        // example, after a failed refresh both userId and accessToken are sent empty.
        callJSCallback(callbackName, CODE_SUCCEED, Utils.jsonOf("userId", userID, "accessToken", accessToken));
    }

    public void signOut() {
        Log.d(TAG, "signOut start");
        // The outcome is only logged; signOut leaves userID and accessToken as they are, and
        // callers such as the failure path in refresh clear them separately.
        Task<Void> task = client.signOut();
        if (task.isSuccessful()) {
            Log.d(TAG, "signOut isSuccessful");
        } else {
            task
                    .addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Log.d(TAG, "signOut onSuccess");
                        }
                    })
                    .addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            Log.d(TAG, "signOut onCanceled");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(TAG, "signOut onFailure", e);
                        }
                    });
        }
    }

    @Keep
    public boolean isLoggedIn() {
        // True only when both values are non-empty, so an account with an id but no ID token
        // counts as logged out.
        return !TextUtils.isEmpty(userID) && !TextUtils.isEmpty(accessToken);
    }

    @Keep
    public void login(final String callbackName) {
        signInCallback = callbackName;
        Intent signInIntent = client.getSignInIntent();
        // The helper returns without starting anything when the intent is null, and in that case
        // the saved callback gets no answer from this call.
        startActivityForResult(activity, signInIntent, RC_SIGN_IN);
    }

    @Keep
    public void aboutMe(final String callbackName) throws JSONException {
        // Missing fields are left out rather than set to null, and with no account the callback
        // receives an empty object. The display name fills both first_name and name, and the photo
        // is nested as picture.data.url.
        JSONObject result = new JSONObject();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            if (account.getId() != null) {
                result.put("id", account.getId());
            }

            if (account.getEmail() != null) {
                result.put("email", account.getEmail());
            }

            if (account.getDisplayName() != null) {
                result.put("first_name", account.getDisplayName());
                result.put("name", account.getDisplayName());
            }

            if (account.getPhotoUrl() != null) {
                JSONObject dataObject = new JSONObject();
                dataObject.put("url", account.getPhotoUrl().toString());

                JSONObject picObject = new JSONObject();
                picObject.put("data", dataObject);
                result.put("picture", picObject);
            }
        }

        callJSCallback(callbackName, CODE_SUCCEED, result);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode - " + requestCode + " resultCode - " + resultCode);
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(data);
        }
    }

    private void handleSignInResult(Intent data) {
        try {
            // getResult throws ApiException when sign-in fails; the catch only logs, so
            // handleGoogleSignInAccount is skipped and the pair keeps its earlier values.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            Log.d(TAG, "login.handleSignInResult");
            handleGoogleSignInAccount(account);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.e(TAG, "login.handleSignInResult failed code=" + e.getStatusCode(), e);
        }

        // The outcome is decided from the stored pair, not from whether the try block completed.
        if (isLoggedIn()) {
            refreshFinished(signInCallback);
        } else {
            callJSCallback(signInCallback, CODE_FAILED);
        }
    }

    private void handleGoogleSignInAccount(GoogleSignInAccount account) {
        // Clearing first means a null account leaves both fields empty instead of holding a
        // previous account's values.
        userID = "";
        accessToken = "";
        if (account != null) {
            userID = account.getId();
            accessToken = account.getIdToken();
        }
    }

    /**
     * Static helper that takes the activity explicitly and does nothing when the intent is null.
     */
    public static void startActivityForResult(BaseAppActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/telsaro/base/BaseAppActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
