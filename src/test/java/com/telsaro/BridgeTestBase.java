/*
 * Starts MainActivity under Robolectric and finds its WebView and the object registered as the
 * AndroidNativePlugin JavaScript interface. call() adds the _hasOptions and _hasCallback flags to
 * the page's JSON, invokes callNative, then runs posted(). posted() drains queued main-looper
 * tasks and collects every new snippet the WebView evaluated. Because startApp drains startup
 * tasks itself, each call returns only what it caused. Tests call startApp again to simulate a
 * restart.
 */
package com.telsaro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telsaro.base.plugins.AndroidNativePlugin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts MainActivity and plays the page: calls the bridge and reads what the app posts back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected AndroidNativePlugin bridge;

    @Before
    public void startApp() {
        // setup() runs create, start and resume, so the page is in place before the bridge is
        // looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The WebView is taken as the first child of the content view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (AndroidNativePlugin) shadowOf(webView).getJavascriptInterface("AndroidNativePlugin");
        // Discards snippets posted during startup, so the first call() returns only its own.
        posted();
    }

    /**
     * Calls the bridge as the page does; options is JSON, or null for none.
     */
    protected List<String> call(String method, String options, boolean callback) {
        try {
            // With null options the page sends "{}" and _hasOptions false. For example, options
            // {"key":"a"} with callback true becomes
            // {"key":"a","_hasOptions":true,"_hasCallback":true}.
            JSONObject args = new JSONObject(options == null ? "{}" : options);
            bridge.callNative(method, args.put("_hasOptions", options != null).put("_hasCallback", callback).toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return posted();
    }

    /**
     * Runs the main looper's tasks one by one; returns each snippet evaluated in the page, decoded.
     */
    protected List<String> posted() {
        List<String> snippets = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The comparison is by reference, so a new evaluated string counts even if its text
        // repeats the last one. Only the last evaluation made within one task is seen.
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != last) {
                // Decodes percent escapes and turns '+' back into spaces.
                snippets.add(URLDecoder.decode(js, StandardCharsets.UTF_8));
                last = js;
            }
        }
        return snippets;
    }
}
