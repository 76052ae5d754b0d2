// Stand-in for Yandex Mobile Ads' RewardedAd: a show reports shown, the reward, then dismissed.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;

public class RewardedAd {
    private RewardedAdEventListener listener;

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        listener.onAdShown();
        listener.onRewarded(new Reward() {});
        listener.onAdDismissed();
    }
}
