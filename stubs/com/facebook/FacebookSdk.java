// Stand-in for Facebook SDK's FacebookSdk: it initialises itself as the app starts.
package com.facebook;

public final class FacebookSdk {
    /**
     * Always true here, while the SDK reports false until its initialisation has run.
     */
    public static boolean isInitialized() {
        return true;
    }
}
