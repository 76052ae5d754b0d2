// Stand-in for Firebase Analytics: keeps in memory and logs each event it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    /**
     * Events stay in this shared list and are never sent or cleared.
     */
    public final List<String> logged = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        String event = name + " " + params;
        Log.d("FirebaseAnalytics", event);
        logged.add(event);
    }
}
