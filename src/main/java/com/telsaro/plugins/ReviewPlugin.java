package com.telsaro.plugins;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.telsaro.android.AndroidAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

public class ReviewPlugin extends AndroidWebViewPlugin {

    public ReviewPlugin(WebView webView, AndroidAppActivity activity) {
        super(webView, activity);
    }

    /**
     * Opens the app's page in the store, where the player can rate it.
     */
    @Keep
    public void requestReview() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
