// Stand-in for Google Play Billing's BillingResult: a response code (BillingClient.BillingResponseCode),
// read as getResponseCode() or by its shortened name b().
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int b() {
        return responseCode;
    }
}
