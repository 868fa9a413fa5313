// Stand-in for Google Play Billing's Purchase. The billing stand-in never creates one by itself;
// only a test builds one (public constructor) and hands it over with
// BillingClient.setPurchasesForTest. Shortened names the app calls: b() = purchase state,
// c() = purchase time, d() = purchase token, f() = products, g() = acknowledged, h() = auto-renewing.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final List<String> products;
    private final int purchaseState;
    private final long purchaseTime;
    private final String purchaseToken;
    private final boolean autoRenewing;
    private boolean acknowledged;

    public Purchase(List<String> products, int purchaseState, long purchaseTime, String purchaseToken,
                    boolean acknowledged, boolean autoRenewing) {
        this.products = new ArrayList<>(products);
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
        this.autoRenewing = autoRenewing;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public int b() {
        return purchaseState;
    }

    public long c() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String d() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public List<String> f() {
        return products;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean g() {
        return acknowledged;
    }

    public boolean h() {
        return autoRenewing;
    }
}
