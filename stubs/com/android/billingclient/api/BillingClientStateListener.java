// Stand-in for Google Play Billing's BillingClientStateListener. Some screens override
// onBillingServiceDisconnected(), others its shortened name k(), so both are here as default
// methods; the stand-in client never disconnects, so neither is called.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    default void onBillingServiceDisconnected() {
    }

    default void k() {
    }
}
