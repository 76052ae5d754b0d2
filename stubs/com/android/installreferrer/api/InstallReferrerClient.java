// Stand-in for Play Install Referrer's client: the store knows no referrer until a test sets one.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public class InstallReferrerClient {
    public @interface InstallReferrerResponse {
        int OK = 0;
        int FEATURE_NOT_SUPPORTED = 2;
    }

    private static String installReferrer;
    private boolean connected;

    /** Plays the store having recorded the referrer this install came with. */
    public static void setInstallReferrer(String referrer) {
        installReferrer = referrer;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        // Setup fails with FEATURE_NOT_SUPPORTED whenever no referrer was set and answers before
        // startConnection returns; the real client connects asynchronously.
        connected = installReferrer != null;
        listener.onInstallReferrerSetupFinished(connected ? InstallReferrerResponse.OK : InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new IllegalStateException("Service not connected");
        }
        return new ReferrerDetails(installReferrer);
    }

    public void endConnection() {
        connected = false;
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
