/*
 * Starts the Adjust SDK when constructed and forwards the page's tracking calls: purchases as
 * events with revenue, plain events by token, and ad revenue by source. A debuggable build reports
 * to the sandbox environment and any other build to production.
 */
package com.telsaro.plugins;

import android.webkit.WebView;

import androidx.annotation.Keep;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.telsaro.AppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends purchases, events and ad revenue to Adjust, started with the adjust_app_token resource.
 */
public class AdjustPlugin extends AndroidWebViewPlugin {

    public AdjustPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);
        String environment = isDebug() ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        // The app token comes from the adjust_app_token string resource; without that resource an
        // empty token is passed.
        Adjust.onCreate(new AdjustConfig(activity, activity.getStringResourceByName("adjust_app_token"), environment));
    }

    @Keep
    public void logPurchase(JSONObject options) throws JSONException {
        // Each required key is read before tracking, so a missing one throws and nothing is sent.
        AdjustEvent event = new AdjustEvent(options.getString("token"));
        event.setRevenue(options.getDouble("price"), options.getString("currency"));
        Adjust.trackEvent(event);
    }

    @Keep
    public void logEvent(JSONObject options) throws JSONException {
        Adjust.trackEvent(new AdjustEvent(options.getString("token")));
    }

    @Keep
    public void logAdRevenue(JSONObject options) throws JSONException {
        AdjustAdRevenue adRevenue = new AdjustAdRevenue(options.getString("source"));
        adRevenue.setRevenue(options.getDouble("cost"), options.getString("currency"));
        Adjust.trackAdRevenue(adRevenue);
    }
}
