/*
 * Stand-in for Google Play Billing, which no registry here serves: a store that answers unpaid.
 */
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    List<String> skus;
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
