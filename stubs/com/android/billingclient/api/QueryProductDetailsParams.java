// Stand-in for Play Billing's QueryProductDetailsParams; it and Product are their own builders.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    List<Product> products;

    public static QueryProductDetailsParams newBuilder() {
        return new QueryProductDetailsParams();
    }

    public QueryProductDetailsParams setProductList(List<Product> products) {
        this.products = products;
        return this;
    }

    /**
     * build takes any list here, even an empty one, which Play Billing rejects.
     */
    public QueryProductDetailsParams build() {
        return this;
    }

    public static class Product {
        String id, type;

        public static Product newBuilder() {
            return new Product();
        }

        public Product setProductId(String id) {
            this.id = id;
            return this;
        }

        public Product setProductType(String type) {
            this.type = type;
            return this;
        }

        public Product build() {
            return this;
        }
    }
}
