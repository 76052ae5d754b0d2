/*
 * Sends the user to a browser with the URL from the page's options and, once they come back,
 * answers the stored callback with success. openWidget records the callback on the main thread.
 * onMainActivityStart marks a return only while a callback is pending. onMainActivityResume then
 * answers that callback once and clears it, so the start must be reported before the resume.
 */
package com.telsaro.android.plugins;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.telsaro.android.AndroidAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the YooKassa payment widget page in the browser. Coming back answers the kept callback;
 * the page then asks its server whether the payment went through.
 */
public class YooKassaPlugin extends AndroidWebViewPlugin {

    private String widgetCallback;
    private boolean returned = false;

    public YooKassaPlugin(WebView webView, AndroidAppActivity activity) {
        super(webView, activity);
    }

    @Keep
    public void openWidget(JSONObject options, final String callbackId) throws JSONException {
        final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(options.getString("url")));
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                widgetCallback = callbackId;
                returned = false;
                activity.startActivity(browser);
            }
        });
    }

    public void onMainActivityStart() {
        returned = widgetCallback != null;
    }

    public void onMainActivityResume() {
        if (!returned) {
            return;
        }
        // Cleared first, so a second resume without a new start does not answer again.
        returned = false;
        callJSCallback(widgetCallback, CODE_SUCCEED);
        widgetCallback = null;
    }
}
