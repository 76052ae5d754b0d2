// Stand-in for Play Billing's ProductDetails: a catalogue entry.
package com.android.billingclient.api;

import java.util.List;
import java.util.Locale;

public class ProductDetails {
    private final String id, type, title;
    private final PricingPhase price = new PricingPhase();

    ProductDetails(String id, String type, String title, long micros, String currency) {
        this.id = id;
        this.type = type;
        this.title = title;
        price.micros = micros;
        price.currency = currency;
    }

    public String getProductId() {
        return id;
    }

    public String getProductType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    public String getDescription() {
        return title;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(type) ? price : null;
    }

    /**
     * Every subscription here has exactly one offer with one pricing phase; Play Billing may list
     * several.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(type) ? List.of(new SubscriptionOfferDetails()) : null;
    }

    public static class OneTimePurchaseOfferDetails {
        long micros;
        String currency;

        /**
         * Always two decimals and the code, e.g. 1990000 micros in USD give "1.99 USD"; Play
         * Billing localises this text.
         */
        public String getFormattedPrice() {
            return String.format(Locale.US, "%.2f %s", micros / 1e6, currency);
        }

        public long getPriceAmountMicros() {
            return micros;
        }

        public String getPriceCurrencyCode() {
            return currency;
        }
    }

    // Same price fields.
    public static class PricingPhase extends OneTimePurchaseOfferDetails {
    }

    public class SubscriptionOfferDetails {
        public String getOfferToken() {
            return "offer-" + id;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return List.of(price);
        }
    }
}
