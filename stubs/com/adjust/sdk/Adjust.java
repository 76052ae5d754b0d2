// Stand-in for the Adjust SDK's entry point: keeps in memory and logs its start and what it tracks.
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    public static AdjustConfig config;
    public static final List<String> tracked = new ArrayList<>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.d("Adjust", "start " + config.appToken + " " + config.environment);
    }

    public static void trackEvent(AdjustEvent event) {
        track(event.toString());
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        track(adRevenue.toString());
    }

    private static void track(String what) {
        Log.d("Adjust", "track " + what);
        tracked.add(what);
    }
}
