// Stand-in for Yandex Mobile Ads' RewardedAdLoader: a load fills at once with a stand-in ad.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.util.Log;

import com.yandex.mobile.ads.common.AdRequestConfiguration;

public class RewardedAdLoader {
    private RewardedAdLoadListener listener;

    public RewardedAdLoader(Context context) {
    }

    public void setAdLoadListener(RewardedAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        Log.d("RewardedAdLoader", "loadAd " + configuration.adUnitId);
        // Always succeeds before returning, while the SDK loads over the network and may call
        // onAdFailedToLoad.
        listener.onAdLoaded(new RewardedAd());
    }
}
