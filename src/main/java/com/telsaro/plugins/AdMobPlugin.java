/*
 * Lets the page drive one Google rewarded ad: init stores the unit id and initialises the SDK,
 * cache loads an ad on the main thread, and show plays the loaded one. Outcomes go back as
 * AdMobPlugin native events, except for the init callback, which is answered once the SDK is
 * ready. rewardedAd holds the loaded ad from a successful load until it closes, fails to show, or
 * a later load fails, and show works only in that window. init must come before cache, because the
 * unit id starts empty.
 */
package com.telsaro.plugins;

import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.telsaro.AppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps Google Mobile Ads for a single rewarded ad unit. Other ad names are answered with failure
 * events.
 */
public class AdMobPlugin extends AndroidWebViewPlugin {

    private static final String TAG = AdMobPlugin.class.getSimpleName();

    private static final String REWARDED = "rewarded";

    /**
     * Empty until init reads it from the "rewarded" key.
     */
    private String rewardedAdUnitId = "";
    private RewardedAd rewardedAd;

    public AdMobPlugin(WebView webView, AppActivity context) {
        super(webView, context);
    }

    @Keep
    public void init(final JSONObject jsonObject, final String callbackName) throws JSONException {
        // A missing key throws here, before the SDK is initialised, so the callback is not
        // answered.
        rewardedAdUnitId = jsonObject.getString(REWARDED);
        Log.d(TAG, "init - " + rewardedAdUnitId);

        // The initialisation status is not inspected; the callback is answered the same way
        // whatever it reports.
        MobileAds.initialize(activity, status -> callJSCallback(callbackName));
    }

    @Keep
    public void cache(final JSONObject jsonObject) throws JSONException {
        Log.d(TAG, "cache " + jsonObject.getString("name"));
        if (!REWARDED.equals(jsonObject.getString("name"))) {
            // The event names "rewarded", whatever name was asked for.
            onNativeEvent("AdMobPlugin.onAdLoadFailed", Utils.jsonOf("name", REWARDED));
            return;
        }

        // Ads are loaded and shown on the main thread.
        runOnMainThread(() -> RewardedAd.load(activity, rewardedAdUnitId, new AdRequest.Builder().build(), rewardedAdLoadCallback));
    }

    @Keep
    public void show(final JSONObject jsonObject) throws JSONException {
        final String name = jsonObject.getString("name");
        Log.d(TAG, "show " + name);

        runOnMainThread(() -> {
            // Checked on the main thread; a missing ad or any other name reports a display failure
            // with no name payload.
            if (rewardedAd != null && REWARDED.equals(name)) {
                // The reward listener sends onUserRewarded without data; showing and closing are
                // reported through fullScreenContentCallback.
                rewardedAd.show(activity, rewardItem -> onNativeEvent("AdMobPlugin.onUserRewarded"));
            } else {
                Log.d(TAG, "failed to show " + name);
                onNativeEvent("AdMobPlugin.onAdDisplayFailed");
            }
        });
    }

    private RewardedAdLoadCallback rewardedAdLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd ad) {
            rewardedAd = ad;
            // Attached before the page hears of the load, so display events for this ad reach it.
            rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
            onNativeEvent("AdMobPlugin.onAdLoaded", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.d(TAG, "onAdFailedToLoad - " + loadAdError);
            // A failed reload also drops an ad that was loaded earlier.
            rewardedAd = null;
            onNativeEvent("AdMobPlugin.onAdLoadFailed", Utils.jsonOf("name", REWARDED));
        }
    };

    // A rewarded ad shows once, so it is dropped when it closes or fails to show.
    private FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            onNativeEvent("AdMobPlugin.onAdDisplayed", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            rewardedAd = null;
            onNativeEvent("AdMobPlugin.onAdHidden", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            Log.d(TAG, "onAdFailedToShowFullScreenContent - " + adError);
            rewardedAd = null;
            onNativeEvent("AdMobPlugin.onAdDisplayFailed", Utils.jsonOf("name", REWARDED));
        }
    };
}
