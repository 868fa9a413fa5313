// Stand-in for Google Play Billing's AcknowledgePurchaseParams: the token of the purchase to
// acknowledge. Shortened names the app calls: b() = newBuilder(), Builder.b(String) =
// setPurchaseToken, Builder.a() = build().
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public Builder b(String purchaseToken) {
            return setPurchaseToken(purchaseToken);
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }

        public AcknowledgePurchaseParams a() {
            return build();
        }
    }
}
