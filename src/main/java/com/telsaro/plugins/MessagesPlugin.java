/*
 * Opens a share chooser with the page's text and answers the stored callback once it returns:
 * success for RESULT_OK, cancelled for any other result. The chooser is started for a result on
 * the main thread, and onActivityResult must be handed the activity's results to answer.
 */
package com.telsaro.plugins;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.telsaro.AppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invites friends by sending a text through an app the player picks.
 */
public class MessagesPlugin extends AndroidWebViewPlugin {
    /**
     * Identifies this plugin's result among the activity's other requests.
     */
    private static final int RC_INVITE = 1002;

    private String inviteCallback;

    public MessagesPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);
    }

    @Keep
    public void inviteFriends(JSONObject options, final String callbackId) throws JSONException {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, options.getString("text"));
        final Intent chooser = Intent.createChooser(send, null);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                inviteCallback = callbackId;
                activity.startActivityForResult(chooser, RC_INVITE);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_INVITE || inviteCallback == null) {
            return;
        }
        callJSCallback(inviteCallback, resultCode == Activity.RESULT_OK ? CODE_SUCCEED : CODE_CANCELLED);
        // Cleared after answering, so a repeated result is ignored.
        inviteCallback = null;
    }
}
