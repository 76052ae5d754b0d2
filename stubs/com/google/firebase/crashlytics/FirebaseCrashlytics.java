// Stand-in for Firebase Crashlytics: keeps and logs the exceptions it is given.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    /**
     * Kept only in memory here, never sent to Crashlytics or cleared.
     */
    public final List<Throwable> recorded = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable e) {
        Log.e("FirebaseCrashlytics", "recordException", e);
        recorded.add(e);
    }
}
