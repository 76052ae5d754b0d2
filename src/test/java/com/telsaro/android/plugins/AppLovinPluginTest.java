/*
 * Exercises AppLovinPlugin through the bridge, then inspects the AppLovin SDK objects it touched.
 * event() builds the nativeEvent snippet the plugin posts for each ad callback. init maps the ad
 * name "rewarded" to the unit id that cache and show then use. Calls made with a callback answer
 * through callCallback; ad progress arrives only as events.
 */
package com.telsaro.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings.TermsAndPrivacyPolicyFlowSettings;
import com.telsaro.BridgeTestBase;

import java.util.List;

import org.junit.Test;

public class AppLovinPluginTest extends BridgeTestBase {
    private static final String REWARDED = "{\"name\":\"rewarded\"}";

    private static String event(String name, String data) {
        return "telsaro.platform.nativeEvent(\"AppLovinPlugin." + name + "\", \"" + data + "\")";
    }

    @Test
    public void askPermissionInitialisesSdkThenTellsConsentListeners() {
        // Counts consent-update notifications; it must be exactly one after askPermission.
        int[] heard = {0};
        activity.registerConsentUpdateListener(() -> heard[0]++);
        assertEquals(List.of("telsaro.platform.callCallback(\"AppLovinPlugin.askPermission\", 0,\"{}\")"),
                call("AppLovinPlugin.askPermission", "{\"privacy\":\"https://a.test/p\",\"terms\":\"https://a.test/t\"}", true));
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        TermsAndPrivacyPolicyFlowSettings flow = sdk.settings.getTermsAndPrivacyPolicyFlowSettings();
        // askPermission both initialises the SDK and enables the terms and privacy flow with the
        // two URLs before answering code 0.
        assertTrue(sdk.initialized && flow.enabled);
        assertEquals(Uri.parse("https://a.test/p"), flow.privacyPolicyUri);
        assertEquals(Uri.parse("https://a.test/t"), flow.termsOfServiceUri);
        assertEquals(1, heard[0]);
    }

    @Test
    public void rewardedLoadsAndPlaysThrough() {
        // Maps the name rewarded to ad unit "unit"; without this step, cache and show have no ad
        // to use.
        call("AppLovinPlugin.init", "{\"rewarded\":\"unit\"}", true);
        assertEquals(List.of(event("onAdLoaded", REWARDED)), call("AppLovinPlugin.cache", REWARDED, false));
        // One show posts the whole sequence in this order: displayed, reward, hidden, then the
        // revenue event with cost 0.01.
        assertEquals(List.of(event("onAdDisplayed", REWARDED), event("onUserRewarded", "{}"), event("onAdHidden", REWARDED),
                event("onAdRevenuePaid", "{\"cost\":0.01}")), call("AppLovinPlugin.show", REWARDED, false));
        // A shown ad is no longer ready, so another show needs another cache.
        assertFalse(MaxRewardedAd.getInstance("unit", activity).isReady());
    }

    @Test
    public void otherNameOrShowBeforeLoadFails() {
        call("AppLovinPlugin.init", "{\"rewarded\":\"unit\"}", true);
        List<String> displayFailed = List.of(event("onAdDisplayFailed", "{}"));
        // A show before any cache fails with an empty payload.
        assertEquals(displayFailed, call("AppLovinPlugin.show", REWARDED, false));
        // Caching a name that init did not configure reports a load failure.
        assertEquals(List.of(event("onAdLoadFailed", REWARDED)), call("AppLovinPlugin.cache", "{\"name\":\"banner\"}", false));
        call("AppLovinPlugin.cache", REWARDED, false);
        // A loaded rewarded ad does not satisfy a show for another name.
        assertEquals(displayFailed, call("AppLovinPlugin.show", "{\"name\":\"banner\"}", false));
    }

    @Test
    public void resetConsentFlowAndMediationDebuggerReachSdk() {
        // Neither call posts anything to the page; their effect is visible only as SDK counters.
        assertEquals(List.of(), call("AppLovinPlugin.resetConsentFlow", null, false));
        assertEquals(List.of(), call("AppLovinPlugin.showMediationDebugger", null, false));
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        assertEquals(1, sdk.getCmpService().shown);
        assertEquals(1, sdk.debuggerShown);
    }
}
