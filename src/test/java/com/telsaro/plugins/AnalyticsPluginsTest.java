/*
 * Drives the analytics plugins through the bridge and checks what reaches the Adjust, Firebase and
 * install referrer classes: the events and config Adjust holds, the logs Firebase writes for a
 * batch, and the callback the referrer call answers. Adjust.tracked and the install referrer are
 * static and outlive a single test, so each test clears or sets the state it reads before calling.
 */
package com.telsaro.plugins;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;

import com.adjust.sdk.Adjust;
import com.android.installreferrer.api.InstallReferrerClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telsaro.BridgeTestBase;
import com.telsaro.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AnalyticsPluginsTest extends BridgeTestBase {

    @Test
    public void adjustTracksPurchaseEventAndAdRevenue() {
        Adjust.tracked.clear();
        call("AdjustPlugin.logPurchase", "{\"token\":\"buy1\",\"price\":1.99,\"currency\":\"USD\"}", false);
        call("AdjustPlugin.logEvent", "{\"token\":\"lvl5\"}", false);
        // logAdRevenue returns no JS of its own; its only effect is the entry it adds to
        // Adjust.tracked.
        assertEquals(List.of(), call("AdjustPlugin.logAdRevenue", "{\"source\":\"applovin_max_sdk\",\"cost\":0.02,\"currency\":\"EUR\"}", false));
        // Entries follow call order, and a purchase becomes one event carrying its price, e.g.
        // token buy1 at 1.99 USD gives "event buy1 1.99 USD".
        assertEquals(List.of("event buy1 1.99 USD", "event lvl5", "adRevenue applovin_max_sdk 0.02 EUR"), Adjust.tracked);
        // With the activity not debuggable, the plugin starts Adjust with this app token in
        // production.
        assertEquals("your-adjust-app-token", Adjust.config.appToken);
        assertEquals("production", Adjust.config.environment);
        // Building a fresh MainActivity starts Adjust again and replaces Adjust.config; the test
        // relies on the new activity seeing the debuggable flag set here, which switches the
        // environment to sandbox.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("sandbox", Adjust.config.environment);
    }

    @Test
    public void firebaseLogsEachEventOfBatch() {
        List<String> logged = FirebaseAnalytics.getInstance(activity).logged;
        logged.clear();
        call("FirebasePlugin.sendBatch", "{\"batch\":[{\"name\":\"level_up\",\"params\":{\"level\":3,\"mode\":\"hard\"}},"
                + "{\"name\":\"tutorial\",\"params\":{}}]}", false);
        // Each batch item becomes one log, in order; the numeric level arrives as a double, so 3
        // is logged as 3.0, and empty params still log an empty Bundle.
        assertEquals(List.of("level_up Bundle[{mode=hard, level=3.0}]", "tutorial Bundle[{}]"), logged);
    }

    @Test
    public void installReferrerFailsUntilStoreHasOne() {
        // Clearing the referrer first keeps a value set by another test from leaking in.
        InstallReferrerClient.setInstallReferrer(null);
        // With no referrer recorded the call answers code 1 with empty JSON; once one is set it
        // answers 0 with the text under "referrer".
        assertEquals(List.of("telsaro.platform.callCallback(\"AdverstingPlugin.getInstallReferrer\", 1,\"{}\")"),
                call("AdverstingPlugin.getInstallReferrer", null, true));
        InstallReferrerClient.setInstallReferrer("utm_source=friends");
        assertEquals(List.of("telsaro.platform.callCallback(\"AdverstingPlugin.getInstallReferrer\", 0,\"{\"referrer\":\"utm_source=friends\"}\")"),
                call("AdverstingPlugin.getInstallReferrer", null, true));
    }
}
