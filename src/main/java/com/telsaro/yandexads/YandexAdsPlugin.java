/*
 * Lets the page drive one Yandex rewarded ad: init stores the unit id, creates the loader and
 * initialises the SDK, cache loads an ad on the main thread, and show plays the loaded one.
 * Outcomes go back as YandexAdsPlugin native events, except for the init callback, which is
 * answered once the SDK is ready. rewardedAd holds the loaded ad from a successful load until it
 * closes, fails to show, or a later load fails. init must come before cache, because cache uses
 * the loader that init creates.
 */
package com.telsaro.yandexads;

import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.telsaro.android.AndroidAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps Yandex Mobile Ads for a single rewarded ad unit. Other ad names are answered with failure
 * events.
 */
public class YandexAdsPlugin extends AndroidWebViewPlugin {

    private static final String TAG = YandexAdsPlugin.class.getSimpleName();

    private static final String REWARDED = "rewarded";

    /**
     * Empty until init reads the "rewarded" key.
     */
    private String rewardedAdUnitId = "";
    private RewardedAdLoader rewardedAdLoader;
    private RewardedAd rewardedAd;

    public YandexAdsPlugin(WebView webView, AndroidAppActivity context) {
        super(webView, context);
    }

    @Keep
    public void init(final JSONObject jsonObject, final String callbackName) throws JSONException {
        // A missing key throws here, before the loader exists or the SDK starts.
        rewardedAdUnitId = jsonObject.getString(REWARDED);
        Log.d(TAG, "init - " + rewardedAdUnitId);

        rewardedAdLoader = new RewardedAdLoader(activity);
        // The same loader and listener serve every later cache call.
        rewardedAdLoader.setAdLoadListener(rewardedAdLoadListener);

        // Answered when the SDK reports that it is ready.
        MobileAds.initialize(activity, () -> callJSCallback(callbackName));
    }

    @Keep
    public void cache(final JSONObject jsonObject) throws JSONException {
        Log.d(TAG, "cache " + jsonObject.getString("name"));
        if (!REWARDED.equals(jsonObject.getString("name"))) {
            // The event names "rewarded", whatever name was asked for.
            onNativeEvent("YandexAdsPlugin.onAdLoadFailed", Utils.jsonOf("name", REWARDED));
            return;
        }

        // Ads are loaded and shown on the main thread.
        runOnMainThread(() -> rewardedAdLoader.loadAd(new AdRequestConfiguration.Builder(rewardedAdUnitId).build()));
    }

    @Keep
    public void show(final JSONObject jsonObject) throws JSONException {
        final String name = jsonObject.getString("name");
        Log.d(TAG, "show " + name);

        runOnMainThread(() -> {
            // Checked on the main thread; a missing ad or another name reports a display failure
            // with no name payload.
            if (rewardedAd != null && REWARDED.equals(name)) {
                // Reward and close events come through rewardedAdEventListener, which was attached
                // when the ad loaded.
                rewardedAd.show(activity);
            } else {
                Log.d(TAG, "failed to show " + name);
                onNativeEvent("YandexAdsPlugin.onAdDisplayFailed");
            }
        });
    }

    private RewardedAdLoadListener rewardedAdLoadListener = new RewardedAdLoadListener() {
        @Override
        public void onAdLoaded(RewardedAd ad) {
            rewardedAd = ad;
            // Attached before the page hears of the load, so this ad's display events reach it.
            rewardedAd.setAdEventListener(rewardedAdEventListener);
            onNativeEvent("YandexAdsPlugin.onAdLoaded", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onAdFailedToLoad(AdRequestError error) {
            Log.d(TAG, "onAdFailedToLoad - " + error);
            // A failed reload also drops an ad that was loaded earlier.
            rewardedAd = null;
            onNativeEvent("YandexAdsPlugin.onAdLoadFailed", Utils.jsonOf("name", REWARDED));
        }
    };

    // A rewarded ad shows once, so it is dropped when it closes or fails to show.
    private RewardedAdEventListener rewardedAdEventListener = new RewardedAdEventListener() {
        @Override
        public void onAdShown() {
            onNativeEvent("YandexAdsPlugin.onAdDisplayed", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onRewarded(Reward reward) {
            // Sent without data, whatever the reward holds.
            onNativeEvent("YandexAdsPlugin.onUserRewarded");
        }

        @Override
        public void onAdDismissed() {
            rewardedAd = null;
            onNativeEvent("YandexAdsPlugin.onAdHidden", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onAdFailedToShow(AdError adError) {
            Log.d(TAG, "onAdFailedToShow - " + adError);
            rewardedAd = null;
            onNativeEvent("YandexAdsPlugin.onAdDisplayFailed", Utils.jsonOf("name", REWARDED));
        }
    };
}
