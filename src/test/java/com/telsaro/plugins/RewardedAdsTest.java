/*
 * Runs one scripted rewarded-ad session against each ad plugin and checks the native events every
 * call emits, so AdMob and Yandex must answer the same calls with the same events in the same
 * order. Only init answers through a callback; cache and show report through nativeEvent lines
 * returned by the call.
 */
package com.telsaro.plugins;

import static org.junit.Assert.assertEquals;

import com.telsaro.BridgeTestBase;

import java.util.List;

import org.junit.Test;

public class RewardedAdsTest extends BridgeTestBase {

    /**
     * Builds the nativeEvent line the bridge posts: plugin and event name joined by a dot, then
     * the data JSON as given, e.g. AdMobPlugin, onAdLoaded and {} give
     * nativeEvent("AdMobPlugin.onAdLoaded", "{}").
     */
    private static String event(String plugin, String name, String data) {
        return "telsaro.platform.nativeEvent(\"" + plugin + "." + name + "\", \"" + data + "\")";
    }

    // Failures first (show before a load, another name), then the rewarded ad end to end, then a
    // second show of the spent ad.
    private void playRewarded(String plugin) {
        String rewarded = "{\"name\":\"rewarded\"}";
        // A failed display carries empty JSON rather than the ad name.
        assertEquals(List.of(event(plugin, "onAdDisplayFailed", "{}")), call(plugin + ".show", rewarded, false));
        // init maps the name rewarded to a unit id; only names configured here can load later.
        assertEquals(List.of("telsaro.platform.callCallback(\"" + plugin + ".init\", 0,\"{}\")"),
                call(plugin + ".init", "{\"rewarded\":\"unit-1\"}", true));
        assertEquals(List.of(event(plugin, "onAdLoadFailed", rewarded)), call(plugin + ".cache", "{\"name\":\"banner\"}", false));
        assertEquals(List.of(event(plugin, "onAdLoaded", rewarded)), call(plugin + ".cache", rewarded, false));
        assertEquals(List.of(event(plugin, "onAdDisplayFailed", "{}")), call(plugin + ".show", "{\"name\":\"banner\"}", false));
        // A successful show emits displayed, rewarded and hidden in that order, all before the
        // call returns.
        assertEquals(List.of(event(plugin, "onAdDisplayed", rewarded), event(plugin, "onUserRewarded", "{}"),
                event(plugin, "onAdHidden", rewarded)), call(plugin + ".show", rewarded, false));
        // The shown ad is spent, so another cache is needed before the next show can succeed.
        assertEquals(List.of(event(plugin, "onAdDisplayFailed", "{}")), call(plugin + ".show", rewarded, false));
    }

    @Test
    public void adMobShowsRewardedAd() {
        playRewarded("AdMobPlugin");
    }

    @Test
    public void yandexShowsRewardedAd() {
        playRewarded("YandexAdsPlugin");
    }
}
