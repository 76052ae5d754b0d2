// Stand-in for AppLovin MAX's rewarded ad: one per unit id in an app; a load fills at once, a show plays it through.
package com.applovin.mediation.ads;

import android.content.Context;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> ads = new HashMap<>();
    private final String adUnitId;
    private final Context app;
    private MaxRewardedAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loaded;

    private MaxRewardedAd(String adUnitId, Context app) {
        this.adUnitId = adUnitId;
        this.app = app;
    }

    public static MaxRewardedAd getInstance(String adUnitId, Context context) {
        MaxRewardedAd ad = ads.get(adUnitId);
        if (ad == null || ad.app != context.getApplicationContext()) {
            ads.put(adUnitId, ad = new MaxRewardedAd(adUnitId, context.getApplicationContext()));
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /**
     * A load always fills at once, at a fixed revenue of 0.01; in MAX loading is asynchronous and
     * can fail.
     */
    public void loadAd() {
        loaded = new MaxAd(adUnitId, 0.01);
        listener.onAdLoaded(loaded);
    }

    public boolean isReady() {
        return loaded != null;
    }

    // Callers check isReady first; a loaded ad is shown once.
    public void showAd() {
        MaxAd ad = loaded;
        loaded = null;
        Log.d("MaxRewardedAd", "showAd " + ad);
        // All four callbacks fire before showAd returns, unlike a real playback.
        listener.onAdDisplayed(ad);
        listener.onUserRewarded(ad, new MaxReward());
        listener.onAdHidden(ad);
        revenueListener.onAdRevenuePaid(ad);
    }
}
