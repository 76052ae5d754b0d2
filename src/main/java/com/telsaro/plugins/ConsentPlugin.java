/*
 * Keeps a list of consent listeners and calls each, in registration order, when onConsentUpdate
 * runs.
 */
package com.telsaro.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.telsaro.AppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Not callable from the page: tells the listeners registered through AppActivity that consent
 * changed.
 */
public class ConsentPlugin extends AndroidWebViewPlugin {

    private static final String TAG = ConsentPlugin.class.getSimpleName();

    public interface ConsentUpdateListener {
        void onConsentUpdate();
    }

    /**
     * Listeners are never removed, and a listener registered twice is called twice.
     */
    private final List<ConsentUpdateListener> listeners = new ArrayList<>();

    public ConsentPlugin(WebView webView, AppActivity context) {
        super(webView, context);
    }

    public void registerConsentUpdateListener(ConsentUpdateListener listener) {
        listeners.add(listener);
    }

    public void onConsentUpdate() {
        Log.d(TAG, "onConsentUpdate - " + listeners.size());
        for (ConsentUpdateListener listener : listeners) {
            // A listener that throws stops the rest from being called.
            listener.onConsentUpdate();
        }
    }
}
