/*
 * Drives PurchasesPlugin against BillingClient, whose static catalogue, owned-purchase list and
 * armNextPurchase hook decide what each purchase returns. open() connects and loads both product
 * lists. buy() arms a purchase state and asks for a product. answer() checks that exactly one
 * callCallback snippet came back with the expected code, then parses its JSON. Tests compare the
 * page's answers with the Purchase objects that getOwned reports; prices are in micros, so 990000
 * shows as 0.99.
 */
package com.telsaro.android.plugins;

import static com.android.billingclient.api.BillingClient.ProductType.*;
import static com.android.billingclient.api.Purchase.PurchaseState.*;
import static com.telsaro.base.plugins.AndroidWebViewPlugin.*;
import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.telsaro.BridgeTestBase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PurchasesTest extends BridgeTestBase {
    private static final String P = "PurchasesPlugin.";

    @Before
    public void fillCatalogue() {
        // Clears static state left by earlier tests before adding two in-app products and two
        // subscriptions, so each test starts from the same four.
        BillingClient.reset();
        BillingClient.addProduct(INAPP, "coins", "Coins", 990000, "USD");
        BillingClient.addProduct(INAPP, "gems", "Gems", 1990000, "USD");
        BillingClient.addProduct(SUBS, "vip", "VIP", 4990000, "EUR");
        BillingClient.addProduct(SUBS, "club", "Club", 2990000, "EUR");
    }

    @Test
    public void connectTellsThePage() {
        // With no callback requested, connect answers only through the updateConnected event.
        assertEquals(List.of("telsaro.platform.nativeEvent(\"WebViewPayments.updateConnected\", \"{\"connected\":true}\")"),
                call(P + "connect", null, false));
    }

    @Test
    public void loadsKnownProductsAndSubscriptions() throws Exception {
        call(P + "connect", null, false);
        // Unknown ids are dropped without failing. 990000 micros is formatted as price 0.99 USD,
        // while the raw micros and currency code are sent alongside.
        assertEquals("Coins 0.99 USD 990000 USD|Gems 1.99 USD 1990000 USD|", rows("loadProducts", "coins,nope,gems"));
        assertEquals("VIP 4.99 EUR 4990000 EUR|Club 2.99 EUR 2990000 EUR|", rows("loadSubscriptions", "vip,club,nope"));
    }

    @Test
    public void armedPurchaseSucceedsWithProductAndReceipt() throws Exception {
        open();
        // Armed with PURCHASED, the purchase succeeds, and its answer carries the product with the
        // order id and token of the new owned purchase.
        JSONObject product = buy("coins", PURCHASED, CODE_SUCCEED).getJSONObject("product");
        Purchase owned = BillingClient.getOwned().get(0);
        assertEquals("Coins", product.getString("title"));
        assertEquals(owned.getOrderId(), product.getString("orderId"));
        assertEquals(owned.getPurchaseToken(), product.getJSONObject("receipt").getString("purchaseToken"));
    }

    @Test
    public void purchaseIsPendingCancelledOrFailed() throws Exception {
        open();
        assertEquals(PENDING, buy("gems", PENDING, CODE_PENDING).getJSONObject("product").getInt("purchaseState"));
        // Unarmed, a known product answers cancelled, while an id outside the catalogue answers
        // failed.
        buy("coins", null, CODE_CANCELLED);
        buy("gold", null, CODE_FAILED);
        // Already owned: an in-app product asks the page to restore, a subscription is acknowledged.
        assertEquals(List.of("telsaro.platform.nativeEvent(\"WebViewPayments.requestRestore\", \"{}\")",
                "telsaro.platform.callCallback(\"PurchasesPlugin.purchase\", 1,\"{}\")"), call(P + "purchase", "{\"productId\":\"gems\"}", true));
        buy("vip", PURCHASED, CODE_SUCCEED);
        buy("vip", null, CODE_FAILED);
        // Owned holds gems then vip, since the cancelled and failed requests added nothing, so
        // index 1 is vip.
        assertTrue(BillingClient.getOwned().get(1).isAcknowledged());
    }

    @Test
    public void loadsOwnedSubscriptionsTokens() throws Exception {
        open();
        buy("vip", PURCHASED, CODE_SUCCEED);
        buy("coins", PURCHASED, CODE_SUCCEED);
        // Only subscriptions are listed, so the owned coins purchase is left out and vip is
        // owned.get(0).
        JSONArray tokens = answer("loadSubscriptionsTokens", null, CODE_SUCCEED).getJSONArray("purchases");
        assertEquals(1, tokens.length());
        assertEquals(BillingClient.getOwned().get(0).getPurchaseToken(), tokens.getJSONObject(0).getString("purchaseToken"));
        assertEquals("vip", tokens.getJSONObject(0).getString("productId"));
    }

    @Test
    public void restoreFindsPurchaseUntilConsumed() throws Exception {
        open();
        buy("gems", PENDING, CODE_PENDING);
        buy("coins", PURCHASED, CODE_SUCCEED);
        buy("vip", PURCHASED, CODE_SUCCEED);
        List<Purchase> owned = BillingClient.getOwned();
        // Owned follows purchase order, with the pending gems first.
        Purchase gems = owned.get(0), coins = owned.get(1), vip = owned.get(2);
        // Restore skips the pending gems and the vip subscription and returns the coins purchase.
        assertEquals(coins.getOrderId(), answer("restore", null, CODE_SUCCEED).getJSONObject("purchase").getString("orderId"));
        consume(coins, "coins");
        // owned is the list getOwned returned before consuming, yet coins has left it, so
        // consumePurchase removes the in-app purchase from that same list.
        assertEquals(List.of(gems, vip), owned);
        // With nothing left to restore, restore posts no snippet at all, not even a callback.
        assertEquals(List.of(), call(P + "restore", null, true));
        assertFalse(vip.isAcknowledged());
        // Consuming the subscription acknowledges it.
        consume(vip, "vip");
        assertTrue(vip.isAcknowledged());
    }

    private void consume(Purchase purchase, String id) {
        // Identifies the purchase by order id and product id, as the page would.
        call(P + "consumePurchase", "{\"orderId\":\"" + purchase.getOrderId() + "\",\"productId\":\"" + id + "\"}", false);
    }

    private void open() throws Exception {
        call(P + "connect", null, false);
        answer("loadProducts", "{\"productIds\":\"coins,gems\"}", CODE_SUCCEED);
        answer("loadSubscriptions", "{\"productIds\":\"vip,club\"}", CODE_SUCCEED);
    }

    // Arms the next purchase (null: unarmed) and buys id.
    private JSONObject buy(String id, Integer state, int code) throws Exception {
        // Only a non-null state arms the next purchase; unarmed requests get the answers shown in
        // purchaseIsPendingCancelledOrFailed.
        if (state != null) {
            BillingClient.armNextPurchase(state);
        }
        return answer("purchase", "{\"productId\":\"" + id + "\"}", code);
    }

    private JSONObject answer(String method, String options, int code) throws Exception {
        List<String> js = call(P + method, options, true);
        String head = "telsaro.platform.callCallback(\"" + P + method + "\", " + code + ",\"";
        assertTrue(js.toString(), js.size() == 1 && js.get(0).startsWith(head));
        // Parses the JSON between the header and the closing quote and parenthesis.
        return new JSONObject(js.get(0).substring(head.length(), js.get(0).length() - 2));
    }

    private String rows(String method, String ids) throws Exception {
        JSONArray products = answer(method, "{\"productIds\":\"" + ids + "\"}", CODE_SUCCEED).getJSONArray("products");
        String rows = "";
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            // Builds one row per product: title, formatted price, micros and currency code, each
            // row ending in "|".
            rows += p.getString("title") + " " + p.getString("price") + " " + p.getLong("price_amount_micros") + " " + p.getString("price_currency_code") + "|";
        }
        return rows;
    }
}
