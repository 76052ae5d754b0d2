/*
 * Checks three plugins that leave the app through an Intent: the invite chooser, whose activity
 * result becomes the callback code; the store page opened for a review; and the payment URL opened
 * for YooKassa, which answers only once the activity comes back after being stopped. These
 * assertions need posted() to report only what arrived since its previous call.
 */
package com.telsaro.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telsaro.BridgeTestBase;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MessagesReviewYooKassaTest extends BridgeTestBase {
    /**
     * Callback for inviteFriends; %d is the code, 0 after RESULT_OK and 2 after RESULT_CANCELED,
     * as the test below expects.
     */
    private static final String INVITE = "telsaro.platform.callCallback(\"MessagesPlugin.inviteFriends\", %d,\"{}\")";

    @Test
    public void inviteAnswersOkOrCancelled() {
        call("MessagesPlugin.inviteFriends", "{\"text\":\"Play with me\"}", true);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that inner intent carries
        // the invite text.
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
        // Feeding the result back to the activity is what makes the plugin answer the pending
        // call.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(List.of(String.format(INVITE, 0)), posted());

        call("MessagesPlugin.inviteFriends", "{\"text\":\"Again\"}", true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(String.format(INVITE, 2)), posted());
    }

    @Test
    public void reviewOpensStorePage() {
        call("ReviewPlugin.requestReview", null, false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.telsaro", started.getDataString());
    }

    @Test
    public void yooKassaAnswersOnceAfterComingBack() {
        String url = "https://yoomoney.ru/checkout/payments/v2/contract?orderId=42";
        assertEquals(List.of(), call("YooKassaPlugin.openWidget", "{\"url\":\"" + url + "\"}", true));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        // A pause and resume without a stop posts nothing, so it does not count as coming back
        // from the payment page.
        controller.pause().resume();
        assertEquals(List.of(), posted());
        // Only a stop, restart and resume after the widget opened answers, with code 0 and empty
        // JSON.
        controller.pause().stop().restart().resume();
        assertEquals(List.of("telsaro.platform.callCallback(\"YooKassaPlugin.openWidget\", 0,\"{}\")"), posted());
        // A second return after the answer posts nothing, so each openWidget is answered once.
        controller.pause().stop().restart().resume();
        assertEquals(List.of(), posted());
    }
}
