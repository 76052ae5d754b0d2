/*
 * Builds a JavaScript-enabled WebView, exposes one AndroidNativePlugin object to the page under
 * that name, registers the named plugins with it and then loads the bundled index.html. Plugins
 * reach the page through postJavascript, which runs a snippet on the main thread, or through
 * postJavascriptActive, which holds snippets while the activity is paused and flushes them in
 * onResume. The last twenty console messages are kept in a bounded queue, and the advertising id
 * is fetched once on a background thread started in onCreate. The lifecycle methods forward to the
 * audio, storage and push plugins, so initPlugins must create those.
 */
package com.telsaro.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.telsaro.base.localpushes.LocalPushesPlugin;
import com.telsaro.base.plugins.AndroidNativePlugin;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.AppActivityPlugin;
import com.telsaro.base.plugins.AudioPlugin;
import com.telsaro.base.plugins.LocalStoragePlugin;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the game page in a WebView and the bridge that dispatches its native calls to the plugins.
 */
public abstract class BaseAppActivity extends Activity {
    private static final String TAG = BaseAppActivity.class.getSimpleName();
    private static final String PAGE_URL = "file:///android_asset/index.html";
    private static final int CONSOLE_MESSAGES_KEPT = 20;

    protected WebView webView;
    private AndroidNativePlugin nativePlugin;
    private AudioPlugin audioPlugin;
    private LocalStoragePlugin localStoragePlugin;
    private LocalPushesPlugin localPushesPlugin;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by synchronizing on itself, because the console callback writes it and
     * getLastConsoleMessages copies it.
     */
    private final ArrayDeque<String> consoleMessages = new ArrayDeque<>();
    private final List<String> pendingActiveJavascript = new ArrayList<>();
    private boolean resumed = false;
    private AppConfig appConfig;
    // The advertising id may block, so it is read once off the main thread.
    private final FutureTask<String> idfa = new FutureTask<>(() -> AdvertisingIdClient.getAdvertisingIdInfo(this).getId());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = new AppConfig(this);
        // Started here so the lookup overlaps page loading; getIdfa waits on it for at most two
        // seconds.
        new Thread(idfa).start();

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                synchronized (consoleMessages) {
                    // Keeps at most twenty entries: at twenty the oldest is dropped before the new
                    // one goes to the end.
                    if (consoleMessages.size() == CONSOLE_MESSAGES_KEPT) {
                        consoleMessages.removeFirst();
                    }
                    consoleMessages.addLast(consoleMessage.message());
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
        // The native plugin must exist before initPlugins, because makePluginCallable adds each
        // plugin to it.
        nativePlugin = new AndroidNativePlugin(webView, this);
        webView.addJavascriptInterface(nativePlugin, "AndroidNativePlugin");
        initPlugins();
        setContentView(webView);
        webView.loadUrl(PAGE_URL);
    }

    /**
     * Subclasses overriding this must still create the audio, storage and push plugins, because
     * the lifecycle methods below call them without checks.
     */
    protected void initPlugins() {
        makePluginCallable("AppActivityPlugin", new AppActivityPlugin(webView, this));
        makePluginCallable("LocalStoragePlugin", localStoragePlugin = new LocalStoragePlugin(webView, this));
        makePluginCallable("AudioPlugin", audioPlugin = new AudioPlugin(webView, this));
        makePluginCallable("LocalPushesPlugin", localPushesPlugin = new LocalPushesPlugin(webView, this));
    }

    protected void makePluginCallable(String name, AndroidWebViewPlugin plugin) {
        nativePlugin.addPlugin(name, plugin);
    }

    public void _callJsCallback(String callbackIndex, int code, Object result) {
        nativePlugin._callJsCallback(callbackIndex, code, result);
    }

    public void postJavascript(final String js) {
        // WebView calls must run on the main thread, so every snippet is posted there; its result
        // is ignored.
        mainHandler.post(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * Posts now while the activity is resumed, else keeps the snippet until the next onResume.
     */
    public void postJavascriptActive(String js) {
        // The check and the add share the lock that onResume uses to set the flag and drain the
        // queue, so a snippet cannot be queued after the drain and left behind.
        synchronized (pendingActiveJavascript) {
            if (!resumed) {
                pendingActiveJavascript.add(js);
                return;
            }
        }
        postJavascript(js);
    }

    public void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public void recordException(Throwable e) {
        Log.e(TAG, "recordException", e);
    }

    public Iterable<String> getLastConsoleMessages() {
        synchronized (consoleMessages) {
            // A copy is taken under the lock, so callers can iterate while new messages arrive.
            return new ArrayList<>(consoleMessages);
        }
    }

    public boolean isAudioPluginAvailable() {
        return audioPlugin != null;
    }

    public String getIdfa() {
        try {
            // Blocks for up to two seconds; a timeout, an interrupt or a failed lookup all give an
            // empty string.
            return idfa.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.d(TAG, "getIdfa", e);
            return "";
        }
    }

    public AssetFileDescriptor openAssetFile(String url) {
        try {
            // Missing or unreadable assets give null, so callers must check the result before
            // using it.
            return getAssets().openFd(url);
        } catch (IOException e) {
            Log.d(TAG, "openAssetFile " + url, e);
            return null;
        }
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public String getStringResourceByName(String name) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        // getIdentifier returns 0 when no such string exists, and that maps to an empty string.
        return id == 0 ? "" : getString(id);
    }

    public String getMetaData(String name) {
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An app with no meta-data block gives a null bundle; both that case and an absent key
            // give null.
            return metaData != null ? metaData.getString(name) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        audioPlugin.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        audioPlugin.onResume();
        List<String> pending;
        synchronized (pendingActiveJavascript) {
            resumed = true;
            // The flag is set and the queue copied and emptied in one step; the snippets are then
            // posted outside the lock.
            pending = new ArrayList<>(pendingActiveJavascript);
            pendingActiveJavascript.clear();
        }
        for (String js : pending) {
            postJavascript(js);
        }
    }

    @Override
    protected void onPause() {
        synchronized (pendingActiveJavascript) {
            // Cleared first, so snippets sent from here on wait for the next onResume.
            resumed = false;
        }
        audioPlugin.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        audioPlugin.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        audioPlugin.onDestroy();
        localStoragePlugin.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one, for example a
        // notification tap carrying push_code.
        setIntent(intent);
        localPushesPlugin.onNewIntent(intent);
    }
}
