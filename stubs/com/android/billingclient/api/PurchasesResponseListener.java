// Stand-in for Google Play Billing's PurchasesResponseListener (answer of BillingClient.g, the
// shortened queryPurchasesAsync).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
