// Stand-in for Google Play Billing's PurchaseHistoryResponseListener (answer of BillingClient.f,
// the shortened queryPurchaseHistoryAsync). The app only counts the records, so they are Purchases.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<Purchase> purchases);
}
