/*
 * Shows a consent dialog on the main thread. Either button answers the page's callback with
 * {"consent": true} for agree or false for decline, then calls AppActivity.onConsentUpdate.
 */
package com.telsaro.plugins;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.telsaro.AppActivity;
import com.telsaro.R;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * Asks the user's consent to personalised ads in a dialog. The answer goes to the page, then to
 * the consent listeners.
 */
public class GDPRPlugin extends AndroidWebViewPlugin {

    private static final String TAG = GDPRPlugin.class.getSimpleName();

    public GDPRPlugin(WebView webView, AppActivity context) {
        super(webView, context);
    }

    @Keep
    public void askPermission(final String callbackName) {
        Log.d(TAG, "askPermission");

        // One listener serves both buttons and tells them apart by which.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            boolean consent = which == DialogInterface.BUTTON_POSITIVE;
            Log.d(TAG, "askPermission - " + consent);
            // The page is answered before the consent listeners run, so its callback gets the
            // answer first.
            callJSCallback(callbackName, CODE_SUCCEED, Utils.jsonOf("consent", consent));
            ((AppActivity) activity).onConsentUpdate();
        };
        // Not cancelable, so every dialog ends in an answer.
        runOnMainThread(() -> new AlertDialog.Builder(activity)
                .setTitle(R.string.gdpr_title)
                .setMessage(R.string.gdpr_message)
                .setCancelable(false)
                .setPositiveButton(R.string.gdpr_agree, listener)
                .setNegativeButton(R.string.gdpr_decline, listener)
                .show());
    }
}
