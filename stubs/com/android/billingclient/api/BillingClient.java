// Stand-in for Play Billing's BillingClient: one store in memory; listeners are answered at once.
package com.android.billingclient.api;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3, FEATURE_NOT_SUPPORTED = -2, SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1,
                SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5,
                ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp", SUBS = "subs";
    }

    // The store, keyed by type/id; empty at start.
    private static final Map<String, ProductDetails> catalogue = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static Integer armed;
    private static int orders;

    private PurchasesUpdatedListener listener;
    private boolean ready;

    // For tests: fill the catalogue, arm the next flow with a Purchase.PurchaseState, see what is owned, start over.
    public static void addProduct(String type, String id, String title, long micros, String currency) {
        catalogue.put(type + "/" + id, new ProductDetails(id, type, title, micros, currency));
    }

    public static void armNextPurchase(int state) {
        armed = state;
    }

    public static List<Purchase> getOwned() {
        return owned;
    }

    public static void reset() {
        catalogue.clear();
        owned.clear();
        armed = null;
        orders = 0;
    }

    // The client is its own builder.
    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * build accepts a client with no purchases listener here; Play Billing throws when none is
     * set.
     */
    public BillingClient build() {
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup here always ends in OK and onBillingServiceDisconnected is never called, while Play
     * Billing can fail setup or drop the connection.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(result(OK), params.products.stream().map(p -> catalogue.get(p.type + "/" + p.id)).filter(Objects::nonNull).toList());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(OK), owned.stream().filter(p -> p.type.equals(params.type)).toList());
    }

    // Unpaid unless armed: the user cancels.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.products.get(0).details;
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (owned.stream().anyMatch(p -> p.getProducts().contains(details.getProductId()))) {
            return result(ITEM_ALREADY_OWNED);
        }
        if (offers != null && !offers.get(0).getOfferToken().equals(params.products.get(0).offerToken)) {
            return result(DEVELOPER_ERROR);
        }
        // No purchase screen opens here and the outcome comes from the armed state alone; in Play
        // Billing the user decides in the store's own UI.
        if (armed == null) {
            listener.onPurchasesUpdated(result(USER_CANCELED), null);
        } else {
            Purchase purchase = new Purchase(details, armed, ++orders, activity.getPackageName());
            armed = null;
            owned.add(purchase);
            listener.onPurchasesUpdated(result(OK), List.of(purchase));
        }
        return result(OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed = owned.removeIf(p -> p.getPurchaseToken().equals(params.token));
        listener.onConsumeResponse(result(consumed ? OK : ITEM_NOT_OWNED), params.token);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        List<Purchase> found = owned.stream().filter(p -> p.getPurchaseToken().equals(params.token)).toList();
        found.forEach(p -> p.acknowledged = true);
        listener.onAcknowledgePurchaseResponse(result(found.isEmpty() ? ITEM_NOT_OWNED : OK));
    }

    private static BillingResult result(int code) {
        return new BillingResult(code);
    }
}
