// Stand-in for Play Billing's Purchase: one order the store holds for a product.
package com.android.billingclient.api;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Purchase {
    final String type;
    private final String productId, packageName;
    private final int state, number;
    boolean acknowledged;

    Purchase(ProductDetails details, int state, int number, String packageName) {
        type = details.getProductType();
        productId = details.getProductId();
        this.state = state;
        this.number = number;
        this.packageName = packageName;
    }

    public String getOrderId() {
        return "GPA.0000-" + number;
    }

    /**
     * Tokens and order ids here follow the order counter, so the first purchase after reset gets
     * token-1; Play's tokens are opaque.
     */
    public String getPurchaseToken() {
        return "token-" + number;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getProducts() {
        return List.of(productId);
    }

    public int getPurchaseState() {
        return state;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return new JSONObject(Map.of("orderId", getOrderId(), "packageName", packageName, "productId", productId,
                "purchaseToken", getPurchaseToken(), "purchaseState", state, "acknowledged", acknowledged)).toString();
    }

    public interface PurchaseState {
        int PURCHASED = 1, PENDING = 2;
    }
}
