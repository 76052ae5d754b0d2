// Stand-in for Play Billing's QueryPurchasesParams; it is its own builder.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    String type;

    public static QueryPurchasesParams newBuilder() {
        return new QueryPurchasesParams();
    }

    public QueryPurchasesParams setProductType(String type) {
        this.type = type;
        return this;
    }

    /**
     * build checks nothing; Play Billing throws when no type is set.
     */
    public QueryPurchasesParams build() {
        return this;
    }
}
