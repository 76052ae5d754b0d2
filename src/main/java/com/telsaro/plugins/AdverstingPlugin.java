/*
 * Answers the page's callback with the install referrer. Each call opens its own Install Referrer
 * client; when setup finishes it replies with {"referrer": ...} on success or a failure code
 * otherwise, then ends the connection.
 */
package com.telsaro.plugins;

import android.os.RemoteException;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.telsaro.AppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * Reads the install referrer from the Play Install Referrer service.
 */
public class AdverstingPlugin extends AndroidWebViewPlugin {
    private static final String TAG = AdverstingPlugin.class.getSimpleName();

    public AdverstingPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);
    }

    @Keep
    public void getInstallReferrer(final String callbackId) {
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(activity).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                Log.d(TAG, "onInstallReferrerSetupFinished " + responseCode);
                try {
                    // Any other response code, such as the service being unavailable or the
                    // feature unsupported, is answered as a failure.
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        String referrer = client.getInstallReferrer().getInstallReferrer();
                        callJSCallback(callbackId, CODE_SUCCEED, Utils.jsonOf("referrer", referrer));
                    } else {
                        callJSCallback(callbackId, CODE_FAILED);
                    }
                } catch (RemoteException e) {
                    // A failed remote call is recorded through the activity and answered as a
                    // failure.
                    activity.recordException(e);
                    callJSCallback(callbackId, CODE_FAILED);
                }
                client.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Only logged; the page is answered from the setup callback alone.
                Log.d(TAG, "onInstallReferrerServiceDisconnected");
            }
        });
    }
}
