/*
 * Connects AppLovin MAX rewarded ads and the SDK's consent flow to page script. askPermission
 * builds SDK settings with the terms and privacy flow enabled, initializes the SDK, and then
 * answers the callback and tells the activity that consent changed. init creates the rewarded ad
 * for a unit id and attaches the two listener fields, and cache and show need it to have run
 * first. Ad lifecycle events reach script as AppLovinPlugin.* native events, most carrying the
 * name rewarded, and paid revenue is sent under cost.
 */
package com.telsaro.android.plugins;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinCmpError;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.telsaro.AppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLovinPlugin extends AndroidWebViewPlugin {

    private static final String TAG = AppLovinPlugin.class.getSimpleName();

    /**
     * The only ad name handled. It is both the JSON key for the unit id in init and the name that
     * cache and show accept.
     */
    private static final String REWARDED = "rewarded";

    private String rewardedAdUnitId = "";
    /**
     * Stays null until init runs.
     */
    private MaxRewardedAd rewardedAd;

    public AppLovinPlugin(WebView webView, AppActivity context) {
        super(webView, context);
    }

    @Keep
    public void askPermission(JSONObject jsonObject, String callbackName) throws JSONException {
        Log.d(TAG, "askPermission");

        // getString throws JSONException when either key is absent, before any SDK call is made.
        String privacyPolicyUri = jsonObject.getString("privacy");
        String termsOfServiceUri = jsonObject.getString("terms");

        AppLovinSdkSettings sdkSettings = new AppLovinSdkSettings(activity);
        sdkSettings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
        sdkSettings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri( Uri.parse(privacyPolicyUri) );
        sdkSettings.getTermsAndPrivacyPolicyFlowSettings().setTermsOfServiceUri( Uri.parse(termsOfServiceUri) );

        AppLovinSdk sdk = AppLovinSdk.getInstance(sdkSettings, activity);
        sdk.setMediationProvider( "max" );
        // When initialization completes, the JS callback is answered first, and then
        // AppActivity.onConsentUpdate relays the change to the consent plugin.
        sdk.initializeSdk(new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                Log.d(TAG, "askPermission - onSdkInitialized");
                callJSCallback(callbackName);
                ((AppActivity) activity).onConsentUpdate();
            }
        });
    }

    @Keep
    public void showMediationDebugger() {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    @Keep
    public void init(final JSONObject jsonObject, final String callbackName) throws JSONException {
        // A missing rewarded key throws here, before rewardedAd is replaced, so any earlier ad
        // stays in place.
        rewardedAdUnitId = jsonObject.getString(REWARDED);
        Log.d(TAG, "init - " + rewardedAdUnitId);

        rewardedAd = MaxRewardedAd.getInstance(rewardedAdUnitId, activity);

        rewardedAd.setListener(rewardedAdListener);
        rewardedAd.setRevenueListener(adRevenueListener);

        callJSCallback(callbackName);
    }

    @Keep
    public void cache(final JSONObject jsonObject) throws JSONException {
        Log.d(TAG, "cache " + jsonObject.getString("name"));
        // Any other name gets a load-failed event that still carries the name rewarded. For
        // example, cache with name banner emits onAdLoadFailed with name rewarded.
        if (!REWARDED.equals(jsonObject.getString("name"))) {
            onNativeEvent("AppLovinPlugin.onAdLoadFailed", Utils.jsonOf("name", REWARDED));
            return;
        }

        // rewardedAd is used without a null check, so init must have run first.
        rewardedAd.loadAd();
    }

    @Keep
    public void show(final JSONObject jsonObject) throws JSONException {
        final String name = jsonObject.getString("name");
        Log.d(TAG, "show " + name);

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A null ad, a different name, or an ad that is not yet loaded all lead to
                // onAdDisplayFailed with no payload, unlike the listener's version, which carries
                // the name.
                if (rewardedAd != null && REWARDED.equals(name) && rewardedAd.isReady()) {
                    rewardedAd.showAd();
                } else {
                    Log.d(TAG, "failed to show " + name);
                    onNativeEvent("AppLovinPlugin.onAdDisplayFailed");
                }
            }
        });
    }

    @Keep
    public void resetConsentFlow() {
        Log.d(TAG, "resetConsentFlow");
        // Shows the consent dialog again for an existing user; the result is only logged and
        // nothing is reported to script.
        AppLovinSdk.getInstance(activity).getCmpService().showCmpForExistingUser(activity, new AppLovinCmpService.OnCompletedListener() {
            @Override
            public void onCompleted(AppLovinCmpError error) {
                Log.d(TAG, "resetConsentFlow - " + (error == null ? "success" : error.toString()));
            }
        });
    }

    /**
     * Created when the plugin is constructed, so it already exists when init attaches it. Clicks
     * and the start and end of a rewarded video are only logged, and onUserRewarded sends its
     * event without a payload.
     */
    private MaxRewardedAdListener rewardedAdListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd maxAd) {
            Log.d(TAG, "onAdLoaded - " + maxAd.toString());
            onNativeEvent("AppLovinPlugin.onAdLoaded", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            Log.d(TAG, "onAdDisplayed - " + maxAd.toString());
            onNativeEvent("AppLovinPlugin.onAdDisplayed", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            Log.d(TAG, "onAdHidden - " + maxAd.toString());
            onNativeEvent("AppLovinPlugin.onAdHidden", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            Log.d(TAG, "onAdClicked - " + maxAd.toString());
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError maxError) {
            Log.d(TAG, "onAdLoadFailed - " + adUnitId + " - " + maxError.toString());
            onNativeEvent("AppLovinPlugin.onAdLoadFailed", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            Log.d(TAG, "onAdDisplayFailed - " + maxAd.toString() + " - " + maxError.toString());
            onNativeEvent("AppLovinPlugin.onAdDisplayFailed", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
            Log.d(TAG, "onUserRewarded - " + maxAd.toString() + " - " + maxReward.toString());
            onNativeEvent("AppLovinPlugin.onUserRewarded");
        }

        @Override
        public void onRewardedVideoStarted(MaxAd maxAd) {
            Log.d(TAG, "onRewardedVideoStarted - " + maxAd.toString());
        }

        @Override
        public void onRewardedVideoCompleted(MaxAd maxAd) {
            Log.d(TAG, "onRewardedVideoCompleted - " + maxAd.toString());
        }
    };

    private MaxAdRevenueListener adRevenueListener = new MaxAdRevenueListener() {
        @Override
        public void onAdRevenuePaid(MaxAd ad) {
            Log.d(TAG, "onAdRevenuePaid - " + ad.toString());
            // Each paid impression sends the ad's reported revenue to script under the key cost.
            onNativeEvent("AppLovinPlugin.onAdRevenuePaid", Utils.jsonOf("cost", ad.getRevenue()));
        }
    };
}
