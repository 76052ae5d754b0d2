/*
 * Reads once, at construction, whether the app is built debuggable, and exposes that flag
 * unchanged.
 */
package com.telsaro.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppConfig {
    private final boolean debug;

    public AppConfig(Context context) {
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isDebug() {
        return debug;
    }
}
