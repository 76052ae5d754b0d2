/*
 * Logs a batch of analytics events from the page to Firebase Analytics, turning each event's JSON
 * params into a Bundle; the analytics instance is fetched once when the plugin is built.
 */
package com.telsaro.plugins;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsaro.AppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebasePlugin extends AndroidWebViewPlugin {

    private final FirebaseAnalytics analytics;

    public FirebasePlugin(WebView webView, AppActivity activity) {
        super(webView, activity);
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Each {name, params} item is one event. Numbers are sent as doubles, other values as strings.
     */
    @Keep
    public void sendBatch(JSONObject options) throws JSONException {
        JSONArray batch = options.getJSONArray("batch");
        for (int i = 0; i < batch.length(); i++) {
            // Events are logged one by one, so a malformed entry throws after the earlier ones
            // were sent and the later ones are skipped.
            JSONObject event = batch.getJSONObject(i);
            JSONObject params = event.getJSONObject("params");
            Bundle bundle = new Bundle();
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = params.get(key);
                if (value instanceof Number) {
                    // For example, 3 is sent as 3.0, while true becomes the string "true".
                    bundle.putDouble(key, ((Number) value).doubleValue());
                } else {
                    bundle.putString(key, value.toString());
                }
            }
            analytics.logEvent(event.getString("name"), bundle);
        }
    }
}
