// Stand-in for the AppLovin SDK's consent (CMP) service: counts the flows shown; each completes at once.
package com.applovin.sdk;

import android.app.Activity;

public class AppLovinCmpService {
    public int shown;

    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    /**
     * No consent screen appears and the flow always completes without error, unlike the SDK.
     */
    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        shown++;
        listener.onCompleted(null);
    }
}
