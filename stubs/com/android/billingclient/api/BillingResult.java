// Stand-in for Play Billing's BillingResult.
package com.android.billingclient.api;

public class BillingResult {
    private final int code;

    BillingResult(int code) {
        this.code = code;
    }

    public int getResponseCode() {
        return code;
    }

    /**
     * The message only names the code here; Play Billing fills it from the service.
     */
    public String getDebugMessage() {
        return "stand-in response " + code;
    }
}
