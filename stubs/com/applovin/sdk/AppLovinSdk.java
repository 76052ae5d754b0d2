// Stand-in for the AppLovin SDK: one instance in an app, built from the first settings given; it initialises at once.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private final Context app;
    public final AppLovinSdkSettings settings;
    private final AppLovinCmpService cmpService = new AppLovinCmpService();
    public boolean initialized;
    public int debuggerShown;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk(AppLovinSdkSettings settings, Context app) {
        this.settings = settings;
        this.app = app;
    }

    public static AppLovinSdk getInstance(Context context) {
        return getInstance(new AppLovinSdkSettings(context), context);
    }

    public static AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new AppLovinSdk(settings, context.getApplicationContext());
        }
        return instance;
    }

    public void setMediationProvider(String provider) {
        Log.d("AppLovinSdk", "mediation provider " + provider);
    }

    /**
     * Initialisation always succeeds before this returns; the SDK's finishes asynchronously.
     */
    public void initializeSdk(SdkInitializationListener listener) {
        initialized = true;
        listener.onSdkInitialized(new AppLovinSdkConfiguration());
    }

    /**
     * Only counts calls; no debugger screen opens as in the SDK.
     */
    public void showMediationDebugger() {
        debuggerShown++;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }
}
